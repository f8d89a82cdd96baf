/*
 * Drives the UI and the breaking-news state while a news clip plays, and also manages the timer
 * for periodic news UI updates. Start clears the stream-interrupt flag, shows play and marks the
 * news as playing. A stop acts only while the state controller reports breaking news in progress:
 * interrupt and user stops halt the timer, show pause and report the news finished, while end and
 * error halt the timer and call playBreakingNews to request the news again. Pause also reports the
 * news finished, and resume hands control to runNextPlay.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

/**
 * Breaking news filter
 *
 *
 */
public class MediaServiceBreakingNewsFilter extends MediaServiceFilter {

    public MediaServiceBreakingNewsFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext()
    {
        // Value that identifies this filter among the filters shown, which use 0, 1, 2, 4, 6 and
        // 7.
        return 4;
    }

    @Override
    public String getName() {
        return "BreakingNewsFilter";
    }

    @Override
    public boolean onBufferingNative()
    {
        if (audioServiceController.isPlayingNotRadio()) {
        	// Buffering is shown only while playing something other than the stream.
        	audioServiceController.updateUi(AudioUiController.BUFFERING_RADIO, null);
        	return true;
        }
        // Returns false with no UI change when isPlayingNotRadio is false.
        return false;
    }

    @Override
    public boolean onStartNative()
    {
        audioServiceController.setStreamInterrupt(false);
        audioServiceController.log("Start native: breaking news");

        // UI view "play"
        audioServiceController.updateUi(AudioUiController.PLAY_RADIO, null);

        audioServiceController.setBreakingNewsPlaying(true);
        return true;
    }

    @Override
    public boolean onStopNative(int stoppingContext, int position)
    {
        audioServiceController.log("Stop breaking news");
        // When news is no longer processing, every context is only logged, so a late stop after
        // the news finished neither requests it again nor reports it finished twice.
        if (audioServiceController.getStateController().isProcessingBreakingNews()) {
            
            audioServiceController.log("Stopping news....");
            if( stoppingContext == 2 )
            {
                // stopped by interrupt
                audioServiceController.log("Stop news by interupt");
                // stop scheduled periodical UI update
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();

                // Interrupt is the only context that sets the stream-interrupt flag; apart from
                // that, the user-stop branch below takes the same steps.
                audioServiceController.setStreamInterrupt(true);
                audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
                audioServiceController.setBreakingNewsPlaying(true); 

                // set Breaking News completely finished
                audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
            }
            else if( stoppingContext == 0 )
            {
                audioServiceController.log("Stop news by User");

                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                // User really stopped just news
                // sync UI to pause
                audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
                audioServiceController.setBreakingNewsPlaying(true);

                // Same finishing call as for an interrupt, with both flags false.
                audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
            }
            else if( stoppingContext == 1 ) {
                audioServiceController.log("Stop news by end");
                // Stops the scheduled update for the periodically breaking news UI update
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();

                audioServiceController.setBreakingNewsPlaying(true);

                // Request the news again
                audioServiceController.playBreakingNews();
            }
            else if( stoppingContext == 3 ) {
                // Error (3) stops the timer and requests the news again, as an end (1) does.
                audioServiceController.log("Stop news by error - play");

                // stop scheduled periodical UI update
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                // play the news again
                audioServiceController.playBreakingNews();
            }
            else
                audioServiceController.log("Stop news, stop context - unknown");
        }
        else
            audioServiceController.log("Stop breaking news, beacuse finished");
        // Returns true on every path, including unknown contexts.
        return true;
    }

    @Override
    public boolean onPauseNative(int position)
    {
        // Pause does not leave the news resumable: it posts pause and reports the news finished
        // with the same arguments as the interrupt and user stops.
        audioServiceController.log("Paused breaking news - call finished");

        // UI view "pause"
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        // user paused news - finish breaking news
        audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
        return true;
    }

    @Override
    public boolean onResumeNative()
    {
        audioServiceController.log("Resume: breaking news - call next");
        // Starts whatever runNextPlay selects rather than resuming the clip; no UI state is posted
        // here.
        audioServiceController.runNextPlay();
        return true;
    }
}
