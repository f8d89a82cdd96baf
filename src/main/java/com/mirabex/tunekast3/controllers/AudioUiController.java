/*
 * Joins radio-stream and episode player views to the injected AudioServiceController. Taps on
 * registered views become calls to the service. The broadcasts listed in getIntentFilter come back
 * through audioServiceReceiver and redraw every registered view. Registered views are held in two
 * maps keyed by their root ViewGroup, one for the radio player and one for episode players, and
 * the update methods walk all entries of the matching map under the object's monitor. initialize
 * must run before views are added, because it sets appContext, the main-looper handlerWrapper and
 * the receiver; dispose reverses that and cancels the four timers. The timers run on their own
 * threads and reach views only by posting through handlerWrapper.
 */
package com.mirabex.tunekast3.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.cache.atlas.ImageLoader.ImageLoaderResult;
import com.axhive.cache.atlas.ImageLoader.LoadedCallback;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@Singleton
public class AudioUiController implements ClosableEntity, ObjectManager.ManagedObject {
	
	/**
	 * Broadcast action names. getIntentFilter registers every one of them except EPISODE_INFO, and
	 * audioServiceReceiver turns each one it receives into a redraw of the radio views, the
	 * episode views or both.
	 */
	public static final String PLAY_RADIO = "com.mirabex.KKHTFMAudioUiController.PlayRadio";
	public static final String BUFFERING_RADIO = "com.mirabex.KKHTFMAudioUiController.BufferingRadio";
    public static final String PAUSE_RADIO = "com.mirabex.KKHTFMAudioUiController.PauseRadio";
	public static final String PLAY_EPISODE = "com.mirabex.KKHTFMAudioUiController.PlayEpisode";
    public static final String BUFFERING_EPISODE = "com.mirabex.KKHTFMAudioUiController.BufferingEpisode";
	public static final String PAUSE_EPISODE = "com.mirabex.KKHTFMAudioUiController.PauseEpisode";
	public static final String RESUME_EPISODE = "com.mirabex.KKHTFMAudioUiController.ResumeEpisode";
	public static final String STOP_EPISODE = "com.mirabex.KKHTFMAudioUiController.StoppedEpisode";
	public static final String RECONNECTED_STREAM = "com.mirabex.KKHTFMAudioUiController.ReconnectedStream";
	public static final String BUFFERING_STREAM_PERCENT = "com.mirabex.KKHTFMAudioUiController.BufferingStreamPercent";
	public static final String BUFFERING_EPISODE_PERCENT = "com.mirabex.KKHTFMAudioUiController.BufferingEpisodePercent";
	public static final String STREAM_ERROR = "com.mirabex.KKHTFMAudioUiController.StreamError";
	public static final String EPISODE_INFO = "com.mirabex.KKHTFMAudioUiController.EpisodeInfo";

	/**
	 * True while a rewind or forward button is held, so the position timer stops moving the
	 * episode seek bars to the live position during the hold. It is written in handleRewindForward
	 * and read in the position timer task, both under the controller's monitor.
	 */
	private boolean stopAutoRefreshSeekBar = false;	
	/**
	 * Both periods are in milliseconds. The counting timer adds currentDelta to the preview
	 * position once per second, and the position timer refreshes the seek bars once per second.
	 */
	private final static int COUNTING_TIMER_PERIOD = 1000;
	private final static int TIMER_PERIOD = 1000;
	/**
	 * Each timer is built by its start method and set to null by its stop or cancel method. A
	 * cancelled java.util.Timer cannot take new tasks, so every start creates a fresh Timer.
	 */
	private Timer positionTimer;
	private Timer countingTimer;
	private Timer audioUpdateTimer;
	private Timer closeVolumeMenuTimer;
	/**
	 * Set in initialize to the application context, so listeners, broadcasts and resource lookups
	 * stored in this singleton do not hold on to an Activity.
	 */
	private Context appContext;
	/**
	 * Guards initialize and dispose so that each runs its body once per initialize/dispose cycle,
	 * even when called repeatedly.
	 */
	private boolean inited = false;
	private boolean isClosed;
	/**
	 * -1 means not muted. Any other value is the volume to restore on the next mute tap. Example:
	 * at volume 7 a tap stores 7 here and sets the volume to 0; a second tap sets the volume back
	 * to 7 and stores -1.
	 */
	private int beforeMuteSoundLevel = -1;
	/**
	 * Preview position in milliseconds while a skip button is held. It starts from the service
	 * position on ACTION_DOWN, and each counting tick changes it by currentDelta.
	 */
	private int currentPosition;
	/**
	 * Step added to currentPosition on each counting tick: +30000 for forward and -30000 for
	 * rewind.
	 */
	private int currentDelta;
	/**
	 * Set from the last addEpisodePlayerView call and read only in tryToSeekOn.
	 */
	private boolean isLocal = false;
	
	/**
	 * Keyed by the player's root ViewGroup, so adding the same view again replaces its container
	 * instead of adding a second one. Every radio UI update walks all values.
	 */
	private Map<ViewGroup, ViewContainer> radioViewContainers = new HashMap<ViewGroup, ViewContainer>();
	/**
	 * Same keying for episode players. episodeChangePlayerTrackState and the progress updaters
	 * change every container in this map at once.
	 */
	private Map<ViewGroup, ViewContainer> episodeViewContainers = new HashMap<ViewGroup, ViewContainer>();
	
	@Inject
	private AudioServiceController audioServiceController;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private StorageDAO storageDAO;
	@Inject
	private UiCalculations uiCalculations;
	
	/**
	 * Posts runnables to the main looper. It is created in initialize, so timers and background
	 * threads started before initialize have nothing to post through.
	 */
	private HandlerWrapper handlerWrapper;
	/**
	 * Guarded by messageBoxLocker. It becomes true when a dialog is queued and false when that
	 * dialog is cancelled, so repeated reconnect broadcasts do not stack dialogs.
	 */
	private boolean isMessageShowing = false;
	private Object messageBoxLocker = new Object();
	
	/**
	 * Boolean extra read on pause and stop broadcasts. True hides the time labels and disables
	 * seeking; false, or a missing value, shows them.
	 */
	public static final String EXTRA_EPISODE_HIDE_TRACK = "EPISODE_HIDE_TRACK";
	
	/**
	 * Holds the last buffer percent from BUFFERING_EPISODE_PERCENT. The field is volatile so a
	 * read on any thread sees the latest write.
	 */
	private volatile int maxAllowedPosition;
	
	
	//
	// ClosableEntity
	//

	@Override
	public void configure(Context context, Object externalConfig) {
		// Passes the configuration straight to the service controller. It does not check or change
		// inited.
		audioServiceController.configure(context, externalConfig);
	}

	/**
	 * Builds state only on the first call after construction or dispose; later calls return
	 * without doing anything.
	 */
	@Override
	public void initialize(Context context, int timeout) {
		if (!inited) {
			// Keeps the application context instead of the given one, so this long-lived singleton
			// does not retain an Activity.
			this.appContext = context.getApplicationContext();
			this.isClosed = false;
			this.audioServiceController.initialize(appContext, timeout);
			// handlerWrapper must exist before startVolumeUpdateTimer, because that timer's first
			// tick fires at once and posts through it.
			this.handlerWrapper = new HandlerWrapper(appContext, new Handler(
					Looper.getMainLooper()), this);
			
			// Registers for the actions from getIntentFilter. dispose unregisters with the same
			// appContext.
			audioServiceReceiver.registerReceiver(appContext, getIntentFilter());
			startVolumeUpdateTimer();
			// Set only after every step above has run.
			inited = true;
		}
	}
	
	/**
	 * Redraws the radio views by polling the service instead of waiting for a broadcast. Playing
	 * and buffering shows the spinner, playing shows the pulsing play layout, and any other state
	 * shows the paused layout. Episode views are not touched.
	 */
	public void updateViewAfterResume(){
		if(audioServiceController.isRadioPlaying()){
			if(audioServiceController.isBuffering()){
				updateRadioUi(BUFFERING_RADIO);
			}else{
				updateRadioUi(PLAY_RADIO);
			}
		}else{
			updateRadioUi(PAUSE_RADIO);
		}
	}


