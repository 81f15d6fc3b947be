/*
 * Marker type for dismissible views, with a dismissal callback.
 */
package com.alvolor.helpchatter;

public interface Dismissible {
    interface DismissListener {
        void onDismissed(Dismissible dismissible, boolean wasCanceled);
    }
}
