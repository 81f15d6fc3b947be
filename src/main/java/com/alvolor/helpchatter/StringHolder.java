/*
 * Holds one string fixed at construction and returns it through getValue.
 */
package com.alvolor.helpchatter;

public class StringHolder {
    private String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
