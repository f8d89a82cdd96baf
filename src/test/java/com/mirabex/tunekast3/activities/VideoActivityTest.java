/*
 * Drives VideoActivity under Robolectric by starting it with a clip URI and, optionally, the
 * finish-on-completion flag. Robolectric plays no media, so the test calls the prepared and
 * completion listeners recorded by ShadowVideoView itself. It then checks the progress and text
 * views, whether the activity finishes, and the start and stop broadcasts. The start and video
 * helpers keep the intent building and the shadow lookup out of the test body.
 */
package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.activities.VideoActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    private static final String CLIP = "http://localhost/clip.mp4";

    @Test
    public void playsHidesProgressClosesAndBroadcasts() {
        // setup() takes the activity through create, start and resume, so the URI is already on
        // the video view when the first assertion runs.
        ActivityController<VideoActivity> controller = start(true);
        VideoActivity activity = controller.get();
        ShadowVideoView video = video(activity);
        assertEquals(CLIP, video.getVideoURIString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_progressbar).getVisibility());
        // ShadowVideoView only stores the listeners it is given, so firing them by hand is the
        // only way playback events reach the activity here.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, activity.findViewById(R.id.video_progressbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_textview).getVisibility());
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
        // Teardown runs before the broadcast check, so the list holds everything sent over the
        // whole lifecycle.
        controller.pause().stop().destroy();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The list is compared exactly, so a second start or stop sent anywhere in the lifecycle
        // fails the test.
        assertEquals(List.of(VIDEO_START_ACTION, VIDEO_STOP_ACTION), sent.stream().map(Intent::getAction).toList());
        // the stop broadcast is limited to this app's package
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.get(1).getPackage());

        // Without the parameter the end leaves it open; the close button closes it.
        activity = start(false).get();
        video(activity).getOnCompletionListener().onCompletion(null);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.video_close).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * The flag extra is added only when true, so the false case covers an intent without the extra
     * rather than one holding an explicit false.
     */
    private static ActivityController<VideoActivity> start(boolean finishOnCompletion) {
        Intent intent = new Intent().putExtra(URI_PARAMETER, CLIP);
        if (finishOnCompletion) {
            intent.putExtra(FINISH_ON_COMPLETION_PARAMETER, true);
        }
        return Robolectric.buildActivity(VideoActivity.class, intent).setup();
    }

    /**
     * The cast fails with ClassCastException if the layout's video_view id ever holds another kind
     * of view.
     */
    private static ShadowVideoView video(Activity activity) {
        return shadowOf((VideoView) activity.findViewById(R.id.video_view));
    }
}
