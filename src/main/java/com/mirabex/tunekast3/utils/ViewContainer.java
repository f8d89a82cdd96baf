/*
 * Wraps one root view and finds children by id on every call, with no caching. It records which
 * ids already got a touch listener so that one is installed only once per container.
 */
package com.mirabex.tunekast3.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * Looks up the views under one root by id.
 */
public class ViewContainer {

    private final View root;
    /**
     * Ids that already had a touch listener set; lives as long as the container.
     */
    private final Set<Integer> touchListenerIds = new HashSet<Integer>();

    public ViewContainer(View root) {
        this.root = root;
    }

    public View getView(int id) {
        // Returns null for an id not under the root; the helpers below then throw
        // NullPointerException.
        return root.findViewById(id);
    }

    public ImageView getImageView(int id) {
        // Throws ClassCastException if the view with that id is not an ImageView.
        return (ImageView) getView(id);
    }

    public void setOnClickListener(int id, View.OnClickListener listener) {
        getView(id).setOnClickListener(listener);
    }

    public void setVisibility(int id, int visibility) {
        getView(id).setVisibility(visibility);
    }

    public void setText(int id, String text) {
        ((TextView) getView(id)).setText(text);
    }

    /**
     * Sets the listener only the first time this container is asked for that id.
     */
    public void firstTimeSetOnTouchListener(int id, View.OnTouchListener listener) {
        // Set.add returns false for an id already present, so a later call with a different
        // listener is ignored.
        if (touchListenerIds.add(id)) {
            getView(id).setOnTouchListener(listener);
        }
    }
}
