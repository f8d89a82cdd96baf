/*
 * Plain mutable flags for the radio start sequence, all false when the object is created. No
 * method checks or couples them, so callers alone keep them consistent as they set and read them.
 */
package com.mirabex.tunekast3.controllers;

/**
 * Flags of the radio start sequence: a pre-roll or breaking news being processed, and whether
 * the last pre-roll was played.
 */
public class StateController {

    private boolean processingPreRollAudio;
    private boolean processingBreakingNews;
    /**
     * Written through setAudioAdPlayed; like the other two flags it starts false.
     */
    private boolean audioAdPlayed;

    public boolean isProcessingPreRollAudio() {
        return processingPreRollAudio;
    }

    public void setProcessingPreRollAudio(boolean processingPreRollAudio) {
        this.processingPreRollAudio = processingPreRollAudio;
    }

    public boolean isProcessingBreakingNews() {
        return processingBreakingNews;
    }

    public void setProcessingBreakingNews(boolean processingBreakingNews) {
        this.processingBreakingNews = processingBreakingNews;
    }

    public void setAudioAdPlayed(boolean audioAdPlayed) {
        this.audioAdPlayed = audioAdPlayed;
    }
}
