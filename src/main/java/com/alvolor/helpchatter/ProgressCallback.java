/*
 * Receives progress updates as an integer.
 */
package com.alvolor.helpchatter;

public interface ProgressCallback {
    void onProgress(int progress);
}
