/*
 * Follows the login that starts on its own with the app. A first start registers a guest with
 * FastReg, logs in, fetches player and user info, and saves the user under login.userInfo. A
 * restart logs in again with the saved username and makes no second registration. The listener
 * marks the account ad-free on the backend at each success, so isNoAds turns true only if user
 * info is fetched after login. A failing server yields an error then a cancel, plus a FastReg
 * error report.
 */
package com.zenletia.internal.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenletia.AppTest;
import com.zenletia.common.sdk.AdManager;
import com.zenletia.idlesupermarket.GameActivity;
import com.zenletia.internal.sdk.base.AppInfo;
import com.zenletia.sdk.login.LoginCallback;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SilentLoginTest extends AppTest {
    private final List<String> events = new ArrayList<>();

    private static LoginManager2 manager() {
        // Cast to the internal class, whose getUserInfo and isLoggingIn the tests read.
        return (LoginManager2) com.zenletia.sdk.login.LoginManager2.getInstance();
    }

    /** Records the login events; on success the server's account turns ad-free, which only a refresh can bring. */
    private void listen() {
        manager().addListener(new LoginCallback() {
            @Override
            public void onLoginSuccess(UserInfo user) {
                events.add("success");
                backend.accounts.get(user.getUsername()).addProperty("is_ad", 1);
            }

            @Override
            public void onUserInfoUpdated(UserInfo user) {
            }

            @Override
            public void onLogout() {
            }

            @Override
            public void onLoginCancel() {
                events.add("cancel");
            }

            @Override
            public void onLoginError(ErrorInfo error) {
                events.add("error " + error.getCode() + " " + error.getMsg());
            }
        });
    }

    @Test
    public void firstStartRegistersGuestNextStartLogsInWithSavedAccount() throws Exception {
        listen();
        // Reflection reaches GameActivity's private sdkApi field, whose value the test casts to
        // AdManager.
        Field sdkApi = GameActivity.class.getDeclaredField("sdkApi");
        sdkApi.setAccessible(true);
        AdManager ads = (AdManager) sdkApi.get(launch().get());
        // Waits until the ad-free flag set after login has reached the ad manager.
        waitFor(ads::isNoAds);
        UserInfo user = AppInfo.getInstance().getObject("login.userInfo", UserInfo.class);
        assertTrue(user.isNoAds());
        // The saved user's username and pid match the first Login, PlayerInfo and UserInfo
        // requests, so the saved user is the one the server knows.
        assertEquals(user.getUsername(), backend.requests("Login").get(0).params.get("username"));
        assertEquals(user.getPid(), backend.requests("PlayerInfo").get(0).params.get("pid"));
        assertEquals(user.getPid(), backend.requests("UserInfo").get(0).params.get("pid"));

        restartApp();
        // Both a second Login request and a restored user are needed before the checks run.
        waitFor(() -> backend.requests("Login").size() == 2 && manager().getUserInfo() != null);
        // There is still only one FastReg: the saved account is reused.
        assertEquals(1, backend.requests("FastReg").size());
        assertEquals(user.getUsername(), backend.requests("Login").get(1).params.get("username"));
        assertEquals(user.getPid(), manager().getUserInfo().getPid());
    }

    @Test
    public void failingServerReportsErrorAndCancelsLogin() {
        // Every request fails with 500 before the listener is even added.
        backend.failStatus = 500;
        listen();
        waitFor(() -> events.size() == 2);
        // The error carries code 2 and the server's message, and the cancel comes after it.
        assertEquals("[error 2 Backend stand-in failure, cancel]", events.toString());
        assertNull(manager().getUserInfo());
        // After the cancel there is no user, and isLoggingIn is false.
        assertFalse(manager().isLoggingIn());
        // The failure is also reported to /mlog/, naming FastReg and the 500 status.
        waitFor(() -> !backend.requests("/mlog/").isEmpty());
        Map<String, String> report = backend.requests("/mlog/").get(0).params;
        assertEquals("FastReg", report.get("error_type"));
        assertEquals("500", report.get("error_code"));
    }
}
