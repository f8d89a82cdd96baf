/*
 * Episode holder whose id, URL and sku are fixed by the constructor, while the pre-roll request
 * state is the only field that changes afterwards.
 */
package com.mirabex.tunekast3.models;

/**
 * An episode the player is pointed at. Pre-roll request states: 0 not queried, 4 requested,
 * 5 finished.
 */
public class EpisodeInfo {

    private String episodeId;
    private String url;
    private String sku;
    /**
     * Starts at 0, the int default, because the constructor leaves it alone.
     */
    private int prerollRequest;

    public EpisodeInfo(String episodeId, String url, String sku) {
        this.episodeId = episodeId;
        this.url = url;
        this.sku = sku;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public String getUrl() {
        return url;
    }

    public int getPrerollRequest() {
        return prerollRequest;
    }

    public void setPrerollRequest(int prerollRequest) {
        this.prerollRequest = prerollRequest;
    }
}
