/*
 * Restarts the app with a changed lib list or changed backend behaviour and checks what an init
 * listener hears. The listener hears 'ok false' when config comes from the server, 'ok true' for a
 * fallback, or an error message. sdkLibClassNames is a static array that tests overwrite in place,
 * so each test instance clones it and restoreLibs copies it back after the test. Config comes from
 * the server, else from the cached response, else from a bundled asset named in the manifest
 * meta-data, and a two-second timeout also falls back. A lib whose base lib is missing or too old
 * makes restartApp throw.
 */
package com.zenletia.internal.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.gson.JsonObject;
import com.zenletia.AppTest;
import com.zenletia.sdk.base.LogListener;
import com.zenletia.sdk.base.PermissionManager;
import com.zenletia.sdk.base.log.EncodeUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SdkInitTest extends AppTest {
    /**
     * Taken before any test edits the array, so restoreLibs can put the original names back.
     */
    private final String[] libClassNames = SdkManager.sdkLibClassNames.clone();
    private final List<String> heard = new ArrayList<>();
    private final LogListener listener = new LogListener() {
        @Override
        public void onInitSuccess(boolean fromLocalConfig) {
            heard.add("ok " + fromLocalConfig);
        }

        @Override
        public void onInitFailed(Throwable error, String message) {
            heard.add("error " + message);
        }
    };

    /** A lib that needs a newer base lib than this build has. */
    public static class NewerLib extends SdkLib {
        public NewerLib() {
            super("1.2.3.0");
            dependsOn("base");
        }

        @Override
        public String getName() {
            return "newer";
        }
    }

    /** A lib with no dependencies. */
    public static class PlainLib extends SdkLib {
        /**
         * Makes no dependsOn call, so nothing forces it to wait for another lib, and the order
         * check relies on that.
         */
        public PlainLib() {
            super("1.0.0.0");
        }

        @Override
        public String getName() {
            return "plain";
        }
    }

    @After
    public void restoreLibs() {
        // Copies element by element into the same array object, since SdkManager reads that very
        // array.
        System.arraycopy(libClassNames, 0, SdkManager.sdkLibClassNames, 0, libClassNames.length);
    }

    /** Starts the app again and returns what a listener set at once hears of the init. */
    private String start() throws Exception {
        heard.clear();
        restartApp();
        // The listener is added after restartApp returns, so it must still be told of an init that
        // may already be over; only the first message heard is returned.
        PermissionManager.getInstance().addInitListener(listener);
        waitFor(() -> !heard.isEmpty());
        return heard.get(0);
    }

    private static int errLogSize() {
        // Reads err_log_size from the loaded config, 0 when absent, which shows which config
        // source won.
        return AppInfo.getInstance().getConfig().getChild("err_log_size").optInt(0);
    }

    @Test
    public void initLoadsSignedServerConfigAndInitsLibsInDependencyOrder() throws Exception {
        // The server config gets a value the bundled config lacks, so errLogSize tells a server
        // config apart.
        backend.data.getAsJsonObject("config").addProperty("err_log_size", 7);
        String[] names = SdkManager.sdkLibClassNames;
        // Swaps the first and ninth names and puts PlainLib second; the order checked below shows
        // libs are inited by dependency, not by array position.
        names[0] = libClassNames[8];
        names[1] = PlainLib.class.getName();
        names[8] = libClassNames[0];
        assertEquals("ok false", start());
        // The second /api request was answered with 200, so this config came from the server.
        assertEquals(200, backend.requests("/api").get(1).status);
        assertEquals(7, errLogSize());
        List<String> inited = new ArrayList<>();
        for (SdkLib lib : ((SdkManager) PermissionManager.getInstance()).sdkLibs) {
            inited.add(lib.getName());
        }
        assertEquals("[plain, base, login, api]", inited.toString());
        waitFor(() -> AppInfo.getInstance().getIp() != null);
        assertEquals("127.0.0.1", AppInfo.getInstance().getIp());
    }

    @Test
    public void serverErrorFallsBackToCachedThenBundledConfigElseInitFails() throws Exception {
        backend.data.getAsJsonObject("config").addProperty("err_log_size", 7);
        start();
        // With the server failing, the config cached by the previous start still holds
        // err_log_size 7.
        backend.failStatus = 500;
        assertEquals("ok true", start());
        assertEquals(7, errLogSize());

        Application app = RuntimeEnvironment.getApplication();
        // Deleting the base database removes the cache, so the bundled asset is used: it has
        // err_log 1 and no err_log_size.
        app.deleteDatabase("base");
        assertEquals("ok true", start());
        assertEquals(1, AppInfo.getInstance().getConfig().getChild("err_log").optInt(0));
        assertEquals(0, errLogSize());

        // Removing the asset's meta-data entry leaves no config source at all, so init fails with
        // the server's error message.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.zenletia.sdk.api_asset.base");
        assertEquals("error Backend stand-in failure", start());
        // A listener added after the failure hears it again, exactly once.
        heard.clear();
        PermissionManager.getInstance().addInitListener(listener);
        assertEquals("[error Backend stand-in failure]", heard.toString());
    }

    @Test
    public void noAnswerWithinTwoSecondsFallsBackToCachedConfig() throws Exception {
        JsonObject config = backend.data.getAsJsonObject("config");
        config.addProperty("err_log_size", 7);
        start();
        config.addProperty("err_log_size", 8);
        // The server answers after 3 seconds, past the 2-second limit: at 1999 ms nothing is
        // heard, and at 2000 ms the cached value 7 is used.
        backend.delayMillis = 3000;
        heard.clear();
        restartApp();
        PermissionManager.getInstance().addInitListener(listener);
        advance(Duration.ofMillis(1999));
        assertTrue(heard.isEmpty());
        advance(Duration.ofMillis(1));
        assertEquals("[ok true]", heard.toString());
        assertEquals(7, errLogSize());
        // the late answer is still cached for the next start
        String url = "GET " + SdkConstants.HOST + "api";
        // The cache key is the GET url with a null header plus the asset name, and the stored data
        // is encoded, so it is decoded before the search for the late value 8.
        waitFor(() -> EncodeUtils.decode(CacheDatabase.getInstance()
                .queryApiCache(url, null, "zenletia/api_base.txt").data).contains("\"err_log_size\":8"));
    }

    @Test
    public void missingOrTooOldBaseLibStopsInitUntilFixed() throws Exception {
        String[] names = SdkManager.sdkLibClassNames;
        // A class name that cannot be loaded leaves the api lib without its base, and restartApp
        // throws with the lib names in brackets.
        names[0] = "com.zenletia.internal.sdk.base.NoSuchLib";
        assertEquals("preInit: [api] base lib [base] not found",
                assertThrows(IllegalStateException.class, AppTest::restartApp).getMessage());
        names[0] = libClassNames[0];
        names[1] = NewerLib.class.getName();
        assertEquals("preInit: [newer] base lib [base] version < 1.2.3.0",
                assertThrows(IllegalStateException.class, AppTest::restartApp).getMessage());
        // The version failure is kept as one error-level log row.
        waitFor(() -> LogDatabase.getInstance().queryErrorLogs(9).size() == 1);
        names[1] = libClassNames[1];
        // Once the names are restored, a direct init call succeeds with server config without
        // another restart.
        PermissionManager.getInstance().init(RuntimeEnvironment.getApplication(), listener);
        waitFor(() -> !heard.isEmpty());
        assertEquals("[ok false]", heard.toString());
    }
}
