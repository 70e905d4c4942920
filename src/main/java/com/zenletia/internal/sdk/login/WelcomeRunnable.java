/*
 * Starts the exit animation of the welcome banner when posted 2500 ms after the banner appears. It
 * holds the activity, content frame and view passed in by ShowWelcomeCallback, so
 * WelcomeAnimationListener can remove the view when the animation finishes.
 */
package com.zenletia.internal.sdk.login;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.zenletia.sdk.login.R;

public class WelcomeRunnable implements Runnable {

    public final ShowWelcomeCallback showCallback;
    public final Activity activity;
    public final FrameLayout layout;
    public final View view;

    public WelcomeRunnable(ShowWelcomeCallback showCallback, Activity activity, FrameLayout layout, View view) {
        this.showCallback = showCallback;
        this.activity = activity;
        this.layout = layout;
        this.view = view;
    }

    @Override
    public void run() {
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.zenletia_login_user_wel2);
        // The listener is set before the animation starts, so its end event cannot be missed.
        anim.setAnimationListener(new WelcomeAnimationListener(this));
        view.startAnimation(anim);
    }

}
