/*
 * Checks SongInfoActivity, which gets the URL of a song JSON through the NXT_SCRN_URL extra and
 * fills its screen from that file. intent writes a temporary JSON with seven lines, two song
 * titles, a local PNG as the cover, sample URLs and an optional buy URL. The data and cover are
 * read on background threads, so loaded polls until the cover drawable appears, and lines then
 * collects the texts shown in song_info_layout. The second test also covers recreation from saved
 * state and closing when stored data has been cleared.
 */
package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.activities.SongInfoActivity.NXT_SCRN_URL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class SongInfoActivityTest {

    private static final String AUDIO = "http://localhost/sample.mp3";
    private static final String VIDEO = "http://localhost/sample.mp4";
    private static final String BUY = "http://localhost/buy";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadsSongInfoFromUrl() throws Exception {
        SongInfoActivity activity = loaded(start(intent(null)));
        // The header shows the second line.
        assertEquals("L2", ((TextView) activity.findViewById(R.id.header_title_textview)).getText().toString());
        // The song titles follow the seven lines and are numbered from 1.
        assertEquals(List.of("L1", "L2", "L3", "L4", "L5", "L6", "L7", "1. Intro", "2. Outro"), lines(activity));
        assertTrue(activity.findViewById(R.id.videosample_button).isEnabled());
        assertTrue(activity.findViewById(R.id.audiosample_button).isEnabled());
        // With no buy URL given, the buy button stays disabled.
        assertFalse(activity.findViewById(R.id.buy_button).isEnabled());
    }

    @Test
    public void samplesBuyBackNoBannerAndRecreation() throws Exception {
        // Configures the controller with a stream before the audio sample is played.
        RoboGuice.getBaseApplicationInjector(app).getInstance(AudioServiceController.class).configure(app,
                new Gson().fromJson("{\"streamUrl\":\"http://localhost/stream.mp3\"}", StationProfile.class));
        // The audio sample lasts 60 s and has no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = intent(BUY);
        ActivityController<SongInfoActivity> controller = start(intent);
        SongInfoActivity activity = loaded(controller);
        assertEquals(View.GONE, activity.findViewById(R.id.admarvel_container).getVisibility());

        TextView audio = activity.findViewById(R.id.audiosample_button);
        // Each click toggles the sample, and the button text switches between playing and the
        // default.
        audio.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.audio_sample_button_playing_text), audio.getText().toString());
        audio.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.audio_sample_button), audio.getText().toString());

        activity.findViewById(R.id.buy_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(BUY, started.getDataString());
        // The video sample opens VideoActivity with the video URL and asks it to finish when
        // playback completes.
        activity.findViewById(R.id.videosample_button).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(VIDEO, started.getStringExtra(VideoActivity.URI_PARAMETER));
        assertTrue(started.getBooleanExtra(VideoActivity.FINISH_ON_COMPLETION_PARAMETER, false));

        List<String> shown = lines(activity);
        // A recreated activity loads the same data again and shows the same lines.
        controller.recreate();
        assertEquals(shown, lines(loaded(controller)));
        controller.get().findViewById(R.id.header_back_button).performClick();
        assertTrue(controller.get().isFinishing());

        // App data cleared while the process was gone: the screen rebuilt from saved state closes.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Clearing the storage_dao preferences removes the app data, so the activity rebuilt from
        // the saved bundle finishes during create.
        app.getSharedPreferences("storage_dao", Application.MODE_PRIVATE).edit().clear().commit();
        assertTrue(Robolectric.buildActivity(SongInfoActivity.class, intent).create(saved).get().isFinishing());
    }

    private Intent intent(String buy) throws Exception {
        Map<String, Object> song = new HashMap<>();
        for (int i = 1; i <= 7; i++) {
            song.put("line" + i, "L" + i);
        }
        song.put("songs", List.of("Intro", "Outro"));
        // The cover is a project PNG resolved against the working directory.
        song.put("coverArt", new File("src/main/res/drawable/speaker.png").toURI().toString());
        song.put("videoUrl", VIDEO);
        song.put("audioUrl", AUDIO);
        song.put("mercSongUrl", buy);
        // Each call writes a new temporary file that is deleted when the JVM exits.
        File json = File.createTempFile("song", ".json");
        json.deleteOnExit();
        Files.writeString(json.toPath(), new Gson().toJson(song));
        return new Intent().putExtra(NXT_SCRN_URL, json.toURI().toString());
    }

    private static ActivityController<SongInfoActivity> start(Intent intent) {
        return Robolectric.buildActivity(SongInfoActivity.class, intent).setup();
    }

    /** Waits until the data and its cover, read on background threads, are shown. */
    private static SongInfoActivity loaded(ActivityController<SongInfoActivity> controller) throws Exception {
        ImageView cover = controller.get().findViewById(R.id.song_info_imageview);
        // 250 rounds of 20 ms give the background reads up to about 5 s.
        for (int i = 0; i < 250 && cover.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(cover.getDrawable());
        return controller.get();
    }

    /** The seven lines, then the numbered songs. */
    private static List<String> lines(Activity activity) {
        ViewGroup list = activity.findViewById(R.id.song_info_layout);
        assertEquals(View.VISIBLE, list.getVisibility());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
