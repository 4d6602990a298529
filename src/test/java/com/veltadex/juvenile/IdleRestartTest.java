/*
 * Launches MainActivity, drains the activity starts, then sends the app to the background twice by
 * moving Robolectric's clock. A 9 minute absence must start nothing when the app comes back. An 11
 * minute absence must start MainActivity again, with NEW_TASK and CLEAR_TOP both set. Only those
 * two flags are compared, so the intent may carry others too.
 */
package com.veltadex.juvenile;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Back after more than 10 minutes in the background, the app starts again at MainActivity. The
 * Application class is instrumented so that its System.currentTimeMillis follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.veltadex.juvenile.Juvenile")
public class IdleRestartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void restartsAtMainActivityAfterTenMinutesInTheBackground() {
        ActivityController<MainActivity> main = AppHost.launch(300);
        // The loop below empties the queue of activities started during launch, so later checks
        // see only what the return from the background starts.
        ShadowApplication shadowApp = shadowOf(app);
        while (shadowApp.getNextStartedActivity() != null) ;

        main.pause().stop();
        // Nine minutes stays under the ten-minute limit, so coming back must start no activity.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
        main.restart().resume();
        assertNull(shadowApp.getNextStartedActivity());

        main.pause().stop();
        // Eleven minutes passes the limit. The next start must already be queued after restart
        // alone, before any resume.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        main.restart();
        Intent restart = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The mask keeps only these two flags, so both must be present and any other flags are
        // ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
