/*
 * Runs the Play class through JUnit in the same JVM while a BackendServer runs, passing the calls
 * file by a system property because JUnit builds Play itself. Play launches GameActivity, then for
 * each line calls the matching bridge method and lets one second of app time pass, printing new
 * toasts and dialogs every quarter second. The process exits 0 when Play passes and 1 otherwise,
 * after printing each failure's trace.
 */
package com.zenletia.idlesupermarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenletia.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/**
 * The start command: starts the backend stand-in, then the app under Robolectric as Android does
 * (the manifest's Application, then GameActivity as launcher), and plays Unity's part: it reads
 * bridge calls one per line from the file named by its argument and calls GameActivity's static
 * methods with them. It prints what Unity receives and what the player sees.
 */
public class GameRun {
    public static void main(String[] args) throws Exception {
        // Without an argument the calls come from stubs/unity-calls.txt, relative to the working
        // directory.
        System.setProperty("gamerun.calls", args.length > 0 ? args[0] : "stubs/unity-calls.txt");
        BackendServer backend = new BackendServer().start();
        Result result = JUnitCore.runClasses(Play.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Play {
        /**
         * How many toasts and dialogs were already printed, so report prints only new ones.
         */
        private int toasts;
        private int dialogs;

        @Test
        public void play() throws Exception {
            System.out.println("== app start");
            Robolectric.buildActivity(GameActivity.class).setup();
            settle(2);
            for (String line : Files.readAllLines(Paths.get(System.getProperty("gamerun.calls")))) {
                // Split on runs of whitespace; a blank line yields one empty word and is skipped
                // below, as is a line starting with #.
                String[] w = line.trim().split("\\s+");
                if (w[0].isEmpty() || w[0].startsWith("#")) continue;
                System.out.println("== " + line.trim());
                switch (w[0]) {
                    // wait N lets N seconds of app time pass and skips the one-second pause that
                    // follows other calls.
                    case "wait": settle(Integer.parseInt(w[1])); continue;
                    // Each call needs as many words as its arguments, e.g. IAP needs two; a
                    // missing word throws and fails the run.
                    case "InitSDK": GameActivity.InitSDK(w[1]); break;
                    case "IAP": GameActivity.IAP(w[1], w[2]); break;
                    case "ShowRewardVideo": GameActivity.ShowRewardVideo(w[1], w[2]); break;
                    case "ShowBanner": GameActivity.ShowBanner(w[1]); break;
                    case "HideBanner": GameActivity.HideBanner(); break;
                    case "ShowInterstitial": GameActivity.ShowInterstitial(w[1]); break;
                    case "ShowRateGame": GameActivity.ShowRateGame(); break;
                    case "ShowMoreGame": GameActivity.ShowMoreGame(); break;
                    // An unknown call is reported and still followed by the one-second pause.
                    default: System.out.println("unknown call: " + w[0]);
                }
                settle(1);
            }
        }

        /** Runs the app's main looper for the given seconds of app time, letting background work land. */
        private void settle(int seconds) throws InterruptedException {
            // Four rounds per second: each sleeps 50 ms of real time for background threads, then
            // moves the app clock 250 ms, so settle(2) is 8 rounds.
            for (int i = 0; i < seconds * 4; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                report();
            }
        }

        private void report() {
            // Only the latest toast's text is printed, so two toasts within one round print once.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (; dialogs < shown.size(); dialogs++) {
                Dialog dialog = shown.get(dialogs);
                StringBuilder texts = new StringBuilder();
                // Dialogs are printed in the order shown, each with the visible texts of its
                // window.
                collectTexts(dialog.getWindow().getDecorView(), texts);
                System.out.println("Dialog " + dialog.getClass().getSimpleName() + ":" + texts);
            }
        }

        private void collectTexts(View view, StringBuilder out) {
            // Only a TextView's own visibility is checked; a hidden ViewGroup is still walked, and
            // TextView subclasses such as Button count as text.
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                out.append(" [").append(((TextView) view).getText()).append(']');
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collectTexts(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }
    }
}
