/*
 * Implements Google sign-in. init builds a GoogleSignInClient from the client id stored under
 * meta-data key com.zenletia.sdk.login.gwcid. onActivityResult turns the sign-in result for the
 * matching request code and activity into either an account or an error. An account's display
 * name, photo URL, id token, id and email go to LoginManager2.fastLogin, and its outcome reaches
 * the pending listener. Every reported outcome clears activity and callback, which ends the
 * pending login.
 */
package com.zenletia.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.zenletia.internal.sdk.login.LoginManager2;
import com.zenletia.sdk.base.log.DeviceUtils;
import com.zenletia.sdk.base.log.LogManager;
import com.zenletia.sdk.base.log.Logger2;
import com.zenletia.sdk.login.LoginListener;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

public class GoogleLogin extends LoginHandler {
    /** Request code of the sign-in activity; LoginManager2 registers the handler with it. */
    public static final int REQUEST_CODE = 9001;
    /**
     * Request code that onActivityResult matches against, set by the constructor.
     */
    private int requestCode;
    private GoogleSignInClient client;
    /**
     * Set by init and read by isLoggedIn, so init must run first.
     */
    private Context context;
    private Activity activity;
    private LoginListener callback;
    private Logger2 logger = new Logger2("GoogleLogin");

    /**
     * Passes login type 2, the Google type, to LoginHandler.
     */
    public GoogleLogin(int requestCode) {
        // 登录类型：Google
        super(2);

        this.requestCode = requestCode;
    }

    /**
     * 判断Google SDK是否可用
     *
     * @return true-可用
     */
    public static boolean isSdkAvailable() {
        try {
            GoogleLogin.class.getClassLoader()
                    .loadClass("com.google.android.gms.auth.api.signin.GoogleSignIn");

            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    @Override
    public boolean isLoggedIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

        return account != null;
    }

    @Override
    public void logout() {
        // client is null when init has not run or found no client id; logout then does nothing.
        if (client != null) {
            client.signOut();
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);

        // All three conditions must hold; a result with another request code, from another
        // activity, or with no login pending is ignored.
        if (requestCode == this.requestCode && activity == this.activity && callback != null) {
            logger.debug("onActivityResult:resultCode=" + resultCode);
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                Exception exception = task.getException();
                // A task with no exception but a null account is turned into an exception, so both
                // failures share the report below. Example: getResult returns null, and
                // handleError receives "Can't get google account info.".
                if (exception == null) {
                    GoogleSignInAccount signInAccount = task.getResult();
                    if (signInAccount != null) {
                        handleAccount(signInAccount);
                        return;
                    }

                    exception = new Exception("Can't get google account info.");
                }
                // 上报SDK异常
                LogManager.getInstance()
                        .logEvent(501, 406, "sdk_exception", exception);
                handleError(exception);
            } catch (Exception e) {
                // Exceptions thrown while reading the task are logged and reported with their own
                // message; activity and callback are then cleared, as in handleError.
                LogManager.getInstance()
                        .logEvent(501, 406, "sdk_exception", e);
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setMsg(e.getMessage());
                errorInfo.setThrowable(e);
                callback.onError(errorInfo);
                callback.onFailed();
                this.activity = null;
                callback = null;
            }
        }
    }

    @Override
    public void init(Context context) {
        this.context = context;
        String clientId = DeviceUtils.getMetaData(context, "com.zenletia.sdk.login.gwcid");
        // Without a client id no client is built; isLoggedIn still works, because it needs only
        // context.
        if (TextUtils.isEmpty(clientId)) {
            logger.warn("meta-data[com.zenletia.sdk.login.gwcid] not found", null);
            return;
        }

        // Requests an id token for the client id and the email address; both are later passed to
        // fastLogin.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build();
        client = GoogleSignIn.getClient(context, options);
    }

    /**
     * Reports the error with code 0, then onFailed, and clears the pending login. callback must be
     * non-null, which onActivityResult checks before this is reached.
     */
    private void handleError(Throwable e) {
        logger.error("login failed", e);

        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.setMsg(e.getLocalizedMessage());
        errorInfo.setThrowable(e);
        errorInfo.setCode(0);
        callback.onError(errorInfo);
        callback.onFailed();
        activity = null;
        callback = null;
    }

    private void handleAccount(GoogleSignInAccount accountInfo) {
        String account = accountInfo.getDisplayName();
        String icon = null;
        // The photo URL is optional, and icon stays null when the account has none.
        if (accountInfo.getPhotoUrl() != null) {
            icon = accountInfo.getPhotoUrl().toString();
        }

        String token = accountInfo.getIdToken();
        String id = accountInfo.getId();
        String email = accountInfo.getEmail();

        LoginManager2.fastLogin(loginType, account, token, id, email, icon, new LoginListener() {
            @Override
            public void onSuccess(UserInfo info) {
                logger.debug("login success, pid:" + info.getPid());
                // Results that arrive after the login was cleared are dropped.
                if (activity != null && callback != null) {
                    callback.onSuccess(info);
                    activity = null;
                    callback = null;
                }
            }

            @Override
            public void onError(ErrorInfo info) {
                logger.error("fast login failed.", info.getThrowable());
                if (activity != null && callback != null) {
                    callback.onError(info);
                    callback.onFailed();
                    activity = null;
                    callback = null;
                }
            }

            // Failures are reported from onError, which also calls onFailed, so this hook does
            // nothing.
            @Override
            public void onFailed() {
            }
        });
    }
}
