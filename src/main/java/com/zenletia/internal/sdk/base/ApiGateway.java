/*
 * Posts game events as form parameters to the API URL, identifying the user by advertising id.
 * loadConfig fills the pid and user-type settings that sendEvent reads, so it must run before any
 * upload; BaseSdkLib calls it from initModules. uploadEvent uses the known advertising id when
 * there is one, and otherwise waits for AppInfo to supply it, then sends asynchronously. Each
 * response is logged and passed on to the caller's callback through EventCallback.
 */
package com.zenletia.internal.sdk.base;

import android.content.Context;
import android.text.TextUtils;

import com.zenletia.sdk.base.Gateway;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpRequestBuilder;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.http.RequestCallback;
import com.zenletia.sdk.base.http.RequestError;
import com.zenletia.sdk.base.log.DeviceUtils;
import com.zenletia.sdk.base.log.Logger2;

import java.util.Locale;

/**
 * Gateway that posts game events to the zenletia API using manifest metadata and user settings.
 */
public class ApiGateway extends Gateway {

    public Logger2 logger = new Logger2("ZenletiaApi");
    public String gameRewardsVersion;
    public String gameRewardsAsset;
    public AppInfo.Setting pidSetting;
    public AppInfo.Setting userTypeSetting;

    public void loadConfig(Context context) {
        gameRewardsAsset = DeviceUtils.getMetaData(context, "com.zenletia.sdk.api_asset.game_rewards");
        gameRewardsVersion = DeviceUtils.getMetaData(context, "zenletia.sdk.sdk.api.game_rewards.version");

        pidSetting = AppInfo.getInstance().getSetting("user.pid");
        userTypeSetting = AppInfo.getInstance().getSetting("user.type");
    }

    private void sendEvent(final String userId, final long timestamp, final String eventName, final String eventValue, final String eventType, final RequestCallback callback) {
        // geo is the default locale's country code, such as "US", and it is empty if the locale
        // sets none.
        String geo = Locale.getDefault().getCountry();
        // The request uses the pid and user-type settings loaded by loadConfig, passing "0" and 1
        // to getValue for them. time is sent in whole seconds, so 5999 ms becomes 5. The callback
        // is always labelled "uploadEvent" in logs.
        HttpRequestBuilder.getInstance()
                .newRequest()
                .setUrl(SdkConstants.TIT_API_URL)
                .post()
                .addParam("event_name", eventName)
                .addParam("event_value", eventValue)
                .addParam("event_type", eventType)
                .addParam("func", "GameEvent")
                .addParam("pid", pidSetting.getValue("0"))
                .addParam("plat_type", userTypeSetting.getValue(1))
                .addParam("geo", geo)
                .addParam("gaid", userId)
                .addParam("time", timestamp / 1000)
                .setCallback(new EventCallback("uploadEvent", callback))
                .executeAsync();
    }

    /**
     * Logs each result under the given name, then forwards it to the wrapped callback when that
     * callback is not null.
     */
    public class EventCallback implements RequestCallback {
        public RequestCallback callback;
        public String eventName;

        public EventCallback(String name, RequestCallback callback) {
            this.eventName = name;
            this.callback = callback;
        }

        @Override
        public void onError(HttpRequest request, RequestError e) {
            logger.error(String.format("%s.onFailed: %s", eventName, e.body), e.cause);
            if (callback != null)
                callback.onError(request, e);
        }

        @Override
        public void onSuccess(HttpRequest request, HttpResponse response) {
            logger.debug(String.format("%s.onSuccess: %s", eventName, response.rawText));
            if (callback != null)
                callback.onSuccess(request, response);
        }
    }

    @Override
    public void uploadEvent(final String eventName, final String eventValue, final String eventType, final RequestCallback callback) {
        // A null or empty id means none is known yet, so the send is put off until requestUserId
        // delivers one. If that listener is never called, the event is never sent.
        final String userId = AppInfo.getInstance().getAdvertisingId();
        // The time is captured before any wait for a user id, so the event keeps the moment
        // uploadEvent was called.
        final long now = System.currentTimeMillis();
        if (TextUtils.isEmpty(userId)) {
            AppInfo.getInstance().requestUserId(new AppInfo.ValueListener() {
                @Override
                public void onValue(String userId) {
                    sendEvent(userId, now, eventName, eventValue, eventType, callback);
                }
            });
        } else {
            sendEvent(userId, now, eventName, eventValue, eventType, callback);
        }
    }
}
