/*
 * Keeps the UI in its pause state for the whole alarm intro, so start, buffering, pause and resume
 * all post PAUSE_RADIO instead of a play or buffering state. Only a stop does more: at the end or
 * on an error it passes control back through continueAlarmIntro, with a flag that tells whether
 * the intro failed.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.axhive.logging.LogFactory;

/**
 * Alarm Audio filter
 *
 *
 */
public class MediaServiceAlarmIntroFilter extends MediaServiceFilter {

    public MediaServiceAlarmIntroFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext()
    {
        return 7;
    }

    @Override
    public String getName() {
        return "AlarmIntroFilter";
    }

    @Override
    public boolean onStartNative()
    {
        audioServiceController.log("Start Alarm Intro");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        return true;
    }

    @Override
    public boolean onStopNative(int stoppingContext, int position)
    {
        // A user stop (0) only logs at error level and never calls continueAlarmIntro, so the
        // alarm flow is not continued from this filter.
        if( stoppingContext == 0 )
        {
            // just stops playing of the alarm intro
            LogFactory.get().e(AudioServiceController.class, "Alarm intro stopped");
            return true;

        } else if( stoppingContext == 1 ) {
            // stopped at the real end of the Intro
            audioServiceController.continueAlarmIntro(false);
            return true;
        } else if( stoppingContext == 3 ) {
            // stopped due to a play error
            audioServiceController.continueAlarmIntro(true);
            return true;
        }
        // Any other context, such as interrupt (2), returns false with no UI update and no
        // continuation.
        return false;
    }

    @Override
    public boolean onBufferingNative()
    {
        // Remain UI in pause mode
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        return true;
    }

    @Override
    public boolean onPauseNative(int position)
    {
        audioServiceController.log("Paused Alarm intro");

        // UI view "pause"
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        return true;
    }

    @Override
    public boolean onResumeNative()
    {
        audioServiceController.log("Resume: Alarm intro");

        // UI view remains "pause"
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);

        return true;
    }
}
