package com.zenletia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.mbridge.msdk.foundation.same.directory.DirectoryManager;
import com.unity3d.player.UnityPlayer;
import com.zenletia.backend.BackendServer;
import com.zenletia.common.sdk.SdkManager;
import com.zenletia.idlesupermarket.GameActivity;
import com.zenletia.idlesupermarket.GameApplication;
import com.zenletia.internal.sdk.base.AppInfo;
import com.zenletia.internal.sdk.base.CacheDatabase;
import com.zenletia.internal.sdk.base.LogDatabase;
import com.zenletia.lifecycle.ActivityStack;
import com.zenletia.sdk.base.DeviceState;
import com.zenletia.sdk.base.Gateway;
import com.zenletia.sdk.base.PermissionManager;
import com.zenletia.sdk.base.http.HttpRequestBuilder;
import com.zenletia.sdk.base.log.LogManager;
import com.zenletia.sdk.base.log.NetworkHelper;
import com.zenletia.sdk.core.SdkInstance;
import com.zenletia.sdk.login.LoginManager2;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: the app starts as Android starts it (GameApplication from the manifest,
 * before each test) against a fresh backend stand-in; after each test the SDK's singletons are
 * cleared so that the next test's start is a first start again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Each listed class needs a static field named instance; clearSingletons nulls it, so a class
     * listed here without one fails the teardown of every test.
     */
    private static final Class<?>[] SINGLETONS = {SdkManager.class, PermissionManager.class,
            LoginManager2.class, LogManager.class, NetworkHelper.class, DeviceState.class,
            HttpRequestBuilder.class, Gateway.class, SdkInstance.class, AppInfo.class,
            LogDatabase.class, CacheDatabase.class, ActivityStack.class, DirectoryManager.class};
    /**
     * Captured once when the class loads, so a handler the app installs during a test is undone in
     * resetApp.
     */
    private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new BackendServer().start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void resetApp() throws Exception {
        // Stopping the backend first ends requests still in flight, so that none lands after the reset.
        backend.stop();
        // Pending main-looper work runs against the old state before the singletons are cleared,
        // so it cannot land on the next test's start.
        settle();
        clearSingletons();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        UnityPlayer.sentMessages.clear();
        BillingClient.resetForTest();
        MaxInterstitialAd.shown.clear();
        // A fresh backend for each test, so data one test changes, such as account fields, does
        // not carry over.
        backend = new BackendServer().start();
    }

    private static void clearSingletons() throws Exception {
        for (Class<?> type : SINGLETONS) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            // Static fields take null as the target object.
            field.set(null, null);
        }
    }

    /** Starts the app again in this process, as a new process would: the SDK's state is gone, its stored data stays. */
    protected static void restartApp() throws Exception {
        // Unlike resetApp, this keeps the backend and stored files, so only in-memory state is
        // lost.
        settle();
        clearSingletons();
        ((GameApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    /** Launches GameActivity as the launcher does and lets the start's work land. */
    protected static ActivityController<GameActivity> launch() {
        // setup runs create, start, resume and visible in order.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        settle();
        return controller;
    }

    /** Runs what the main looper has due, with short real pauses so background threads can post. */
    protected static void settle() {
        // 30 rounds of idling, each followed by a 10 ms pause: at least 300 ms of real time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
    }

    /** Runs the main looper until the condition holds (background work included); fails after about 5 s. */
    protected static void waitFor(BooleanSupplier condition) {
        // 500 rounds with 10 ms pauses give the roughly 5 s limit.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked right after idling, so work just posted to the main looper counts before the
            // next pause.
            if (condition.getAsBoolean()) {
                return;
            }
            pause();
        }
        throw new AssertionError("timed out");
    }

    /** Moves the app's clock on, running what falls due. */
    protected static void advance(Duration duration) {
        // idleFor moves the looper clock and runs what falls due; settle then lets background work
        // posted in reply land.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
