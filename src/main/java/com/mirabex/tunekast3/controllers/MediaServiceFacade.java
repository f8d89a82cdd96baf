/*
 * Holds one mutable string for the media service's episode playback; the getter and setter pass it
 * through with no checks, and it is null until first set.
 */
package com.mirabex.tunekast3.controllers;

/**
 * What the media service is set to play as an episode: the current episode's id, or empty once
 * the episode really stopped.
 */
public class MediaServiceFacade {

    private String episodeAudioUrl;

    public String getEpisodeAudioUrl() {
        return episodeAudioUrl;
    }

    public void setEpisodeAudioUrl(String episodeAudioUrl) {
        this.episodeAudioUrl = episodeAudioUrl;
    }
}
