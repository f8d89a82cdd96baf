/*
 * Hosts child screens inside one activity group, using childIds as a stack. pushActivity starts a
 * child through the LocalActivityManager and adds its window to the content container. popActivity
 * removes and destroys the most recent child, and onExiting decides on each back press whether the
 * group itself may close. The class also keeps a main-looper HandlerWrapper for the activity's
 * lifetime and offers view helpers for a spinning indicator and enlarged touch areas.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StorageDAO;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivityGroup;

/**
 * Base of the screens that hold child screens: children are pushed into the view
 * getContentViewId() names and popped again, the top one first. Saved state goes through the
 * onSave / onRestore hooks.
 */
public abstract class BaseExtendedActivity extends RoboActivityGroup {

    @Inject
    protected AudioUiController audioUiController;
    @Inject
    protected StorageDAO storageDAO;
    @Inject
    protected SharedPreferences preferences;
    @Inject
    protected MirabexHttpUtils mirabexHttpUtils;

    protected HandlerWrapper handlerWrapper;

    /**
     * Ids of the pushed children in the LocalActivityManager, the top one last.
     */
    private List<String> childIds = new ArrayList<String>();
    /**
     * Only ever increases, so each child id is new even after earlier children were popped: push,
     * push, pop, push gives child0, child1, then child2.
     */
    private int pushedCount = 0;

    protected abstract int getContentViewId();

    protected abstract ViewGroup.LayoutParams getContentViewLayoutParams();

    protected abstract int getExtendedActivityLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), null);
        // The layout is set before onRestore so a restore hook can find views. This runs inside a
        // subclass's super.onCreate, so fields the subclass assigns after that call (such as
        // MainActivity's playerView) are not yet set during onRestore.
        setContentView(getExtendedActivityLayoutId());
        if (savedInstanceState != null) {
            onRestore();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSave();
    }

    @Override
    protected void onDestroy() {
        handlerWrapper.dispose();
        super.onDestroy();
    }

    /**
     * Called when the screen's state is saved.
     */
    protected void onSave() {
    }

    /**
     * Called in onCreate, after the layout is set, when the screen is recreated from saved state.
     */
    protected void onRestore() {
    }

    /**
     * Starts the child screen and shows its window on top of the content view.
     */
    public void pushActivity(Intent intent) {
        String id = "child" + pushedCount++;
        View childView = getLocalActivityManager().startActivity(id, intent).getDecorView();
        ((ViewGroup) findViewById(getContentViewId())).addView(childView,
                getContentViewLayoutParams());
        childIds.add(id);
    }

    /**
     * Removes the top child's window and destroys the child.
     */
    public void popActivity() {
        // Requires at least one pushed child: on an empty stack remove throws, which is why
        // onExiting checks first.
        String id = childIds.remove(childIds.size() - 1);
        View childView = getLocalActivityManager().getActivity(id).getWindow().getDecorView();
        ((ViewGroup) findViewById(getContentViewId())).removeView(childView);
        // The view is detached before the child is destroyed, and the true flag also finishes the
        // child.
        getLocalActivityManager().destroyActivity(id, true);
    }

    /**
     * Back handling: true when there is no child, so the screen itself may close; otherwise the
     * top child is closed (by itself when it is ResponsibleForClose) and false is returned.
     */
    public boolean onExiting() {
        if (childIds.isEmpty()) {
            return true;
        }
        Activity top = getLocalActivityManager().getActivity(childIds.get(childIds.size() - 1));
        // For such a child the group does not pop anything itself and leaves removal to
        // closeActivity.
        if (top instanceof ResponsibleForClose) {
            ((ResponsibleForClose) top).closeActivity();
        } else {
            popActivity();
        }
        return false;
    }

    /**
     * Shows the indicator and spins it until hideIndicator.
     */
    public void showIndicator(ImageView indicator) {
        // One full turn per second around the view's centre (0.5f of its own width and height),
        // repeated until hideIndicator clears the animation.
        RotateAnimation rotation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        indicator.setVisibility(View.VISIBLE);
        indicator.startAnimation(rotation);
    }

    public void hideIndicator(ImageView indicator) {
        indicator.clearAnimation();
        indicator.setVisibility(View.GONE);
    }

    /**
     * A tap anywhere on the area clicks the button.
     */
    public void expandTouchArea(View area, final View button) {
        area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks go through the button's own listener, so the larger area behaves exactly
                // like tapping the button.
                button.performClick();
            }
        });
    }
}
