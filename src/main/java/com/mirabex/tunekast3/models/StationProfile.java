/*
 * Read-only station settings: several service URLs plus the logo's address and its MD5 text.
 * Nothing here assigns the fields, so every getter returns null until the profile is filled from
 * its JSON.
 */
package com.mirabex.tunekast3.models;

/**
 * The station's settings, kept as JSON (shipped in res/raw/station_profile.json).
 */
public class StationProfile {

    private String logoUrl;
    /**
     * Kept as text beside logoUrl; the class only hands it back and does no checking itself.
     */
    private String logoMd5;
    private String webSiteUrl;
    private String streamUrl;
    private String preRollUrl;
    private String breakingNewsUrl;
    private String weatherUrl;

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getLogoMd5() {
        return logoMd5;
    }

    public String getWebSiteUrl() {
        return webSiteUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getPreRollUrl() {
        return preRollUrl;
    }

    public String getBreakingNewsUrl() {
        return breakingNewsUrl;
    }

    public String getWeatherUrl() {
        return weatherUrl;
    }
}
