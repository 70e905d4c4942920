/*
 * Waits for the silent login to produce a user, then posts two game events through
 * Gateway.uploadEvent and checks the GameEvent requests the test backend received. The advertising
 * id is null before the uploads and set after them. Each request carries the user's pid, plat_type
 * 1, the event type and that id.
 */
package com.zenletia.internal.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zenletia.AppTest;
import com.zenletia.backend.BackendServer;
import com.zenletia.internal.sdk.login.LoginManager2;
import com.zenletia.sdk.base.Gateway;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.http.RequestCallback;
import com.zenletia.sdk.base.http.RequestError;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class GameEventTest extends AppTest {
    @Test
    public void uploadEventPostsGameEventWithUserAndAdvertisingId() {
        LoginManager2 login = (LoginManager2) com.zenletia.sdk.login.LoginManager2.getInstance();
        // The user is needed first, because each request's pid is checked against it below.
        waitFor(() -> login.getUserInfo() != null);
        final List<String> results = new ArrayList<>();
        // Each outcome appends one entry, so the list size counts finished requests and its text
        // shows ok or error in order.
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(HttpRequest request, HttpResponse response) {
                results.add("ok");
            }

            @Override
            public void onError(HttpRequest request, RequestError error) {
                results.add("error " + error.message);
            }
        };
        // No advertising id is known yet, but both requests are still checked against the id that
        // is known afterwards.
        assertNull(AppInfo.getInstance().getAdvertisingId());
        Gateway.getInstance().uploadEvent("level_end", "3", "progress", callback);
        waitFor(() -> results.size() == 1);
        Gateway.getInstance().uploadEvent("level_end", "4", "progress", callback);
        waitFor(() -> results.size() == 2);
        assertEquals("[ok, ok]", results.toString());
        String gaid = AppInfo.getInstance().getAdvertisingId();
        assertNotNull(gaid);
        for (BackendServer.Hit hit : backend.requests("GameEvent")) {
            assertEquals(login.getUserInfo().getPid(), hit.params.get("pid"));
            assertEquals("1", hit.params.get("plat_type"));
            assertEquals("progress", hit.params.get("event_type"));
            assertEquals(gaid, hit.params.get("gaid"));
        }
        // The second request carries the second event value, so the backend keeps requests in the
        // order they were sent.
        assertEquals("4", backend.requests("GameEvent").get(1).params.get("event_value"));
    }
}
