package com.alvolor.helpchatter;

/**
 * Single-method callback for an action that has happened or finished.
 */
public interface HelpchatterActionListener {
    void onAction();
}
