/*
 * Checks that the manifest's launcher is MainActivity, that a fresh MainActivity shows only the
 * stopped (pause) layout, and that the car-mode menu item pushes CarActivity into main_content.
 * After one second of looper time, the car screen's decor view must be the only child of
 * main_content and its root must be visible.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsStoppedPlayerAndCarModeMenuPushesCarScreen() {
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the work posted during setup before the layouts' visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause_view_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play_view_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view_layout).getVisibility());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_car_mode));
        // One second of looper time lets the slide-in animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup content = activity.findViewById(R.id.main_content);
        assertEquals(1, content.getChildCount());
        Activity child = activity.getLocalActivityManager().getCurrentActivity();
        assertTrue(child instanceof CarActivity);
        // The content area holds the child activity's decor view itself.
        assertEquals(child.getWindow().getDecorView(), content.getChildAt(0));
        // The slide-in animation has ended and shown the car screen.
        assertEquals(View.VISIBLE, child.findViewById(R.id.car_mode_root).getVisibility());
    }
}
