/*
 * Read-only partner and site ids; nothing here assigns them, so both stay null unless filled from
 * outside.
 */
package com.mirabex.tunekast3.models;

/**
 * What a banner request hands to the ad view.
 */
public class AdRequestProperties {

    private String partnerId;
    private String siteId;

    public String getPartnerId() {
        return partnerId;
    }

    public String getSiteId() {
        return siteId;
    }
}
