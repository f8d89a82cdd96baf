/*
 * Checks the three ways BlankActivityForBackgroundTests can end: a default 30-second countdown, a
 * timeout in milliseconds given as an extra, and a stop broadcast. start only creates each screen,
 * so its labels are read before any tick has run. await then lets the timer run in real time while
 * it idles the main looper. The default screen is destroyed early and its label is read again
 * later, which shows that its countdown stopped at 29.
 */
package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.activities.BlankActivityForBackgroundTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityForBackgroundTestsTest {

    @Test
    public void closesAfterDefaultOrGivenTimeoutOrOnBroadcast() throws Exception {
        ActivityController<BlankActivityForBackgroundTests> byDefaultController = start(new Intent());
        Activity byDefault = byDefaultController.get();
        // The intent has no extras, so the default timer is chosen and its label starts at 30.
        assertEquals("Called for default timer (30)", text(byDefault, R.id.call_type_text));
        assertEquals("Activity will stop after : 30 sec", text(byDefault, R.id.additional_text_view));
        await(() -> text(byDefault, R.id.additional_text_view).endsWith(": 29 sec"));
        assertFalse(byDefault.isFinishing());
        // Destroying the screen cancels its timer: the label stops counting.
        byDefaultController.destroy();

        ActivityController<BlankActivityForBackgroundTests> byTimeoutController = start(new Intent()
                .putExtra(EXTRA_STOP_TYPE, STOP_TYPE_BY_TIMEOUT).putExtra(EXTRA_STOP_TIMEOUT, 1500));
        Activity byTimeout = byTimeoutController.get();
        assertEquals("Called for timer (1500)", text(byTimeout, R.id.call_type_text));
        // The label shows whole seconds, so the 1500 ms timeout reads as 1 sec.
        assertEquals("Activity will stop after : 1 sec", text(byTimeout, R.id.additional_text_view));
        await(byTimeout::isFinishing);
        // The countdown's end stops the timer: one toast, no further ticks.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        // More than a second has passed since the default screen was destroyed, yet its label
        // still shows 29.
        assertEquals("Activity will stop after : 29 sec", text(byDefault, R.id.additional_text_view));

        Activity byBroadcast = start(new Intent().putExtra(EXTRA_STOP_TYPE, STOP_TYPE_BY_BROADCAST)).get();
        assertFalse(byBroadcast.isFinishing());
        // The broadcast reaches its receiver only when the main looper is idled on the next line.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BROADCAST_ACTION_STOP));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(byBroadcast.isFinishing());

        byTimeoutController.destroy();
    }

    /** Only created, so no tick has changed the labels before they are read. */
    private static ActivityController<BlankActivityForBackgroundTests> start(Intent intent) {
        return Robolectric.buildActivity(BlankActivityForBackgroundTests.class, intent).create();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Idles the main looper while the timer ticks in real time, at most 3 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 150 rounds of 20 ms give the timer about 3 s of real time.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
