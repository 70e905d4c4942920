/*
 * Holds API settings on the SDK instance: loadConfig reads two app meta-data values and looks up
 * the user.pid and user.type settings from AppInfo. ApiSdkLib calls loadConfig during init, so
 * these fields are null before then.
 */
package com.zenletia.internal.sdk.api;

import android.content.Context;

import com.zenletia.internal.sdk.base.AppInfo;
import com.zenletia.sdk.base.log.DeviceUtils;
import com.zenletia.sdk.base.log.Logger2;
import com.zenletia.sdk.core.SdkInstance;

public class ApiConfig extends SdkInstance {

    public Logger2 logger = new Logger2("ZenletiaApi");
    public String gameRewardsVersion;
    public String gameRewardsAsset;
    public AppInfo.Setting userPid;
    public AppInfo.Setting userType;

    public void loadConfig(Context context) {
        gameRewardsAsset = DeviceUtils.getMetaData(context, "com.zenletia.sdk.api_asset.game_rewards");
        gameRewardsVersion = DeviceUtils.getMetaData(context, "zenletia.sdk.sdk.api.game_rewards.version");

        userPid = AppInfo.getInstance().getSetting("user.pid");
        userType = AppInfo.getInstance().getSetting("user.type");
    }
}
