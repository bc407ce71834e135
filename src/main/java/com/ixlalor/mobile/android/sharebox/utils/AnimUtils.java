/*
 * Fades views to full or zero opacity by building one AnimatorSet of alpha animators played
 * together, so all listed views fade in step. The fadeIn and fadeOut overloads only choose the
 * target alpha, 1 or 0, and an optional listener before delegating to fadeTo.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;

public class AnimUtils
{
    private static void fadeTo(final Animator.AnimatorListener listener, final float alpha, final View... views)
    {
        final AnimatorSet animatord = new AnimatorSet();
        final Collection<Animator> animatorList = new ArrayList<Animator>();

        for (final View v : views)
        {
            // Given a single value, the animator starts from the view's current alpha, so a
            // half-faded view continues from where it is.
            final ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(v, "alpha", alpha);
            animatorList.add(fadeAnimator);
        }

        animatord.playTogether(animatorList);

        if (listener != null)
        {
            animatord.addListener(listener);
        }

        animatord.start();
    }

    public static void fadeIn(final Animator.AnimatorListener listener, final View... views)
    {
        fadeTo(listener, 1f, views);
    }

    public static void fadeIn(final View... views)
    {
        fadeIn(null, views);
    }

    public static void fadeOut(final Animator.AnimatorListener listener, final View... views)
    {
        fadeTo(listener, 0f, views);
    }

    public static void fadeOut(final View... views)
    {
        fadeOut(null, views);
    }

}
