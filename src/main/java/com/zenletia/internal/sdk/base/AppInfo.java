package com.zenletia.internal.sdk.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.zenletia.sdk.base.DeviceState;
import com.zenletia.sdk.base.log.DeviceUtils;
import com.zenletia.sdk.base.log.JsonWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * App-wide state: the application context, one SharedPreferences store, package info, manifest
 * meta-data, the server config and the settings that libs provide.
 */
public class AppInfo {
    public static volatile AppInfo instance;
    private Context context;
    private SharedPreferences prefs;
    private PackageInfo packageInfo;
    private final Gson gson = new Gson();
    private JsonWrapper config;
    private String clientIp;
    private final Map<String, ValueProvider> providers = new HashMap<>();

    public static AppInfo getInstance() {
        // Double-checked locking; because instance is volatile, no thread sees a partly built
        // AppInfo.
        if (instance == null) {
            synchronized (AppInfo.class) {
                if (instance == null) {
                    instance = new AppInfo();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // The application context, so holding it here keeps no activity alive.
        this.context = context.getApplicationContext();
        // Every key of this class shares this one private store.
        prefs = this.context.getSharedPreferences("zenletia_sdk", Context.MODE_PRIVATE);
        try {
            packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Looks up its own package; the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getString(String key) {
        // Null when the key is absent.
        return prefs.getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, String value) {
        // apply writes to disk in the background, but getString sees the new value at once.
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        // False when the key is absent.
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Stores the value as Gson JSON; getObject reads it back.
     */
    public void put(String key, Object value) {
        put(key, gson.toJson(value));
    }

    public <T> T getObject(String key, Class<T> cls) {
        // Null when the key is absent, since Gson returns null for null input.
        return gson.fromJson(getString(key), cls);
    }

    /**
     * The server config's data, or the empty JsonWrapper until it is set.
     */
    public JsonWrapper getConfig() {
        return config != null ? config : JsonWrapper.getInstance();
    }

    public void setConfig(JsonWrapper config) {
        this.config = config;
    }

    public Setting getSetting(String key) {
        // A new Setting on each call; providers registered later still apply, because the lookup
        // happens on each read.
        return new Setting(key);
    }

    public void registerProvider(String key, ValueProvider provider) {
        // A second provider under the same key replaces the first.
        providers.put(key, provider);
    }

    /**
     * The device's advertising id, or null until requestUserId has obtained it.
     */
    public String getAdvertisingId() {
        return getString("advertising_id");
    }

    /**
     * Obtains the advertising id off the main thread and hands it to the listener on that thread.
     * Without Play services it is an id generated once and kept in the store.
     */
    public void requestUserId(final ValueListener listener) {
        // A new thread on each call; the listener runs on that thread, not on the main thread.
        new Thread() {
            @Override
            public void run() {
                listener.onValue(obtainAdvertisingId());
            }
        }.start();
    }

    /**
     * Synchronized so concurrent requests cannot each generate and store a different id.
     */
    private synchronized String obtainAdvertisingId() {
        if (getAdvertisingId() == null) {
            // Generated only when none is stored, so later calls return the same id.
            put("advertising_id", UUID.randomUUID().toString());
        }
        return getAdvertisingId();
    }

    public String getVersionName() {
        return packageInfo.versionName;
    }

    public int getVersionCode() {
        return packageInfo.versionCode;
    }

    public String getAppName() {
        // Loaded from the package manager on each call.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The version of the base lib.
     */
    public String getSdkVersion() {
        return "1.2.2.10";
    }

    public String getIp() {
        // Null until setClientIp is called.
        return clientIp;
    }

    public void setClientIp(String ip) {
        clientIp = ip;
    }

    /** Signing secret from manifest meta-data. */
    public String getToken() {
        return DeviceUtils.getMetaData(context, "com.zenletia.sdk.token");
    }

    /** Signing secret from manifest meta-data. */
    public String getSalt() {
        return DeviceUtils.getMetaData(context, "com.zenletia.sdk.salt");
    }

    public String getGameRewardsVersion() {
        return DeviceUtils.getMetaData(context, "zenletia.sdk.sdk.api.game_rewards.version");
    }

    /**
     * The DeviceState channel; it also keys the stored policy consent.
     */
    public String getChannel() {
        // The enum constant's name, so renaming a constant changes the key of the stored consent.
        return DeviceState.getInstance().getChannel().name();
    }

    /**
     * A named setting, read through the provider registered under its name when it is read.
     */
    public class Setting {
        private final String key;

        Setting(String key) {
            this.key = key;
        }

        public String getValue(String def) {
            // Looked up when read, so the order of getSetting and registerProvider does not
            // matter.
            ValueProvider provider = providers.get(key);
            // The default when no provider is registered under this key.
            return provider != null ? provider.getString(def) : def;
        }

        public int getValue(int def) {
            ValueProvider provider = providers.get(key);
            return provider != null ? provider.getInt(def) : def;
        }
    }

    /**
     * Supplies a setting's value; both getters return the default unless overridden.
     */
    public abstract static class ValueProvider {
        public String getString(String def) {
            return def;
        }

        public int getInt(int def) {
            return def;
        }
    }

    public interface ValueListener {
        void onValue(String value);
    }
}
