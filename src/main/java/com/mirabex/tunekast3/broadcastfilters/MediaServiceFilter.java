/*
 * Base for the objects that receive the media service events AudioServiceController routes by play
 * context; each subclass reports its context and overrides only the callbacks it handles.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Base of the media service filters: the controller hands each service event of the filter's
 * context to it. Native callbacks are for every context but the stream (0), whose events come
 * to the Clib ones. A callback answers false when it did not handle the event.
 */
public abstract class MediaServiceFilter {

    /**
     * The controller that created the filter; its public methods, such as updateUi and
     * runNextPlay, are what a subclass can act on.
     */
    protected AudioServiceController audioServiceController;

    public MediaServiceFilter(AudioServiceController audioServiceController) {
        this.audioServiceController = audioServiceController;
    }

    public abstract int getFilterContext();

    public abstract String getName();

    /**
     * Every callback returns false by default, so any event a subclass does not override is logged
     * by the controller as unhandled.
     */
    public boolean onBufferingNative() {
        return false;
    }

    public boolean onStartNative() {
        return false;
    }

    /**
     * Receives the stop event's stoppingContext and position unchanged from the controller.
     */
    public boolean onStopNative(int stoppingContext, int position) {
        return false;
    }

    public boolean onPauseNative(int position) {
        return false;
    }

    public boolean onResumeNative() {
        return false;
    }

    public boolean onBufferingPercentNative(int buffer) {
        return false;
    }

    public boolean onBufferingClib() {
        return false;
    }

    public boolean onStreamBuffering(int percent) {
        return false;
    }

    public boolean onStartClib() {
        return false;
    }

    public boolean onStopClib(int stoppingContext) {
        return false;
    }
}
