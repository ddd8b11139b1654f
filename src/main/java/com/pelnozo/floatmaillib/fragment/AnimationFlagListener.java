/*
 * Clears the owning DoNotDisturbAdapter's animate flag when an animation ends; animation start and
 * repeat events change nothing.
 */
package com.pelnozo.floatmaillib.fragment;

import android.view.animation.Animation;

class AnimationFlagListener implements Animation.AnimationListener {
    final SettingsFragment.DoNotDisturbAdapter owner;

    AnimationFlagListener(SettingsFragment.DoNotDisturbAdapter adapter) {
        owner = adapter;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        owner.animate = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
