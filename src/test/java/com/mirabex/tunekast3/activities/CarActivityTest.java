/*
 * Drives CarActivity as a child screen that the car-mode menu pushes into MainActivity. The tests
 * use the real AudioServiceController from the RoboGuice injector, while ShadowMediaPlayer
 * supplies a ten-minute stream and a 2 s lead clip. setUp writes a weather JSON whose leadAudioUrl
 * is the lead clip and configures the controller with it. Looper time moves only through run, in
 * 10 ms steps, and await covers work done on background threads. open creates MainActivity once
 * per test and reuses it, so each later open pushes a new car screen into the same main_content.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class CarActivityTest {

    private static final String STREAM = "http://localhost/stream.mp3";
    private static final String LEAD = "http://localhost/lead.mp3";
    /**
     * The broadcast action counted by closedBroadcasts each time the car screen closes.
     */
    private static final String CLOSED = "com.mirabex.KKHTFM.actionCarModeClosed";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private AudioServiceController controller;
    private MainActivity main;
    private LocationManager locations;

    @Before
    public void setUp() throws Exception {
        // The player's animations never end: frames run only as the clock is idled.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        controller = RoboGuice.getBaseApplicationInjector(app).getInstance(AudioServiceController.class);
        locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // 600000 ms duration with 100 ms preparation, so 300 ms of looper time is enough to reach
        // playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(600000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LEAD), new MediaInfo(2000, 100));
        // Configures the controller with the stream and a working weather file; tests that need
        // other weather cases reconfigure it.
        weather("{\"leadAudioUrl\":\"" + LEAD + "\"}");
    }

    @Test
    public void statusFollowsAudioAndExitOrBackSlidesOutAndCloses() {
        controller.playRadio();
        run(300);
        CarActivity car = open();
        label(car, R.string.car_mode_status_playing);
        controller.pauseRadio();
        // 50 ms is shorter than the 100 ms preparation, so the restarted stream is still
        // connecting while the stopped label is checked.
        run(50);
        label(car, R.string.car_mode_status_stopped);
        controller.playRadio();
        run(50);
        // After resuming, only 50 ms have passed, still inside the preparation, so the label reads
        // connecting.
        label(car, R.string.car_mode_status_connecting);
        run(300);
        label(car, R.string.car_mode_status_playing);

        car.findViewById(R.id.car_mode_exit).performClick();
        // The exit starts an animation on the root, and the screen stays a child of main_content
        // until it ends within the following second.
        assertNotNull(car.findViewById(R.id.car_mode_root).getAnimation());
        assertEquals(1, children());
        run(1000);
        assertEquals(0, children());
        assertEquals(1, closedBroadcasts());

        open();
        // Back on the main screen closes the car screen, adding a second closed broadcast, and
        // leaves main running.
        main.onBackPressed();
        run(1000);
        assertEquals(0, children());
        assertEquals(2, closedBroadcasts());
        assertFalse(main.isFinishing());
    }

    @Test
    public void tapPlaysOrPausesAndHorizontalDragChangesVolume() {
        CarActivity car = open();
        // nothing has played yet
        label(car, R.string.car_mode_status_stopped);
        View background = car.findViewById(R.id.car_mode_background);
        tap(background, 0);
        // The 600 ms wait lets each tap count as a single tap before the next one.
        run(600);
        assertTrue(controller.isRadioPlaying());
        tap(background, 0);
        run(600);
        assertTrue(controller.isRadioStopped());

        // Half the car screen's width (320 px) to the right raises it by half the maximum.
        controller.setVolume(5);
        drag(background, 160);
        // Integer division applies, so an odd maximum rounds down; with a maximum of 15 the volume
        // would become 5 + 7 = 12.
        assertEquals(5 + controller.getMaxVolume() / 2, controller.getVolume());
        drag(background, -160);
        assertEquals(5, controller.getVolume());
        // Dragging only changes the volume and never toggles playback.
        assertTrue(controller.isRadioStopped());
    }

    @Test
    public void doubleTapAsksForLocationThenPlaysWeather() throws Exception {
        located(true, true);
        CarActivity car = open();
        doubleTap(car);
        shows(R.string.use_your_current_location_message);
        // Even the negative answer to the location question leads to weather playback, beginning
        // with the lead clip named in the weather JSON.
        click(AlertDialog.BUTTON_NEGATIVE);
        await(controller::isWeatherAudioPlay);
        assertEquals(LEAD, controller.getCurrentServiceUrl());
    }

    @Test
    public void doubleTapFailuresShowTheirMessagesAndOfferSettings() throws Exception {
        // No located call has been made yet, and the positive answer here ends in the disallowed
        // message.
        CarActivity car = open();
        doubleTap(car);
        click(AlertDialog.BUTTON_POSITIVE);
        shows(R.string.gps_disallowed);

        // Both providers off: after the negative answer the all-providers-disabled message
        // appears, and its positive button opens the location source settings.
        located(false, true);
        doubleTap(car);
        click(AlertDialog.BUTTON_NEGATIVE);
        shows(R.string.gps_disabled_all_providers);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());

        // Providers are on but there is no last known location.
        located(true, false);
        doubleTap(car);
        shows(R.string.gps_get_location_problems);

        located(true, true);
        // A file URL that points to nothing makes the weather service unavailable.
        configure(tmp.getRoot().toURI() + "missing.json");
        doubleTap(car);
        shows(R.string.weather_service_unavalable);
        // A JSON carrying an error field gives the incorrect-location message, and no weather
        // audio starts.
        weather("{\"error\":\"no forecast here\"}");
        doubleTap(car);
        shows(R.string.weather_incorrect_location);
        assertFalse(controller.isWeatherAudioPlay());
    }

    @Test
    public void reconnectedStreamShowsToast() {
        open();
        MediaInfo failing = new MediaInfo(600000, 100);
        // The server-died error fires at 1000 ms into playback; the 1500 ms run covers
        // preparation, the error and the reconnect that shows the toast.
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), failing);
        controller.playRadio();
        run(1500);
        assertEquals(app.getString(R.string.stream_reconnected), ShadowToast.getTextOfLatestToast());
    }

    private CarActivity open() {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_car_mode));
        // One second of looper time lets the slide-in end before the current child activity is
        // read.
        run(1000);
        return (CarActivity) main.getLocalActivityManager().getCurrentActivity();
    }

    private int children() {
        return ((ViewGroup) main.findViewById(R.id.main_content)).getChildCount();
    }

    private void label(CarActivity car, int text) {
        assertEquals(app.getString(text), ((TextView) car.findViewById(R.id.car_mode_status_label)).getText().toString());
    }

    private long closedBroadcasts() {
        // The shadow keeps every broadcast sent during the test, so the count only grows across
        // opens.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> CLOSED.equals(i.getAction())).count();
    }

    private void weather(String json) throws Exception {
        // Writes the JSON to a new temporary file and configures the controller with that file's
        // URI as weatherUrl.
        configure(Files.writeString(tmp.newFile().toPath(), json).toUri().toString());
    }

    private void configure(String weatherUrl) {
        Gson gson = new Gson();
        // Round-tripping a map through Gson builds a StationProfile with only streamUrl and
        // weatherUrl set.
        controller.configure(app, gson.fromJson(gson.toJson(Map.of("streamUrl", STREAM,
                "weatherUrl", weatherUrl)), StationProfile.class));
    }

    /** Turns the GPS and network providers on or off, with or without a last known location. */
    private void located(boolean on, boolean known) {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.5);
        // With known false the last location is null, which drives the get-location-problems case.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, known ? here : null);
    }

    private static void touch(View view, long down, long at, int action, float x) {
        // Every event has y at 100 and no meta state; only x and the times vary.
        view.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, 100, 0));
    }

    private static void tap(View view, long offset) {
        // The offset moves both event times, so in doubleTap the second tap starts 100 ms later on
        // the event clock while the looper clock has not moved.
        long t = SystemClock.uptimeMillis() + offset;
        touch(view, t, t, MotionEvent.ACTION_DOWN, 100);
        touch(view, t, t + 50, MotionEvent.ACTION_UP, 100);
    }

    private static void doubleTap(CarActivity car) {
        View background = car.findViewById(R.id.car_mode_background);
        tap(background, 0);
        tap(background, 100);
        run(600);
    }

    private static void drag(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, 100);
        // The move and the up both land at 100 + dx, so dx is the horizontal distance dragged in
        // pixels.
        touch(view, t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx);
        touch(view, t, t + 100, MotionEvent.ACTION_UP, 100 + dx);
        run(600);
    }

    /** The latest dialog shows the text (waiting for the weather request's thread). */
    private void shows(int text) throws InterruptedException {
        await(() -> app.getString(text).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // 50 ms lets whatever the click posted run before the next check.
        run(50);
    }

    /** Idles in 10 ms steps: a pending frame holds other messages back until it runs. */
    private static void run(long ms) {
        // For example, run(1000) makes 100 calls that each advance the clock by 10 ms.
        for (long step = 0; step < ms; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds: about 5 s of real sleep for background threads, with 50 ms of looper
        // time after each sleep.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            run(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
