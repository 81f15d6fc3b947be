package com.privavio.gaterusher.servicestart;

import android.content.Context;

import java.lang.reflect.Method;

final class ContextStarter implements Runnable {
    private Method contextMethod;

    ContextStarter(Method activityThreadMethod) {
        this.contextMethod = activityThreadMethod;
    }

    // Obtains a Context from the static method and starts the service with it once one is available.
    @Override
    public final void run() {
        // Any failure is swallowed, so run never throws to its caller.
        try {
            // Invoked as static with no arguments; a null Context ends the run silently.
            Context context = (Context)this.contextMethod.invoke(null, new Object[0]);
            if (context == null) {
                return;
            }
            ServiceLauncher.startService(context);
        } catch (Exception e) {
        }
    }
}
