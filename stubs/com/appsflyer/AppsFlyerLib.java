// Stand-in for the AppsFlyer SDK's AppsFlyerLib: accepts the calls, tracks nothing.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void init(String devKey, Object conversionListener, Context context) {
    }

    public void start(Context context) {
    }

    public void setDebugLog(boolean debug) {
    }
}
