/*
 * Singleton that owns the one MediaPlayerService and everything played through it. initialize
 * builds the filters, keyed by the context each reports, then the service with a listener that
 * forwards every event to the filter of the current context, or of the reported one for stop.
 * Filters answer by calling back here, for example runNextPlay, updateUi or the finish handlers.
 * Radio start runs as a small step machine (nextStep), while episode, weather and alarm playback
 * keep their own fields. configure must supply the profile before any play call, and initialize
 * must run before any method that touches the service.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.EpisodeInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.weather.WeatherAudio;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Drives the media service: the radio start sequence (pre-roll, breaking news, stream), episodes,
 * weather audio and the alarm. Each service event goes to the filter of the playing context,
 * which turns it into UI broadcasts. Play contexts: 0 stream, 1 episode, 2 pre-roll, 4 news,
 * 6 weather, 7 alarm.
 */
@Singleton
public class AudioServiceController implements ClosableEntity {

    /**
     * Refresh interval in ms while breaking news plays: PLAY_RADIO is broadcast again about once a
     * second.
     */
    private static final int NEWS_UI_UPDATE_PERIOD = 1000;

    @Inject
    private NielsenHelper nielsenHelper;
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    @Inject
    private LocationProvider locationProvider;

    private Context appContext;
    private StationProfile stationProfile;
    private MediaPlayerService service;
    private AudioManager audioManager;
    private Handler handler;
    private HandlerWrapper handlerWrapper;
    private boolean initialized;
    private boolean closed;
    /**
     * Callbacks waiting for initialize, posted in arrival order; a runnable queued twice keeps
     * only its last handler.
     */
    private final Map<Runnable, Handler> readyWaiters = new LinkedHashMap<Runnable, Handler>();
    /**
     * One filter per play context, filled in initialize and looked up on every service event.
     */
    private final SparseArray<MediaServiceFilter> filters = new SparseArray<MediaServiceFilter>();
    private final StateController stateController = new StateController();
    private final MediaServiceFacade mediaServiceFacade = new MediaServiceFacade();
    /**
     * Action of the last broadcast sent through updateUi; initialize sets it to PAUSE_RADIO.
     */
    private String currentUiState;

    // radio: 0 pre-roll next, 1 news next, 2 stream next
    private int nextStep;
    private boolean streamInterrupt;
    private boolean breakingNewsPlaying;
    /**
     * Ids of breaking news already played in this process; a repeated id skips the news and goes
     * on to the stream.
     */
    private final Set<String> heardNewsIds = new HashSet<String>();

    private EpisodeInfo episodeInfo = new EpisodeInfo(null, null, null);
    /**
     * Starts as the same object as episodeInfo; changeEpisodeUrl and playEpisode move it along.
     */
    private EpisodeInfo previousEpisodeInfo = episodeInfo;
    /**
     * The EpisodeInfo object last handed to the service; isEpisodeSame compares it with
     * episodeInfo by identity.
     */
    private EpisodeInfo serviceEpisodeInfo;
    /**
     * Saved playback positions keyed by media URL, used as the start position when an episode is
     * played again.
     */
    private final Map<String, Integer> episodePositions = new HashMap<String, Integer>();

    private WeatherAudio weatherAudio;
    private WeatherAudioListener weatherAudioListener;

    private String alarmUri;
    private boolean alarmIsAsset;
    private Runnable alarmCompletion;
    private float alarmVolume = 1f;

    private final Runnable newsUiUpdate = new Runnable() {
        @Override
        public void run() {
            updateUi(AudioUiController.PLAY_RADIO, null);
            // Posts itself again, so it keeps running until
            // stopTimerForPeriodicallyBreakingNewsUIUpdate removes it.
            handler.postDelayed(this, NEWS_UI_UPDATE_PERIOD);
        }
    };

    //
    // ClosableEntity
    //

    @Override
    public void configure(Context context, Object externalConfig) {
        this.stationProfile = (StationProfile) externalConfig;
    }

