/*
 * Exercises AudioServiceController against Robolectric's ShadowMediaPlayer, where each URL gets a
 * fake duration and no network is touched. Every MediaPlayer the controller creates is collected
 * in order, and the paused main looper is advanced by hand, so playback moves in virtual time.
 * Each test configures a StationProfile with an optional pre-roll, breaking-news and weather URL.
 * It then checks the broadcast actions, the raw context and state pair, and the listener callbacks
 * the controller produces. News and weather arrive through background JSON requests read from temp
 * files, so those steps poll with await instead of only advancing the clock.
 */
package com.mirabex.tunekast3.controllers;

import static com.mirabex.tunekast3.controllers.AudioUiController.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.google.gson.Gson;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceControllerTest {

    /**
     * These URLs resolve only to the MediaInfo entries registered in setUp; a URL with no entry
     * has no duration for the shadow player to play.
     */
    private static final String STREAM = "http://localhost/stream.mp3";
    private static final String PRE = "http://localhost/preroll.mp3";
    private static final String NEWS = "http://localhost/news.mp3";
    private static final String EPISODE = "http://localhost/episode.mp3";
    private static final String LEAD = "http://localhost/lead.mp3";
    private static final String FORECAST = "http://localhost/forecast.mp3";
    private static final String POST = "http://localhost/post.mp3";
    private static final String ALARM = "http://localhost/alarm.mp3";

    /**
     * Holds the JSON files that the news and weather URLs point to; JUnit deletes them after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private AudioServiceController controller;
    /**
     * Filled by the create listener in creation order; current() reads its last element and
     * played() scans all of it.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Taken from the RoboGuice injector rather than built with new, so the controller's
        // injected collaborators are wired as in the app.
        controller = RoboGuice.getBaseApplicationInjector(app).getInstance(AudioServiceController.class);
        // The listener is installed before any player is created, so players holds every player
        // the test makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The 600000 ms stream never ends within a test, the 60000 ms episode outlasts every step
        // run on it, and the 2000 ms clips end within one run(2000) or more.
        media(STREAM, 600000);
        media(EPISODE, 60000);
        for (String url : new String[] { PRE, NEWS, LEAD, FORECAST, POST, ALARM }) {
            media(url, 2000);
        }
    }

    @Test
    public void radioStreamStartBufferingAndStopReachTheUi() {
        configure(null, null, null);
        controller.playRadio();
        // The buffering action and flag are already set on return from playRadio, before any
        // looper time passes.
        assertEquals(BUFFERING_RADIO, lastAction());
        assertTrue(controller.isBuffering());
        // 300 ms covers the 100 ms preparation delay that media() gives every clip, so the player
        // has prepared and started.
        run(300);
        assertEquals(PLAY_RADIO, lastAction());
        assertState(0, 1);
        assertTrue(controller.isRadioPlaying());

        // The listener is read by reflection from MediaPlayer's private field so the test can fire
        // a 40 percent update directly.
        MediaPlayer.OnBufferingUpdateListener percent = ReflectionHelpers.getField(current(), "mOnBufferingUpdateListener");
        percent.onBufferingUpdate(current(), 40);
        assertEquals(BUFFERING_STREAM_PERCENT, lastAction());
        // The default of -1 makes a missing BUFFER_PERCENT extra fail, rather than match by
        // accident.
        assertEquals(40, lastIntent().getIntExtra(MediaPlayerService.BUFFER_PERCENT, -1));

        controller.pauseRadio();
        assertEquals(PAUSE_RADIO, lastAction());
        assertEquals(0, controller.getRawAudioServiceState());
        assertTrue(controller.isRadioStopped());
    }

    @Test
    public void streamThatFailsWhilePlayingIsReconnected() {
        configure(null, null, null);
        MediaInfo failing = new MediaInfo(600000, 100);
        // The error fires 1000 ms into playback, so with the 100 ms preparation delay a run of
        // 1500 ms reaches it and leaves time for the reconnect.
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // Adding media info again for STREAM replaces the entry setUp registered, only for this
        // test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), failing);
        controller.playRadio();
        run(1500);
        assertEquals(RECONNECTED_STREAM, lastAction());
        assertEquals(RECONNECTED_STREAM, controller.getCurrentUiState());
        // Exactly one PLAY_RADIO and no PAUSE_RADIO means the reconnect sends the UI only
        // RECONNECTED_STREAM, not a stop followed by a start.
        assertEquals(1, count(PLAY_RADIO));
        assertEquals(0, count(PAUSE_RADIO));
        assertState(0, 1);
    }

    @Test
    public void preRollEndStartsStreamAndPauseHoldsItUntilResume() {
        configure(PRE, null, null);
        controller.playRadio();
        assertTrue(controller.isPlayingNotRadio());
        run(300);
        assertEquals(PLAY_RADIO, lastAction());
        // PLAY_RADIO has already been sent while the context is still 2, which only changes after
        // the 2000 ms pre-roll has run.
        assertState(2, 1);
        // 300 + 2000 ms passes the 100 ms preparation plus the 2000 ms pre-roll, so the context is
        // back to 0.
        run(2000);
        assertState(0, 1);
        assertFalse(controller.isPlayingNotRadio());

        controller.pauseRadio();
        controller.playRadio();
        run(300);
        // Pausing and playing again after the pre-roll has ended brings context 2 back, so the
        // pre-roll plays on every new start.
        assertState(2, 1);
        controller.pauseRadio();
        assertEquals(PAUSE_RADIO, lastAction());
        // A pause while the pre-roll plays gives state 3 instead of the 0 a stream pause gives,
        // and the 5000 ms run below shows nothing moves on while held.
        assertState(2, 3);
        assertTrue(controller.isRadioStopped());
        run(5000);
        assertState(2, 3);
        controller.playRadio();
        run(300);
        // Playing again from that hold skips what was left of the pre-roll and reaches the stream
        // within 300 ms.
        assertState(0, 1);
    }

    @Test
    public void breakingNewsPlaysOnceBeforeStream() throws Exception {
        configure(null, file("{\"id\":\"n1\",\"audioUrl\":\"" + NEWS + "\"}"), null);
        controller.playRadio();
        // The news JSON is read off the main thread, so the test polls instead of advancing the
        // clock a fixed amount.
        await(() -> controller.getRawAudioServiceContext() == 4);
        run(1300);
        assertState(4, 1);
        assertTrue(controller.getStateController().isProcessingBreakingNews());
        assertTrue(count(PLAY_RADIO) >= 2);
        // 1300 + 1000 ms after the news player appears covers its 100 ms preparation and 2000 ms
        // clip.
        run(1000);
        await(() -> controller.getRawAudioServiceContext() == 0);
        run(300);
        assertState(0, 1);
        assertFalse(controller.getStateController().isProcessingBreakingNews());

        controller.pauseRadio();
        controller.playRadio();
        await(() -> controller.getRawAudioServiceContext() == 0 && controller.isBuffering());
        // The same news file has by now been offered on two starts, yet a player was created for
        // it only once.
        assertEquals(1, played(NEWS));
    }

    @Test
    public void episodePlaysAfterPreRollFromSavedPositionAndStreamComesBack() {
        configure(PRE, null, null);
        controller.playRadio();
        run(2500);
        assertState(0, 1);

        controller.changeEpisodeUrl("e1", EPISODE, "sku1");
        controller.playEpisode();
        // With a pre-roll configured, playEpisode at once marks the radio interrupted and the
        // episode ad as not yet complete.
        assertTrue(controller.isRadioInterrupted());
        assertFalse(controller.isEpisodeAdComplete());
        run(300);
        // a stop during the pre-roll ends the episode; the stream comes back
        controller.stopEpisode();
        run(2500);
        assertState(0, 1);
        controller.playEpisode();
        // 2500 ms covers the 2100 ms of pre-roll preparation and play, after which the episode is
        // the current URL.
        run(2500);
        assertEquals(EPISODE, controller.getCurrentServiceUrl());
        assertTrue(controller.isEpisodePlaying() && controller.isEpisodeSame() && controller.isEpisodeAdComplete());
        assertEquals(PLAY_EPISODE, lastAction());

        run(3000);
        controller.pauseEpisode();
        assertEquals(PAUSE_EPISODE, lastAction());
        int saved = controller.getEpisodePosition();
        // After 3000 ms of episode play the saved position must be at least 3000 ms.
        assertTrue(saved >= 3000);

        controller.stopEpisode();
        // At least two STOP_EPISODE broadcasts: one from the stop during the pre-roll and one from
        // this stop.
        assertTrue(count(STOP_EPISODE) >= 2);
        // The facade's episode URL is cleared to the empty string, yet the next playEpisode still
        // plays the same episode.
        assertEquals("", controller.getMediaServiceFacade().getEpisodeAudioUrl());
        run(2500);
        assertState(0, 1);

        controller.playEpisode();
        // Only 300 ms is run here, so this restart goes to the episode without a second pre-roll
        // and resumes at or past the saved position.
        run(300);
        assertEquals(EPISODE, controller.getCurrentServiceUrl());
        assertTrue(controller.getEpisodePosition() >= saved);

        // an interrupt keeps the first episode's position
        run(3000);
        controller.playRadio();
        run(300);
        controller.playEpisode();
        run(300);
        // The radio played in between, yet the position kept counting from the 3000 ms of play run
        // after the resume.
        assertTrue(controller.getEpisodePosition() >= saved + 3000);
    }

    @Test
    public void weatherAudioPlaysItsPartsThenRestoresRadio() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // The weather request needs a location, so GPS is enabled and given a last known fix.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.5);
        here.setLongitude(-74.25);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        configure(null, null, file("{\"leadAudioUrl\":\"" + LEAD + "\",\"forecastAudioUrl\":\"" + FORECAST
                + "\",\"postRollAudioUrl\":\"" + POST + "\"}"));
        controller.playRadio();
        run(300);

        List<String> heard = new ArrayList<>();
        controller.startWeatherAudio(listener(heard));
        // The weather JSON is read on a background thread, so the test polls until the controller
        // reports weather audio playing.
        await(controller::isWeatherAudioPlay);
        assertEquals(LEAD, controller.getCurrentServiceUrl());
        // Each part needs 100 ms to prepare plus 2000 ms to play, so 2300 and 2200 ms each move
        // exactly one part on.
        run(2300);
        assertEquals(FORECAST, controller.getCurrentServiceUrl());
        run(2200);
        assertEquals(POST, controller.getCurrentServiceUrl());
        assertEquals(PAUSE_RADIO, controller.getCurrentUiState());
        run(2200);
        // The stored state is set to true on start and to null after the stop; the listener's
        // restoreCurrent call lies between, and 300 more ms bring back context 0 and state 1.
        assertEquals(List.of("state true", "stopped", "state null"), heard);
        run(300);
        assertState(0, 1);

        heard.clear();
        // A JSON holding only an error field reaches onErrorFromService with its text, after the
        // state has been stored.
        configure(null, null, file("{\"error\":\"no forecast here\"}"));
        controller.startWeatherAudio(listener(heard));
        await(() -> heard.size() == 2);
        // A file URI for a file never created gives onFailReceiveWeather, not an error callback.
        configure(null, null, new File(tmp.getRoot(), "missing.json").toURI().toString());
        controller.startWeatherAudio(listener(heard));
        await(() -> heard.size() == 4);
        // With no last known location the failure is reported before startWeatherAudio returns, so
        // the final assertion needs no await.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        controller.startWeatherAudio(listener(heard));
        assertEquals(List.of("state true", "error no forecast here", "state true", "no weather",
                "state true", "no location"), heard);
    }

    @Test
    public void alarmPlaysIntroThenRadioAndLoopsUntilShutdown() {
        configure(null, null, null);
        List<String> done = new ArrayList<>();
        controller.prepareAlarm(ALARM, false, () -> done.add("done"));
        // The volume given before playAlarmOnce is applied to the alarm player, as the left-volume
        // check of 0.5 shows.
        controller.setAlarmVolume(0.5f);
        controller.playAlarmOnce();
        run(300);
        // After 300 ms the alarm clip plays in context 7, and the UI is told PAUSE_RADIO.
        assertState(7, 1);
        assertEquals(PAUSE_RADIO, lastAction());
        assertEquals(0.5f, shadowOf(current()).getLeftVolume(), 0f);
        run(2000);
        // After the 2000 ms clip the radio is back and the callback from prepareAlarm has run
        // exactly once.
        assertState(0, 1);
        assertEquals(List.of("done"), done);

        controller.playAlarmLoop();
        run(300);
        assertState(7, 1);
        assertTrue(current().isLooping());
        controller.stopPlayAlarm();
        assertEquals(0, controller.getRawAudioServiceState());
        controller.playAlarmLoop();
        // Shutdown straight after playAlarmLoop, with no looper time between, still returns to
        // state 0 and does not call the done callback again.
        controller.shutdownAlarm();
        assertEquals(0, controller.getRawAudioServiceState());
        assertEquals(List.of("done"), done);
    }

    /**
     * Keeps the last stored state so that onAudioStopped can hand it back to restoreCurrent, doing
     * what the controller's real caller would.
     */
    private WeatherAudioListener listener(final List<String> heard) {
        return new WeatherAudioListener() {
            private Object state;

            @Override
            public void setStoredAudioServiceState(Object state) {
                this.state = state;
                heard.add("state " + state);
            }

            @Override
            public void onFailReceiveWeather() {
                heard.add("no weather");
            }

            @Override
            public void onFailReceiveLocation() {
                heard.add("no location");
            }

            @Override
            public void onAudioStopped() {
                heard.add("stopped");
                controller.restoreCurrent(state);
            }

            @Override
            public void onErrorFromService(String error) {
                heard.add("error " + error);
            }
        };
    }

    /**
     * The map goes through Gson twice so that the keys use the profile's JSON field names; Gson
     * leaves out null values by default, so absent URLs keep StationProfile's defaults.
     */
    private void configure(String preRoll, String news, String weather) {
        Map<String, String> profile = new HashMap<>();
        profile.put("streamUrl", STREAM);
        profile.put("preRollUrl", preRoll);
        profile.put("breakingNewsUrl", news);
        profile.put("weatherUrl", weather);
        Gson gson = new Gson();
        controller.configure(app, gson.fromJson(gson.toJson(profile), StationProfile.class));
    }

    private String file(String json) throws Exception {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), json);
        // The controller is given file: URIs, so its JSON requests read these files instead of a
        // server.
        return file.toURI().toString();
    }

    private static void media(String url, int duration) {
        // The second argument is the preparation delay, 100 ms, which is why most steps run at
        // least 300 ms before checking.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(duration, 100));
    }

    private static void run(long ms) {
        // Advances the paused main looper's virtual clock and runs every task due by then, without
        // any real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the background JSON request and what it starts. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s of real time, idling the main looper each round so
        // that results posted from background threads run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void assertState(int context, int state) {
        assertEquals(context, controller.getRawAudioServiceContext());
        assertEquals(state, controller.getRawAudioServiceState());
    }

    private MediaPlayer current() {
        // Throws IndexOutOfBoundsException if no player has been created yet.
        return players.get(players.size() - 1);
    }

    private int played(String url) {
        int n = 0;
        for (MediaPlayer player : players) {
            // Counts how many players were created for this URL, which is how often it was played.
            n += DataSource.toDataSource(url).equals(shadowOf(player).getDataSource()) ? 1 : 0;
        }
        return n;
    }

    private Intent lastIntent() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Throws IndexOutOfBoundsException when nothing has been broadcast.
        return intents.get(intents.size() - 1);
    }

    private String lastAction() {
        return lastIntent().getAction();
    }

    private int count(String action) {
        int n = 0;
        // Counts every broadcast since the test began, not only those since the last check.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }
}
