/*
 * Handles player events while a pre-roll ad plays ahead of the stream, turning each native
 * callback into a UI state and, on stop or pause, reporting how the pre-roll ended to
 * AudioServiceController. Start clears the stream-interrupt flag and shows play. A stop acts only
 * while the state controller still reports the pre-roll as in progress, so a stop that arrives
 * after the ad has finished is only logged. Pause finishes the pre-roll, and resume hands control
 * to runNextPlay rather than resuming the ad.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

/**
 * Pre Roll Audio - Ad Before Stream filter
 *
 */
public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter {

    public MediaServiceAdBeforeStreamFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        // Value that identifies this filter; the other filters shown return 0, 1, 4, 6 and 7.
        return 2;
    }

    @Override
    public String getName() {
        return "AdBeforeStreamFilter";
    }

    @Override
    public boolean onBufferingNative()
    {
        if (audioServiceController.isPlayingNotRadio()) {
        	// Buffering is shown only while playing something other than the stream.
        	audioServiceController.updateUi(AudioUiController.BUFFERING_RADIO, null);
        	return true;
        }
        // Returns false without touching the UI when isPlayingNotRadio is false.
        return false;
    }

    @Override
    public boolean onStartNative()
    {
        // Reset here so that only a later interrupt stop (context 2) sets the flag again.
        audioServiceController.setStreamInterrupt(false);
        audioServiceController.log("Start native: ad before stream");

        audioServiceController.updateUi(AudioUiController.PLAY_RADIO, null);
        return true;
    }

    @Override
    public boolean onStopNative(int stoppingContext, int position)
    {
        audioServiceController.log("Stop ad before stream");
        if (audioServiceController.getStateController().isProcessingPreRollAudio()) {
            // Cleared before the context is examined, so every context, including an unknown one,
            // leaves the ad marked as not played.
            audioServiceController.getStateController().setAudioAdPlayed(false);
            audioServiceController.log("Stopping Ad Audio....");
            if( stoppingContext == 2 ) {
                // stopped by interrupt
                audioServiceController.log("Ad Audio Stop by interupt");

                // Only the interrupt branch sets the stream-interrupt flag; the user-stop branch
                // below also shows pause but leaves the flag alone.
                audioServiceController.setStreamInterrupt(true);
                audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);

                // set PreRoll finished but not played as it was interrupted
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
            }
            else if( stoppingContext == 0 ) {
                // stopped by user
                audioServiceController.log("Ad Audio Stop by user");
                audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
                // set PreRoll finished but not played as it was stopped by the user
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
            }
            else if( stoppingContext == 1 ) {
                // reached the end
                audioServiceController.log("Ad Audio Stop by end");
                // End (1) and error (3) both pass true as the third argument, while interrupt,
                // user stop and pause pass false; the second argument is false in every call in
                // this file.
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
            }
            else if( stoppingContext == 3 ) {
                // stopped by error
                audioServiceController.log("Ad Audio Stop by error");

                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
            }
            else {
                audioServiceController.log("Stop preRoll, stop context - unknown");
            }
        }
        else
        {
            audioServiceController.log("Stop preRoll, beacuse finished or Not started");
        }
        // Returns true on every path, including unknown contexts and a pre-roll that is no longer
        // processing.
        return true;
    }

    @Override
    public boolean onPauseNative(int position)
    {
        // Pause is not a resumable halt for the ad: the UI shows pause and the pre-roll is
        // reported finished with the same arguments as a user stop.
        audioServiceController.log("Paused ad before strea - call finished");

        // UI view "pause"
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        // set PreRoll finished but not played as it was interrupted by user action
        audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
        return true;
    }

    @Override
    public boolean onResumeNative()
    {
        audioServiceController.log("Resume: ad before stream - call next");

        // No UI update here; what plays next and its UI state are left to runNextPlay.
        audioServiceController.runNextPlay();
        return true;
    }

}