    @Override
    public void initialize(Context context, int timeout) {
        appContext = context.getApplicationContext();
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        handlerWrapper = new HandlerWrapper(appContext, handler, this);
        MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
        radioFilter.setNielsenHelper(nielsenHelper);
        MediaServiceFilter[] all = { radioFilter, new MediaServiceEpisodeFilter(this),
                new MediaServiceAdBeforeStreamFilter(this), new MediaServiceBreakingNewsFilter(this),
                new MediaServiceWeatherAudioFilter(this), new MediaServiceAlarmIntroFilter(this) };
        for (MediaServiceFilter filter : all) {
            // A filter reporting the same context as an earlier one would replace it in the
            // SparseArray.
            filters.put(filter.getFilterContext(), filter);
        }
        // The filters are registered before the service exists, so every event it sends finds the
        // table filled.
        service = new MediaPlayerService(appContext, serviceListener);
        currentUiState = AudioUiController.PAUSE_RADIO;
        closed = false;
        initialized = true;
        // Runnables queued by isReadyAsync before initialization run now on their own handlers,
        // and then the queue is emptied.
        for (Map.Entry<Runnable, Handler> waiter : readyWaiters.entrySet()) {
            waiter.getValue().post(waiter.getKey());
        }
        readyWaiters.clear();
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void dispose() {
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        // Requires a prior initialize, since service and handlerWrapper are created there.
        service.stop();
        handlerWrapper.dispose();
        initialized = false;
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * After dispose, initialized is false again, so callers are queued until the next initialize.
     */
    public void isReadyAsync(Runnable runnable, Handler handler) {
        if (initialized) {
            handler.post(runnable);
        } else {
            readyWaiters.put(runnable, handler);
        }
    }

    //
    // service events to filters
    //

    private final MediaPlayerService.Listener serviceListener = new MediaPlayerService.Listener() {

        @Override
        public void onStart() {
            MediaServiceFilter filter = filters.get(service.getContext());
            // The stream context 0 uses the Clib callbacks and every other context the Native
            // ones; the result only decides whether a not-handled line is logged.
            handled(filter, service.getContext() == 0 ? filter.onStartClib() : filter.onStartNative(), "start");
        }

        @Override
        public void onStop(int context, int stoppingContext, int position) {
            // Stop events are routed by the context the event reports, not by the service's
            // current one.
            MediaServiceFilter filter = filters.get(context);
            handled(filter, context == 0 ? filter.onStopClib(stoppingContext)
                    : filter.onStopNative(stoppingContext, position), "stop " + stoppingContext);
        }

        @Override
        public void onPause(int position) {
            MediaServiceFilter filter = filters.get(service.getContext());
            // Pause and resume have no Clib variant, so they reach the Native callbacks in every
            // context, stream included.
            handled(filter, filter.onPauseNative(position), "pause");
        }

        @Override
        public void onResume() {
            MediaServiceFilter filter = filters.get(service.getContext());
            handled(filter, filter.onResumeNative(), "resume");
        }

        @Override
        public void onBuffering() {
            MediaServiceFilter filter = filters.get(service.getContext());
            handled(filter, service.getContext() == 0 ? filter.onBufferingClib() : filter.onBufferingNative(), "buffering");
        }

        @Override
        public void onBufferingPercent(int percent) {
            MediaServiceFilter filter = filters.get(service.getContext());
            handled(filter, service.getContext() == 0 ? filter.onStreamBuffering(percent)
                    : filter.onBufferingPercentNative(percent), "buffering percent");
        }

        @Override
        public void onReconnected() {
            // Goes straight to the UI without a filter.
            updateUi(AudioUiController.RECONNECTED_STREAM, null);
        }
    };

    private void handled(MediaServiceFilter filter, boolean handled, String event) {
        if (!handled) {
            log(filter.getName() + " did not handle " + event);
        }
    }

    public void updateUi(String action, Bundle args) {
        // Recorded before broadcasting, so getCurrentUiState reports the last action sent,
        // including the news timer's repeated PLAY_RADIO.
        currentUiState = action;
        Intent intent = new Intent(action);
        if (args != null) {
            intent.putExtras(args);
        }
        appContext.sendBroadcast(intent);
    }

    public String getCurrentUiState() {
        return currentUiState;
    }

    public void log(String message) {
        LogFactory.get().i(AudioServiceController.class, message);
    }

    public Context getAppContext() {
        return appContext;
    }

    public StateController getStateController() {
        return stateController;
    }

    public MediaServiceFacade getMediaServiceFacade() {
        return mediaServiceFacade;
    }

    public int getRawAudioServiceState() {
        return service.getState();
    }

    public int getRawAudioServiceContext() {
        return service.getContext();
    }

    public boolean getRawIsMediaServiceAvailable() {
        // The only raw getter that works before initialize, while service is still null.
        return service != null;
    }

    public String getCurrentServiceUrl() {
        return service.getUrl();
    }

    public boolean isBuffering() {
        return service.getState() == 2;
    }

    //
    // radio
    //

    public void playRadio() {
        int context = service.getContext();
        // Example: a pre-roll (2) or news (4) in state 3 is resumed; a stopped stream, or any
        // other context, goes to runNextPlay, which continues wherever nextStep stands.
        if (service.getState() == 3 && (context == 2 || context == 4)) {
            // a paused pre-roll or news hands over to the next step when resumed
            service.resume();
        } else {
            runNextPlay();
        }
    }

    public void pauseRadio() {
        // The stream is stopped rather than paused, so playRadio later starts it again through
        // runNextPlay instead of resuming it; pre-roll and news stay paused and can be resumed.
        if (service.getContext() == 0) {
            service.stop();
        } else {
            service.pause();
        }
    }

    /**
     * Trace with both URLs set: nextStep 0 plays the pre-roll and becomes 1, its finish plays the
     * news and sets 2, and the news finish plays the stream. An empty URL falls through to the
     * next step in the same call, and once nextStep is 2 every call plays the stream until
     * resetStartSequence.
     */
    public void runNextPlay() {
        if (nextStep == 0) {
            nextStep = 1;
            if (StringUtils.isNotEmpty(stationProfile.getPreRollUrl())) {
                stateController.setProcessingPreRollAudio(true);
                service.play(2, stationProfile.getPreRollUrl(), 0);
                return;
            }
        }
        if (nextStep == 1) {
            nextStep = 2;
            if (StringUtils.isNotEmpty(stationProfile.getBreakingNewsUrl())) {
                playBreakingNews();
                return;
            }
        }
        service.play(0, stationProfile.getStreamUrl(), 0);
    }

    /**
     * Makes the next runNextPlay start over with the pre-roll.
     */
    public void resetStartSequence() {
        nextStep = 0;
    }

    public void onPreRollAudioFinished(long time, boolean played, boolean goOn) {
        log("Pre-roll finished at " + time + ", played " + played);
        // Clearing the flag first stops isPlayingNotRadio from counting the pre-roll; with goOn
        // false, nextStep stays at 1, so the next playRadio continues with the news.
        stateController.setProcessingPreRollAudio(false);
        stateController.setAudioAdPlayed(played);
        if (goOn) {
            runNextPlay();
        }
    }

    /**
     * Radio means the stream or its start sequence.
     */
    public boolean isRadioPlaying() {
        int state = service.getState();
        // The pre-roll and news flags count as radio even while the news is still being fetched
        // and nothing plays yet; the stream counts in states 1 and 2.
        return isPlayingNotRadio() || (service.getContext() == 0 && (state == 1 || state == 2));
    }

    public boolean isRadioStopped() {
        return !isRadioPlaying();
    }

    public boolean isRadioInterrupted() {
        return streamInterrupt;
    }

    public boolean isPlayingNotRadio() {
        return stateController.isProcessingPreRollAudio() || stateController.isProcessingBreakingNews();
    }

    public void setStreamInterrupt(boolean streamInterrupt) {
        this.streamInterrupt = streamInterrupt;
    }

    public boolean isStreamInterrupt() {
        return streamInterrupt;
    }

    //
    // breaking news
    //

    public void playBreakingNews() {
        // Set before the request; onBreakingNewsFinishPlaying clears it, and the repeat and error
        // paths below call it directly.
        stateController.setProcessingBreakingNews(true);
        mirabexHttpUtils.getData(stationProfile.getBreakingNewsUrl(), BreakingNews.class, handlerWrapper,
                new DataCallback<BreakingNews>() {
                    @Override
                    public void onReady(BreakingNews news) {
                        // Set.add returns false for an id already heard, so the same news plays
                        // once per process.
                        if (heardNewsIds.add(news.getId())) {
                            // The refresh first fires one period after playback is requested and
                            // repeats until the news finishes.
                            handler.postDelayed(newsUiUpdate, NEWS_UI_UPDATE_PERIOD);
                            service.play(4, news.getAudioUrl(), 0);
                        } else {
                            onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, true);
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        log("Breaking news not received: " + exception);
                        // A failed fetch is treated as news not played, so the sequence goes on to
                        // the stream.
                        onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, true);
                    }

                    @Override
                    public void onTimeout(SocketTimeoutException exception) {
                        // Timeouts take the same path as other errors.
                        onError(exception);
                    }
                });
    }

    public void onBreakingNewsFinishPlaying(long time, boolean played, boolean goOn) {
        log("Breaking news finished at " + time + ", played " + played + ", news played " + breakingNewsPlaying);
        // The refresh timer is stopped on every finish, including news that never started.
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        stateController.setProcessingBreakingNews(false);
        if (goOn) {
            runNextPlay();
        }
    }

    public void setBreakingNewsPlaying(boolean breakingNewsPlaying) {
        this.breakingNewsPlaying = breakingNewsPlaying;
    }

    public void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
        handler.removeCallbacks(newsUiUpdate);
    }

