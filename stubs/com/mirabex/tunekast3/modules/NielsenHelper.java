// Stand-in for the app's Nielsen audience measurement (not rebuilt here): it logs play and stop.
package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;

/**
 * Reports when the stream plays and stops.
 */
public class NielsenHelper {

    public void play() {
        LogFactory.get().i(NielsenHelper.class, "play");
    }

    public void stop() {
        LogFactory.get().i(NielsenHelper.class, "stop");
    }
}
