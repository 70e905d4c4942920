package com.zenletia.internal.sdk.api;

import android.content.Context;

import com.zenletia.internal.sdk.base.SdkLib;
import com.zenletia.sdk.core.SdkInstance;

/**
 * SDK module "api". It must be initialized after "base", because AppInfo settings are read from
 * there.
 */
public class ApiSdkLib extends SdkLib {

    public ApiSdkLib() {
        super("1.2.2.10");
        dependsOn("base");
    }

    @Override
    public String getName() {
        return "api";
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);

        // Assumes the process-wide SdkInstance is an ApiConfig; otherwise the cast throws.
        ApiConfig apiConfig = (ApiConfig) SdkInstance.getInstance();
        apiConfig.loadConfig(context);
    }
}
