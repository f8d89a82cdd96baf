/*
 * A Robolectric shadow for Activity whose getParent falls back to the real activity's private
 * mParent field when ShadowActivity's own answer is null, so a child inside an activity group
 * still finds its group.
 */
package com.mirabex.tunekast3.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test shadow: a child started by an activity group reaches its group through getParent().
 */
@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : (Activity) ReflectionHelpers.getField(activity, "mParent");
    }
}
