/*
 * Callback that receives a single string value.
 */
package com.alvolor.helpchatter;

public interface StringCallback {
    void handleValue(String s);
}