    //
    // episode
    //

    public void changeEpisodeUrl(String episodeId, String url, String sku) {
        // The old info becomes the previous one even when the URL is unchanged.
        previousEpisodeInfo = episodeInfo;
        // the same URL keeps its info, so nothing is updated
        if (!TextUtils.equals(url, episodeInfo.getUrl())) {
            // A new object breaks the identity check in isEpisodeSame, so playEpisode starts fresh
            // instead of resuming.
            episodeInfo = new EpisodeInfo(episodeId, url, sku);
        }
        mediaServiceFacade.setEpisodeAudioUrl(episodeId);
    }

    public EpisodeInfo getEpisodeInfo() {
        return episodeInfo;
    }

    public EpisodeInfo getPreviousEpisodeInfo() {
        return previousEpisodeInfo;
    }

    public void playEpisode() {
        // Resumes only when the service still holds this very EpisodeInfo object and is in state
        // 3; anything else starts playback.
        if (isEpisodeSame() && service.getState() == 3) {
            service.resume();
            return;
        }
        serviceEpisodeInfo = episodeInfo;
        // A request value of 0 with a pre-roll URL puts the pre-roll first, played in the episode
        // context 1; any other value, or no URL, plays the episode itself.
        if (episodeInfo.getPrerollRequest() == 0 && StringUtils.isNotEmpty(stationProfile.getPreRollUrl())) {
            episodeInfo.setPrerollRequest(4);
            // the episode views hide their track controls while the pre-roll plays
            Bundle args = new Bundle();
            args.putBoolean(AudioUiController.EXTRA_EPISODE_HIDE_TRACK, true);
            updateUi(AudioUiController.PAUSE_EPISODE, args);
            service.play(1, stationProfile.getPreRollUrl(), 0);
        } else {
            episodeInfo.setPrerollRequest(5);
            // Starts where saveLastEpisodePosition left this URL, or at 0 if none was saved.
            Integer position = episodePositions.get(episodeInfo.getUrl());
            service.play(1, episodeInfo.getUrl(), position == null ? 0 : position);
        }
        previousEpisodeInfo = episodeInfo;
    }

