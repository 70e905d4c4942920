/*
 * Shows a non-cancelable loading dialog with an optional message and an indicator that spins one
 * full turn per second without end.
 */
package com.zenletia.sdk.base.dialog;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.zenletia.sdk.base.R;

public class LoadingDialog extends BaseDialog {
    /**
     * Read once in onCreate, so it must be set before the dialog is first shown; null or empty
     * keeps the layout's own text.
     */
    public String message;

    protected LoadingDialog() {
        super(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.zenletia_dialog_loading);

        TextView messageView = findViewById(R.id.zenletia_msg);
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }

        View loadingView = findViewById(R.id.zenletia_loading);
        // Rotates to 360 degrees over 1000 ms with linear timing and restarts forever, giving a
        // steady spin.
        ObjectAnimator animator = ObjectAnimator.ofFloat(loadingView, "rotation", 360);
        animator.setDuration(1000);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.start();

        setCancelable(false);
    }
}
