/*
 * Shows a five-star rating prompt. shouldShow allows it only if the user has not rated and it has
 * not been created today. onCreate records today's date, sets the size, reveals the cancel button
 * after three seconds and reacts to a rating. Ratings from 1 to under 4 show a toast and close;
 * any other rating opens this app's store page and closes. Both paths store the rated flag, and
 * scheduleTask makes sure only the latest delayed reaction does anything.
 */
package com.zenletia.sdk.base.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.safedk.android.utils.Logger;
import com.zenletia.internal.sdk.base.AppInfo;
import com.zenletia.internal.sdk.base.SdkManager;
import com.zenletia.internal.sdk.base.view.titratingbar.TitRatingBar;
import com.zenletia.sdk.base.R;
import com.zenletia.sdk.base.log.DeviceUtils;

public class LikeDialog extends BaseDialog {
    /**
     * The most recently scheduled rating reaction; it is disarmed when a newer rating replaces it.
     */
    private DelayedTask pendingTask;

    public LikeDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The back key and outside taps do not close it; only the cancel button or a rating does.
        setCancelable(false);

        // Stored at creation, so shouldShow returns false for the rest of today even if the user
        // never rates.
        String todayDate = DeviceUtils.getTodayDate();
        AppInfo.getInstance().put("showLikeDate", todayDate);

        // 50 dp side padding, and the width is held between 320 and 340 dp.
        int horizontalPadding = (int) DeviceUtils.dpToPx(getContext(), 50);
        setPadding(horizontalPadding, 0, horizontalPadding, 0);
        setMinWidth((int) DeviceUtils.dpToPx(getContext(), 320));
        setMaxWidth((int) DeviceUtils.dpToPx(getContext(), 340));
        setContentView(R.layout.zenletia_dialog_like);

        final TextView cancelView = findViewById(R.id.zenletia_cancel);
        // INVISIBLE keeps its space in the layout, so nothing shifts when it appears three seconds
        // later.
        cancelView.setVisibility(View.INVISIBLE);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        SdkManager.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelView.setVisibility(View.VISIBLE);
            }
        }, 3000);

        TitRatingBar titRatingBar = findViewById(R.id.zenletia_stars);
        titRatingBar.setNumStars(5);
        titRatingBar.setRating(0);
        titRatingBar.setClearRatingEnabled(false);

        titRatingBar.setOnRatingChangeListener((ratingBar, rating, fromUser) -> {
            // Example: 3.5 takes the toast branch, while 4, 5 or 0 take the store branch.
            if (rating < 4 && rating > 0) {
                // 1到3星：Toast提示后关闭
                scheduleTask(1100, new DelayedTask() {
                    @Override
                    public void execute() {
                        Toast toast = Toast.makeText(getContext(), R.string.zenletia_rate3, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        AppInfo.getInstance().putBoolean("giveLike", true);
                        cancel();
                    }
                });
            } else {
                // 其余评分：打开应用商店页面
                scheduleTask(600, new DelayedTask() {
                    @Override
                    public void execute() {
                        AppInfo.getInstance().putBoolean("giveLike", true);
                        openStorePage();
                        cancel();
                    }
                });
            }
        });

        //Set Icon
        ImageView iconImage = findViewById(R.id.zenletia_icon);
        iconImage.setImageResource(getContext().getApplicationInfo().icon);
    }

    public static boolean shouldShow() {
        boolean like = AppInfo.getInstance().getBoolean("giveLike");
        String showDate = AppInfo.getInstance().getString("showLikeDate");
        String todayDate = DeviceUtils.getTodayDate();
        // A missing stored date never equals today, so the first run returns true unless the rated
        // flag is already set.
        if (like || TextUtils.equals(showDate, todayDate)) {
            return false;
        }
        return true;
    }

    /**
     * The previous task is only flagged, not removed from the handler, so it still fires later but
     * its run does nothing.
     */
    private void scheduleTask(long delayMillis, DelayedTask delayedTask) {
        if (pendingTask != null) {
            pendingTask.cancelled = true;
        }

        pendingTask = delayedTask;
        SdkManager.getHandler().postDelayed(pendingTask, delayMillis);
    }

    private void openStorePage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Builds a store details page address from this app's package name.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getPackageName()));
        startActivitySafely(getContext(), intent);
        AppInfo.getInstance().putBoolean("giveLike", true);
    }

    /**
     * Logs a fixed debug line, ignores a null intent and otherwise starts the activity; any
     * exception from startActivity reaches the caller.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * A Runnable that can be disarmed: if cancelled is set before the handler runs it, run skips
     * execute.
     */
    public abstract static class DelayedTask implements Runnable {
        private boolean cancelled = false;

        @Override
        public void run() {
            if (!cancelled) {
                execute();
            }
        }

        public abstract void execute();
    }
}
