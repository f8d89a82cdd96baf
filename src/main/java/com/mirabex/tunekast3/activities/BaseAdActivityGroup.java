/*
 * Adds banner setup to BaseExtendedActivity: subclasses supply the ad view, its container and the
 * request properties, then call initializeAdBanner.
 */
package com.mirabex.tunekast3.activities;

import android.view.View;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.models.AdRequestProperties;

/**
 * A screen group with an ad banner: the banner's container is hidden when no banner is served.
 */
public abstract class BaseAdActivityGroup extends BaseExtendedActivity {

    protected abstract AdMarvelView getAdMarvelView();

    protected abstract ViewGroup getAdBannerContainer();

    protected abstract AdRequestProperties createAdBannerProperties();

    /**
     * Asks the ad view for a banner with the properties; without properties or a banner the
     * container is hidden.
     */
    protected void initializeAdBanner() {
        AdRequestProperties properties = createAdBannerProperties();
        // Null properties let a subclass opt out, and a false return from requestNewAd also hides
        // the container, so no empty space stays.
        if (properties == null || !getAdMarvelView().requestNewAd(properties.getPartnerId(),
                properties.getSiteId())) {
            getAdBannerContainer().setVisibility(View.GONE);
        }
    }
}
