/*
 * Read-only id and audio URL; the class assigns neither, so they hold only what is filled from
 * outside.
 */
package com.mirabex.tunekast3.models;

/**
 * The station's current breaking news item, as its JSON carries it.
 */
public class BreakingNews {

    private String id;
    private String audioUrl;

    public String getId() {
        return id;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
