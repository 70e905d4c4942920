/*
 * Runs the account login flow. startLogin reuses stored credentials or first registers an account
 * through FastReg, then sends a Login request whose callback reports back through onLoginSuccess,
 * notifyError and cancelLogin. The loggingIn flag gates that flow, so success and error
 * notifications are delivered only while a login is in progress. A successful login is saved in
 * AppInfo and broadcast to listeners, then refreshed by merging two profile requests and followed
 * by a RoleLogin request when channel credentials are set. init must run first: it restores the
 * saved user, registers the available third-party login handlers and sets initialized.
 */
package com.zenletia.internal.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.zenletia.internal.sdk.base.AppInfo;
import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.internal.sdk.base.SdkManager;
import com.zenletia.lifecycle.ActivityRecord;
import com.zenletia.lifecycle.ActivityStack;
import com.zenletia.lifecycle.LifecycleListener;
import com.zenletia.lifecycle.LifecycleState;
import com.zenletia.login.FacebookLogin;
import com.zenletia.login.GoogleLogin;
import com.zenletia.login.LoginHandler;
import com.zenletia.login.TwitterLogin;
import com.zenletia.sdk.base.dialog.LoadingDialog;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpRequestBuilder;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.http.RequestCallback;
import com.zenletia.sdk.base.http.RequestError;
import com.zenletia.sdk.base.http.RequestInfo;
import com.zenletia.sdk.base.log.JsonWrapper;
import com.zenletia.sdk.base.log.LogManager;
import com.zenletia.sdk.base.log.Logger2;
import com.zenletia.sdk.login.LoginListener;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoginManager2 extends com.zenletia.sdk.login.LoginManager2 {

    /**
     * Set from the context in init and sent as the package parameter of each reportLoginError
     * request.
     */
    public String packageName;
    /**
     * The signed-in user. init restores it from AppInfo, saveUserInfo replaces it with a clone,
     * and logout clears it.
     */
    public UserInfo currentUser;

    /**
     * A CopyOnWriteArrayList lets the notify loops iterate while a listener is being added,
     * without a ConcurrentModificationException.
     */
    public List<com.zenletia.sdk.login.LoginCallback> listeners = new CopyOnWriteArrayList<>();

    /**
     * Set only at the end of init; checkInitialized throws while it is false.
     */
    public boolean initialized = false;
    /**
     * True from startLogin until onLoginSuccess or cancelLogin clears it; notifyError and
     * onLoginSuccess do nothing while it is false.
     */
    public boolean loggingIn;

    /**
     * The platform getCurrentPlatform reports while no user is stored; startLogin and logout reset
     * it to 1.
     */
    public int defaultPlatform = 1;

    /** 存储各登录方式对应的授权方式 */
    public SparseArray<LoginHandler> plugins;

    /** 登录成功后需要发送 */
    public String channelUid,channelToken;
    /**
     * Counts RoleLogin requests since the last logout; roleLogin retries only while this is below
     * 3.
     */
    public int roleLoginAttempts = 0;

    // log features
    public Logger2 logger = new Logger2("Login");

    /**
     * Maps a RequestError to an ErrorInfo code. An IOException cause gives 1, any other cause or a
     * missing error code gives 0, error code 510 gives 3, and any other code gives 2. For example,
     * code 404 with an empty message yields code 2 and the text "Server error code: 404".
     */
    public static ErrorInfo toErrorInfo(RequestError error) {
        ErrorInfo errorInfo = new ErrorInfo();
        String msg;
        if(error.cause != null) {
            if(error.cause instanceof IOException) {
                errorInfo.setCode(1);
                msg = "Network error.";
            } else {
                errorInfo.setCode(0);
                msg = error.message;
            }
        } else {
            if(error.code == null) {
                errorInfo.setCode(0);
                msg = error.message;
            } else {
                errorInfo.setCode(error.code == 510 ?
                        3 : 2);
                msg = TextUtils.isEmpty(error.message) ?
                        ("Server error code: " + error.code) : error.message;
            }
        }
        errorInfo.setMsg(msg);
        // Covers a null or empty message, for example a non-IO cause whose message is empty.
        if(TextUtils.isEmpty(errorInfo.getMsg())) {
            errorInfo.setMsg("Unknown error.");
        }
        // The cause and raw body are kept so listeners can inspect the original failure.
        errorInfo.setThrowable(error.cause);
        errorInfo.setRaw(error.body);
        return errorInfo;
    }

    /**
     * Builds a UserInfo from the response fields; null data gives an empty UserInfo rather than
     * null, so callers can set fields without checking. plat and is_ad default to 0 through
     * optInt, and noAds is true only when is_ad equals 1.
     */
    public static UserInfo toUserInfo(JsonWrapper data) {
        UserInfo userInfo = new UserInfo();
        if(data != null) {
            userInfo.setUsername(data.getChild("username").getAsString());
            userInfo.setPid(data.getChild("pid").getAsString());
            userInfo.setUid(data.getChild("uid").getAsString());
            userInfo.setNickname(data.getChild("nickname").getAsString());
            userInfo.setPlat(data.getChild("plat").optInt(0));
            userInfo.setEmail(data.getChild("email").getAsString());
            userInfo.setToken(data.getChild("token").getAsString());
            userInfo.setNoAds(data.getChild("is_ad").optInt(0) == 1);
            userInfo.setSex(data.getChild("sex").getInteger());
            userInfo.setBirthday(data.getChild("birthday").getAsString());
            userInfo.setPhone(data.getChild("phone").getAsString());
        }
        return userInfo;
    }

    /**
     * Exchanges a third-party token and id for an account through a FastLogin request. It bypasses
     * loggingIn and onLoginSuccess entirely, so the given listener decides what happens with the
     * result. On error it logs the API exception when request info exists, passes on the mapped
     * ErrorInfo and reports the failure.
     */
    public static void fastLogin(final int platType, final String nickname, String gToken, String gId,
                                 final String email, final String picture,
                                 final LoginListener listener) {
        HttpRequestBuilder.getInstance()
                .newRequest()
                .setUrl(SdkConstants.TIT_API_URL).post()
                .addParam("plat_type", platType)
                .addParam("func", "FastLogin")
                .addParam("g_token", gToken)
                .addParam("g_id", gId)
                .setCallback(new RequestCallback() {
                    @Override
                    public void onSuccess(HttpRequest req, HttpResponse resp) {
                        // The platform, email, picture and nickname from the arguments overwrite
                        // the response values; email and picture are never sent in the request,
                        // only attached here.
                        UserInfo userInfo = toUserInfo(resp.data);
                        userInfo.setPlat(platType);
                        userInfo.setEmail(email);
                        userInfo.setPicture(picture);
                        userInfo.setNickname(nickname);
                        listener.onSuccess(userInfo);
                    }

                    @Override
                    public void onError(HttpRequest req, RequestError error) {
                        RequestInfo info = SdkManager.getRequestInfo(req);
                        if(info != null) LogManager.getInstance().logApiException(502, 500, info, error);
                        ErrorInfo errorInfo = toErrorInfo(error);
                        listener.onError(errorInfo);
                        reportLoginError("FastLogin", error);
                    }
                })
                .executeAsync();
    }

    public static void showError(Context context, ErrorInfo errorInfo) {
        // code 3 (account disabled) is shown by RemovedAccountDialog instead
        if(errorInfo.getCode() != 3) {
            Toast.makeText(context, errorInfo.getMsg(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keyed by loginType, so a second handler with the same type replaces the first.
     */
    private void registerPlugin(LoginHandler plugin) {
        plugins.put(plugin.loginType, plugin);
    }

    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Acme sdk not initial.");
        }
    }

    /**
     * Throws if init has not run. Returns false while a login is already running; otherwise it
     * first logs out any current user, so the new login starts from an empty session.
     */
    private boolean canStartLogin() {
        checkInitialized();
        if(!isLoggingIn()) {
            if(isUserLoggedIn()) logout();
            return true;
        }
        return false;
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    /**
     * A stored user counts as logged in when no handler is registered for its platform, or when
     * that platform's handler reports it is still logged in.
     */
    public boolean isUserLoggedIn() {
        return currentUser != null && (getPlugin(currentUser.getPlat()) == null ||
                getPlugin(currentUser.getPlat()).isLoggedIn());
    }

    /**
     * Requires init to have run, since plugins is created there; returns null for a type with no
     * registered handler.
     */
    public LoginHandler getPlugin(int channelType) {
        return plugins.get(channelType);
    }

    @Override
    public void startLogin() {
        // canStartLogin may already have called logout, which clears currentUser before the flag
        // is set.
        if(canStartLogin()) {
            loggingIn = true;
            setDefaultPlatform(1);
            // With a null dialog, LoginCallback shows no toast and queues no welcome banner.
            autoLogin(null);
        }
    }

    /**
     * Reuses the credentials saved by the last platform-1 login. When either is empty it first
     * requests a new account with FastReg and logs in with the username and password returned. A
     * FastReg error ends the attempt the same way a Login error does, but without a toast.
     */
    private void autoLogin(final LoadingDialog dialog) {
        String username = AppInfo.getInstance().getString("login.lastUsername");
        String password = AppInfo.getInstance().getString("login.lastPassword");
        if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            sendLogin(dialog, username, password);
        } else {
            // 创建访客账号
            HttpRequestBuilder.getInstance()
                    .newRequest()
                    .setUrl(SdkConstants.TIT_API_URL).post()
                    .addParam("func", "FastReg")
                    .addParam("plat_type", 1L)
                    .setCallback(new RequestCallback() {
                        @Override
                        public void onSuccess(HttpRequest req, HttpResponse resp) {
                            // Expects a successful FastReg response to carry username and
                            // password; they go straight into a Login request with the same
                            // dialog.
                            sendLogin(dialog,
                                    resp.data.getChild("username").getAsString(),
                                    resp.data.getChild("password").getAsString());
                        }

                        @Override
                        public void onError(HttpRequest req, RequestError error) {
                            LoginManager2 manager = (LoginManager2) com.zenletia.sdk.login.LoginManager2.getInstance();
                            ErrorInfo errorInfo = toErrorInfo(error);
                            if(dialog != null) dialog.dismiss();
                            manager.notifyError(errorInfo);
                            manager.cancelLogin();
                            reportLoginError("FastReg", error);
                        }
                    })
                    .executeAsync();
        }
    }

    /**
     * The password is also handed to LoginCallback so it can be stored with the UserInfo after
     * success.
     */
    private void sendLogin(final LoadingDialog dialog, String username, String password) {
        HttpRequestBuilder.getInstance()
                .newRequest()
                .setUrl(SdkConstants.TIT_API_URL).post()
                .addParam("func", "Login")
                .addParam("plat_type", 1L)
                .addParam("username", username)
                .addParam("password", password)
                .setCallback(new LoginCallback(this, dialog, password))
                .executeAsync();
    }

    /**
     * Compares the given id against the user's pid, not uid, along with the platform; returns
     * false when nobody counts as logged in.
     */
    public boolean isCurrentUser(String uid, int type) {
        return isUserLoggedIn() && TextUtils.equals(currentUser.getPid(), uid)
                && currentUser.getPlat() == type;
    }

    /**
     * Throws if init has not run. The channel credentials and the role-login counter are always
     * cleared. The stored user, saved profile and handler session are cleared, and listeners told,
     * only when a user counts as logged in. The handler is looked up before currentUser is nulled,
     * because its platform comes from that user.
     */
    public void logout() {
        checkInitialized();

        channelUid = null;
        channelToken = null;
        roleLoginAttempts = 0;

        if(isUserLoggedIn()) {
            LoginHandler plugin = getPlugin(currentUser.getPlat());
            setDefaultPlatform(1);
            currentUser = null;
            AppInfo.getInstance().put("login.userInfo", (Object) null);
            if(plugin != null) {
                plugin.logout();
            }
            for(com.zenletia.sdk.login.LoginCallback c : listeners) {
                c.onLogout();
            }
        }
    }

    /**
     * Does nothing when no login is running, so listeners get at most one onLoginCancel per
     * attempt.
     */
    public void cancelLogin() {
        if(!loggingIn) {
            return;
        }
        loggingIn = false;
        for(com.zenletia.sdk.login.LoginCallback c : listeners) {
            c.onLoginCancel();
        }
    }

    public int getCurrentPlatform() {
        return currentUser != null ? currentUser.getPlat() : defaultPlatform;
    }

    public UserInfo getUserInfo() {
        return currentUser;
    }

    /**
     * The given object goes to AppInfo and to the listeners, while currentUser is set from its
     * clone() result rather than that same instance.
     */
    public void saveUserInfo(UserInfo userInfo) {
        AppInfo.getInstance().put("login.userInfo", userInfo);
        currentUser = userInfo.clone();
        for(com.zenletia.sdk.login.LoginCallback callback : listeners) {
            callback.onUserInfoUpdated(userInfo);
        }
    }

    /**
     * Requires currentUser to be set. Sends PlayerInfo and UserInfo requests side by side and
     * stores each response in its own slot of responses. merger runs after each success but
     * continues only once both slots are filled, so a failure of either request means nothing is
     * saved.
     */
    public void refreshUserInfo() {
        final HttpResponse[] responses = new HttpResponse[2];
        final Runnable merger = new Runnable() {
            @Override
            public void run() {
                if(responses[0] == null || responses[1] == null) {
                    return;
                }
                JsonWrapper result = JsonWrapper.merge(responses[0].data, responses[1].data);
                UserInfo user = toUserInfo(result);
                // Drops the merged result if the user logged out or changed while the requests
                // were in flight.
                if(isCurrentUser(user.getPid(), user.getPlat())) {
                    saveUserInfo(user);
                }
            }
        };
        HttpRequestBuilder.getInstance()
                .newRequest()
                .setUrl(SdkConstants.TIT_API_URL).get()
                .addParam("func", "PlayerInfo")
                .addParam("pid", currentUser.getPid())
                .addParam("plat_type", currentUser.getPlat())
                .setCallback(new RequestCallback() {
                    @Override
                    public void onSuccess(HttpRequest req, HttpResponse resp) {
                        responses[0] = resp;
                        merger.run();
                    }

                    @Override
                    public void onError(HttpRequest req, RequestError error) {
                        RequestInfo info = SdkManager.getRequestInfo(req);
                        if(info == null) return;
                        LogManager.getInstance().logApiException(502,
                                500, info, error);
                    }
                })
                .executeAsync();
        HttpRequestBuilder.getInstance()
                .newRequest()
                .setUrl(SdkConstants.TIT_API_URL).get()
                .addParam("func", "UserInfo")
                .addParam("pid", currentUser.getPid())
                .addParam("uid", currentUser.getUid())
                .addParam("plat_type", currentUser.getPlat())
                .setCallback(new RequestCallback() {
                    @Override
                    public void onSuccess(HttpRequest req, HttpResponse resp) {
                        responses[1] = resp;
                        merger.run();
                    }

                    @Override
                    public void onError(HttpRequest req, RequestError error) {
                        RequestInfo info = SdkManager.getRequestInfo(req);
                        if(info == null) return;
                        LogManager
                                .getInstance()
                                .logApiException(502,
                                        500, info, error);
                    }
                })
                .executeAsync();
    }

    public void setDefaultPlatform(int platform) {
        defaultPlatform = platform;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Routes the result to the handler for the stored user's platform, or for defaultPlatform
        // when no user is stored.
        LoginHandler plugin = getPlugin(getCurrentPlatform());
        if (plugin != null) {
            plugin.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Returns at once after a completed first call. initialized is set only after the handlers
     * exist, so refreshUserInfo and isUserLoggedIn can use plugins.
     */
    public void init(Context context) {
        if(initialized) {
            return;
        }

        packageName = context.getPackageName();

        // Null when nothing was saved, or after logout stored null.
        currentUser = AppInfo.getInstance().getObject("login.userInfo", UserInfo.class);
        plugins = new SparseArray<>();

        if (FacebookLogin.isSdkAvailable()) {
            registerPlugin(new FacebookLogin());
        }

        if(GoogleLogin.isSdkAvailable()) {
            registerPlugin(new GoogleLogin(GoogleLogin.REQUEST_CODE));
        }

        if(TwitterLogin.isSdkAvailable()) {
            registerPlugin(new TwitterLogin());
        }

        // Runs after every handler is registered; SparseArray iterates in ascending key order.
        for (int i = 0; i < plugins.size(); ++i) {
            plugins.valueAt(i).init(context);
        }

        initialized = true;

        // Refreshes the restored profile in the background when that user still counts as logged
        // in.
        if(isUserLoggedIn()) refreshUserInfo();
    }

    @Override
    public void addListener(com.zenletia.sdk.login.LoginCallback listener) {
        if(listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        listeners.add(listener);
    }

    /**
     * Ignored when no login is running. Code 3, which toErrorInfo gives for error code 510, opens
     * RemovedAccountDialog on the top activity. Every error that passes the loggingIn check
     * reaches all listeners.
     */
    public void notifyError(ErrorInfo errorInfo) {
        if(!loggingIn) {
            return;
        }
        if(errorInfo.getCode() == 3) {
            // 账号已被封
            ActivityRecord ar = ActivityStack.getInstance().getTop();
            if(ar == null) {
                // With no activity on top, the dialog waits for the next activity to reach
                // RESUMED.
                ActivityStack.getInstance().registerListener(LifecycleState.RESUMED, new LifecycleListener() {
                    @Override
                    public void onLifecycleEvent(ActivityRecord record) {
                        new RemovedAccountDialog(record.getActivity()).show();
                    }
                }, true);
            } else {
                new RemovedAccountDialog(ar.getActivity()).show();
            }
        }
        for(com.zenletia.sdk.login.LoginCallback listener : listeners) {
            listener.onLoginError(errorInfo);
        }
    }

    /**
     * Ignored when no login is running; clearing loggingIn first makes a second success for the
     * same attempt a no-op.
     */
    public void onLoginSuccess(UserInfo userInfo) {
        if(!loggingIn) {
            return;
        }
        loggingIn = false;
        // Platform 1 is the type sendLogin uses; its credentials are kept for autoLogin, and any
        // other platform clears them.
        if(userInfo.getPlat() == 1) {
            // 保存登录信息
            AppInfo.getInstance().put("login.lastUsername", userInfo.getUsername());
            AppInfo.getInstance().put("login.lastPassword", userInfo.getPassword());
        } else {
            // 清空登录信息，再次使用游客登录时会创建新账号
            AppInfo.getInstance().put("login.lastUsername", (String) null);
            AppInfo.getInstance().put("login.lastPassword", (String) null);
        }
        // save user data
        saveUserInfo(userInfo);

        for(com.zenletia.sdk.login.LoginCallback listener : listeners) {
            listener.onLoginSuccess(userInfo);
        }

        // After listeners are told, the profile is refreshed and, if channel credentials were set
        // beforehand, bound through RoleLogin.
        refreshUserInfo();
        roleLogin();
    }

    // role login
    private void roleLogin() {
        // Does nothing until both channelUid and channelToken are set; logout clears them.
        if(TextUtils.isEmpty(channelUid) || TextUtils.isEmpty(channelToken)) {
            return;
        }
        // Counted before the request so the retry check in onError sees this attempt. The first
        // call makes it 1, failures at 1 and 2 retry, and the failure at 3 stops.
        roleLoginAttempts++;
        HttpRequestBuilder.getInstance()
                .newRequest().setUrl(SdkConstants.TIT_API_URL).get()
                .addParam("func", "RoleLogin")
                .addParam("pid", currentUser.getPid())
                .addParam("plat_type", currentUser.getPlat())
                .addParam("channel_uid", channelUid)
                .addParam("channel_token", channelToken)
                .setCallback(new RequestCallback() {
                    @Override
                    public void onSuccess(HttpRequest req, HttpResponse resp) {
                        logger.debug("bindChannelInfo.success");
                    }

                    @Override
                    public void onError(HttpRequest req, RequestError error) {
                        logger.error("bindChannelInfo.error: " + error.message, error.cause);
                        // 重试
                        if(roleLoginAttempts < 3 && isUserLoggedIn()) {
                            roleLogin();
                        }
                    }
                })
                .executeAsync();
    }

    /**
     * Sends an unsigned GET without the common params, carrying the package name, error type,
     * error code (0 when absent) and message ("none" when empty). No callback is set, so a failure
     * of this request goes unreported.
     */
    public static void reportLoginError(String errType, RequestError error) {
        LoginManager2 manager = (LoginManager2) com.zenletia.sdk.login.LoginManager2.getInstance();
        HttpRequestBuilder.getInstance()
                .newRequest()
                .setUrl("http://logs.example/mlog/")
                .get()
                .addParam("package", manager.packageName)
                .addParam("error_type", errType)
                .addParam("error_code", error.code == null ? 0L : error.code)
                .addParam("error_msg", TextUtils.isEmpty(error.message) ? "none": error.message)
                .setSignRequest(false)
                .setAddCommonParams(false)
                .executeAsync();
    }
}
