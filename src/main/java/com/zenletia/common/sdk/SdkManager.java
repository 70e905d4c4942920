/*
 * Starts the app's SDK stack once per process and ties per-activity AdManager objects to the
 * Android activity lifecycle. init, or initFromAssets, which builds the SdkConfig from a bundled
 * JSON asset, first checks the process name: secondary processes only go to initOtherProcess. The
 * main process registers lifecycle callbacks, starts AppsFlyer, Facebook ad settings and AppLovin,
 * sets the store channel and policy pages, and starts the permission manager. Activities then call
 * bind, which requires init to have run, to register an AdManager that the callbacks drive until
 * the activity is destroyed.
 */
package com.zenletia.common.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AppsFlyerLib;
import com.facebook.ads.AdSettings;
import com.google.gson.Gson;
import com.zenletia.sdk.base.DeviceState;
import com.zenletia.sdk.base.LogListener;
import com.zenletia.sdk.base.PermissionManager;
import com.zenletia.sdk.login.LoginManager2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdkManager {
    private static SdkManager instance;

    /**
     * Lazy singleton; the class lock makes concurrent first calls share one instance, though init
     * itself is not synchronized.
     */
    public static SdkManager getInstance() {
        synchronized (SdkManager.class) {
            if (instance == null) {
                instance = new SdkManager();
            }
            return instance;
        }
    }

    private SdkConfig config;

    /**
     * Keyed by activity instance; created only on the main-process path, filled by bind and
     * emptied by onActivityDestroyed.
     */
    private Map<Activity, AdManager> lifecycleHelpers;

    /**
     * Holds the most recently bound activity without keeping it alive after it is destroyed.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Set by the first init in either branch, so later init calls, even with a different config,
     * return at once.
     */
    private boolean initialized;

    private SdkManager() {

    }

    /**
     * Reads the bundled asset zenletia/sdk.json into an SdkConfig through Gson, then runs the normal
     * init path. A missing or unreadable asset is rethrown unchecked, so startup fails loudly
     * instead of running without a config.
     */
    public void initFromAssets(Context context) {
        try (InputStreamReader reader = new InputStreamReader(context.getAssets().open("zenletia/sdk.json"));) {
            init(context, new Gson().fromJson(reader, SdkConfig.class));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void init(Context context, SdkConfig config) {
        if (initialized) return;
        // Converts bannerTypeStr before the config is stored, so readers never see an unconverted
        // banner type.
        config.init(context);
        this.config = config;
        final String processName = getProcessName(context);
        // If getProcessName returns null, TextUtils.equals compares the package name with null and
        // yields false, so that process also takes the secondary-process branch.
        if (!TextUtils.equals(context.getPackageName(), processName)) {
            initOtherProcess(processName, context, config);
            initialized = true;
            return;
        }
        // Masks the debuggable bit out of the application flags; the result only drives
        // AppsFlyer's debug logging below.
        boolean isDebugEnvironment = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        lifecycleHelpers = new HashMap<>();
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            // Only activities passed to bind have entries, so lookups for other activities return
            // null and are skipped; note that onActivityStarted maps to AdManager.onResume, while
            // onActivityResumed maps to refreshPurchases.
            @Override
            public void onActivityStarted(Activity activity) {
                AdManager l = lifecycleHelpers.get(activity);
                if (l != null) {
                    l.onResume();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                AdManager l = lifecycleHelpers.get(activity);
                if (l != null) {
                    l.refreshPurchases();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                AdManager l = lifecycleHelpers.get(activity);
                if (l != null) {
                    l.onPause();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                AdManager l = lifecycleHelpers.get(activity);
                if (l != null) {
                    l.onStop();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Uses remove rather than get, so the map drops its reference to the destroyed
                // activity before the helper is torn down.
                AdManager l = lifecycleHelpers.remove(activity);
                if (l != null) {
                    l.destroy();
                }
            }
        });
        setupServices(context, config);
        // init must come before start; the dev key comes from the config and is null if neither
        // the JSON nor the setter provided it.
        AppsFlyerLib.getInstance().init(config.getAppsFlyerDevKey(), null, context);
        AppsFlyerLib.getInstance().start(context);
        AppsFlyerLib.getInstance().setDebugLog(isDebugEnvironment);
        AdSettings.setDataProcessingOptions(new String[]{});
        AppLovinSdk.getInstance(context).setMediationProvider("max");

        // Any type other than "google" or "huawei" leaves the DeviceState channel unchanged.
        if (config.getZenletiaPackageCheckType() != null) {
            switch (config.getZenletiaPackageCheckType()) {
                case "google":
                    DeviceState.getInstance().setChannel(DeviceState.Channel.GOOGLE);
                    break;
                case "huawei":
                    DeviceState.getInstance().setChannel(DeviceState.Channel.HUAWEI);
                    break;
            }
        }
        if (config.isZenletiaPolicy1() || config.isZenletiaPolicy2()) {
            // Slots keep their positions, so with only policy 2 enabled the array is {null,
            // "zenletia/policy2.html"}.
            String[] policies = new String[]{
                    config.isZenletiaPolicy1() ? "zenletia/policy.html" : null,
                    config.isZenletiaPolicy2() ? "zenletia/policy2.html" : null
            };
            PermissionManager.getInstance().setPolicyPaths(policies);
        }
        // The onInitSuccess callback also triggers silent login when the config asks for it. Because it
        // goes through this listener, the login waits until the permission manager reports back.
        PermissionManager.getInstance().init(context, new LogListener() {
            @Override
            public void onInitSuccess(boolean fromLocalConfig) {
                Log.d("SdkApi", "ZenletiaSdk.onInitSuccess: " + fromLocalConfig);
                if (config.isSilentLogin()) {
                    LoginManager2.getInstance().startLogin();
                }
            }

            // A failed permission init has no handling here, so silent login is not started in
            // that case.
            @Override
            public void onInitFailed(Throwable error, String message) {

            }
        });
        // Marked ready before onSdkReady runs, so bind succeeds from anything that onSdkReady
        // triggers.
        initialized = true;
        onSdkReady(context, config);
    }

    public AdManager bind(Activity activity) {
        if (!initialized) throw new IllegalStateException("Not initialed");
        // A second bind for the same activity replaces the map entry, so only the newest AdManager
        // receives lifecycle calls.
        AdManager l = new AdManager(activity);
        lifecycleHelpers.put(activity, l);
        activityRef = new WeakReference<>(activity);
        l.initAds();
        return l;
    }

    /**
     * Package-private accessor; returns null until init has stored a config.
     */
    SdkConfig getConfig() {
        return config;
    }

    /**
     * Reads one manifest meta-data value as text: non-string values go through String.valueOf, so
     * an int 5 becomes "5", while a missing key, absent metadata or a failed package lookup gives
     * null.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo applicationInfo = context
                    .getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) {
                return null;
            }
            Object result = applicationInfo.metaData.get(key);
            if (result != null) {
                return String.valueOf(result);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds this process's name by matching its pid among the running app processes; returns null
     * when the service or the list is unavailable or no entry matches.
     */
    private String getProcessName(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos == null) return null;
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.pid == android.os.Process.myPid() && processInfo.processName != null) {
                return processInfo.processName;
            }
        }
        return null;
    }

    private void onSdkReady(Context context, SdkConfig config) {

    }

    private void setupServices(Context context, SdkConfig config) {

    }

    private void initOtherProcess(String processName, Context context, SdkConfig config) {

    }
}
