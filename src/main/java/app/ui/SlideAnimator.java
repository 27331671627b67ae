/*
 * Animates two panels of an activity. hideIfVisible slides away the view with id animation, while
 * setupToggle wires the modes button to slide the shortcut panel up and down. The toggle's
 * animations are loaded once and held in fields, so each click reuses them. Their listeners change
 * visibility and swap the button's arrow icon at the right moment. setupToggle must run before the
 * button is used, since it installs the click listener.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import app.R;

public class SlideAnimator {

    private Animation showAnimation;
    private Animation hideAnimation;

    /**
     * A new animation is loaded on each call. The view is set to GONE only when the slide ends, so
     * it stays visible while it moves.
     */
    private void hideWithAnimation(final Activity activity) {
        Animation animationSlideDown = AnimationUtils.loadAnimation(
                activity.getApplicationContext(), R.anim.slide_down_hide);
        animationSlideDown.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                activity.findViewById(R.id.animation).setVisibility(View.GONE);
            }
        });
        activity.findViewById(R.id.animation).startAnimation(animationSlideDown);
    }

    public void hideIfVisible(Activity activity) {
        if (activity.findViewById(R.id.animation).getVisibility() == View.VISIBLE) {
            hideWithAnimation(activity);
        }
    }

    public void setupToggle(final Activity activity) {

        showAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_up_animation);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The panel is made visible at the start, since an INVISIBLE view would not show
                // the slide.
                activity.findViewById(R.id.shortcut).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((ImageButton) activity.findViewById(R.id.modesButton)).setImageResource(UiUtils.resolveDrawable(activity, R.attr.slide_down_drawable));
            }
        });

        hideAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_down_animation);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE keeps the panel's space in the layout, and the click
                // check below looks for exactly INVISIBLE.
                activity.findViewById(R.id.shortcut).setVisibility(View.INVISIBLE);
                ((ImageButton) activity.findViewById(R.id.modesButton)).setImageResource(UiUtils.resolveDrawable(activity, R.attr.slide_up_drawable));
            }
        });

        ((ImageButton) activity.findViewById(R.id.modesButton)).setImageResource(UiUtils.resolveDrawable(activity, R.attr.slide_up_drawable));
        // The starting state matches the hidden case: the panel is invisible and the up icon is
        // shown.
        activity.findViewById(R.id.shortcut).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.modesButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any state other than INVISIBLE, GONE included, takes the hide branch.
                if (activity.findViewById(R.id.shortcut).getVisibility() == View.INVISIBLE) {
                    activity.findViewById(R.id.shortcut).startAnimation(showAnimation);
                } else {
                    activity.findViewById(R.id.shortcut).startAnimation(hideAnimation);
                }
            }
        });
    }
}
