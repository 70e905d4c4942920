/*
 * Launches GameActivity and drives each SDK dialog through its buttons. It then checks the
 * dialog's text, any activity or alarm started, and whether the activity finishes and the process
 * is killed. latest waits until a dialog of a given type is the latest one shown. texts flattens
 * every visible TextView into one string, each text followed by '|'. After a restart, a new dialog
 * object means the dialog was shown again, and the same object as before means none was.
 */
package com.zenletia.sdk.base.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenletia.AppTest;
import com.zenletia.idlesupermarket.GameActivity;
import com.zenletia.internal.sdk.base.AppInfo;
import com.zenletia.internal.sdk.base.LogDatabase;
import com.zenletia.internal.sdk.base.view.titratingbar.TitRatingBar;
import com.zenletia.internal.sdk.login.RemovedAccountDialog;
import com.zenletia.sdk.base.R;
import com.zenletia.sdk.base.bean.LogData;
import com.zenletia.sdk.base.ui.PolicyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The SDK's dialogs from the app's start: policy consent, rating, new version, crash restart, removed account. */
public class DialogsTest extends AppTest {

    @Test
    public void policyOkIsKeptForTheNextStart() throws Exception {
        launch();
        Dialog policy = latest(PolicyDialog.class);
        assertTrue(policy.isShowing());
        // The consent text opens with the welcome sentence and ends with the two button labels, as
        // texts joins them.
        assertTrue(texts(policy).startsWith("Welcome to Idle Supermarket. Before you play"));
        assertTrue(texts(policy).endsWith("|OK|Cancel|"));
        // OK stores the consent, so after restartApp and launch no new dialog appears and the
        // latest is still this one.
        policy.findViewById(R.id.zenletia_ok).performClick();
        assertFalse(policy.isShowing());
        restartApp();
        launch();
        assertSame(policy, ShadowDialog.getLatestDialog());
    }

