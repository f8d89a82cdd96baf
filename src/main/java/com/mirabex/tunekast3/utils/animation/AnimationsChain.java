/*
 * Runs animations in sequence, each on its own view. add builds an ordered list of steps, and
 * startAnimation begins at index 0. Each step's wrapping listener forwards the three callbacks to
 * the caller's listener and, on end, starts the next index, so the chain advances only when an
 * animation finishes. One AnimationsChain can be started again, and each start runs from the first
 * step.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Animations on views run one after another: startAnimation starts the first and the end of each
 * starts the next. Each step's listener hears its own animation.
 */
public class AnimationsChain {

    /**
     * Order of add calls is the order of playback.
     */
    private final List<Step> steps = new ArrayList<Step>();

    /**
     * @param listener may be null
     */
    public AnimationsChain add(View view, Animation animation, Animation.AnimationListener listener) {
        // Returns this so calls can be chained, e.g. chain.add(a, fadeOut, null).add(b, fadeIn,
        // l).startAnimation().
        steps.add(new Step(view, animation, listener));
        return this;
    }

    public void startAnimation() {
        start(0);
    }

    private void start(final int index) {
        // Past the last step the chain stops; an empty chain does nothing at all.
        if (index >= steps.size()) {
            return;
        }
        final Step step = steps.get(index);
        // Replaces any listener already on the animation, so listeners must be given through add,
        // not set on the Animation directly.
        step.animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (step.listener != null) {
                    step.listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (step.listener != null) {
                    step.listener.onAnimationEnd(animation);
                }
                // Starts the next step after the caller's onAnimationEnd; an animation that never
                // ends, such as an infinite repeat, halts the chain there.
                start(index + 1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (step.listener != null) {
                    step.listener.onAnimationRepeat(animation);
                }
            }
        });
        step.view.startAnimation(step.animation);
    }

    private static class Step {
        final View view;
        final Animation animation;
        final Animation.AnimationListener listener;

        Step(View view, Animation animation, Animation.AnimationListener listener) {
            this.view = view;
            this.animation = animation;
            this.listener = listener;
        }
    }
}
