/*
 * Plays weather audio as a sequence of parts (lead, forecast and post roll) while the UI stays in
 * pause throughout. Each stop other than a user stop reads the WeatherAudio flags to find where
 * the sequence stands. After the lead it calls continuePlayAudioWeather to move on. After the
 * forecast it either continues to the post roll or tells the weather listener the audio stopped
 * and clears the listener's stored service state. Play errors in the lead or the forecast are
 * recorded on WeatherAudio before the sequence moves on or ends.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.axhive.logging.LogFactory;

/**
 * Weather Audio Filter
 *
 *
 */
public class MediaServiceWeatherAudioFilter extends MediaServiceFilter {

    public MediaServiceWeatherAudioFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }


    @Override
    public int getFilterContext()
    {
        // Value that identifies this filter; the alarm intro filter uses 7.
        return 6;
    }

    @Override
    public String getName() {
        return "WeatherAudioFilter";
    }

    @Override
    public boolean onBufferingNative()
    {
        // Remain UI in pause mode
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        return true;
    }

    @Override
    public boolean onStartNative()
    {
        audioServiceController.log("Start Weather audio");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        return true;
    }

    @Override
    public boolean onStopNative(int stoppingContext, int position)
    {
        // A user stop (0) only logs at error level and returns true, without notifying the weather
        // listener.
        if( stoppingContext == 0 )
        {
            // just stops playing of the audio weather
            LogFactory.get().e(AudioServiceController.class, "Audio weather stopped");
            return true;

        }
        else {
            if (audioServiceController.getWeatherAudio() != null) {
                if (audioServiceController.getWeatherAudio().isLeadAudioStarted()) {
                    // Example: with lead and forecast started, a context 1 stop before the post
                    // roll calls continuePlayAudioWeather. The next context 1 stop, once the post
                    // roll has started, calls onAudioStopped and clears the stored state.
                    if (audioServiceController.getWeatherAudio().isForecastAudioStarted()) {
                        // end of the week forecast
                        if(stoppingContext == 1)
                        {
                            // finished Post Roll audio of audio weather
                            if (audioServiceController.getWeatherAudio().isPostRollAudioStarted()) {
                                if (audioServiceController.getWeatherAudioListener() != null) {
                                    audioServiceController.getWeatherAudioListener().onAudioStopped();
                                    audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                                }
                            }
                            else
                            {
                                // continue post roll audio of audio weather
                                audioServiceController.continuePlayAudioWeather();
                            }
                            return true;
                        }
                        else
                        {
                            // After the forecast has started, any context other than 1 ends the
                            // weather audio through the listener; an error (3) first sets the
                            // forecast error flag.
                            if (stoppingContext == 3) {
                                audioServiceController.getWeatherAudio().setForecastAudioPlayError(true);
                            }

                            if (audioServiceController.getWeatherAudioListener() != null) {
                                audioServiceController.getWeatherAudioListener().onAudioStopped();
                                audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                            }
                            return true;
                        }
                    } else {
                        // end of the lead audio - start forecast week audio
                        if (stoppingContext == 3) {
                            audioServiceController.getWeatherAudio().setLeadAudioPlayError(true);
                        }
                        audioServiceController.continuePlayAudioWeather();
                        return true;
                    }
                } else {
                    LogFactory.get().e(AudioServiceController.class, "Incorrect audio weather state");
                }
            } else {
                LogFactory.get().e(AudioServiceController.class, "Can`t start weather audio, data is null");
            }
        }
        // Reached only when the weather data is null or the lead was never started; both cases log
        // and return false.
        return false;
    }

    @Override
    public boolean onPauseNative(int position)
    {
        // Pause and resume, like start and buffering, keep the UI in pause.
        audioServiceController.log("Paused Weather audio");

        // UI view remains "pause"
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        return true;
    }

    @Override
    public boolean onResumeNative()
    {
        audioServiceController.log("Resume: Weather audio");

        // UI view remains "pause"
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);

        return true;
    }
}
