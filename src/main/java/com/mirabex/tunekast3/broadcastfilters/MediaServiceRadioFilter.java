/*
 * Handles the stream's own callbacks, onBufferingClib, onStreamBuffering, onStartClib and
 * onStopClib, rather than the native ones the other filters override. Start clears the
 * stream-interrupt flag, sends an analytics event, shows play and tells the Nielsen helper to
 * play. Stop sets that flag only for an interrupt, resets the start sequence, sends a second
 * event, shows pause and tells the helper to stop. Both start and stop call the helper with no
 * null check, so setNielsenHelper must run before the first of either.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.axhive.logging.LogFactory;

/**
 * Radio filter
 *
 *
 */
public class MediaServiceRadioFilter extends MediaServiceFilter {

    /**
     * Set only through setNielsenHelper, never by the constructor.
     */
    private NielsenHelper nielsenHelper;

    /**
     * Sets the Nielsen helper notified on stream start and stop
     *
     * @param nielsenHelper  object with nielsen settings
     */
    public void setNielsenHelper(NielsenHelper nielsenHelper) {
        this.nielsenHelper = nielsenHelper;
    }

    public MediaServiceRadioFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext()
    {
        return 0;
    }

    @Override
    public String getName() {
        return "RadioFilter";
    }

    @Override
    public boolean onBufferingClib() {
        audioServiceController.updateUi(AudioUiController.BUFFERING_RADIO, null);
        return true;
    }

    @Override
    public boolean onStreamBuffering(int percent) {
        Bundle arg = null;
        // A negative percent still posts BUFFERING_STREAM_PERCENT, but with a null bundle, so no
        // percentage reaches the UI.
        if (percent >= 0) {
            arg = new Bundle();
            arg.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
        }
        audioServiceController.updateUi(AudioUiController.BUFFERING_STREAM_PERCENT, arg);
        return true;
    }

    @Override
    public boolean onStartClib() {
        audioServiceController.setStreamInterrupt(false);
        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOn_android");
        audioServiceController.updateUi(AudioUiController.PLAY_RADIO, null);
        nielsenHelper.play();
        return true;
    }

    @Override
    public boolean onStopClib(int stoppingContext) {
        LogFactory.get().i(AudioServiceController.class, "Stop c_lib");
        // Stopping of the stream
        if( stoppingContext == 2 ) {
            // stopped by interrupt
            audioServiceController.log("stop c_lib, by interupt.");
            // Only an interrupt sets the flag; any other context leaves it as it was until the
            // next start clears it.
            audioServiceController.setStreamInterrupt(true);
        }

        // Every stop, whatever its context, resets the start sequence, sends radioOff_android,
        // shows pause and stops the Nielsen helper.
        audioServiceController.resetStartSequence();
        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOff_android");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        nielsenHelper.stop();
        return true;
    }
}
