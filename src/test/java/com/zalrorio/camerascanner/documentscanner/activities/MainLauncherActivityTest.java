/*
 * Robolectric tests of the splash screen's wait, moving the main looper's clock by hand. When no
 * ad fills, nothing has started at 3000 ms, and by 3600 ms SavedDocumentsActivity has started and
 * the splash is finishing. Stopping the screen pauses its wait.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainLauncherActivityTest {

    @Test
    public void opensTheDocumentsListAfterItsWaitWhenNoAdFilled() {
        ActivityController<MainLauncherActivity> controller = Robolectric.buildActivity(MainLauncherActivity.class).setup();
        MainLauncherActivity activity = controller.get();
        // At 3000 ms the wait is still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The extra 600 ms passes the end of the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SavedDocumentsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheSplashHoldsItsWaitUntilItComesBack() {
        ActivityController<MainLauncherActivity> controller = Robolectric.buildActivity(MainLauncherActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Stopped after 1000 ms, the screen starts nothing even after 5000 ms more.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.restart().start().resume();
        // After resuming, 3600 ms is enough for the wait to run out and open the documents list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SavedDocumentsActivity.class.getName(), next.getComponent().getClassName());
    }
}
