/*
 * Plays one video full screen from a URI passed in the intent, with a media controller, a close
 * button and progress views that are hidden once the player is prepared. It broadcasts a start
 * action on creation and a stop action when finishing. It requests a video interstitial and tries
 * to display it when the request completes. onPause saves the position and suspends the view, and
 * onResume seeks back and resumes. On completion it sets RESULT_OK and finishes only if the caller
 * asked for that.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.logging.LogFactory;

import roboguice.inject.InjectView;

public class VideoActivity extends BaseAdActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    public static final String VIDEO_START_ACTION = "com.mirabex.KKHTFM.VideoActivity.StartAction";
    public static final String VIDEO_STOP_ACTION = "com.mirabex.KKHTFM.VideoActivity.StopAction";

    /**
     * Intent extra keys: the video URI string, and whether to finish when playback completes,
     * which defaults to false.
     */
    public static final String URI_PARAMETER = "uri";
    public static final String FINISH_ON_COMPLETION_PARAMETER = "finish_on_completion";

    @InjectView(R.id.video_view)
    private VideoView videoView;

    @InjectView(R.id.video_textview)
    private TextView progressTextView;

    @InjectView(R.id.video_progressbar)
    private View progressBar;

    @InjectView(R.id.video_close)
    private View closeButton;

    private Uri mUri;

    /**
     * Stays false when the intent carries no extras.
     */
    private boolean finishOnCompletion;

    /**
     * Position in milliseconds saved in onPause and sought to in onResume; it is zero on the first
     * resume, so playback starts at the beginning.
     */
    private int stopPosition;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        Window window = getWindow();
        // Window features have to be requested before setContentView, which is why all window
        // setup comes first.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        requestWindowFeature( Window.FEATURE_PROGRESS );

        window.setFormat( PixelFormat.TRANSLUCENT );
        window.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );

        setContentView( R.layout.video_activity );

        String url = "";

        if ( getIntent().getExtras() != null ) {
            url = getIntent().getExtras().getString( URI_PARAMETER );
            finishOnCompletion = getIntent().getExtras().getBoolean(
                    FINISH_ON_COMPLETION_PARAMETER, false );
        }

        LogFactory.get().i( VideoActivity.class, "video url=" + url );
        videoView.setKeepScreenOn( true );
        progressBar.setKeepScreenOn( true );
        closeButton.setKeepScreenOn( true );

        closeButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                finish();
            }
        } );

        mUri = Uri.parse( url );

        videoView.setOnCompletionListener( this );
        videoView.setOnPreparedListener( this );
        videoView.setVideoURI( mUri );

        videoView.setMediaController( new MediaController( this ) );

        sendBroadcast( new Intent( VIDEO_START_ACTION ) );
        LogFactory.get().i( InterstitialController.class,
                "Request Video Interstitial " + "(" + getMyName() + ")" );
        // The slot name is built from getMyName, which gives the same key that the completion
        // callback uses to display the ad.
        interstitialController.requestInterstitial( "adVideo_" + getMyName(),
                interstitialRequestComplete );

        LogFactory.get().e( StationProfile.class,
                "problem adInterstitialData " + "after StorageDAO is null" );

        videoView.requestFocus();
        // Playback is started at once; onPrepared hides the progress views when the player is
        // ready.
        videoView.start();
    }

    @Override
    protected String getMyName() {
        return "VideoActivity";
    }

    @Override
    protected boolean isPlayerStopped() {
        int state = audioUiController.getRawAudioServiceState();

        // raw audio service states 0 and 3 mean the audio is not playing
        boolean isAudioStopped = state == 0
                || state == 3;

        boolean isVideoStopped = !videoView.isPlaying();

        return isAudioStopped && isVideoStopped;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is released, but the view keeps whether it plays: onResume reopens it
        // where it stopped.
        stopPosition = videoView.getCurrentPosition();
        videoView.suspend();

        // Only when the activity is finishing is playback stopped for good and the stop action
        // broadcast, restricted to the named package.
        if ( isFinishing() ) {
            videoView.stopPlayback();
            Intent intent = new Intent( VIDEO_STOP_ACTION );
            intent.setPackage( "com.mirabex.KKHTFM" );
            sendBroadcast( intent );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Seeking before resume restores the position saved in onPause.
        videoView.seekTo( stopPosition );
        videoView.resume();
    }

    public boolean onError( MediaPlayer player, int what, int extra ) {
        LogFactory.get().i( VideoActivity.class, "Error" );
        return false;
    }

    private InterstitialController.OperationComplete interstitialRequestComplete = new InterstitialController.OperationComplete() {

        @Override
        public void onComplete( boolean isComplete ) {
            // The display call is posted through handlerWrapper instead of running inside the
            // callback; isComplete is not checked, so display is tried in either case.
            handlerWrapper.post( new Runnable() {

                @Override
                public void run() {
                    interstitialController.tryDisplayInterstitial( "adVideo_"
                            + getMyName(), VideoActivity.this );
                }
            } );
        }
    };

    @Override
    public void onCompletion( MediaPlayer mp ) {
        // The result is set even when the activity stays open after completion.
        setResult( Activity.RESULT_OK );

        if ( finishOnCompletion ) {
            finish();
        }
    }

    @Override
    public void onPrepared( MediaPlayer mp ) {
        LogFactory.get().i( VideoActivity.class, "Prepared" );
        progressBar.setVisibility( View.GONE );
        progressTextView.setVisibility( View.GONE );
    }
}
