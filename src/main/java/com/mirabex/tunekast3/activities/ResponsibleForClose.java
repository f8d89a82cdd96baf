/*
 * Lets a pushed child close itself when BaseExtendedActivity.onExiting asks.
 */
package com.mirabex.tunekast3.activities;

/**
 * A child screen that closes itself (for example with an animation) when its group asks it to.
 */
public interface ResponsibleForClose {

    void closeActivity();
}
