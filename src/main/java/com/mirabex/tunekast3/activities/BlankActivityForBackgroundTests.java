package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.TunekastReceiver;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Special activity, which was created for doing some test, that requiere is background. 
 * For example test in CarMode.
 *
 */
public class BlankActivityForBackgroundTests extends Activity {
	/**
	 * Name of extra, which useed for passing type of stopping action.
	 */
	public static final String EXTRA_STOP_TYPE						= "EXTRA_STOP_TYPE";
	
	/**
	 * Name of extra, which used for passing timeout in millisecond, 
	 * before that activity after creating automatically closed.
	 */
	public static final String EXTRA_STOP_TIMEOUT					= "EXTRA_STOP_TIMEOUT";
	
	/**
	 * Default timeout in millisecond. Used with STOP_TYPE_BY_DEFAULT_TIMEOUT.
	 */
	public static final int DEFAULT_STOP_TIMEOUT 					= 30000;
	
	/**
	 * Action of broadcast for closing activity.
	 */
	public static final String BROADCAST_ACTION_STOP 				= "com.mirabex.KKHTFM.BROADCAST_ACTION_STOP";
	
	/**
	 * Type of stopping. Stop will be proceed after default time. Default timeout used - DEFAULT_STOP_TIMEOUT.
	 */
	public static final int STOP_TYPE_BY_DEFAULT_TIMEOUT			= 0;
	
	/**
	 * Type of stopping. Stop will be proceed after timeout in ms, which passed as extra EXTRA_STOP_TIMEOUT.
	 */
	public static final int STOP_TYPE_BY_TIMEOUT					= 1;
	
	/**
	 * Type of stopping by broadcast BROADCAST_ACTION_STOP. No timer is started for it.
	 */
	public static final int STOP_TYPE_BY_BROADCAST					= 2;
	
	private TextView titleTextView;
	private TextView callTypeTextView;
	private TextView additionalTextView;
	
	private long timeout;
	private Timer timer;
	
	private TunekastReceiver stopReceiver = new TunekastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_for_background_tests);
        
        titleTextView = (TextView) findViewById(R.id.title_text);
        callTypeTextView = (TextView) findViewById(R.id.call_type_text);
        additionalTextView = (TextView) findViewById(R.id.additional_text_view);
        
        // A missing or unknown stop type falls through to the default 30 s timer.
        int action = getIntent().getIntExtra(EXTRA_STOP_TYPE, STOP_TYPE_BY_DEFAULT_TIMEOUT);
        
        switch (action) {
        	// No timer is started for this type; the activity finishes on BROADCAST_ACTION_STOP.
        	case STOP_TYPE_BY_BROADCAST: {
        		stopReceiver.registerReceiver(this, new IntentFilter(BROADCAST_ACTION_STOP));
        		break;
        	}
        	case STOP_TYPE_BY_TIMEOUT: {
        		// If the extra is absent, -1 is passed on; the first tick drops it below 500 and
        		// the activity finishes after about 1 s.
        		int timeout = getIntent().getIntExtra(EXTRA_STOP_TIMEOUT, -1);
        		callTypeTextView.setText("Called for timer (" + timeout + ")");
        		additionalTextView.setText("Activity will stop after : " + timeout / 1000 + " sec");
        		createStopTimer(timeout);
        		break;
        	}
        	default: {
        		callTypeTextView.setText("Called for default timer (" + DEFAULT_STOP_TIMEOUT / 1000 + ")");
        		additionalTextView.setText("Activity will stop after : " + DEFAULT_STOP_TIMEOUT / 1000 + " sec");
        		createStopTimer(DEFAULT_STOP_TIMEOUT);
        		break;
        	}
        }
        
    }
    
    @Override
    protected void onDestroy() {
    	cancelTimer();
    	stopReceiver.unregisterReceiver(this);
    	super.onDestroy();
    }
    
    /**
     * The field is also nulled, so a repeated call does nothing.
     */
    private void cancelTimer() {
    	if (timer != null) {
    		timer.cancel();
    		timer = null;
    	}
    }
    
    /**
     * Ticks every 1 s, first after 1 s, counting the timeout down. Any earlier timer is cancelled
     * first, so only one runs. With 30000, the 30th tick leaves 0 and finishes, about 30 s after
     * start.
     */
    private void createStopTimer(long timeBeforeStop) {
    	cancelTimer();
    	
    	timeout = timeBeforeStop;
    	timer = new Timer("BlankActivityForBackgroundTimer");
    	timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timeout -= 1000;
				// Half a tick of slack, so a timeout that is not a multiple of 1000 finishes on
				// the nearest tick: 1500 finishes on the first tick, not the second.
				if (timeout <= (1000 / 2)) {
					// the countdown is over: no further tick toasts or finishes again
					cancel();
					//stopping activity.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CustomToast.showToast(getApplicationContext(), "Stop blank activity -> go foraground");
							finish();
						}
					});
				} else {
					//continue waiting
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							additionalTextView.setText("Activity will stop after : " + (timeout / 1000) + " sec");
						}
					});
				}
			}
		}, 1000, 1000);
    }
}
