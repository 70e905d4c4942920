/*
 * Stores one debug-level and one error-level log event, restarts the app and checks when each kind
 * reaches the backend. Debug rows go to /log/urgent at init. Error rows go to /log/error two
 * minutes later, and only when config err_log is 1. A row leaves LogDatabase once its upload
 * succeeds, and rows whose upload fails stay stored.
 */
package com.zenletia.sdk.base.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenletia.AppTest;
import com.zenletia.internal.sdk.base.AppInfo;
import com.zenletia.internal.sdk.base.LogDatabase;
import com.zenletia.sdk.base.bean.LogData;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class LogUploadTest extends AppTest {
    /**
     * True if any row's content contains the given text.
     */
    private static boolean holds(List<LogData> rows, String info) {
        for (LogData row : rows) {
            if (row.content.contains(info)) {
                return true;
            }
        }
        return false;
    }

    /** Once the first start is done, logs a debug-level and an error-level event and waits until both are stored. */
    private static void logEvents() {
        settle();
        // Level 2 falls in the debug range and level 600 in the error range.
        LogManager.getInstance().logEvent(2, 402, "api_exception", "debug event", "d");
        LogManager.getInstance().logEvent(600, 500, "sdk_exception", "error event", "e");
        waitFor(() -> holds(LogDatabase.getInstance().queryDebugLogs(50), "debug event")
                && holds(LogDatabase.getInstance().queryErrorLogs(50), "error event"));
    }

    @Test
    public void debugLogsUploadAtInitErrorLogsTwoMinutesLaterWhenConfigAsks() throws Exception {
        logEvents();
        // With err_log 0 in server config, the debug rows are uploaded after the restart, but no
        // error upload comes even after two minutes.
        backend.data.getAsJsonObject("config").addProperty("err_log", 0);
        restartApp();
        waitFor(() -> LogDatabase.getInstance().queryDebugLogs(50).isEmpty());
        assertTrue(backend.requests("/log/urgent").get(0).body.contains("debug event"));
        advance(Duration.ofMinutes(2));
        assertEquals(0, backend.requests("/log/error").size());

        backend.data.getAsJsonObject("config").addProperty("err_log", 1);
        restartApp();
        // Waits for err_log 1 to be loaded before the clock moves on: there is no upload at 119
        // seconds and one at 120.
        waitFor(() -> AppInfo.getInstance().getConfig().getChild("err_log").optInt(0) == 1);
        advance(Duration.ofSeconds(119));
        assertEquals(0, backend.requests("/log/error").size());
        advance(Duration.ofSeconds(1));
        waitFor(() -> LogDatabase.getInstance().queryErrorLogs(50).isEmpty());
        // Error rows travel in the resource parameter, while debug rows went in the request body.
        assertTrue(backend.requests("/log/error").get(0).params.get("resource").contains("error event"));
    }

    @Test
    public void rowsThatFailToUploadStay() throws Exception {
        logEvents();
        backend.failStatus = 500;
        restartApp();
        // With the server failing, three /log/urgent requests and then three /log/error requests
        // are seen, and both rows are still stored afterwards.
        waitFor(() -> backend.requests("/log/urgent").size() == 3);
        advance(Duration.ofMinutes(2));
        waitFor(() -> backend.requests("/log/error").size() == 3);
        settle();
        assertTrue(holds(LogDatabase.getInstance().queryDebugLogs(50), "debug event"));
        assertTrue(holds(LogDatabase.getInstance().queryErrorLogs(50), "error event"));
    }
}
