/*
 * Mutable record of one weather playback. The error text and the three audio URLs are only read
 * here and come from the service's JSON. The five booleans start false and are set by the player
 * as each part starts or fails to play, so the same object also tracks progress through lead,
 * forecast and post-roll.
 */
package com.mirabex.tunekast3.utils.weather;

/**
 * Weather audio for a location (read from the weather service's JSON): an error text or the
 * lead, forecast and post-roll audio URLs, with the flags of their playing.
 */
public class WeatherAudio {

    /**
     * Read alongside the URLs; the class does not decide which one a caller acts on.
     */
    private String error;
    private String leadAudioUrl;
    private String forecastAudioUrl;
    private String postRollAudioUrl;

    /**
     * Progress flags set by callers as each part begins; none of them is reset here.
     */
    private boolean leadAudioStarted;
    private boolean forecastAudioStarted;
    private boolean postRollAudioStarted;
    /**
     * Play failures are recorded for the lead and forecast parts only; they are written through
     * their setters.
     */
    private boolean leadAudioPlayError;
    private boolean forecastAudioPlayError;

    public String getError() {
        return error;
    }

    public String getLeadAudioUrl() {
        return leadAudioUrl;
    }

    public String getForecastAudioUrl() {
        return forecastAudioUrl;
    }

    public String getPostRollAudioUrl() {
        return postRollAudioUrl;
    }

    public boolean isLeadAudioStarted() {
        return leadAudioStarted;
    }

    /**
     * Set by the caller when the lead part begins.
     */
    public void setLeadAudioStarted(boolean leadAudioStarted) {
        this.leadAudioStarted = leadAudioStarted;
    }

    public boolean isForecastAudioStarted() {
        return forecastAudioStarted;
    }

    public void setForecastAudioStarted(boolean forecastAudioStarted) {
        this.forecastAudioStarted = forecastAudioStarted;
    }

    /**
     * Whether the post-roll (the audio after the forecast) was started.
     */
    public boolean isPostRollAudioStarted() {
        return postRollAudioStarted;
    }

    public void setPostRollAudioStarted(boolean postRollAudioStarted) {
        this.postRollAudioStarted = postRollAudioStarted;
    }

    /**
     * Records that the lead audio failed to play.
     */
    public void setLeadAudioPlayError(boolean leadAudioPlayError) {
        this.leadAudioPlayError = leadAudioPlayError;
    }

    public void setForecastAudioPlayError(boolean forecastAudioPlayError) {
        this.forecastAudioPlayError = forecastAudioPlayError;
    }
}
