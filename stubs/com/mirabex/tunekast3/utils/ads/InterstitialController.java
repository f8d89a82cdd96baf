// Stand-in for the maker's interstitial ad controller (an outside ad service, not rebuilt here):
// it serves no interstitial.
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;

import com.axhive.logging.LogFactory;

/**
 * Requests and shows interstitial ads; none are served.
 */
public class InterstitialController {

    /**
     * Hears the end of an interstitial request.
     */
    public interface OperationComplete {
        void onComplete(boolean isComplete);
    }

    /**
     * Completes at once with false.
     */
    public void requestInterstitial(String name, OperationComplete complete) {
        LogFactory.get().i(InterstitialController.class, "No interstitial for " + name);
        complete.onComplete(false);
    }

    /**
     * Shows none.
     */
    public void tryDisplayInterstitial(String name, Activity activity) {
        LogFactory.get().i(InterstitialController.class, "No interstitial to show for " + name);
    }
}
