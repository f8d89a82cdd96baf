/*
 * Gives sliding screens a 300 ms horizontal slide in and out, each packaged as a single-step
 * AnimationsChain with the caller's end listener. It also supplies the screen name and player
 * state that BaseAdActivity uses to decide on interstitials.
 */
package com.mirabex.tunekast3.activities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;

/**
 * A screen that slides in from the right when it opens and out to the right when it closes.
 */
public abstract class AnimatedOpenActivity extends BaseAdActivity {

    private static final int SLIDE_DURATION = 300;

    protected AnimationsChain getSlidingOpenAnimationChain(View view, AnimationEndAdapter listener) {
        // The view starts one full width to the right (1f) and ends in its normal place (0f); the
        // close chain reverses this.
        return new AnimationsChain().add(view, getSlide(1f, 0f), listener);
    }

    protected AnimationsChain getSlidingCloseAnimationChain(View view, AnimationEndAdapter listener) {
        return new AnimationsChain().add(view, getSlide(0f, 1f), listener);
    }

    /**
     * Moves the view horizontally between the given fractions of its own width and keeps it
     * where it ends.
     */
    private Animation getSlide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
                Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(SLIDE_DURATION);
        // Without fill-after the view would snap back to its start position when the close slide
        // ends.
        animation.setFillAfter(true);
        return animation;
    }

    @Override
    protected String getMyName() {
        return getClass().getSimpleName();
    }

    @Override
    protected boolean isPlayerStopped() {
        // Interstitials are offered only when neither the radio nor an episode is playing.
        return audioUiController.isRadioStopped() && audioUiController.isEpisodeStopped();
    }
}
