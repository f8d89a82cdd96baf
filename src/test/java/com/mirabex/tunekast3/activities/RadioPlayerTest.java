/*
 * Exercises the main screen's radio player and the episode player view against the injected
 * AudioServiceController, with ShadowMediaPlayer standing in for playback. setUp keeps the most
 * recently created MediaPlayer and registers a 2 s pre-roll and a ten-minute stream. It writes a
 * 3x2 PNG as the logo and stores a StationProfile in StorageDAO. It also configures the controller
 * before building MainActivity, so the activity starts with that profile. click and touch advance
 * the looper by 50 ms after each event, run steps time in 10 ms slices, and await covers work done
 * on other threads.
 */
package com.mirabex.tunekast3.activities;

import static android.content.Intent.*;
import static android.media.AudioManager.STREAM_MUSIC;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.google.gson.Gson;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import roboguice.RoboGuice;

/** The main screen's radio player and the episode player view. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {

    private static final String STREAM = "http://localhost/stream.mp3", PRE = "http://localhost/preroll.mp3",
            EPISODE = "http://localhost/episode.mp3", OTHER = "http://localhost/other.mp3",
            SITE = "http://localhost/station/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private AudioServiceController controller;
    private MainActivity activity;
    private View main;
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The player's pulse and spinner never end: frames run only as the clock moves.
        ShadowChoreographer.setPaused(true);
        // Keeps the latest player so the test can fire its buffering listener by hand.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        // The pre-roll lasts 2000 ms with 100 ms preparation; the stream lasts 600000 ms with 1000
        // ms preparation.
        media(PRE, 2000, 100);
        media(STREAM, 600000, 1000);
        File logo = tmp.newFile("logo.png");
        // A 3-pixel-wide image, the width that menuShareAndStationLogo later reads back from the
        // loaded logo.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", logo);
        StationProfile profile = new Gson().fromJson("{streamUrl:'" + STREAM + "',preRollUrl:'" + PRE
                + "',webSiteUrl:'" + SITE + "',logoUrl:'" + logo.toURI() + "'}", StationProfile.class);
        get(StorageDAO.class).storeData(StationProfile.class, profile);
        controller = get(AudioServiceController.class);
        controller.configure(app, profile);
        // Volume 5 is the level that unmuting restores in muteButtonsVolumeMenuAndItsBar.
        controller.setVolume(5);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        main = activity.getWindow().getDecorView();
        run(50);
    }

    @Test
    public void playShowsConnectingPreRollThenStreamAndEachButtonStopsIt() {
        click(main, R.id.pause_image_button);
        visible(main, R.id.loading_view_layout);
        // Playback starts with the pre-roll, not the stream.
        assertEquals(PRE, controller.getCurrentServiceUrl());
        run(300);
        visible(main, R.id.play_view_layout);
        // The 2000 ms pre-roll ends and the stream takes over, showing loading again during its
        // 1000 ms preparation.
        run(2000);
        assertEquals(STREAM, controller.getCurrentServiceUrl());
        visible(main, R.id.loading_view_layout);
        // Fires the stored buffering listener by reflection at 40 percent, which the buffering
        // label then shows.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener")
                .onBufferingUpdate(player, 40);
        run(50);
        assertEquals("40%", text(main, R.id.buffering_text_view));
        visible(main, R.id.buffering_text_view);
        // Each button stops playback and returns to the pause layout: buffering here, then connect
        // while loading, then play while playing.
        click(main, R.id.buffering_image_button);
        visible(main, R.id.pause_view_layout);

        click(main, R.id.pause_image_button);
        visible(main, R.id.loading_view_layout);
        click(main, R.id.connect_image_button);
        visible(main, R.id.pause_view_layout);
        click(main, R.id.pause_image_button);
        // 1100 ms is past both preparations (100 ms and 1000 ms), so the playing layout shows.
        run(1100);
        visible(main, R.id.play_view_layout);
        click(main, R.id.play_image_button);
        visible(main, R.id.pause_view_layout);
        assertTrue(controller.isRadioStopped());
    }

    @Test
    public void muteButtonsVolumeMenuAndItsBar() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The mute view drops the music stream to 0; the volume bar's mute view brings back 5, so
        // both views act on the same mute state.
        click(main, R.id.bottom_mute_image_view);
        assertEquals(0, audio.getStreamVolume(STREAM_MUSIC));
        assertEquals(R.drawable.speaker_mute, icon(R.id.bottom_mute_image_view));
        click(main, R.id.volume_bar_mute_image_view);
        assertEquals(5, audio.getStreamVolume(STREAM_MUSIC));
        assertEquals(R.drawable.speaker, icon(R.id.volume_bar_mute_image_view));

        click(main, R.id.bottom_volume_menu_image_view);
        run(1000);
        visible(main, R.id.volume_bar_layout);
        // Tapping the clickable area outside the bar hides the volume bar.
        click(main, R.id.main_volume_menu_clickable);
        assertEquals(GONE, shown(main, R.id.volume_bar_layout));

        click(main, R.id.bottom_volume_menu_image_view);
        run(1000);
        SeekBar bar = main.findViewById(R.id.volume_bar_player_seekbar);
        // Touching at the bar's full width sets the maximum volume, which the menu shows as 100%.
        touch(bar, ACTION_DOWN, bar.getWidth());
        long released = System.nanoTime();
        touch(bar, ACTION_UP, bar.getWidth());
        assertEquals(audio.getStreamMaxVolume(STREAM_MUSIC), audio.getStreamVolume(STREAM_MUSIC));
        assertEquals("100%", text(main, R.id.bottom_volume_menu_text_view));
        await(() -> shown(main, R.id.volume_bar_layout) == GONE);
        // The bar hides by itself, and only more than 4.5 s after the release.
        assertTrue(System.nanoTime() - released > 4_500_000_000L);
    }

    @Test
    public void menuShareAndStationLogo() throws Exception {
        click(main, R.id.menu_image_view);
        // the options panel opens as a second window
        View panel = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().get(1);
        ArrayList<View> items = new ArrayList<>();
        panel.findViewsWithText(items, activity.getString(R.string.car_mode_menu_item), FIND_VIEWS_WITH_TEXT);
        assertEquals(1, items.size());

        click(main, R.id.bottom_share_image_view);
        // Sharing starts a chooser that wraps a SEND intent carrying the station site as its text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(EXTRA_INTENT);
        assertEquals(ACTION_SEND, share.getAction());
        assertEquals(SITE, share.getStringExtra(EXTRA_TEXT));

        ImageView logo = main.findViewById(R.id.station_image_view);
        // The logo loads on a background thread, and its click listener is only set once it has
        // loaded.
        await(() -> logo.getDrawable() instanceof BitmapDrawable && logo.hasOnClickListeners());
        assertEquals(3, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        click(main, R.id.station_image_view);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACTION_VIEW, browser.getAction());
        assertEquals(SITE, browser.getDataString());
    }

    @Test
    public void reconnectedStreamShowsDialog() {
        // Registering the stream again replaces the info from setUp with one that fails with
        // server-died at 1000 ms.
        media(STREAM, 600000, 1000).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        click(main, R.id.pause_image_button);
        // 6000 ms covers the pre-roll, the stream's preparation, the error and the reconnect that
        // shows the dialog.
        run(6000);
        assertEquals(app.getString(R.string.stream_reconnected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void episodeViewFollowsPlaybackSeeksAndSwitchesEpisode() throws Exception {
        media(EPISODE, 600000, 100);
        media(OTHER, 600000, 100);
        AudioUiController ui = get(AudioUiController.class);
        // Each view is inflated separately, so each one shows the same playback on its own.
        ViewGroup first = episodeView(), second = episodeView(), other = episodeView();
        ui.addEpisodePlayerView(first, "e1", EPISODE, "s1", true);
        // The facade reports the first argument given to addEpisodePlayerView, here e1.
        assertEquals("e1", controller.getMediaServiceFacade().getEpisodeAudioUrl());
        click(first, R.id.episode_button_frame_layout);
        run(300);
        assertEquals(PRE, controller.getCurrentServiceUrl());
        // During the pre-roll the seekbar is disabled and track controls are hidden.
        assertFalse(first.findViewById(R.id.episode_seekbar).isEnabled());
        // a view opened during the pre-roll hides its track controls too
        ui.addEpisodePlayerView(second, "e1", EPISODE, "s1", true);
        assertEquals(INVISIBLE, shown(second, R.id.episode_start_time_textview));
        // 2200 ms covers the remaining 2000 ms pre-roll and the episode's 100 ms preparation.
        run(2200);
        assertEquals(EPISODE, controller.getCurrentServiceUrl());
        assertTrue(first.findViewById(R.id.episode_forward_button).isEnabled());
        visible(second, R.id.episode_start_time_textview);
        visible(first, R.id.episode_pause_image_view);
        SeekBar bar = first.findViewById(R.id.episode_seekbar);
        // The seekbar's maximum is the episode's duration in milliseconds.
        assertEquals(600000, bar.getMax());

        run(5000);
        click(first, R.id.episode_button_frame_layout);
        visible(first, R.id.episode_play_image_view);
        int paused = controller.getEpisodePosition();
        await(() -> bar.getProgress() == paused);
        assertEquals("0:05", text(first, R.id.episode_start_time_textview));
        // The position is between 5 and 6 s, so 600 s minus it leaves between 594 and 595 s, shown
        // as 9:54.
        assertEquals("9:54", text(first, R.id.episode_end_time_textview));
        // a view added while it is paused shows its times too
        ViewGroup late = episodeView();
        ui.addEpisodePlayerView(late, "e1", EPISODE, "s1", true);
        assertEquals("9:54", text(late, R.id.episode_end_time_textview));
        click(first, R.id.episode_button_frame_layout);
        visible(first, R.id.episode_pause_image_view);

        // Lays the view out 320 px wide so the seekbar has a width to touch at its middle.
        first.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), 0);
        first.layout(0, 0, 320, first.getMeasuredHeight());
        touch(bar, ACTION_DOWN, bar.getWidth() / 2);
        touch(bar, ACTION_UP, bar.getWidth() / 2);
        // Touching the middle seeks the episode to the bar's progress, within 100 ms.
        assertEquals(bar.getProgress(), controller.getEpisodePosition(), 100);
        // Holding forward passes +30 s and then +60 s; releasing seeks to the last one, and rewind
        // works the same way backward.
        hold(first, R.id.episode_forward_button, 30000, 60000);
        hold(first, R.id.episode_rewind_button, -30000);

        ui.addEpisodePlayerView(other, "e2", OTHER, "s2", true);
        // An episode that has not played yet has a seekbar maximum of 0.
        assertEquals(0, ((SeekBar) other.findViewById(R.id.episode_seekbar)).getMax());
        visible(other, R.id.episode_start_time_textview_background);
        click(other, R.id.episode_button_frame_layout);
        assertEquals("e2", controller.getMediaServiceFacade().getEpisodeAudioUrl());
        visible(other, R.id.episode_loading_image_view);
        // 2300 ms covers the pre-roll before OTHER becomes the current URL.
        run(2300);
        assertEquals(OTHER, controller.getCurrentServiceUrl());
    }

    /** Holds the button till the start label showed each move; the release seeks there. */
    private void hold(View view, int id, int... moves) throws Exception {
        int from = controller.getEpisodePosition();
        touch(view.findViewById(id), ACTION_DOWN, 1);
        for (int move : moves) {
            // For example, from 300000 and a move of 30000 give 330000 ms, shown as 5:30.
            String label = String.format("%d:%02d", (from + move) / 60000, (from + move) / 1000 % 60);
            await(() -> label.equals(text(view, R.id.episode_start_time_textview)));
        }
        touch(view.findViewById(id), ACTION_UP, 1);
        // Only the last move counts, within 100 ms.
        assertEquals(from + moves[moves.length - 1], controller.getEpisodePosition(), 100);
    }

    private <T> T get(Class<T> type) {
        return RoboGuice.getBaseApplicationInjector(app).getInstance(type);
    }

    private ViewGroup episodeView() {
        // Inflated with no parent; addEpisodePlayerView takes it as a free-standing view.
        return (ViewGroup) activity.getLayoutInflater().inflate(R.layout.episode_player, null);
    }

    private int icon(int id) {
        // The resource id the view's drawable was created from.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static MediaInfo media(String url, int duration, int preparation) {
        MediaInfo info = new MediaInfo(duration, preparation);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return info;
    }

    private static void visible(View root, int id) {
        assertEquals(VISIBLE, shown(root, id));
    }

    private static int shown(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        run(50);
    }

    private static void touch(View view, int action, int x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 5, 0));
        run(50);
    }

    /** Idles in 10 ms steps: a pending layout holds other messages back until its frame. */
    private static void run(long ms) {
        for (long step = 0; step < ms; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Waits for background threads (image loading, timers) and what they post. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 800 rounds: at least 8 s of real sleep, with 20 ms of looper time after each
        // sleep.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            run(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
