/*
 * Maps player events for on-demand episodes to episode UI states, and handles the pre-roll that
 * may play through the same player ahead of an episode. A stop is split by context. User, end and
 * error stops either switch from a finished pre-roll to the episode itself or, when no pre-roll is
 * pending, clear the episode URL and call runNextPlay if the stream had been interrupted.
 * Interrupt-like contexts 2, 4 and 5 only save the playback position. Positions are saved only
 * when the relevant pre-roll request state is 5, and buffering percentages are forwarded only
 * while an episode is playing.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

/**
 * Episode filter
 *
 *
 */
public class MediaServiceEpisodeFilter extends MediaServiceFilter {

    public MediaServiceEpisodeFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        // Value that identifies this filter; the radio filter uses 0.
        return 1;
    }

    @Override
    public String getName() {
        return "EpisodeFilter";
    }

    @Override
    public boolean onBufferingNative() {
        // The reverse of the ad and news filters: episode buffering is shown only when
        // isPlayingNotRadio is false.
        if (!audioServiceController.isPlayingNotRadio()) {
            audioServiceController.updateUi(AudioUiController.BUFFERING_EPISODE, null);
            return true;
        }
        return false;
    }

    @Override
    public boolean onStartNative()
    {
        audioServiceController.log("Start native: play file");
        audioServiceController.updateUi(AudioUiController.PLAY_EPISODE, null);
        return true;
    }

    @Override
    public boolean onStopNative(int stoppingContext, int position)
    {
        // STOP_EPISODE is posted for every context before the context is examined; the pre-roll
        // branch below posts it again, this time with arguments.
        audioServiceController.updateUi(AudioUiController.STOP_EPISODE, null);

        audioServiceController.log("Stop episode");

        // stop contexts: 0 - user, 1 - end, 2 - interrupt, 3 - error, 4 and 5 - other interruptions
        if( stoppingContext == 1 ||
            stoppingContext == 0 ||
            stoppingContext == 3)
        {     // Stopping was real and not interrupt
            audioServiceController.log("Stop episode: no interupt, mabe preroll finished?");
            // pre roll request states: 0 - not queried, 4 - requested, 5 - finished
            if( audioServiceController.getEpisodeInfo().getPrerollRequest() == 4 ) {
                // pre roll stopped - start the episode itself
                audioServiceController.getEpisodeInfo().setPrerollRequest(5);
                audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");
                audioServiceController.saveLastEpisodePosition(position);
                Bundle args = new Bundle();
                args.putBoolean(AudioUiController.EXTRA_EPISODE_HIDE_TRACK, false);
                audioServiceController.updateUi(AudioUiController.STOP_EPISODE, args);

                audioServiceController.playEpisode();
            } else {
                // A pre-roll state other than 0, 4 or 5 skips this block and only logs below.
                if( audioServiceController.getEpisodeInfo().getPrerollRequest() == 5
                        || audioServiceController.getEpisodeInfo().getPrerollRequest() == 0)
                {
                    // real stop of the episode (pause, end, error)
                    audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");

                    // runNextPlay is called only if an earlier interrupt left the stream-interrupt
                    // flag set; otherwise the stop only logs.
                    if (audioServiceController.isStreamInterrupt()) {
                        audioServiceController.log("Stop episode: and call next play");
                        audioServiceController.runNextPlay();
                    } else {
                        audioServiceController.log("Stop episode: and call next play");
                    }
                }
                // Logged on every path through this branch, including after runNextPlay.
                audioServiceController.log("Stop episode: no, wait user action.");
            }
        }
        else if( stoppingContext == 2 ||
                 stoppingContext == 4 ||
                 stoppingContext == 5 )
        {
            audioServiceController.log("Stop episode: stop context = " + stoppingContext);
            String currentEpisodeId = audioServiceController.getEpisodeInfo().getEpisodeId();
            String prevEpisodeId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();
            // TextUtils.isEmpty treats both null and "" as empty, so a missing id on either side
            // saves nothing and returns true.
            if (TextUtils.isEmpty(currentEpisodeId) || TextUtils.isEmpty(prevEpisodeId)) {
                return true;
            }
            // if episode was interrupted and nothing updated
            if (currentEpisodeId.equalsIgnoreCase(prevEpisodeId)) {
                audioServiceController.log("Stop episode: episode was interupted stop context = " + stoppingContext);
                // save position only if pre roll is finished
                if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
                    audioServiceController.saveLastEpisodePosition(position);
                }
            } else {
                audioServiceController.log("Stop episode: episode was changed stop context = " + stoppingContext);
                if (audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == 5) {
                    audioServiceController.saveLastEpisodePosition(position);
                }
            }
        }
        else
        {
            audioServiceController.log("Stop episode: unknown stop context = " + stoppingContext);
        }
        // Returns true for every context, including unknown ones.
        return true;
    }

    @Override
    public boolean onPauseNative(int position)
    {
        // Same rule as for an interruption: a position is saved only once the pre-roll has
        // finished (state 5).
        if( audioServiceController.getEpisodeInfo().getPrerollRequest() == 5 ) {
            audioServiceController.saveLastEpisodePosition(position);
        }
        audioServiceController.log("Paused episode");
        audioServiceController.updateUi(AudioUiController.PAUSE_EPISODE, null);
        return true;
    }

    @Override
    public boolean onResumeNative()
    {
        audioServiceController.log("Resume: episode");
        audioServiceController.updateUi(AudioUiController.RESUME_EPISODE, null);
        return true;
    }

    @Override
    public boolean onBufferingPercentNative(int buffer) {
        // The percent is sent in a bundle under BUFFER_PERCENT; when isEpisodePlaying is false,
        // the method returns false and posts nothing.
        if (audioServiceController.isEpisodePlaying()) {
            // buffered progress of the episode
            Bundle arg = new Bundle();
            arg.putInt(MediaPlayerService.BUFFER_PERCENT, buffer);
            audioServiceController.updateUi(AudioUiController.BUFFERING_EPISODE_PERCENT, arg);
            return true;
        }
        return false;
    }
}