	@Override
	public boolean isInitialized() {
		return inited;
	}


	@Override
	public void dispose() {
		// Clears inited first, so a second dispose does nothing and a later initialize rebuilds
		// everything.
		if(inited){
			inited = false;
			
			this.audioServiceController.dispose();
	
			this.isClosed = true;
			// The handler wrapper is disposed before the receiver is unregistered and the timers
			// are cancelled. Any tick that still fires in that window posts through a disposed
			// wrapper.
			this.handlerWrapper.dispose();
			audioServiceReceiver.unregisterReceiver(appContext);
			// Dropping the containers means later broadcasts and timer ticks no longer reach the
			// old views. Listeners already set on those views stay where they are.
			this.radioViewContainers.clear();
			this.episodeViewContainers.clear();
			// All four timers are cancelled here, so no further ticks are queued after dispose.
			cancelVolumeUpdateTimer();
			cancelCloseVolumeMenuTimer();
			stopCountingTimer();
			stopPositionTimer();
		}
	}
	
	public void onPlayRadio() {
		audioServiceController.playRadio();
	}

	public void onPauseRadio() {
		audioServiceController.pauseRadio();
	}

	public void onPlayEpisode() {
		audioServiceController.playEpisode();
	}
	
	/**
	 * Alarm calls pass straight to the service controller. This class keeps no alarm state of its
	 * own.
	 */
	public void prepareAlarm(String soundUri, boolean isAsset, Runnable completion) {
		audioServiceController.prepareAlarm(soundUri, isAsset, completion);
	}
	
	public void setAlarmVolume(float volume) {
		audioServiceController.setAlarmVolume(volume);
}

	
	public void playAlarmOnce() {
		audioServiceController.playAlarmOnce();
	}

	public void playAlarmLoop() {
		audioServiceController.playAlarmLoop();
	}
	
	public void stopPlayAlarm() {
		audioServiceController.stopPlayAlarm();
	}
	
	public void shutdownAlarm() {
		audioServiceController.shutdownAlarm();
	}

	/**
	 * Switches the service's episode source before starting playback, so playEpisode plays this
	 * episode and not the one set earlier.
	 */
	public void onPlayEpisode(String episodeId, String url, String sku) {
		audioServiceController.changeEpisodeUrl(episodeId, url, sku);
		audioServiceController.playEpisode();
	}

	public void onPauseEpisode() {

		audioServiceController.pauseEpisode();

	}
	


	/**
	 * rootLayout is needed because the volume menu and its clickable backdrop are looked up on it,
	 * not on playerView. Registering the same playerView again replaces its container.
	 */
	public void addRadioPlayerView(ViewGroup playerView, ViewGroup rootLayout) {
		synchronized (this) {
			radioViewContainers.put(playerView, createStreamViewContainer(playerView, rootLayout));
		}
	}
	
