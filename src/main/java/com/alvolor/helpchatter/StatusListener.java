/*
 * Callback reporting a boolean status for a named request string.
 */
package com.alvolor.helpchatter;

public interface StatusListener {
  void onStatusChanged(String request, boolean status);
}
