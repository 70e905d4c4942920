/*
 * Shows a welcome banner with the user's nickname after a login made with a dialog. LoginCallback
 * registers it for the resumed state, and it adds the banner to the activity's content frame, 50dp
 * below the top, with an enter animation. After 2500 ms it hands off to WelcomeRunnable, which
 * plays the exit animation, and WelcomeAnimationListener then removes the view.
 */
package com.zenletia.internal.sdk.login;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenletia.lifecycle.ActivityRecord;
import com.zenletia.lifecycle.LifecycleListener;
import com.zenletia.sdk.base.log.DeviceUtils;
import com.zenletia.sdk.login.R;
import com.zenletia.sdk.login.bean.UserInfo;

public class ShowWelcomeCallback implements LifecycleListener {

    public final LoginCallback loginCallback;

    public ShowWelcomeCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void onLifecycleEvent(ActivityRecord ar) {
        // Checked again at event time, since a logout between login and resume leaves no user to
        // greet.
        if(loginCallback.manager.isUserLoggedIn()) {
            UserInfo userInfo = loginCallback.manager.getUserInfo();
            Activity activity = ar.getActivity();
            FrameLayout layout = activity.findViewById(android.R.id.content);
            View view = activity.getLayoutInflater()
                    .inflate(R.layout.zenletia_login_user_wel, layout, false);
            ((TextView)view.findViewById(R.id.zenletia_msg)).setText(userInfo.getNickname());
            // Inflating with the parent but attachToRoot false gives the view
            // FrameLayout.LayoutParams, which is why this cast holds.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            params.topMargin = (int) DeviceUtils.dpToPx(activity, 50);
            layout.addView(view, params);

            view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.zenletia_login_user_wel));
            view.postDelayed(new WelcomeRunnable(this, activity, layout, view), 2500);
        }
    }

}
