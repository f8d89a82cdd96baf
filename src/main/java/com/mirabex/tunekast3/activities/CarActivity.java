/*
 * Shows a full-screen car-mode control surface: gestures on the background toggle radio playback,
 * change volume by horizontal swipe, or start a spoken weather report after location checks. The
 * status label is first set from the controller's current UI state in setupAudioStatusBar and then
 * kept current by a receiver for the same audio actions, with both paths going through
 * changeStatus. Sizes are computed once from the launch width and again from the measured layout
 * width when the slide-in animation ends. Closing runs a slide-out animation whose end pops this
 * activity from its parent, and a broadcast announces the close when the activity finishes.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class CarActivity extends AnimatedOpenActivity implements ResponsibleForClose {
	
	@Inject
	private AudioServiceController controller;
	@Inject
	private UiCalculations uiCalculations;
	@Inject
	private StorageDAO storageDAO;
	@Inject
	private TestingHelper  testingHelper;
	@InjectView(R.id.car_mode_background)
	private View backgroundImage;
	
	@InjectView(R.id.car_mode_exit)
	private View exitButton;
	
	@InjectView(R.id.car_mode_status_label)
	private TextView playStatusLabel;
	
	/**
	 * Width used as the full-swipe reference in onScroll; set by setupSizes, so it is the intent
	 * width until the open animation ends and the measured layout width after that.
	 */
	private float screenWidth;
	/**
	 * Set on the first closeActivity call and never reset, so the close animation and the parent
	 * pop run only once.
	 */
	private boolean closePressed;
	private RelativeLayout rootLayout;
	
	private GestureDetector detector;
	
    /**
     * Translates playback broadcasts into one of three status strings; RESUME_EPISODE counts as
     * connecting because playback has not restarted yet, and RECONNECTED_STREAM only shows a toast
     * and leaves the label unchanged.
     */
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {

	    	@Override
	    	public void onReceive(Context context, Intent intent) {
	    		String intentAction = intent.getAction();
	    		if (AudioUiController.BUFFERING_RADIO.equals(intentAction)) {
	    			changeStatus(R.string.car_mode_status_connecting);
	    		} else if (AudioUiController.BUFFERING_EPISODE.equalsIgnoreCase(intentAction)) {
	    			changeStatus(R.string.car_mode_status_connecting);
	    		} else if (AudioUiController.BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(intentAction)) {
	    			changeStatus(R.string.car_mode_status_connecting);
	    		} else if (AudioUiController.PLAY_RADIO.equalsIgnoreCase(intentAction)) {
	    			changeStatus(R.string.car_mode_status_playing);
	    		} else if (AudioUiController.PAUSE_RADIO.equalsIgnoreCase(intentAction)) {
	    			changeStatus(R.string.car_mode_status_stopped);
	    		} else if (AudioUiController.PLAY_EPISODE.equalsIgnoreCase(intentAction)) {
	    			changeStatus(R.string.car_mode_status_playing);
	    		} else if (AudioUiController.RESUME_EPISODE.equalsIgnoreCase(intentAction)) {
	    			changeStatus(R.string.car_mode_status_connecting);
	    		} else if (AudioUiController.PAUSE_EPISODE.equalsIgnoreCase(intentAction)) {
	    			changeStatus(R.string.car_mode_status_stopped);
	    		} else if (AudioUiController.STOP_EPISODE.equalsIgnoreCase(intentAction)) {
	    			changeStatus(R.string.car_mode_status_stopped);
	    		} else if (AudioUiController.RECONNECTED_STREAM.equalsIgnoreCase(intentAction)) {
	    			CustomToast.showBigToast(context, getString(R.string.stream_reconnected));
	    		}
	    	}
    };
    
    /**
     * Must list every action the receiver's if-chain handles, since an action missing here is
     * never delivered to onReceive.
     */
    private IntentFilter getIntentFilter() {
    	IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AudioUiController.BUFFERING_EPISODE);
		intentFilter.addAction(AudioUiController.BUFFERING_EPISODE_PERCENT);
		intentFilter.addAction(AudioUiController.BUFFERING_RADIO);
		intentFilter.addAction(AudioUiController.PLAY_EPISODE);
		intentFilter.addAction(AudioUiController.PLAY_RADIO);
		intentFilter.addAction(AudioUiController.PAUSE_EPISODE);
		intentFilter.addAction(AudioUiController.PAUSE_RADIO);
		intentFilter.addAction(AudioUiController.RESUME_EPISODE);
		intentFilter.addAction(AudioUiController.STOP_EPISODE);
		intentFilter.addAction(AudioUiController.RECONNECTED_STREAM);
		return intentFilter;
    }
    
    /**
     * Label updates go through handlerWrapper rather than touching the view directly, so calls
     * from the receiver and from setup share the same posting path.
     */
    private void changeStatus(final int stringId) {
    	handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
		    	playStatusLabel.setText(stringId);
			}
		});
    	
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_mode_activity);
		// Falls back to the display width when the launcher passes no "ScreenWidth" extra; this
		// only seeds the first layout pass before the real width is measured.
		final int intentWidth = getIntent().getIntExtra("ScreenWidth", getResources().getDisplayMetrics().widthPixels);
		
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();			
			}
		});
		
		detector = new GestureDetector(new CustomGestureDetector());
		// Returning false leaves the touch unconsumed, so the background's own handling still runs
		// while the detector watches the same stream.
		backgroundImage.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				return false;
			}
		});

		//Run the slide animation
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				getOpenAnimationChain().startAnimation();
			}
		});
		
		// Status setup runs before sizing; setupSizes needs exitButton's layout params, which the
		// injected view provides once the content view is set.
		setupAudioStatusBar();
		setupSizes(intentWidth);
	}
	
	private void setupAudioStatusBar() {
		
		// When the media service is unavailable the label reads stopped and no controller state is
		// queried, but the receiver is still registered below so later broadcasts update it.
		if (!controller.getRawIsMediaServiceAvailable()) {
			changeStatus(R.string.car_mode_status_stopped);
		} else {
			String controllerUiState = controller.getCurrentUiState();
			if (TextUtils.isEmpty(controllerUiState)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if (AudioUiController.BUFFERING_RADIO.equals(controllerUiState) || 
					AudioUiController.BUFFERING_EPISODE.equals(controllerUiState) || 
					AudioUiController.BUFFERING_EPISODE_PERCENT.equals(controllerUiState) ||
					AudioUiController.RESUME_EPISODE.equals(controllerUiState)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if (AudioUiController.PLAY_RADIO.equals(controllerUiState) ||
					AudioUiController.PLAY_EPISODE.equals(controllerUiState)) {
				changeStatus(R.string.car_mode_status_playing);
			} else if (AudioUiController.PAUSE_RADIO.equals(controllerUiState) ||
					AudioUiController.PAUSE_EPISODE.equals(controllerUiState) ||
					AudioUiController.STOP_EPISODE.equals(controllerUiState) ||
					AudioUiController.RECONNECTED_STREAM.equals(controllerUiState)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else {
				changeStatus(R.string.car_mode_status_stopped);
			}
			
		}
		// Registered once per creation and paired with unregisterReceiver in onDestroy.
		audioServiceReceiver.registerReceiver(this, getIntentFilter());
	}
	
	/**
	 * Looks the root layout up once and caches it; onDestroy clears the cache.
	 */
	private RelativeLayout getLayout() {
		if (rootLayout == null) {
			rootLayout = (RelativeLayout) findViewById(R.id.car_mode_root);
		}
		
		return rootLayout;
	}
	
	private AnimationsChain getOpenAnimationChain() {
		// The layout is made visible only when the slide-in ends, and sizes are recomputed from
		// its measured width because the intent width may not match the real layout.
		return getSlidingOpenAnimationChain(getLayout(), new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
            	getLayout().setVisibility(View.VISIBLE);
            	
            	//setup correct sizes for view on this device.
            	setupSizes(getLayout().getMeasuredWidth());
            }
        });
	}
	
	/**
	 * Scales the exit button so it keeps the same share of screen width it has at the default
	 * width, keeping its aspect ratio; e.g. defaultWidth 480, exit 96x48 gives d 0.2 and aspect
	 * 0.5, so width 720 yields a 144x72 button.
	 */
	private void setupSizes(float width) {
		float defaultWidth = getResources().getDimension(R.dimen.car_mode_default_width);
		
		//setup sizes and bounds of screen.
		screenWidth = width;
		
		//Setup exit button.
		float exitWidth = getResources().getDimension(R.dimen.car_mode_exit_width);
		float exitHeight = getResources().getDimension(R.dimen.car_mode_exit_height);
		float aspect = exitHeight / exitWidth;
		float d = exitWidth / defaultWidth;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) exitButton.getLayoutParams();
		float w = d * width;
		float h = w * aspect;
		params.width = (int) w;
		params.height = (int) h;
		exitButton.setLayoutParams(params);
		
		//Setup all place on screen.
		uiCalculations.setup(R.id.car_mode_background_play, this);
		uiCalculations.setup(R.id.car_mode_background_volume, this);
		uiCalculations.setup(R.id.car_mode_background_weather, this);
	}

	@Override
	protected void onPause() {
		// The closed-mode broadcast is sent only when the activity is actually finishing, not on
		// every pause.
		if (isFinishing()) {
			Intent intent = new Intent();
			intent.setAction("com.mirabex.KKHTFM.actionCarModeClosed");
			intent.putExtra("EXTRA_CAR_MODE_TYPE", "CarMode");
			getApplicationContext().sendBroadcast(intent);
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private AnimationsChain getCloseAnimationChain() {
		return getSlidingCloseAnimationChain(getLayout(), new AnimationEndAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
            	super.onAnimationStart(animation);
            }
            
            // The parent must be a BaseExtendedActivity; popping happens only after the slide-out
            // finishes, so the animation is not cut short.
            @Override
            public void onAnimationEnd(Animation animation) {
            	((BaseExtendedActivity)getParent()).popActivity();
            }
        });
	}
	
	@Override
	public void closeActivity() {
		if (!closePressed) {
			closePressed = true;
			getCloseAnimationChain().startAnimation();
		}
	}
	
	@Override
	protected void onDestroy() {
		this.rootLayout = null;
		audioServiceReceiver.unregisterReceiver(this);
		super.onDestroy();
	}
	
	/**
	 * Turns background gestures into audio controls: single tap toggles radio, horizontal scroll
	 * changes volume, double tap requests weather audio; other callbacks return false and do
	 * nothing.
	 */
	private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Each precondition in turn must hold: the gps_enabled preference (else the user is
			// asked), an enabled provider (else location settings are offered), a known location.
			if (preferences.getBoolean("gps_enabled", false)) {
				if (locationProvider.isAnyLocationProviderEnabled()) {
					LocationPair location = locationProvider.getLatestLocationPair();
					if (location != null) {
						final AudioServiceController audioController = audioUiController.getController();
						// A double tap while weather audio is already playing is ignored, so
						// overlapping reports are not started.
						if (!audioController.isWeatherAudioPlay()) {
							audioController.startWeatherAudio(new WeatherAudioListener() {
								// Holds whatever audio state the controller hands over before the
								// weather plays, so onAudioStopped can give the same object back
								// to restoreCurrent.
								private Object audioServiceStoreData;
								
								@Override
								public void setStoredAudioServiceState(Object audioServiceStoreData) {
									this.audioServiceStoreData = audioServiceStoreData;
								}
								
								@Override
								public void onFailReceiveWeather() {
									DialogUtils.showMessageBox(CarActivity.this,
											getString(R.string.weather_service_unavalable));
								}

								@Override
								public void onFailReceiveLocation() {
									DialogUtils.showMessageBox(CarActivity.this,
											getString(R.string.gps_get_location_problems));
								}

								@Override
								public void onAudioStopped() {
									audioController.restoreCurrent(audioServiceStoreData);
								}

								@Override
								public void onErrorFromService(String errorString) {
									DialogUtils.showMessageBox(CarActivity.this,
											getString(R.string.weather_incorrect_location));
								}
								
							});
						}
					} else {
						DialogUtils.showMessageBox(CarActivity.this,
								getString(R.string.gps_get_location_problems));
					}
				} else {
					showGPSSettingsDialog();
				}
			} else {
				// Choosing to allow stores gps_enabled true and calls onDoubleTap again with the
				// same event, which now passes the preference check; refusing or cancelling stores
				// false and shows a message.
				showEnableGPSDialog(new Runnable() {
					@Override
					public void run() {
						onDoubleTap(e);
					}
				}, new Runnable() {
					@Override
					public void run() {
						DialogUtils.showMessageBox(CarActivity.this, 
								getString(R.string.gps_disallowed));
					}
				});
			}
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) { }

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// GestureDetector reports distanceX as previous minus current position, so a rightward
			// swipe gives a negative value and raises the volume; the change is proportional to
			// the fraction of screenWidth covered.
			float val = -(distanceX / screenWidth);
			// The step is truncated per scroll event and not clamped here: with screenWidth 720
			// and max 15, distanceX -36 gives val 0.05 and (int)0.75 = 0, while -72 gives 1.
			int newVolume = controller.getVolume() + (int)(controller.getMaxVolume() * val);
			LogFactory.get().i(CarActivity.class, "Volume changed, on: " + val + ", now:" + newVolume);					
			controller.setVolume(newVolume);
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) { }

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (controller.isRadioPlaying()) {
				controller.pauseRadio();
				LogFactory.get().i(CarActivity.class, "Pause");
			} else {
				controller.playRadio();
				LogFactory.get().i(CarActivity.class, "Play");
			}
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}
	
	/**
	 * The positive button carries the don't-allow label and stores false, while the negative
	 * button stores true; cancelling counts as refusal, and each callback is optional.
	 */
	public void showEnableGPSDialog(final Runnable onDialogYes, final Runnable onDialogNo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.use_your_current_location_message);
		builder.setPositiveButton(R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				preferences.edit().putBoolean("gps_enabled", false).commit();
				if (onDialogNo != null) {
					onDialogNo.run();
				}
			}
		}).setNegativeButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				preferences.edit().putBoolean("gps_enabled", true).commit();
				if (onDialogYes != null) {
					onDialogYes.run();
				}
			}
		}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				preferences.edit().putBoolean("gps_enabled", false).commit();
				if (onDialogNo != null) {
					onDialogNo.run();
				}
			}
		}).create().show();
	}
	
	/**
	 * Back press cannot cancel this dialog; the cancel button calls dialog.cancel, which reaches
	 * the cancel listener that dismisses it.
	 */
	public void showGPSSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.gps_disabled_all_providers).setCancelable(false).setPositiveButton(
				R.string.gps_open_settings_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// launchGPSOptions returning false means the settings screen could not be
						// opened, so the user is told instead.
						if (!locationProvider.launchGPSOptions()) {
							DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_fail_to_open_settings));
						}
					}
					
				}).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				}).create().show();
	}
}
