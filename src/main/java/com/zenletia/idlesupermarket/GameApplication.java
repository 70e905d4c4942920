package com.zenletia.idlesupermarket;

import android.app.Application;

import com.zenletia.common.sdk.SdkManager;

/**
 * Starts the SDK when the process starts, before GameActivity binds to it.
 */
public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before any activity is created.
        SdkManager.getInstance().initFromAssets(this);
    }
}
