/*
 * Implements Twitter login. init reads a consumer key and secret from the app config, initializes
 * the SDK and creates a TwitterAuthClient. onActivityResult forwards results for the tracked
 * activity to the auth client, and the outcome is reported through sessionCallback. A session's
 * user name, token and user id then go to LoginManager2.fastLogin, and every reported outcome
 * clears activity and callback.
 */
package com.zenletia.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenletia.internal.sdk.base.AppInfo;
import com.zenletia.internal.sdk.login.LoginManager2;
import com.zenletia.sdk.base.log.LogManager;
import com.zenletia.sdk.login.LoginListener;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

public class TwitterLogin extends LoginHandler {
    private TwitterAuthClient authClient;
    private Activity activity;
    private LoginListener callback;
    /**
     * Shared by every login; it acts only while both activity and callback are set, so results
     * that arrive after a login has finished are ignored.
     */
    private Callback<TwitterSession> sessionCallback = new Callback<TwitterSession>() {
        @Override
        public void success(Result<TwitterSession> result) {
            if (activity != null && callback != null) {
                handleSession(result.data);
            }
        }

        @Override
        public void failure(TwitterException exception) {
            // 上报SDK异常
            LogManager.getInstance()
                    .logEvent(501, 406, "sdk_exception", exception);
            // SDK failures are logged first, then reported with code 0 followed by onFailed.
            if (activity != null && callback != null) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setMsg(exception.getMessage());
                errorInfo.setThrowable(exception);
                errorInfo.setCode(0);
                callback.onError(errorInfo);
                callback.onFailed();
                activity = null;
                callback = null;
            }
        }
    };

    /**
     * Passes login type 4, the Twitter type, to LoginHandler.
     */
    public TwitterLogin() {
        // 登录类型：Twitter
        super(4);
    }

    public static boolean isSdkAvailable() {
        try {
            // Loads the SDK's TwitterCore class by name; a missing class yields false.
            TwitterLogin.class.getClassLoader().loadClass("com.twitter.sdk.android.core.TwitterCore");
            return true;
        } catch (ClassNotFoundException ignore) {
            return false;
        }
    }

    @Override
    public boolean isLoggedIn() {
        // The user counts as logged in when the SDK session manager holds an active session;
        // logout clears that session.
        return TwitterCore.getInstance().getSessionManager().getActiveSession() != null;
    }

    @Override
    public void logout() {
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);

        // Results are forwarded only while this activity has a pending login; requestCode is not
        // checked here and is passed through as it is.
        if (activity == this.activity && callback != null) {
            authClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void init(Context context) {
        String consumerKey = AppInfo.getInstance()
                .getConfig()
                .getChild("twitter_key")
                .getAsString();
        String consumerSecret = AppInfo.getInstance()
                .getConfig()
                .getChild("twitter_token")
                .getAsString();

        // A missing key or secret leaves the SDK uninitialized and authClient null.
        if (TextUtils.isEmpty(consumerKey) || TextUtils.isEmpty(consumerSecret)) {
            return;
        }

        // Builds the SDK config with debug logging and uses the two config values as auth
        // credentials.
        TwitterConfig.Builder builder = new TwitterConfig.Builder(context)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig(consumerKey, consumerSecret))
                .debug(true);

        Twitter.initialize(builder.build());

        // Created only after the SDK has been initialized.
        authClient = new TwitterAuthClient();
    }

    private void handleSession(TwitterSession session) {
        String account = session.getUserName();
        String token = session.getAuthToken().token;
        // The numeric user id is sent as text; for example, 12345 becomes "12345".
        String id = String.valueOf(session.getUserId());

        // No email or avatar is taken from the session, so empty strings are sent for both.
        LoginManager2.fastLogin(loginType, account, token, id, "", "", new LoginListener() {
            @Override
            public void onSuccess(UserInfo info) {
                if (activity != null && callback != null) {
                    callback.onSuccess(info);
                    activity = null;
                    callback = null;
                }
            }

            @Override
            public void onError(ErrorInfo info) {
                if (activity != null && callback != null) {
                    callback.onError(info);
                    callback.onFailed();
                    activity = null;
                    callback = null;
                }
            }

            // Failures are reported from onError together with onFailed, so this hook does
            // nothing.
            @Override
            public void onFailed() {
            }
        });
    }
}