    @Test
    public void policyCancelEndsTheAppAndIsAskedAgain() throws Exception {
        GameActivity activity = launch().get();
        Dialog policy = latest(PolicyDialog.class);
        // Cancel finishes the activity, kills the process and stores nothing, so the next start
        // shows a new policy dialog.
        policy.findViewById(R.id.zenletia_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        restartApp();
        launch();
        assertNotSame(policy, latest(PolicyDialog.class));
    }

    @Test
    public void policyLinkOpensThePolicyPage() {
        GameActivity activity = launch().get();
        TextView text = latest(PolicyDialog.class).findViewById(R.id.zenletia_text);
        // a tap on a link clicks the first ClickableSpan there, as LinkMovementMethod does
        int offset = text.getText().toString().indexOf("Terms of Service");
        ((Spanned) text.getText()).getSpans(offset, offset, ClickableSpan.class)[0].onClick(text);
        // The span starts PolicyActivity with the link's title and a url that carries the package
        // name.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Terms of Service", intent.getStringExtra("title"));
        String url = "http://api.sdk-vendor.example/html/service?package=com.zenletia.idlesupermarket";
        assertEquals(url, intent.getStringExtra("url"));
        // Built from the same intent, the page's root holds a title TextView first and then a
        // WebView that loaded the url.
        ViewGroup page = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(PolicyActivity.class, intent).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Terms of Service", ((TextView) page.getChildAt(0)).getText().toString());
        assertEquals(url, shadowOf((WebView) page.getChildAt(1)).getLastLoadedUrl());
    }

    @Test
    public void rateDialogHighRatingOpensTheStore() {
        GameActivity activity = launch().get();
        GameActivity.ShowRateGame();
        Dialog like = latest(LikeDialog.class);
        ImageView icon = like.findViewById(R.id.zenletia_icon);
        // The icon is created from the app's own drawable resource.
        assertEquals(R.drawable.app_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        TitRatingBar stars = like.findViewById(R.id.zenletia_stars);
        // Bar width is five times its height, so each star is square, and rate relies on that for
        // its x positions.
        assertEquals(5 * stars.getHeight(), stars.getWidth());
        View cancel = like.findViewById(R.id.zenletia_cancel);
        // Cancel stays hidden for 3 seconds: it is still invisible at 2900 ms and visible at 3000
        // ms.
        advance(Duration.ofMillis(2900));
        assertEquals(View.INVISIBLE, cancel.getVisibility());
        advance(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // Four stars counts as high: after 600 ms the store page opens in a VIEW intent and the
        // dialog is closed.
        rate(stars, 4);
        advance(Duration.ofMillis(600));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zenletia.idlesupermarket", store.getDataString());
        assertFalse(like.isShowing());
    }

    @Test
    public void rateDialogOnceADayNeverAfterRatingAndLowRatingThanks() {
        launch();
        GameActivity.ShowRateGame();
        Dialog first = latest(LikeDialog.class);
        advance(Duration.ofSeconds(3));
        // Cancelling still counts as shown today, so a second call on the same day shows nothing
        // new.
        first.findViewById(R.id.zenletia_cancel).performClick();
        GameActivity.ShowRateGame();
        assertSame(first, latest(LikeDialog.class));
        AppInfo.getInstance().put("showLikeDate", "2000-01-01"); // a day has passed
        GameActivity.ShowRateGame();
        Dialog next = latest(LikeDialog.class);
        assertNotSame(first, next);
        // Three stars counts as low: after 1100 ms a thank-you toast shows and the dialog is
        // closed.
        rate(next.findViewById(R.id.zenletia_stars), 3);
        advance(Duration.ofMillis(1100));
        assertEquals("Thank you for your rating!", ShadowToast.getTextOfLatestToast());
        assertFalse(next.isShowing());
        // Once a rating is given, even a past showLikeDate does not bring the dialog back.
        AppInfo.getInstance().put("showLikeDate", "2000-01-01");
        GameActivity.ShowRateGame();
        assertSame(next, latest(LikeDialog.class));
    }

    @Test
    public void rateDialogWaitsForTheSdkInit() throws Exception {
        // Init takes more than 3 seconds here, so ShowRateGame is called before it ends; the
        // dialog is held back and shown later.
        backend.delayMillis = 3000;
        restartApp();
        launch();
        GameActivity.ShowRateGame();
        settle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof LikeDialog);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LikeDialog);
    }

    @Test
    public void newVersionPromptAfterSixtySeconds() throws Exception {
        // A replace_package_url in server config turns the prompt on, and restartApp loads that
        // config.
        backend.data.getAsJsonObject("config").addProperty("replace_package_url", "https://example.com/new");
        restartApp();
        GameActivity activity = launch().get();
        // The prompt comes 60 seconds after launch: it has not appeared at 59 seconds.
        advance(Duration.ofSeconds(59));
        assertFalse(ShadowDialog.getLatestDialog() instanceof NewVersionDialog);
        advance(Duration.ofSeconds(1));
        Dialog prompt = latest(NewVersionDialog.class);
        assertEquals("A new version is available.|Update|Later|", texts(prompt));
        // Update opens the configured url in a VIEW intent, and Close then dismisses the prompt.
        prompt.findViewById(R.id.zenletia_ok).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/new", open.getDataString());
        prompt.findViewById(R.id.zenletia_close).performClick();
        assertFalse(prompt.isShowing());
    }

    @Test
    public void newVersionPromptWaitsForTheNextResumedActivity() throws Exception {
        backend.data.getAsJsonObject("config").addProperty("replace_package_url", "https://example.com/new");
        // replace_package_time 5 shortens the delay to 5 seconds; the activity is paused when that
        // time runs out, so the prompt waits for the resume.
        backend.data.getAsJsonObject("config").addProperty("replace_package_time", 5);
        restartApp();
        ActivityController<GameActivity> controller = launch().pause();
        advance(Duration.ofSeconds(5));
        assertFalse(ShadowDialog.getLatestDialog() instanceof NewVersionDialog);
        controller.resume();
        latest(NewVersionDialog.class);
    }

    @Test
    public void crashOffersARestart() {
        GameActivity activity = launch().get();
        // The crash is raised on another thread while the activity is up, so a restart offer is
        // shown and the crash is written to the debug logs.
        crash();
        Dialog tips = latest(TipsDialog.class);
        assertEquals("Tips|The game stopped unexpectedly. Restart it?|OK|Cancel|", texts(tips));
        waitFor(() -> {
            for (LogData log : LogDatabase.getInstance().queryDebugLogs(50)) {
                if (log.content.contains("crash in test")) return true;
            }
            return false;
        });
        // Confirm schedules an alarm whose immutable PendingIntent relaunches GameActivity, then
        // finishes the activity and kills the process.
        tips.findViewById(R.id.zenletia_confirm).performClick();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertTrue(shadowOf(operation).isImmutable());
        Intent relaunch = shadowOf(operation).getSavedIntent();
        assertEquals(GameActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void crashCancelEndsTheAppAndWithoutActivityThePreviousHandlerRuns() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        // Installed before restartApp, so this is the handler the SDK's own handler hands crashes
        // on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        restartApp();
        Thread thread = crash();
        // With no activity launched, the crash goes to the previous handler.
        waitFor(() -> !thread.isAlive());
        assertEquals(1, previous.size());
        GameActivity activity = launch().get();
        crash();
        // Cancel also finishes the activity and kills the process, but schedules no alarm, and the
        // previous handler is not called while an activity is up.
        latest(TipsDialog.class).findViewById(R.id.zenletia_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(1, previous.size());
    }

    @Test
    public void removedAccountShowsTheServerTipsAndEndsTheApp() throws Exception {
        waitFor(() -> !backend.requests("Login").isEmpty());
        // Marks every known account removed, and sets the removed_info link before the restart
        // that loads the config.
        backend.removed.addAll(backend.accounts.keySet());
        backend.data.getAsJsonObject("config").getAsJsonObject("removed_info").addProperty("link", "https://example.com/help");
        restartApp();
        GameActivity activity = launch().get();
        Dialog removed = latest(RemovedAccountDialog.class);
        // The text comes from the server's removed info, with a blank line between its two parts.
        assertEquals("This account has been removed.\n\nWrite to support@example.com for help.|Close|", texts(removed));
        removed.findViewById(R.id.zenletia_close).performClick();
        // Close opens the help link, then finishes the activity and kills the process.
        assertEquals("https://example.com/help", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Waits for a dialog of the type to be the latest shown. */
    private static Dialog latest(Class<? extends Dialog> type) {
        // Waits on the type, not on a new instance, so a dialog of that type shown earlier also
        // satisfies it.
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()));
        return ShadowDialog.getLatestDialog();
    }

    /** Calls the default handler with an exception from a thread of its own, as a crash there does. */
    private static Thread crash() {
        // The handler is read when the thread runs, so it is whichever default handler is
        // installed at that moment.
        Thread thread = new Thread(() -> Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("crash in test")));
        thread.start();
        return thread;
    }

    /** Taps the middle of the star (1 to 5) as a finger does. */
    private static void rate(TitRatingBar stars, int star) {
        // Star n's middle lies (n - 0.5) heights from the left, since each star is as wide as the
        // bar is high: star 4 on a bar 40 high gives x 140.
        float x = (star - 0.5f) * stars.getHeight();
        // Down and up at the same point, half way down the bar.
        stars.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, stars.getHeight() / 2f, 0));
        stars.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, stars.getHeight() / 2f, 0));
    }

    private static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Only visible TextViews are added, so hidden labels or buttons drop out of the string.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('|');
        }
        // Children are walked in index order, depth first, parent before children, so the string
        // follows the layout tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