    public void pauseEpisode() {
        service.pause();
    }

    public void stopEpisode() {
        if (service.getContext() == 1) {
            // a user stop during the pre-roll ends the episode, not just the pre-roll
            if (episodeInfo.getPrerollRequest() == 4) {
                // Back to 0, so the next playEpisode offers the pre-roll again.
                episodeInfo.setPrerollRequest(0);
            }
            service.stop();
        }
    }

    public boolean isEpisodePlaying() {
        int state = service.getState();
        // Same state test as for the stream in isRadioPlaying, here for context 1.
        return service.getContext() == 1 && (state == 1 || state == 2);
    }

    public boolean isEpisodeStopped() {
        return !isEpisodePlaying();
    }

    public boolean isEpisodeSame() {
        return service.getContext() == 1 && serviceEpisodeInfo == episodeInfo;
    }

    public boolean isEpisodeAdComplete() {
        return episodeInfo.getPrerollRequest() != 4;
    }

    public int getEpisodePosition() {
        return service.getPosition();
    }

    public int getEpisodeDuration() {
        return service.getDuration();
    }

    public void seekPlayingPosition(int position) {
        service.seekTo(position);
    }

    public void saveLastEpisodePosition(int position) {
        // Keyed by the URL the service has loaded at the time of the call, while playEpisode looks
        // positions up by the episode's URL.
        episodePositions.put(service.getUrl(), position);
    }

    //
    // weather
    //

