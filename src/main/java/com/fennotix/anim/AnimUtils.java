/*
 * Static helpers for UI animation and for opening the radar screen. One starts RadarActivity
 * through the application context as a new task. One jumps a view to a starting vertical offset,
 * then slides it to its final offset while fading it in. A pair starts and clears an endlessly
 * pulsing alpha animation on an image. The only shared state is one linear interpolator, which is
 * reused by every slide-in.
 */
package com.fennotix.anim;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.fennotix.radarspeed.RadarActivity;

public class AnimUtils {
    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    public static void startRadarActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(), RadarActivity.class);
        // Starting an activity from the application context rather than from an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
    }

    public static void slideAndFadeIn(final View view, final int finalY, final int initialY) {
        ObjectAnimator translateY = ObjectAnimator.ofFloat(view, "translationY", initialY);
        // A zero duration moves the view to initialY at once, before it becomes visible, so it
        // never shows at its old offset.
        translateY.setDuration(0);
        translateY.start();
        view.setVisibility(View.VISIBLE);

        AnimatorSet s = new AnimatorSet();
        s.playTogether(
                ObjectAnimator.ofFloat(view, "translationY", finalY),
                ObjectAnimator.ofFloat(view, "alpha", 0, 1f));
        s.setDuration(250);
        s.setInterpolator(LINEAR_INTERPOLATOR);
        s.start();
    }

    public static void startBlink(ImageView imageView) {
        if (imageView != null) {
            Animation anim= imageView.getAnimation();

            // An animation is built only when none is attached, so repeated calls neither restart
            // nor stack the blink.
            if (anim == null) {
                anim = new AlphaAnimation(0.1f, 1.0f);
                anim.setDuration(500);
                anim.setRepeatCount(Animation.INFINITE);
                // With REVERSE and INFINITE, alpha runs 0.1 to 1.0 and back, 500 ms per leg, until
                // stopBlink clears it.
                anim.setRepeatMode(Animation.REVERSE);

                imageView.setAnimation(anim);
                anim.start();
            }
        }
    }

    public static void stopBlink(ImageView imageView) {
        imageView.clearAnimation();
    }
}
