/*
 * Checks that ServiceLauncher.start puts its work on the main looper. No service start is recorded
 * until the looper is idled, and afterwards the first started service is
 * UnityFirebaseMessagingService.
 */
package com.privavio.gaterusher.servicestart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alvolor.unityplugins.notification.UnityFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceLauncherTest {

    @Test
    public void startRunsOnceTheLooperDoesAndStartsTheService() {
        Application application = RuntimeEnvironment.getApplication();
        ServiceLauncher.start();
        // peekNextStartedService leaves the recorded starts in place, so getNextStartedService
        // below still sees the start that idling produces.
        assertNull(shadowOf(application).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UnityFirebaseMessagingService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }
}