    public void startWeatherAudio(final WeatherAudioListener listener) {
        weatherAudioListener = listener;
        // what plays now: whether the radio has to be played again afterwards
        listener.setStoredAudioServiceState(Boolean.valueOf(isRadioPlaying()));
        // The listener learns the radio state before the location check, so it has it on every
        // failure path.
        LocationPair location = locationProvider.getLatestLocationPair();
        if (location == null) {
            listener.onFailReceiveLocation();
            return;
        }
        // Example: latitude 52.1 and longitude 4.3 give the weather URL followed by
        // ?lat=52.1&lon=4.3.
        String url = stationProfile.getWeatherUrl() + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
        mirabexHttpUtils.getData(url, WeatherAudio.class, handlerWrapper, new DataCallback<WeatherAudio>() {
            @Override
            public void onReady(WeatherAudio data) {
                // A non-empty error field in a successful reply goes to the listener, and nothing
                // plays.
                if (StringUtils.isNotEmpty(data.getError())) {
                    listener.onErrorFromService(data.getError());
                    return;
                }
                weatherAudio = data;
                // Marks the lead part started; continuePlayAudioWeather then plays the forecast
                // and the post-roll in that order.
                weatherAudio.setLeadAudioStarted(true);
                service.play(6, weatherAudio.getLeadAudioUrl(), 0);
            }

            @Override
            public void onError(Exception exception) {
                log("Weather not received: " + exception);
                listener.onFailReceiveWeather();
            }

            @Override
            public void onTimeout(SocketTimeoutException exception) {
                onError(exception);
            }
        });
    }

    public void continuePlayAudioWeather() {
        // Call order: the first call plays the forecast and every later call the post-roll.
        // Requires weatherAudio from a successful startWeatherAudio.
        if (!weatherAudio.isForecastAudioStarted()) {
            weatherAudio.setForecastAudioStarted(true);
            service.play(6, weatherAudio.getForecastAudioUrl(), 0);
        } else {
            weatherAudio.setPostRollAudioStarted(true);
            service.play(6, weatherAudio.getPostRollAudioUrl(), 0);
        }
    }

    public void restoreCurrent(Object state) {
        // Only a stored Boolean.TRUE restarts the radio; null or FALSE leaves it off.
        if (Boolean.TRUE.equals(state)) {
            playRadio();
        }
    }

    public boolean isWeatherAudioPlay() {
        // Any non-zero state in the weather context 6 counts as playing.
        return service.getContext() == 6 && service.getState() != 0;
    }

    public WeatherAudio getWeatherAudio() {
        return weatherAudio;
    }

    public WeatherAudioListener getWeatherAudioListener() {
        return weatherAudioListener;
    }

    //
    // alarm
    //

    public void prepareAlarm(String soundUri, boolean isAsset, Runnable completion) {
        alarmUri = soundUri;
        alarmIsAsset = isAsset;
        alarmCompletion = completion;
    }

    public void setAlarmVolume(float volume) {
        alarmVolume = volume;
    }

    public void playAlarmOnce() {
        // Plays once from position 0; the last two arguments are the loop flag and the volume from
        // setAlarmVolume.
        service.play(7, alarmUri, 0, alarmIsAsset, false, alarmVolume);
    }

    public void playAlarmLoop() {
        service.play(7, alarmUri, 0, alarmIsAsset, true, alarmVolume);
    }

    public void stopPlayAlarm() {
        // Stops only alarm playback, so radio or an episode in another context keeps playing.
        if (service.getContext() == 7) {
            service.stop();
        }
    }

    public void shutdownAlarm() {
        stopPlayAlarm();
        // Clears the sound and the completion, so a new prepareAlarm is needed before the next
        // alarm.
        alarmUri = null;
        alarmCompletion = null;
    }

    public void continueAlarmIntro(boolean failed) {
        log("Alarm intro finished, failed " + failed);
        // Starts the radio sequence first, then runs the completion that prepareAlarm stored.
        playRadio();
        alarmCompletion.run();
    }

    //
    // volume of the music stream
    //

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        // Clamped to 0..max: with a maximum of 15, a request of 20 sets 15 and -3 sets 0; the
        // flags argument 0 asks for no system volume UI.
        int clamped = Math.max(0, Math.min(volume, getMaxVolume()));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, clamped, 0);
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getVolumePercent() {
        // Integer division rounds down: volume 7 of 15 gives 700 / 15 = 46.
        return getVolume() * 100 / getMaxVolume();
    }
}
