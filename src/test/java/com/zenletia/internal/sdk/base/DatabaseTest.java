/*
 * Checks two stores directly. CachedLoader keeps one parsed response per request key and header.
 * LogDatabase's debug and error queries each return only rows in their own level range, up to the
 * given limit.
 */
package com.zenletia.internal.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenletia.AppTest;
import com.zenletia.sdk.base.bean.LogData;
import com.zenletia.sdk.base.http.CachedLoader;
import com.zenletia.sdk.base.http.DefaultResponseParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class DatabaseTest extends AppTest {
    /**
     * Turns rows into a list of their levels, such as '[0, 499]', so a whole query result is
     * compared as one string.
     */
    private static String levels(List<LogData> rows) {
        List<Integer> levels = new ArrayList<>();
        for (LogData row : rows) {
            levels.add(row.level);
        }
        return levels.toString();
    }

    @Test
    public void cachedResponsesRoundTripAndLogRowsKeepToTheirLevelRanges() {
        settle();
        CachedLoader loader = new CachedLoader(RuntimeEnvironment.getApplication());
        DefaultResponseParser parser = new DefaultResponseParser(false);
        // The second save under the same key and header replaces the first, so the load sees v 2;
        // a null header in place of 'h ' finds nothing.
        loader.save("GET /a", "h ", null, parser.parse("{\"v\":1}"));
        loader.save("GET /a", "h ", null, parser.parse("{\"v\":2}"));
        assertEquals("{\"v\":2}", loader.load("GET /a", "h ", null, parser).text);
        assertNull(loader.load("GET /a", null, null, parser));

        LogDatabase logs = LogDatabase.getInstance();
        long[] ids = new long[6];
        // Levels on both sides of each bound: -1 and 1000 land in neither query, 0 to 499 count as
        // debug and 500 to 999 as error.
        int[] levels = {-1, 0, 499, 500, 999, 1000};
        for (int i = 0; i < levels.length; i++) {
            LogData row = new LogData();
            row.level = levels[i];
            ids[i] = logs.insertLog(row);
        }
        assertEquals("[0, 499]", levels(logs.queryDebugLogs(50)));
        assertEquals("[500, 999]", levels(logs.queryErrorLogs(50)));
        // With a limit of 1 only level 0 is returned, out of the two debug rows.
        assertEquals("[0]", levels(logs.queryDebugLogs(1)));
        // Deleting by id removes level 0 and level 500, one row from each range, so each query
        // keeps one row.
        logs.deleteLogs(new long[]{ids[1], ids[3]});
        assertEquals("[499]", levels(logs.queryDebugLogs(50)));
        assertEquals("[999]", levels(logs.queryErrorLogs(50)));
    }
}
