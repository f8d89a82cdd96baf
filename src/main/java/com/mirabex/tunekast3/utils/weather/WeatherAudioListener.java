/*
 * Callbacks for a weather audio request, one per outcome.
 */
package com.mirabex.tunekast3.utils.weather;

/**
 * Hears how a weather audio request goes.
 */
public interface WeatherAudioListener {

    /**
     * Hands over what played before the weather audio, to be restored afterwards.
     */
    void setStoredAudioServiceState(Object audioServiceStoreData);

    /**
     * The weather data could not be received.
     */
    void onFailReceiveWeather();

    /**
     * No device location was available for the request.
     */
    void onFailReceiveLocation();

    void onAudioStopped();

    /**
     * Receives the error text the weather service sent back.
     */
    void onErrorFromService(String errorString);
}
