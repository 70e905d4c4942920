/*
 * Static device and app helpers used by the logging code: today's date as text, a delayed relaunch
 * of the app's launch activity, dp-to-pixel conversion, the Android ID, manifest meta-data lookup,
 * and a shutdown that finishes tracked activities before killing the process. The methods share no
 * state and each reads what it needs from the given Context or from ActivityStack. scheduleRestart
 * and killApp can be paired, because the alarm is held by AlarmManager and outlives the killed
 * process. getMetaData reports lookup failures through LogManager, so LogManager.init must have
 * run before a failing lookup.
 */
package com.zenletia.sdk.base.log;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;

import com.zenletia.lifecycle.ActivityStack;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceUtils {

    public static String getTodayDate() {
        // A new SimpleDateFormat is built on each call because the class is not thread-safe; the
        // result uses the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return format.format(new Date());
    }

    public static void scheduleRestart(Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (mgr == null) {
            return;
        }
        PackageManager pm = appContext.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(appContext.getPackageName());
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android targets, and
        // FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent with request code 0 and
        // updates its extras.
        PendingIntent restartIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Chooses the most precise alarm for the API level. setExactAndAllowWhileIdle fires even
        // in Doze on 23+, setExact is used on 19–22, and plain set is used below that, where the
        // system may defer it. All three use RTC, which does not wake the device, and trigger one
        // second from now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mgr.setExactAndAllowWhileIdle(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mgr.setExact(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
        } else {
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
        }
    }

    public static float dpToPx(Context c, float dp) {
        // Scales by the display density; for example, 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    public static String getAndroidId(Context context) {
        try {
            // Parses the setting as a long and formats it as hex, space-padded to 16 characters,
            // so 255 becomes fourteen spaces followed by ff. Any exception from parsing moves to
            // the catch, which reads the raw string instead.
            long androidIdLong = Settings.Secure.getLong(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return String.format("%16x", androidIdLong);
        } catch (Exception e) {
            String androidId = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
            // The raw value is returned only when it is non-empty; otherwise control falls through
            // to the "NONE" sentinel.
            if (!TextUtils.isEmpty(androidId)) {
                return androidId;
            }
        }
        return "NONE";
    }

    /**
     * The value is converted with String.valueOf, so non-string meta-data comes back as text; for
     * example, an integer 5 becomes "5". Returns null when the bundle is missing, the key is
     * absent, or the package lookup fails.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                return null;
            }
            final Object v = appInfo.metaData.get(key);
            if (v != null) {
                return String.valueOf(v);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
           // Also queues a log record with level 550, code 500 and type sdk_exception.
           LogManager.getInstance().logEvent(550, 500, "sdk_exception", String.format("meta-data [%s] exception", key), e);
        }
        return null;
    }

    public static void killApp() {
        // The size is read once, and each tracked activity is finished by index. finish only
        // requests closing, and killProcess ends the process right after.
        int activityLevelSize = ActivityStack.getInstance().size();
        for (int i = 0; i < activityLevelSize; i++) {
            ActivityStack.getInstance().get(i).getActivity().finish();
        }

        Process.killProcess(Process.myPid());
    }
}
