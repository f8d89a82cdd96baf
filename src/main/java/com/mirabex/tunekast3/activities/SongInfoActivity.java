/*
 * Shows the details of one song fetched from a URL: cover art, seven text lines, a numbered track
 * list, and buttons for an audio sample, a video sample and a purchase link. onCreate takes the
 * URL from the launching intent on a fresh start, or from the restored SongInfo after recreation.
 * It disables all three buttons and asks the HTTP helper for the song; the success callback stores
 * the result and builds the UI, enabling only the buttons whose URL is non-empty. The audio
 * button's label and the audioSampleIsPlaying flag follow broadcasts from the audio controller,
 * and the click handler reads that flag to choose between stop and play. onSave and onRestore keep
 * the SongInfo in the storage DAO across recreation.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

public class SongInfoActivity extends BaseAdActivityGroup {
    /**
     * Intent extra key under which the caller passes the song info URL; it is read only on a fresh
     * start, because a recreated activity takes the URL from the restored SongInfo.
     */
    public static final String NXT_SCRN_URL = "nxt_scrn_url";

    @InjectView(R.id.songinfo_main_layout)
    private ViewGroup mainLayout;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    @InjectView(R.id.header_back_button)
    private Button headerBackButton;

    @InjectView(R.id.header_back_button_area)
    private FrameLayout backButtonArea;

    @InjectView(R.id.header_title_textview)
    private TextView headerTitleTextView;

    @InjectView(R.id.song_info_imageview)
    private ImageView songInfoImageView;

    @InjectView(R.id.videosample_button)
    private Button videosampleButton;

    @InjectView(R.id.audiosample_button)
    private Button audiosampleButton;

    @InjectView(R.id.buy_button)
    private Button buyButton;

    @InjectView(R.id.artist_title_textview)
    private TextView artistTitleTextView;

    @InjectView(R.id.artist_textview)
    private TextView artistTextView;

    @InjectView(R.id.album_title_textview)
    private TextView albumTitleTextView;

    @InjectView(R.id.song_title_textview)
    private TextView songTitleTextView;

    @InjectView(R.id.song_textview)
    private TextView songTextView;

    @InjectView(R.id.album_textview)
    private TextView albumTextView;

    @InjectView(R.id.album_songs_title_textview)
    private TextView albumSongsTitleTextView;

    @InjectView(R.id.song_info_layout)
    private LinearLayout songInfoLayout;

    @InjectView(R.id.admarvel_container)
    private RelativeLayout adMarvelContainer;

    @InjectView(R.id.admarvel_view)
    private AdMarvelView adMarvelView;

    @InjectView(R.id.songinfo_empty_layout)
    private FrameLayout songinfoEmptyLayout;

    /**
     * Source of the song data; it is copied into songInfo when the data loads, so the backed-up
     * copy carries it.
     */
    private String url;

    /**
     * Replaced by the fetched result in initializeSongInfo's callback, or by the saved copy in
     * onRestore; the click handlers read its URLs at click time.
     */
    @Inject
    private SongInfo songInfo;

    /**
     * Image cache injected under the name current_master; here it is used only to load the cover
     * art.
     */
    @Inject
    @Named("current_master")
    private AtlasCache oneImageAtlasCache;

    /**
     * Set true on buffering, play or resume broadcasts and false on pause or stop; the audio
     * button uses it to decide whether a tap stops or starts the sample.
     */
    private boolean audioSampleIsPlaying = false;
    private TunekastReceiver audioUiControllerReceiver;

    /**
     * Records in onCreate whether the audio controller reported the radio as not stopped, before
     * any sample from this screen could start.
     */
    protected boolean radioWasPlaying = false;

    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // if unpredicted Activity termination has occurred, and
        // shared prefrences data has been deleted, shutdown recreated activity.
        if ( savedInstanceState != null
                && storageDAO.hasEmptyRestore( SongInfo.class ) ) {
            finish();
        }
        else {
            audioSampleIsPlaying = false;

            if ( !audioUiController.isRadioStopped() ) {
                radioWasPlaying = true;
            }
            else {
                radioWasPlaying = false;
            }

            // All three buttons start disabled and grey; initializeSongInfoUi enables each one
            // only when the loaded song has the matching URL, so a song without that URL leaves
            // its button unusable.
            disableButton( videosampleButton );
            audiosampleButton.setText( R.string.audio_sample_button );
            disableButton( audiosampleButton );
            disableButton( buyButton );

            // On recreation the restored songInfo carries the URL that was set on it when the data
            // first loaded.
            if ( savedInstanceState == null ) {
                url = getIntent().getStringExtra( NXT_SCRN_URL );
            }
            else {
                url = songInfo.getUrl();
            }

            // The loading indicator is hidden only in the success callback; the error and timeout
            // callbacks leave it showing.
            showIndicator( indicatorImageView );

            // add event handler
            headerBackButton.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                    finish();
                }
            } );

            audiosampleButton.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                    // Stop or play is chosen by the flag that the broadcasts keep, not by the
                    // button label; with no audio URL a tap does nothing.
                    if ( audioSampleIsPlaying ) {
                        audioUiController.stopEpisode();
                    }
                    else {
                        if ( StringUtils.isNotEmpty( songInfo.getAudioUrl() ) ) {
                            audioUiController.onPlayEpisode( null,
                                    songInfo.getAudioUrl(), null );
                        }
                    }
                }
            } );

            videosampleButton.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                    // Builds an explicit intent to VideoActivity carrying the video URI and a
                    // request to finish when playback completes, then passes it to openActivity
                    // along with the target class.
                    if ( StringUtils.isNotEmpty( songInfo.getVideoUrl() ) ) {
                        Intent activityIntent = new Intent();
                        activityIntent.putExtra( VideoActivity.URI_PARAMETER,
                                songInfo.getVideoUrl() );
                        activityIntent
                                .putExtra(
                                        VideoActivity.FINISH_ON_COMPLETION_PARAMETER,
                                        true );
                        activityIntent.setClass( SongInfoActivity.this,
                                VideoActivity.class );
                        activityIntent.setPackage( SongInfoActivity.this
                                .getPackageName() );
                        MirabexAppUtils.openActivity( SongInfoActivity.this,
                                VideoActivity.class, activityIntent );
                    }
                }
            } );

            buyButton.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                    // Opens the purchase URL in a browser, and only when it is non-empty.
                    if ( StringUtils.isNotEmpty( songInfo.getMercSongUrl() ) ) {
                        MirabexAppUtils.openBrowser( SongInfoActivity.this,
                                songInfo.getMercSongUrl() );
                    }
                }
            } );

            // initialize SongInfo
            initializeSongInfo();

            expandTouchArea( backButtonArea, headerBackButton );

            initializeAdBanner();
            // Listens for the five audio controller actions from getIntentFilter, so the sample
            // button tracks playback from the start.
            getAudioUiControllerReceiver().registerReceiver( this,
                    getIntentFilter() );
        }
    }

    /**
     * Builds a new filter on each call with the five playback actions that the receiver handles.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction( AudioUiController.BUFFERING_EPISODE );
        intentFilter
                .addAction( AudioUiController.PLAY_EPISODE );
        intentFilter
                .addAction( AudioUiController.PAUSE_EPISODE );
        intentFilter
                .addAction( AudioUiController.RESUME_EPISODE );
        intentFilter
                .addAction( AudioUiController.STOP_EPISODE );
        return intentFilter;
    }

    /**
     * Creates the receiver lazily and then reuses it, so registering in onCreate and onResume and
     * unregistering in onPause act on the same instance. Buffering, play and resume set a busy or
     * playing label and raise the flag; pause and stop restore the default label and clear it.
     * Actions are compared ignoring case, and any other action is ignored.
     */
    public TunekastReceiver getAudioUiControllerReceiver() {
        if ( audioUiControllerReceiver == null ) {
            audioUiControllerReceiver = new TunekastReceiver() {

                @Override
                public void onReceive( Context context, Intent intent ) {
                    String intentAction = intent.getAction();
                    if ( AudioUiController.BUFFERING_EPISODE
                            .equalsIgnoreCase( intentAction ) ) {
                        audiosampleButton
                                .setText( R.string.audio_sample_button_buffering_text );
                        // Buffering already counts as playing, so a tap during buffering stops the
                        // sample instead of starting it again.
                        audioSampleIsPlaying = true;
                    }
                    else if ( AudioUiController.PLAY_EPISODE
                            .equalsIgnoreCase( intentAction ) ) {
                        audiosampleButton
                                .setText( R.string.audio_sample_button_playing_text );
                        audioSampleIsPlaying = true;
                    }
                    else if ( AudioUiController.RESUME_EPISODE
                            .equalsIgnoreCase( intentAction ) ) {
                        audiosampleButton
                                .setText( R.string.audio_sample_button_playing_text );
                        audioSampleIsPlaying = true;
                    }
                    else if ( AudioUiController.PAUSE_EPISODE
                            .equalsIgnoreCase( intentAction ) ) {
                        audiosampleButton
                                .setText( R.string.audio_sample_button );
                        audioSampleIsPlaying = false;
                    }
                    else if ( AudioUiController.STOP_EPISODE
                            .equalsIgnoreCase( intentAction ) ) {
                        audiosampleButton
                                .setText( R.string.audio_sample_button );
                        audioSampleIsPlaying = false;
                    }
                }
            };
        }
        return audioUiControllerReceiver;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the episode when the screen is destroyed, so a sample started here does not keep
        // playing after the screen is gone.
        audioUiController.stopEpisode();
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause, so no broadcast updates the button while the activity
        // is paused.
        getAudioUiControllerReceiver().unregisterReceiver( this );
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAudioUiControllerReceiver().registerReceiver( this,
                getIntentFilter() );
    }

    @Override
    protected void onSave() {
        // Backs up the current SongInfo, including the URL set on load, so that hasEmptyRestore
        // and onRestore can find it after recreation.
        storageDAO.backupData( SongInfo.class, songInfo );
    }

    @Override
    protected void onRestore() {
        super.onRestore();

        // Replaces the injected instance with the saved copy; the cast assumes that restoreData
        // returns the object stored under SongInfo.class.
        songInfo = (SongInfo) storageDAO.restoreData( SongInfo.class );
    }

    @Override
    protected AdMarvelView getAdMarvelView() {
        return adMarvelView;
    }

    @Override
    protected ViewGroup getAdBannerContainer() {
        return adMarvelContainer;
    }

    @Override
    protected AdRequestProperties createAdBannerProperties() {
        // The banner's request properties are read from preferences under a key shared with other
        // pages, not built for this screen.
        return JSONSharedPreferencesStorage
                .get( "SHARED_PAGE_MASTER_AD_PROPERTIES",
                        AdRequestProperties.class, preferences );
    }

    private void initializeSongInfo() {
        // On success the URL is copied onto the result, so onSave backs it up together with the
        // data. An error only writes a log entry, and a timeout also shows a toast; in both
        // failure cases the indicator stays visible and the buttons stay disabled.
        mirabexHttpUtils.getSongInfo( url, handlerWrapper,
                new DataCallback<SongInfo>() {

                    @Override
                    public void onReady( SongInfo data ) {
                        songInfo = data;
                        songInfo.setUrl( url );

                        // Hide indicator
                        SongInfoActivity.this.hideIndicator( indicatorImageView );

                        initializeSongInfoUi();
                    }

                    @Override
                    public void onError( Exception exception ) {
                        LogFactory.get().e( SongInfoActivity.class,
                                "getSongInfo(...) error ", exception );
                    }

                    @Override
                    public void onTimeout( SocketTimeoutException exception ) {
                        Toast.makeText( SongInfoActivity.this,
                                getString( R.string.connection_error ),
                                Toast.LENGTH_LONG ).show();
                        LogFactory.get().e( SongInfoActivity.class,
                                "timeout exception", exception );
                    }
                } );
    }

    /**
     * Requires songInfo to hold loaded data; it enables the buttons that have URLs, shows the info
     * layout, starts the cover art load and fills the text views.
     */
    private void initializeSongInfoUi() {
        if ( StringUtils.isNotEmpty( songInfo.getVideoUrl() ) ) {
            enableButton( videosampleButton );
        }
        if ( StringUtils.isNotEmpty( songInfo.getAudioUrl() ) ) {
            enableButton( audiosampleButton );
        }
        if ( StringUtils.isNotEmpty( songInfo.getMercSongUrl() ) ) {
            enableButton( buyButton );
        }

        // init songs list layout
        songInfoLayout.setVisibility( View.VISIBLE );

        // Set the dimension of views
        final int imageWidth = getResources().getDisplayMetrics().widthPixels;

        // Load corresponding image

        oneImageAtlasCache.loadOrGetDrawable( songInfo.getCoverArt(), null,
                null, imageWidth, null, false, null,
                new AtlasCache.LoadDrawableCallback() {

                    @Override
                    public void loaded( Drawable result, Object state ) {
                        if ( result != null ) {
                            ViewGroup.LayoutParams lp = songInfoImageView
                                    .getLayoutParams();
                            // The image view is made square at the full screen width, which is
                            // also the width requested from the cache: a 720-pixel-wide display
                            // gives a 720 by 720 view.
                            lp.width = imageWidth;
                            lp.height = imageWidth;
                            // reset image scale
                            songInfoImageView.setLayoutParams( lp );
                            songInfoImageView.setImageDrawable( result );
                        }
                    }
                }, handlerWrapper.getHandler() );

        // line2 fills both the song field and the header title.
        songTitleTextView.setText( songInfo.getLine1() );
        songTextView.setText( songInfo.getLine2() );
        headerTitleTextView.setText( songInfo.getLine2() );
        artistTitleTextView.setText( songInfo.getLine3() );
        artistTextView.setText( songInfo.getLine4() );
        albumTitleTextView.setText( songInfo.getLine5() );
        albumTextView.setText( songInfo.getLine6() );
        albumSongsTitleTextView.setText( songInfo.getLine7() );

        // init songs list
        if ( songInfo.getSize() > 0 ) {
            // Each song becomes its own inflated TextView appended to songInfoLayout, standing in
            // for a list view.
            for ( int index = 0; index < songInfo.getSize(); index++ ) {
                String song = songInfo.getSong( index );

                // dynamicly create the item to similate listview
                TextView songText = (TextView) this.getLayoutInflater().inflate(
                        R.layout.song_text, null );
                // index + 1 is evaluated as an integer before the string concatenation, since the
                // expression runs left to right: index 2 gives 3 and then "3. " followed by the
                // song.
                songText.setText( index + 1 + ". " + song ); // show song sn.
                songInfoLayout.addView( songText );
            }
        }
    }

    /**
     * Greys the text as well as disabling the button, because the label color is set explicitly
     * and does not change with the enabled state.
     */
    private void disableButton( Button button ) {
        button.setEnabled( false );
        button.setTextColor( getResources().getColor( R.color.color_dark_gray ) );
    }

    private void enableButton( Button button ) {
        button.setEnabled( true );
        button.setTextColor( getResources()
                .getColor( R.color.color_text_blue ) );
    }

    /**
     * Works with getContentViewLayoutParams, which makes the content fill both parent dimensions,
     * and getExtendedActivityLayoutId, which names the layout to use.
     */
    @Override
    protected int getContentViewId() {
        return R.id.songinfo_empty_layout;
    }

    @Override
    protected ViewGroup.LayoutParams getContentViewLayoutParams() {
        return new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT );
    }

    @Override
    protected int getExtendedActivityLayoutId() {
        return R.layout.songinfo_layout;
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent event ) {
        // On a back key press the event is consumed when onExiting returns false; otherwise, and
        // for any other key or a key release, it falls through to the default dispatch.
        if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
            switch ( event.getKeyCode() ) {
            case KeyEvent.KEYCODE_BACK:
                if ( !onExiting() ) {
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent( event );
    }
}