	/**
	 * Once the view is unregistered, later broadcasts stop redrawing it. An unknown or null view
	 * is only logged.
	 */
	public void removeRadioPlayerView(ViewGroup viewToRemove) {
		synchronized (this) {
			if (radioViewContainers != null) {
				ViewContainer viewContainer = radioViewContainers.get(viewToRemove);
				if (viewContainer != null) {
					radioViewContainers.remove(viewToRemove);
				} else {
					LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (viewToRemove == null ? "null" : viewToRemove.toString()));
				}
			}
		}
	}
	
	/**
	 * Picks a container type from the raw service state and from whether the service's current
	 * episode matches episodeId. If the service is in episode context and the episode matches, the
	 * view gets full controls synced to the live state. In episode context with a different
	 * episode, the view gets a tap-to-switch button with skip and seek disabled. Outside episode
	 * context, the service is pointed at this episode and full idle controls are built.
	 */
	public ViewContainer addEpisodePlayerView(ViewGroup playerView, String episodeId, String episodeUrl, String sku, boolean isPlayEpisodeTrack) {
		// Records the track flag for tryToSeekOn; nothing else reads it.
		this.isLocal = isPlayEpisodeTrack;
		
		// This value from getEpisodeAudioUrl is compared with episodeId below, ignoring case.
		String mediaServiceFacadeEpisodeId = audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl();
		int serviceState = audioServiceController.getRawAudioServiceState();
		int serviceContext = audioServiceController.getRawAudioServiceContext();
		
		ViewContainer viewContainer = null;
		
		// raw service states: 1 and 2 are playing (2 is shown as buffering), 3 is paused; context 1 is an episode
		boolean isPlaying = (serviceState == 1 
				|| serviceState == 2);
		boolean isPaused = serviceState == 3;
		boolean isPlayingOfEpisodeInService = serviceContext == 1;
		// Example: a service value "Ep1" and an argument "ep1" give true. If either side is null
		// or empty, the result is false.
		boolean isCurrentEpisode = !TextUtils.isEmpty(mediaServiceFacadeEpisodeId) && !TextUtils.isEmpty(episodeId) && mediaServiceFacadeEpisodeId.equalsIgnoreCase(episodeId);
		
		// Only in episode context is the service's current episode left in place; the else branch
		// replaces it with this one.
		if (isPlayingOfEpisodeInService) {
			if (isPlaying) {
				if (isCurrentEpisode) {
					String playStatus;
					// Raw state 2 draws the spinner and state 1 draws the pause icon.
					if (serviceState == 2) {
						playStatus = BUFFERING_EPISODE;
					} else {
						playStatus = PLAY_EPISODE;
					}
					viewContainer = createEpisodeViewContainerForCurrent(playerView);
					episodeViewContainers.put(playerView, viewContainer);
					// While the service reports its episode ad as not complete, every registered
					// episode view has its time labels hidden and its seek bar and skip buttons
					// disabled. The same check follows each branch below.
					if( ! audioServiceController.isEpisodeAdComplete()){
						episodeChangePlayerTrackState(false);
					}
					// PLAY and BUFFERING ignore the bundle, so null is passed.
					updateEpisodeUi(playStatus, null);
				} else {
					viewContainer = createEpisodeViewContainerForOther(playerView, true, episodeId, episodeUrl, sku);
					episodeViewContainers.put(playerView, viewContainer);
					if( ! audioServiceController.isEpisodeAdComplete()){
						episodeChangePlayerTrackState(false);
					}
				}
			} else if (isPaused) {
				if (isCurrentEpisode) {
					viewContainer = createEpisodeViewContainerForCurrent(playerView);
					episodeViewContainers.put(playerView, viewContainer);
					// With a null bundle, updateEpisodeUi skips the hide-track check, so track
					// state is decided only by the ad check below.
					updateEpisodeUi(PAUSE_EPISODE, null);
					// A paused episode gets no position ticks, so the labels and the seek-bar max
					// are filled once from the service here.
					initializeEpisodeInfoIndicators();
					if( ! audioServiceController.isEpisodeAdComplete()){
						episodeChangePlayerTrackState(false);
					}
				} else {
					viewContainer = createEpisodeViewContainerForOther(playerView, false, episodeId, episodeUrl, sku);
					episodeViewContainers.put(playerView, viewContainer);
					if( ! audioServiceController.isEpisodeAdComplete()){
						episodeChangePlayerTrackState(false);
					}
				}
			} else {
				// Episode context that is neither playing nor paused is handled the same as a
				// different episode: a tap-to-switch button.
				viewContainer = createEpisodeViewContainerForOther(playerView, false, episodeId, episodeUrl, sku);
				episodeViewContainers.put(playerView, viewContainer);
				if( ! audioServiceController.isEpisodeAdComplete()){
					episodeChangePlayerTrackState(false);
				}
			}
		} else {
			// Outside episode context, this view's episode becomes the service's source at once,
			// before any tap, so the plain play button has something to play.
			audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, sku);
			
			// Uses the same monitor as the synchronized update methods, so a redraw cannot iterate
			// episodeViewContainers while this entry is added.
			synchronized (this) {
				viewContainer = createEpisodeViewContainer(playerView);
				episodeViewContainers.put(playerView, viewContainer);
				
				if( ! audioServiceController.isEpisodeAdComplete()){
					episodeChangePlayerTrackState(false);
				}
			}
		}
		
		// Every branch assigns a new container, so the result is never null.
		return viewContainer;
	}
	
	public void removeEpisodePlayerView(ViewGroup viewToRemove) {
		synchronized (this) {
			if (episodeViewContainers != null) {
				ViewContainer viewContainer = episodeViewContainers.get(viewToRemove);
				if (viewContainer != null) {
					episodeViewContainers.remove(viewToRemove);
				} else {
					LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (viewToRemove == null ? "null" : viewToRemove.toString()));
				}
			}
		}
	}
	
	/**
	 * Starts the radio again only when the service reports it as interrupted; otherwise nothing
	 * happens.
	 */
	public void playInterruptedRadio() {
		if(audioServiceController.isRadioInterrupted()){
			onPlayRadio();
		}
	}
	
	public boolean isRadioStopped() {
		return audioServiceController.isRadioStopped();
	}
	
	public boolean isEpisodeStopped() {
		return audioServiceController.isEpisodeStopped();
	}
	
	public int getRawAudioServiceState() {
		return audioServiceController.getRawAudioServiceState();
	}
	
	public void stopEpisode() {
		audioServiceController.stopEpisode();
	}
	
	/**
	 * Draws the buffering state at once, without waiting for the service's broadcast.
	 */
	public void displayRadioWaiting() {
		updateRadioUi(BUFFERING_RADIO);
	}
	
	public void displayRadioStopped() {
		updateRadioUi(PAUSE_RADIO);
	}
	
	//
	// ObjectManager.ManagedObject
	//

	@Override
	public int getName() {
		// Fixed identifier reported through ObjectManager.ManagedObject; it does not depend on any
		// state.
		return 2;
	}

	//
	//// internals...
	//
	
	private ViewContainer createStreamViewContainer(View view, ViewGroup rootLayout) {
		ViewContainer result = new ViewContainer(view);
		
		// The stream button setup also wires the menu, share, mute and volume-menu controls, loads
		// the station logo and applies sizes.
		initializeStreamButton(result, rootLayout);
		initializeVolumeBar(result);
		
		return result;
	}
	
	/**
	 * Unlike createEpisodeViewContainer, this seeds the seek bar from the service's current
	 * duration and position instead of resetting progress.
	 */
	private ViewContainer createEpisodeViewContainerForCurrent(ViewGroup view) {
		ViewContainer result = new ViewContainer(view);
		
		initializeEpisodePlayButtonForCurrent(result);
		initializeEpisodeForwardButton(result);
		initializeEpisodeBackButton(result);
		initializeEpisodeProgressBarForCurrent(result);
		
		return result;
	}
	
	private ViewContainer createEpisodeViewContainer(View view) {
		ViewContainer result = new ViewContainer(view);
		
		initializeEpisodePlayButton(result);
		initializeEpisodeForwardButton(result);
		initializeEpisodeBackButton(result);
		initializeEpisodeProgressBar(result);
		// resetEpisodeProgress walks the registered containers. The caller puts result into the
		// map only after this returns, so this call zeroes the views that were already registered.
		resetEpisodeProgress();
		
		return result;
	}
	
	/**
	 * Builds a container whose play button switches the service to this episode. The skip buttons
	 * lose their touch listeners, and the seek bar is zeroed with no listener attached.
	 */
	private ViewContainer createEpisodeViewContainerForOther(ViewGroup playerView, boolean isPlay, String episodeId, String episodeUrl, String sku) {
		ViewContainer result = new ViewContainer(playerView);
		
		initializeEpisodePlayButtonEpisodeOther(playerView, result, isPlay, episodeId, episodeUrl, sku);		
		try {
			// Each clean-up is in its own try, so a layout without one of the buttons is logged
			// and the container is still built.
			playerView.findViewById(R.id.episode_rewind_button).setOnTouchListener(null);
		} catch (Throwable e) {
			LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", e);
		}
		try {
			playerView.findViewById(R.id.episode_forward_button).setOnTouchListener(null);
		} catch (Throwable e) {
			LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", e);
		}
		initializeEpisodeProgressBarForOther(result);
		
		return result;
	}
	
	/**
	 * Wires every radio-player control on the container, plus the volume menu found in rootLayout.
	 * The station logo and the view sizes are set up last.
	 */
	private void initializeStreamButton(final ViewContainer result, ViewGroup rootLayout) {
		OnClickListener playPauseOnClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toggle reads the live service state at tap time instead of checking which
				// button was tapped, so the play and pause buttons share one listener.
				if (audioServiceController.isRadioPlaying()) {
					onPauseRadio();
				} else {
					onPlayRadio();
				}
				
			}
		};
		
		result.getView(R.id.play_image_button).setOnClickListener(playPauseOnClickListener);
		result.getView(R.id.pause_image_button).setOnClickListener(playPauseOnClickListener);
		
		// A tap while connecting or buffering stops the attempt by pausing the radio.
		OnClickListener connectingOnClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				audioServiceController.pauseRadio();
			}
		};
		
		result.getView(R.id.connect_image_button).setOnClickListener(connectingOnClickListener);
		result.getView(R.id.buffering_image_button).setOnClickListener(connectingOnClickListener);
		result.getView(R.id.buffering_text_view).setOnClickListener(connectingOnClickListener);
		
		((ImageView)result.getView(R.id.play_image_view_background)).setAlpha(128);		
		

		result.getView(R.id.menu_image_view).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Menu and share taps go out as app-wide broadcasts with one action string and a
				// label extra; this class only sends them.
				Intent intent = new Intent();
				intent.setAction("com.mirabex.KKHTFM.menuItemClicked");
				intent.putExtra("com.mirabex.KKHTFM.menuItemExtras", "Open menu");
				appContext.sendBroadcast(intent);
			}
		});
		
		result.getView(R.id.volume_bar_mute_image_view).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (beforeMuteSoundLevel == -1) {
					beforeMuteSoundLevel = audioServiceController.getVolume();
					audioServiceController.setVolume(0);
				} else {
					audioServiceController.setVolume(beforeMuteSoundLevel);
					beforeMuteSoundLevel = -1;
				}
				
				checkSoundMute((ImageView)v);
			}
		});
		
		// Mute toggle shared by the volume-menu and bottom-bar mute buttons. It uses the shared
		// beforeMuteSoundLevel, then redraws only the tapped icon from the resulting service
		// volume.
		OnClickListener muteAndVolumeBottomBarOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (beforeMuteSoundLevel == -1) {
					beforeMuteSoundLevel = audioServiceController.getVolume();
					audioServiceController.setVolume(0);
				} else {
					audioServiceController.setVolume(beforeMuteSoundLevel);
					beforeMuteSoundLevel = -1;
				}
				
				checkSoundMute((ImageView)v);
			}
		};
		
		// setOnClickListener replaces whatever listener the view held before, so this shared
		// listener is the one that runs for both mute buttons.
		result.getView(R.id.volume_bar_mute_image_view).setOnClickListener(muteAndVolumeBottomBarOnClickListener);
		result.getView(R.id.bottom_mute_image_view).setOnClickListener(muteAndVolumeBottomBarOnClickListener);
		
		
		
		result.getView(R.id.bottom_share_image_view).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.mirabex.KKHTFM.menuItemClicked");
				intent.putExtra("com.mirabex.KKHTFM.menuItemExtras", "Share");
				appContext.sendBroadcast(intent);
			}
		});
		
		// The menu and its backdrop sit in rootLayout outside the player view. If they are
		// missing, the listeners below throw when they run.
		final RelativeLayout volumeMenuLayout = (RelativeLayout) rootLayout.findViewById(R.id.volume_bar_layout);
		final RelativeLayout volumeMenuBackgroundLayout = (RelativeLayout) rootLayout.findViewById(R.id.main_volume_menu_clickable);
		
		
		final Animation showVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_show); 
		final Animation hideVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_hide);
		OnClickListener openVolumeMenu =new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				volumeMenuLayout.setVisibility(View.VISIBLE);
				volumeMenuBackgroundLayout.setVisibility(View.VISIBLE);
				
				// measure(0, 0) passes UNSPECIFIED specs for both dimensions, which gives the
				// menu's natural height even before the layout pass has placed it.
				volumeMenuLayout.measure(0, 0);
			    int volumeHeight = volumeMenuLayout.getMeasuredHeight();
			    
			    int screenHeight = rootLayout.getMeasuredHeight();
			    // The clickable backdrop fills the rest of the root. Example: a root of 1920 px
			    // and a menu of 300 px give a 1620 px backdrop.
			    int clickableBackgroundHeight = screenHeight - volumeHeight;
			    
			    ViewGroup.LayoutParams p = volumeMenuBackgroundLayout.getLayoutParams();
			    p.height = clickableBackgroundHeight;
			    volumeMenuBackgroundLayout.setLayoutParams(p);
				
				volumeMenuLayout.startAnimation(showVolumeBarAnim);		
			}
		};
		result.getView(R.id.bottom_volume_menu_image_view).setOnClickListener(openVolumeMenu);
		result.getView(R.id.bottom_volume_menu_text_view).setOnClickListener(openVolumeMenu);
		// The backdrop is stored as this button's tag so the auto-close timer can find it and
		// click it for each registered player.
		result.getView(R.id.bottom_volume_menu_image_view).setTag(volumeMenuBackgroundLayout);
		
		// Tapping the backdrop closes the menu: the backdrop is hidden, any pending auto-close is
		// cancelled, and the hide animation is started before the menu is set to GONE.
		volumeMenuBackgroundLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				volumeMenuBackgroundLayout.setVisibility(View.GONE);
				cancelCloseVolumeMenuTimer();
				volumeMenuLayout.startAnimation(hideVolumeBarAnim);
				volumeMenuLayout.setVisibility(View.GONE);
				
			}
		});
		
		// The five-second auto-close countdown starts only when the show animation ends, not when
		// the button is tapped.
		showVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				startCloseVolumeMenuTimer();
			}
		});
		hideVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		// The station logo loads on a background thread, while the sizes are applied at once on
		// the calling thread.
		initializeStationButton(result);
		initializePlayerSizes(result);
	}

	/**
	 * Passes each view, or the whole container, to uiCalculations.setup together with a resource
	 * id. The play, pause and loading layers and their backgrounds all receive
	 * ui_player_button_size, and their label buttons ui_player_button_label_size.
	 */
	private void initializePlayerSizes(ViewContainer result) {
		uiCalculations.setup(R.id.main_player, result);
		
		uiCalculations.setup(R.id.ui_player_button_size, result.getView(R.id.player_button_frame_layout));
		
		uiCalculations.setup(R.id.ui_player_button_size, result.getView(R.id.play_view_layout));
		uiCalculations.setup(R.id.ui_player_button_size, result.getView(R.id.pause_view_layout));
		uiCalculations.setup(R.id.ui_player_button_size, result.getView(R.id.loading_view_layout));
		
		uiCalculations.setup(R.id.ui_player_button_size, result.getView(R.id.play_image_view_background));
		uiCalculations.setup(R.id.ui_player_button_size, result.getView(R.id.play_image_view));
		uiCalculations.setup(R.id.ui_player_button_label_size, result.getView(R.id.play_image_button));
		
		uiCalculations.setup(R.id.ui_player_button_size, result.getView(R.id.pause_image_button_background));
		uiCalculations.setup(R.id.ui_player_button_label_size, result.getView(R.id.pause_image_button));
		
		uiCalculations.setup(R.id.ui_player_button_size, result.getView(R.id.loading_image_view));
		uiCalculations.setup(R.id.ui_player_button_label_size, result.getView(R.id.connect_image_button));
		uiCalculations.setup(R.id.ui_player_button_label_size, result.getView(R.id.buffering_image_button));
		uiCalculations.setup(R.id.ui_player_top_buffering_margin, result.getView(R.id.buffering_text_view));
		
		uiCalculations.setup(R.id.menu_image_view, result);
		uiCalculations.setup(R.id.bottom_share_image_view, result);
		uiCalculations.setup(R.id.volume_bar_mute_image_view, result);
		uiCalculations.setup(R.id.bottom_mute_image_view, result);
		uiCalculations.setup(R.id.bottom_mute_image_view, result.getView(R.id.volume_bar_mute_image_view));
		uiCalculations.setup(R.id.volume_bar_player_seekbar, result);
		uiCalculations.setup(R.id.bottom_volume_controls_layout, result);
		uiCalculations.setup(R.id.bottom_volume_menu_image_view, result);
		
		uiCalculations.setup(R.id.ui_player_bottom_layout_size, result.getView(R.id.volume_bar_layout));
		uiCalculations.setup(R.id.ui_player_bottom_layout_size, result.getView(R.id.bottom_controls_layout));
		uiCalculations.setup(R.id.station_image_view, result);
	}

	private void initializeStationButton(final ViewContainer result) {
		// Reading the stored profile runs on a new thread instead of the main thread. If nothing
		// is stored, no logo loads and the station image gets no click listener.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				final StationProfile stationProfile = (StationProfile) storageDAO
						.restoreDataWithParam(StationProfile.class, false);
				if (stationProfile != null) {
					loadLogoImage(result, stationProfile.getLogoUrl(),
							stationProfile.getLogoMd5());
					
					// The listener is attached on the main looper because this runnable runs on
					// the background thread.
					handlerWrapper.post(new Runnable() {
						
						@Override
						public void run() {
							result.getView(R.id.station_image_view).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.setAction("com.mirabex.KKHTFM.sliderOrCurrentMasterItemClicked");
									// The profile's website URL travels in action_url, with
									// action_type set to "web1", to whichever receiver handles
									// this broadcast.
									intent.putExtra("action_type", "web1");
									intent.putExtra("action_url", stationProfile.getWebSiteUrl());
									appContext.sendBroadcast(intent);
								}
							});
						}
					});
				}
			}
			
		});
		
		thread.start();
	}
	
	
	/**
	 * Asks imageLoader for the logo with the given md5 and decodes the raw bytes through
	 * loadNonPurgeableBitmap. Only setImageBitmap is posted to the main looper. A null result or a
	 * failed decode leaves the image view unchanged.
	 */
	private void loadLogoImage(final ViewContainer result,
			final String logoUrl, String md5) {
		// The view is looked up before the asynchronous call, so the callback holds the view
		// itself and not the container lookup.
		final ImageView stationImageView = result.getImageView(R.id.station_image_view);

		LogFactory.get().i(
				AudioUiController.class,
				"Loading logo image, url="
						+ logoUrl);

		LogFactory.get().i(
				AudioUiController.class,
				"Loading logo image 2, url="
						+ logoUrl);

		imageLoader
				.asyncLoadImage(
						logoUrl,
						"logo-icon",
						md5,
						true,
						new LoadedCallback() {

							@Override
							public void loaded(
									final ImageLoaderResult imageLoaderResult) {
								LogFactory
										.get()
										.i(AudioUiController.class,
												"Loading logo image 3, url="
														+ logoUrl);
								if (imageLoaderResult != null) {
									LogFactory
											.get()
											.i(AudioUiController.class,
													"Loading logo image 4, url="
															+ logoUrl);
									final Bitmap bitmap = MirabexAppUtils
											.loadNonPurgeableBitmap(
													imageLoaderResult
															.getRawImage());

									if (bitmap != null) {
										handlerWrapper
												.post(new Runnable() {

													@Override
													public void run() {
														LogFactory.get()
																.i(AudioUiController.class,
																				"Loading logo image 5, url="
																						+ logoUrl);
														stationImageView
																.setImageBitmap(bitmap);

													}
												});
									}
								}
							}
						}, null);
	}

	/**
	 * The icon follows the actual service volume, so a volume of 0 reached by dragging the slider
	 * also shows the muted icon.
	 */
	private void checkSoundMute(ImageView muteButton) {
		if (audioServiceController.getVolume() == 0) {
			muteButton.setImageResource(R.drawable.speaker_mute);
		} else {
			muteButton.setImageResource(R.drawable.speaker);
		}			
	}
	
	/**
	 * Pauses only when the service's episode is this one and it is playing. Otherwise it calls
	 * playEpisode, which plays whatever source the service currently holds.
	 */
	private void initializeEpisodePlayButton(ViewContainer result) {
		result.setOnClickListener(R.id.episode_button_frame_layout, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()){
					onPauseEpisode();
				}else{
					onPlayEpisode();
				}
			}
		});
	}
	
	private void initializeEpisodePlayButtonForCurrent(ViewContainer result) {
		result.setOnClickListener(R.id.episode_button_frame_layout, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()){
					onPauseEpisode();
				}else{
					onPlayEpisode();
				}				
			}
		});
	}
	
	/**
	 * Applies to every registered episode view, not just one. True shows the time labels and
	 * enables the seek bar and skip buttons. False makes the labels INVISIBLE, which keeps their
	 * layout space, and disables the controls.
	 */
	public void episodeChangePlayerTrackState(boolean playerTrackState){
		for(ViewContainer viewContainer :  episodeViewContainers.values()){
			if(playerTrackState){
				viewContainer.getView(R.id.episode_start_time_textview).setVisibility(View.VISIBLE);
				viewContainer.getView(R.id.episode_end_time_textview).setVisibility(View.VISIBLE);
				SeekBar seekBar =  (SeekBar) viewContainer.getView(R.id.episode_seekbar);
				seekBar.setEnabled(true);
				Button rewindButton = (Button) viewContainer.getView(R.id.episode_rewind_button);
				rewindButton.setEnabled(true);
				Button forwardButton = (Button) viewContainer.getView(R.id.episode_forward_button);
				forwardButton.setEnabled(true);
			}else{
				viewContainer.getView(R.id.episode_start_time_textview).setVisibility(View.INVISIBLE);
				viewContainer.getView(R.id.episode_end_time_textview).setVisibility(View.INVISIBLE);
				SeekBar seekBar =  (SeekBar) viewContainer.getView(R.id.episode_seekbar);
				seekBar.setEnabled(false);
				Button rewindButton = (Button) viewContainer.getView(R.id.episode_rewind_button);
				rewindButton.setEnabled(false);
				Button forwardButton = (Button) viewContainer.getView(R.id.episode_forward_button);
				forwardButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * On tap, the view is registered again with full controls and the service is switched to this
	 * episode. BUFFERING is drawn at once, ahead of the service's own broadcast.
	 */
	private void initializeEpisodePlayButtonEpisodeOther(final ViewGroup playerView, ViewContainer result, final boolean isPlay, final String episodeId, final String episodeUrl, final String sku) {
		result.setOnClickListener(R.id.episode_button_frame_layout, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removed first, so the entry put below is a full-control container for the same
				// view.
				removeEpisodePlayerView(playerView);
				audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, sku);
				
				synchronized (this) {
					ViewContainer viewContainer = createEpisodeViewContainer(playerView);
					episodeViewContainers.put(playerView, viewContainer);
				}
				updateEpisodeUi(BUFFERING_EPISODE, null);
				onPlayEpisode();
			}
		});
	}
	
	private void initializeEpisodeForwardButton(ViewContainer result) {
		LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for forward button");
		
		// While this episode is playing, a press-and-hold moves the preview forward 30000 ms per
		// tick. Otherwise the listener returns false and leaves the event to the view.
		result.firstTimeSetOnTouchListener(R.id.episode_forward_button, new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()){
					return handleRewindForward(event, 30000);
				}
				return false;
			}
		});
	}
	
	private void initializeEpisodeBackButton(ViewContainer result) {
		LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for backward button");
		// Mirror of the forward button, with a -30000 ms step per tick.
		result.firstTimeSetOnTouchListener(R.id.episode_rewind_button, new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LogFactory.get().i(AudioUiController.class, "backward is touched");
				if(audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()){
					return handleRewindForward(event, -30000);
				}
				return false;
			}
		});
	}
	
	
	/**
	 * Fills the time labels first and then the seek-bar max, both from the service. The same
	 * duration feeds both calls.
	 */
	private void initializeEpisodeInfoIndicators() {
		int position = audioServiceController.getEpisodePosition();
		
		int duration = audioServiceController.getEpisodeDuration();
		
		updateProgressTime(position, duration);
		
		updateProgressMaxPosition(duration);
	}

	/**
	 * Zeroes and detaches the episode seek bar, then shows the placeholder backgrounds in place of
	 * the time labels.
	 */
	private void initializeEpisodeProgressBarForOther(ViewContainer result) {
		SeekBar seekBar = (SeekBar) result.getView(R.id.episode_seekbar);
		
		// The listener is removed before the resets, so setProgress and setMax below do not run an
		// earlier listener's label update.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setSecondaryProgress(0);
		seekBar.setMax(0);
		seekBar.setProgress(0);
		
		result.setVisibility(R.id.episode_start_time_textview, View.INVISIBLE);
		result.setVisibility(R.id.episode_end_time_textview, View.INVISIBLE);
		
		result.setVisibility(R.id.episode_start_time_textview_background, View.VISIBLE);
		result.setVisibility(R.id.episode_end_time_textview_background, View.VISIBLE);
		
		
	}
	
	/**
	 * The bar seeks only when released, and only while the episode plays. Every progress change
	 * rewrites the labels of all episode views from this bar's progress and max.
	 */
	private void initializeEpisodeProgressBar(ViewContainer result) {
		result.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
		result.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
		
		result.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
		result.setVisibility(R.id.episode_end_time_textview_background, View.GONE);
		
		SeekBar seekBar = (SeekBar) result.getView(R.id.episode_seekbar);
		
		
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				if(audioServiceController.isEpisodePlaying()){
					audioServiceController.seekPlayingPosition(seekBar.getProgress());
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				//do nothing
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Reads the bar's own values, so progress set by the position timer also rewrites
				// the labels, not only user drags.
				updateProgressTime(seekBar.getProgress(), seekBar.getMax());
			}
		});
	}
	
	private void initializeEpisodeProgressBarForCurrent(ViewContainer result) {
		result.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
		result.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
		
		result.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
		result.setVisibility(R.id.episode_end_time_textview_background, View.GONE);
		
		SeekBar seekBar = (SeekBar) result.getView(R.id.episode_seekbar);
		// Seeded from the service before the new listener is attached, so these two calls do not
		// reach it.
		seekBar.setMax(audioServiceController.getEpisodeDuration());
		seekBar.setProgress(audioServiceController.getEpisodePosition());
		
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				if(audioServiceController.isEpisodePlaying()){
					audioServiceController.seekPlayingPosition(seekBar.getProgress());
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				//do nothing
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateProgressTime(seekBar.getProgress(), seekBar.getMax());
			}
		});
	}

	
	/**
	 * Press-and-hold skip. DOWN freezes auto-refresh, takes a snapshot of the position and starts
	 * counting. Each tick moves the preview by delta. UP seeks to the preview; CANCEL drops it.
	 * Example: at position 60000, holding forward through three ticks (the first fires at once)
	 * gives 150000, the labels show 2:30, and release seeks there.
	 */
	private boolean handleRewindForward(MotionEvent event, int delta) {
		// Returns false when the episode is not playing, before any of the steps below run.
		if(!audioServiceController.isEpisodePlaying()) return false;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			synchronized (this) {
				// Keeps the position timer from overwriting the seek bar with the live position
				// while the button is held.
				stopAutoRefreshSeekBar = true;
			}
			currentDelta = delta;
			currentPosition = audioServiceController.getEpisodePosition();
			startCountingTimer();
			
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Counting stops before the seek, so currentPosition cannot change between the last
			// tick and tryToSeekOn.
			stopCountingTimer();
			
			tryToSeekOn(currentPosition);
			
			synchronized (this) {
				stopAutoRefreshSeekBar = false;
			}
			
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			// CANCEL stops counting and resumes auto-refresh without seeking.
			stopCountingTimer();
			synchronized (this) {
				stopAutoRefreshSeekBar = false;
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Lists the service actions that audioServiceReceiver reacts to.
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BUFFERING_EPISODE);
		intentFilter.addAction(BUFFERING_EPISODE_PERCENT);
		intentFilter.addAction(BUFFERING_RADIO);
		intentFilter.addAction(BUFFERING_STREAM_PERCENT);
		intentFilter.addAction(PLAY_EPISODE);
		intentFilter.addAction(PLAY_RADIO);
		intentFilter.addAction(PAUSE_EPISODE);
		intentFilter.addAction(PAUSE_RADIO);
		intentFilter.addAction(RESUME_EPISODE);
		intentFilter.addAction(STOP_EPISODE);
		intentFilter.addAction(RECONNECTED_STREAM);
		intentFilter.addAction(STREAM_ERROR);
		return intentFilter;
	}
	
	/**
	 * Turns each service broadcast into redraws. Radio and episode playback are drawn as
	 * exclusive: radio play or buffering draws the episode views paused, and episode play, resume
	 * or buffering draws the radio paused.
	 */
	private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BUFFERING_RADIO.equals(action)) {
				updateRadioUi(BUFFERING_RADIO);
				updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
			} else if (BUFFERING_EPISODE.equalsIgnoreCase(action)) {
				updateEpisodeUi(BUFFERING_EPISODE, intent.getExtras());
				updateRadioUi(PAUSE_RADIO);
			} else if (BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(action)) {
			    // The buffer percent is applied only while the episode plays, and it goes to the
			    // bars' secondary progress as given.
			    if (audioServiceController.isEpisodePlaying()) {
			        
			        Bundle extras = intent.getExtras();
			        if(extras != null){
			            final int bufferPercent = extras.getInt(MediaPlayerService.BUFFER_PERCENT);				
    					maxAllowedPosition = bufferPercent;
			            updateProgressBuffer(bufferPercent);
			        }
			    }
			} else if (BUFFERING_STREAM_PERCENT.equalsIgnoreCase(action)) {
				// A missing extra counts as 0%.
				int bufferingPercent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
				updateStreamProgress(bufferingPercent);
			} else if (PLAY_RADIO.equalsIgnoreCase(action)) {
				updateRadioUi(PLAY_RADIO);
				updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
			} else if (PAUSE_RADIO.equalsIgnoreCase(action)) {
				// A radio pause also zeroes progress on every registered episode view.
				resetEpisodeProgress();
				updateRadioUi(PAUSE_RADIO);
			} else if (PLAY_EPISODE.equalsIgnoreCase(action)) {
				// Only PLAY starts the position timer. STOP stops it, RESUME and PAUSE leave it as
				// it is, and dispose cancels it.
				startPositionTimer();
				initializeEpisodeInfoIndicators();
				updateEpisodeUi(PLAY_EPISODE, intent.getExtras());
				updateRadioUi(PAUSE_RADIO);
			} else if (RESUME_EPISODE.equalsIgnoreCase(action)) {
				updateEpisodeUi(RESUME_EPISODE, intent.getExtras());
				updateRadioUi(PAUSE_RADIO);
			} else if (PAUSE_EPISODE.equalsIgnoreCase(action)) {
				updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
			} else if (STOP_EPISODE.equalsIgnoreCase(action)) {
				// The timer is stopped before the bars are reset, so a later tick does not move
				// them back to the old position.
				stopPositionTimer();
				resetEpisodeProgress();
				updateEpisodeUi(STOP_EPISODE, intent.getExtras());
			} else 
			 if (RECONNECTED_STREAM.equalsIgnoreCase(action)) { 
				// A reconnect is reported to the user with a dialog; the text comes from the app's
				// string resources.
				showErrorMessage(appContext.getString(R.string.stream_reconnected));
			} 
		}
	};

	
	private synchronized void startPositionTimer() {
		// Any running position timer is cancelled first, so only one ticks at a time.
		if (positionTimer != null)
			stopPositionTimer();
		
		positionTimer = new Timer("UpdateProgressUpdateTimer");
		// Starts at once and then runs every second. Each tick posts a main-thread read of the
		// position and, unless a skip button is held, moves all episode seek bars to it.
		positionTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {
					
					@Override
					public void run() {
						int position = audioServiceController.getEpisodePosition();
						
						boolean stopFlag = false;
						// Reads the flag under the controller's monitor, the same lock
						// handleRewindForward uses to write it.
						synchronized (AudioUiController.this) {
							stopFlag = stopAutoRefreshSeekBar;
						}
						
						if (!stopFlag) {
							updateProgressPosition(position);
						}
					}
				});
				
			}
		}, 0, TIMER_PERIOD);
	}
	
	private synchronized void stopPositionTimer() {
		if (positionTimer != null) {
			positionTimer.cancel();
			positionTimer = null;
		}
	}
	
	
	
	protected synchronized void startCountingTimer() {
		// A second DOWN without an UP replaces the running counter rather than adding another.
		if (countingTimer != null)
			stopCountingTimer();
		
		countingTimer = new Timer("SetProgressUpdateTimer");
		countingTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {
					
					@Override
					public void run() {
						// Clamped to the range 0 to duration - 1000. Example: with duration
						// 300000, a preview of 290000 plus 30000 gives 320000, which becomes
						// 299000; 10000 minus 30000 becomes 0.
						currentPosition += currentDelta;
						
						if(currentPosition < 0){
							currentPosition  = 0;
						}
						
						// The duration is read again on each tick, so the clamp follows the
						// service's current value.
						int duration = audioServiceController.getEpisodeDuration();
						
						if(currentPosition > duration - 1000){
							currentPosition  = duration - 1000;
						}
						
						// Only the labels move during a hold. The bar itself stays put, since the
						// position timer is frozen and no progress is set here.
						updateProgressTime(currentPosition, duration);
					}
				});
				
			}
		}, 0, COUNTING_TIMER_PERIOD	);		
	}
	
	private synchronized void stopCountingTimer() {
		if (countingTimer != null) {
			countingTimer.cancel();
			countingTimer = null;
		}
	}
	
	/**
	 * Called on skip-button release with the preview position. The seek happens only while the
	 * episode is playing.
	 */
	public void tryToSeekOn(int position) {
		LogFactory.get().i(AudioUiController.class, "Trying to seek to " + position);
		if (audioServiceController.isEpisodePlaying()) {
			if(isLocal){
				audioServiceController.seekPlayingPosition(position);
			}else{
				audioServiceController.seekPlayingPosition(position);
			}
		}
	}
	
	/**
	 * The volume slider's max and progress come from the service. Every progress change, whether
	 * from the user or set in code, writes that value back to the service, and that includes the
	 * 500 ms refresh from startVolumeUpdateTimer.
	 */
	private void initializeVolumeBar(final ViewContainer result) {
		final ImageView radioMuteButton = (ImageView) result.getView(R.id.volume_bar_mute_image_view);
		final ImageView bottomRadioMuteButton = (ImageView) result.getView(R.id.bottom_mute_image_view);
		
		final SeekBar volumeBarPlayerSeekbar = (SeekBar) result.getView(R.id.volume_bar_player_seekbar);
		final TextView volumeMenuVolumeLabel = (TextView) result.getView(R.id.bottom_volume_menu_text_view);
		if(volumeBarPlayerSeekbar != null){
			Drawable thumbImage = appContext.getResources().getDrawable(R.drawable.volume_button);
			// The volume_button drawable is cast to ScaleDrawable. A ScaleDrawable draws nothing
			// at level 0, so a nonzero level is set before it is used as the thumb.
			ScaleDrawable scale = (ScaleDrawable)thumbImage;		
			scale.setLevel(1);
			volumeBarPlayerSeekbar.setThumb(scale);
			
			volumeBarPlayerSeekbar.setMax(audioServiceController.getMaxVolume());
			volumeBarPlayerSeekbar.setProgress(audioServiceController.getVolume());
			
			// The percent label is filled from the service once here; afterwards
			// updateVolumeSeekbar rewrites it.
			volumeMenuVolumeLabel.setText(audioServiceController.getVolumePercent()+"%");
			
			volumeBarPlayerSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// On release the auto-close countdown starts again; onStartTrackingTouch
					// cancels it, so the menu stays open while the slider is dragged.
					audioServiceController.setVolume(seekBar.getProgress());
					int maxVol = audioServiceController.getMaxVolume();
					updateVolumeSeekbar(seekBar.getProgress(), maxVol);
					startCloseVolumeMenuTimer();
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					cancelCloseVolumeMenuTimer();
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					int maxVol = audioServiceController.getMaxVolume();
					
					audioServiceController.setVolume(progress);
					
					updateVolumeSeekbar(seekBar.getProgress(), maxVol);
					
					if (fromUser) {
						// A user drag discards any stored pre-mute level, so the next mute tap
						// mutes anew instead of restoring an old volume.
						beforeMuteSoundLevel = -1;
					}
					
					// Both mute icons are redrawn because the drag may have moved the volume to or
					// from 0.
					checkSoundMute(radioMuteButton);
					checkSoundMute(bottomRadioMuteButton);
				}
			});
		}
		
	}
	/**
	 * One-shot timer that fires after five seconds. On the main looper it clicks each radio
	 * container's stored backdrop, which runs the backdrop's close listener. Calling it again
	 * cancels the earlier countdown first.
	 */
	public void startCloseVolumeMenuTimer() {
		cancelCloseVolumeMenuTimer();
		closeVolumeMenuTimer = new Timer("CancelVolumeMenuTimer");
    	closeVolumeMenuTimer.schedule(new TimerTask() {

    		@Override
    		public void run() {
    			handlerWrapper.post(new Runnable() {

    				@Override
    				public void run() {
    					for (ViewContainer viewContainer : radioViewContainers.values()) {
    						try {
	    						final View tag = viewContainer.getView(R.id.bottom_volume_menu_image_view);
	    						
	    						// The tag is set in initializeStreamButton. Containers without it
	    						// are skipped, and any exception is ignored per container so the
	    						// others still close.
	    						if (tag != null && tag.getTag() != null && (tag.getTag() instanceof View)) {
	    							((View)tag.getTag()).performClick();
	    						}
    						} catch (Exception ex) {
    							//do nothing
    						}
    					}
    				}
    			});
    		}
    	}, 5 * 1000);
	}
	public void cancelCloseVolumeMenuTimer() {
		if (closeVolumeMenuTimer != null) {
			closeVolumeMenuTimer.cancel();
			closeVolumeMenuTimer = null;
		}
	}
	/**
	 * Polls the service every 500 ms at a fixed rate, starting at once, and pushes the volume into
	 * every radio slider and label. Volume changes made outside the slider therefore show up.
	 */
	public void startVolumeUpdateTimer() {
		cancelVolumeUpdateTimer();
		// cancelVolumeUpdateTimer always leaves the field null, so this check always passes and a
		// new timer is built.
		if (audioUpdateTimer == null) {
			audioUpdateTimer = new Timer("UpdateVolumeTimer");
			audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
				handlerWrapper.post(new Runnable() {
						@Override	
						public void run() {
							int maxVol = audioServiceController.getMaxVolume();
							int volume = audioServiceController.getVolume();
							updateVolumeSeekbar(volume, maxVol);
						}
					});
				}
			}, 0, 500);
		}
	}
	
	
	public void cancelVolumeUpdateTimer() {
		if (audioUpdateTimer != null) {
			audioUpdateTimer.cancel();
			audioUpdateTimer = null;
		}
	}
    	
	public String getCurrentServiceUrl() {
		
		return audioServiceController.getCurrentServiceUrl();
	}
    
	
	/**
	 * Three exclusive layers: play, loading and pause. Each action shows one layer and clears the
	 * animation on the layer it hides. Buffering also hides the percent label and button until the
	 * next BUFFERING_STREAM_PERCENT shows them again. Any other action changes nothing.
	 */
	private synchronized void updateRadioUi(String action) {
		for (ViewContainer viewContainer : radioViewContainers.values()) {
			if (PLAY_RADIO.equals(action)) {
				View v = viewContainer.getView(R.id.loading_image_view);
				v.clearAnimation();
				viewContainer.getView(R.id.loading_view_layout).setVisibility(View.GONE);
				viewContainer.getView(R.id.pause_view_layout).setVisibility(View.GONE);
				viewContainer.getView(R.id.play_view_layout).setVisibility(View.VISIBLE);
				
				v = viewContainer.getView(R.id.play_image_view);
				// Starts the repeating fade-out and fade-in pulse on the play image.
				setAnimationsForView(v);
			} else if (BUFFERING_RADIO.equals(action)) {
				View v = viewContainer.getView(R.id.play_image_view);
				v.clearAnimation();
				viewContainer.getView(R.id.play_view_layout).setVisibility(View.GONE);
				viewContainer.getView(R.id.pause_view_layout).setVisibility(View.GONE);
				viewContainer.getView(R.id.loading_view_layout).setVisibility(View.VISIBLE);
				
				v = viewContainer.getView(R.id.loading_image_view);
				// Spins the loading image one full turn every 2000 ms until PLAY or PAUSE clears
				// it.
				v.startAnimation(getAlphaRotation(2000));
				
				
				viewContainer.getView(R.id.buffering_image_button).setVisibility(View.GONE);
				viewContainer.getView(R.id.buffering_text_view).setVisibility(View.GONE);
				
				
			} else if (PAUSE_RADIO.equals(action)) {
				View v = viewContainer.getView(R.id.play_image_view);
				v.clearAnimation();
				viewContainer.getView(R.id.play_view_layout).setVisibility(View.GONE);
				
				v = viewContainer.getView(R.id.loading_image_view);
				v.clearAnimation();
				viewContainer.getView(R.id.loading_view_layout).setVisibility(View.GONE);
				
				viewContainer.getView(R.id.pause_view_layout).setVisibility(View.VISIBLE);
				
			} 
		}
	}
		
		
	/**
	 * PLAY and RESUME show the pause icon. BUFFERING hides both icons and shows the spinner. PAUSE
	 * and STOP show the play icon and, when the broadcast carried a bundle, set the track state
	 * from EXTRA_EPISODE_HIDE_TRACK, where a missing value means the controls are shown.
	 */
	private synchronized void updateEpisodeUi(String action, Bundle bundle) {
		for (ViewContainer viewContainer : episodeViewContainers.values()) {
			if (PLAY_EPISODE.equals(action) || RESUME_EPISODE.equals(action)) {
				stopAnimation(viewContainer, R.id.episode_loading_image_view);
				viewContainer.setVisibility(R.id.episode_play_image_view, View.GONE);
				viewContainer.setVisibility(R.id.episode_pause_image_view, View.VISIBLE);
			} else if (BUFFERING_EPISODE.equals(action)) {
				viewContainer.setVisibility(R.id.episode_play_image_view, View.GONE);
				viewContainer.setVisibility(R.id.episode_pause_image_view, View.GONE);
				startAnimation(viewContainer, R.id.episode_loading_image_view);
			} else if (PAUSE_EPISODE.equals(action) || STOP_EPISODE.equals(action)) {
				stopAnimation(viewContainer, R.id.episode_loading_image_view);
				
				viewContainer.setVisibility(R.id.episode_play_image_view, View.VISIBLE);
				viewContainer.setVisibility(R.id.episode_pause_image_view, View.GONE);
				
				if(bundle != null){
					boolean isNotPlayerTrack = bundle.getBoolean(EXTRA_EPISODE_HIDE_TRACK, false);
					if(isNotPlayerTrack){
						episodeChangePlayerTrackState(false);
					}else{
						episodeChangePlayerTrackState(true);
					}
				}
			}
		}
	}
	
	/**
	 * The percent is truncated. Example: progress 7 of a max of 15 gives 46.66, shown as "46%". A
	 * max of 0 with progress 0 gives NaN, which casts to 0 and shows "0%".
	 */
	private synchronized void updateVolumeSeekbar(int progress, int maxVol) {
		float conv = (float) progress / (float) maxVol;
		float percent = conv * 100;
		String strPercent = (int)percent + "%";
		for (ViewContainer viewContainer : radioViewContainers.values()) {
			SeekBar volumeBarPlayerSeekbar = (SeekBar) viewContainer.getView(R.id.volume_bar_player_seekbar);
			TextView volumeMenuVolumeLabel = (TextView) viewContainer.getView(R.id.bottom_volume_menu_text_view);
			if (volumeBarPlayerSeekbar != null) {
				// setProgress runs the slider's change listener, which also sets the service
				// volume to this value.
				volumeBarPlayerSeekbar.setProgress(progress);
			}
			if (volumeMenuVolumeLabel != null) {
				volumeMenuVolumeLabel.setText(strPercent);
			}
		}
	}
	
	private synchronized void updateStreamProgress(int progress) {
		// Clamped to 0 to 100. Example: 130 shows "100%" and -5 shows "0%".
		if (progress < 0) {
			progress = 0;
		} else if (progress > 100) {
			progress = 100;
		}
		
		String text = progress + "%";
		for (ViewContainer viewContainer : radioViewContainers.values()) {
			TextView bufferingTextView = (TextView) viewContainer.getView(R.id.buffering_text_view);
			bufferingTextView.setText(text);
			// Shows the label and its button that BUFFERING_RADIO hid.
			bufferingTextView.setVisibility(View.VISIBLE);
			
			viewContainer.getView(R.id.buffering_image_button).setVisibility(View.VISIBLE);
			
		}
	}
	
	/**
	 * Sets every episode bar's secondary progress to the value exactly as received.
	 */
	private synchronized void updateProgressBuffer(int bufferPercent) {
		for (ViewContainer viewContainer : episodeViewContainers.values()) {
			SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
			
			seekBar.setSecondaryProgress(bufferPercent);
		}
	}
	
	private synchronized void updateProgressMaxPosition(int maxPosition) {
		for (ViewContainer viewContainer : episodeViewContainers.values()) {
			SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
			
			seekBar.setMax(maxPosition);
		}
	}
	
	/**
	 * Formats as m:ss with truncating integer division. Example: a position of 95000 and a max of
	 * 300000 give "1:35", and the remaining 205000 give "3:25".
	 */
	private synchronized void updateProgressTime(int currentPosition, int maxPosition) {
		for (ViewContainer viewContainer : episodeViewContainers.values()) {
			viewContainer.setText(R.id.episode_start_time_textview, String.format("%d:%02d", currentPosition / 1000 / 60, (currentPosition / 1000) % 60));
			viewContainer.setText(R.id.episode_end_time_textview, String.format("%d:%02d", (maxPosition - currentPosition) / 1000 / 60, ((maxPosition - currentPosition) / 1000) % 60));
		}
	}
	
	private synchronized void updateProgressPosition(int currentPosition) {
		for (ViewContainer viewContainer : episodeViewContainers.values()) {
			SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
			
			seekBar.setProgress(currentPosition);
		}
	}
	
	/**
	 * Zeroes the labels and the bar on every registered episode view; the max is set to 0 last.
	 */
	private synchronized void resetEpisodeProgress() {
		for (ViewContainer viewContainer : episodeViewContainers.values()) {
			viewContainer.setText(R.id.episode_start_time_textview, "00:00");
			viewContainer.setText(R.id.episode_end_time_textview, "00:00");
			
			((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setProgress(0);
			((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setSecondaryProgress(0);
			((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setMax(0);
		}
	}
	
	/**
	 * The spinner is started only when the view has no animation, so repeated BUFFERING broadcasts
	 * do not restart it. An alpha of 150 out of 255 dims it.
	 */
	private void startAnimation(ViewContainer viewContainer, int iconId) {
		viewContainer.setVisibility(iconId, View.VISIBLE);
		
		View v = viewContainer.getView(iconId);
		if (v != null && v.getAnimation() == null) {
			((ImageView)v).setAlpha(150);
			v.startAnimation(getAlphaRotation(2000));
		}
	}
	
	private void stopAnimation(ViewContainer viewContainer, final int iconId) {
		viewContainer.setVisibility(iconId, View.GONE);
		
		View v = viewContainer.getView(iconId);
		// Clears the animation only when there is one; the view is already GONE from the line
		// above.
		if (v != null && v.getAnimation() != null) {
			v.clearAnimation();
		}
	}
	private Animation getAlphaRotation(int duration) {
		float startDegree = 0.0f;
		float endDegree = 360f;
		// Pivoted at half its own width and height, the view spins about its centre until
		// clearAnimation.
		RotateAnimation rotation = new RotateAnimation(startDegree, endDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
		rotation.setDuration(duration);
		rotation.setRepeatCount(Animation.INFINITE);
		
		return rotation;
	}
	
	/**
	 * Loops a 2000 ms fade-out and fade-in, with each animation's end listener starting the other.
	 */
	private void setAnimationsForView(final View view) {
		final Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		final Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);	
		
		fadeInAnimation.setDuration(2000);
		fadeOutAnimation.setDuration(2000);
		
		 AnimationListener fadeInListener = new AnimationListener() {
			 
			 
			@Override public void onAnimationStart(Animation animation) { }
			@Override public void onAnimationRepeat(Animation animation) { }
			@Override public void onAnimationEnd(Animation animation) {
				view.startAnimation(fadeOutAnimation);
			}
		};
		AnimationListener fadeOutListener = new AnimationListener() {
			@Override public void onAnimationEnd(Animation animation) {
				view.startAnimation(fadeInAnimation);
			}
			
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
		};
		
		
		fadeInAnimation.setAnimationListener(fadeInListener);
		fadeOutAnimation.setAnimationListener(fadeOutListener);
		// The loop starts with the fade-out, so the view begins fully visible.
		view.startAnimation(fadeOutAnimation);
	}
	
	/**
	 * Exposes the injected service controller itself, so callers can reach service calls this
	 * class does not wrap.
	 */
	public AudioServiceController getController() {
		return this.audioServiceController;
	}
	
	/**
	 * Passes straight to the service controller, which runs the runnable on the given handler.
	 */
	public void isReadyAsync(Runnable runnable, Handler handler) {
		audioServiceController.isReadyAsync(runnable, handler);
	}
	
	/**
	 * The flag is checked once under messageBoxLocker. The dialog is built on a radio player
	 * view's own thread through View.post, and the flag is cleared only by the dialog's cancel
	 * listener.
	 */
	private void showErrorMessage(final String message) {
		synchronized (messageBoxLocker) {
			if (isMessageShowing == false) {
				for (ViewContainer viewContainer : radioViewContainers.values()) {
					final View v = viewContainer.getView(R.id.player_button_frame_layout);
					if (v != null) {
						isMessageShowing = true;
						v.post(new Runnable() {
	
							@Override
							public void run() {
								// Built with the view's context instead of appContext, because an
								// AlertDialog needs a context that carries a window.
								final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
								builder.setMessage(message);
								builder.setCancelable(true);
								builder.setPositiveButton(R.string.ok_button,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												// OK calls cancel instead of dismiss, so the cancel
												// listener runs and clears isMessageShowing; an
												// outside touch and back also cancel.
												dialog.cancel();
											}
										});
								builder.setOnCancelListener(new OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface dialog) {
										synchronized (messageBoxLocker) {
											isMessageShowing = false;
										}
									}
								});
								
								final AlertDialog alert = builder.create();
								alert.setCanceledOnTouchOutside(true);
								alert.show();
							}
						});
					}
				}
			}
		}
	}
	

	/**
	 * False from construction and after initialize; it becomes true once dispose runs.
	 */
	@Override
	public boolean isClosed() {
		return this.isClosed;
	}
}
