// Stand-in for the AdMarvel ad SDK's banner view, which is not available here: it serves no banner.
package com.admarvel.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A banner view that never gets a banner.
 */
public class AdMarvelView extends View {

    public AdMarvelView(Context context) {
        super(context);
    }

    public AdMarvelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return false: no banner is served
     */
    public boolean requestNewAd(String partnerId, String siteId) {
        return false;
    }
}
