/*
 * Implements Facebook login on top of LoginHandler. init creates a CallbackManager, registers SDK
 * login callbacks if the SDK is already initialized, and watches activity lifecycle through
 * ActivityStack. A successful SDK login leads to requestUserInfo, which fetches id, name, email
 * and picture through the Graph API and passes them to LoginManager2.fastLogin. Every path that
 * reports to the pending LoginListener then calls reset, which clears the listener, the activity
 * and the visibility flag. init must run before onActivityResult, because that method forwards to
 * the callbackManager created in init.
 */
package com.zenletia.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zenletia.internal.sdk.base.SdkManager;
import com.zenletia.internal.sdk.login.LoginManager2;
import com.zenletia.lifecycle.ActivityRecord;
import com.zenletia.lifecycle.ActivityStack;
import com.zenletia.lifecycle.LifecycleAdapter;
import com.zenletia.sdk.base.log.LogManager;
import com.zenletia.sdk.login.LoginListener;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

import org.json.JSONObject;

public class FacebookLogin extends LoginHandler {
    /**
     * Created in init and handed every activity result, so that SDK login results reach the
     * callback registered on it.
     */
    private CallbackManager callbackManager;
    /**
     * Listener of the login in progress; null means none is pending, and the result handlers check
     * it before reporting.
     */
    private LoginListener callback;
    /**
     * Activity the login runs in; lifecycle events are matched against it by reference.
     */
    private Activity activity;
    /**
     * 通过监听Activity的生命周期状态，设置该参数
     * 在登录失败时，事先判断Activity的有效性，避免登录回调没有调起
     */
    private boolean activityVisible;

    /**
     * Passes login type 3, the Facebook type, to LoginHandler.
     */
    public FacebookLogin() {
        // 登录类型：Facebook
        super(3);
    }

    /**
     * 判断FB SDK是否可用
     *
     * @return true-可用
     */
    public static boolean isSdkAvailable() {
        // Loads the SDK's LoginManager class by name; if loading throws an exception, the SDK
        // counts as unavailable.
        try {
            FacebookLogin.class.getClassLoader()
                    .loadClass("com.facebook.login.LoginManager");
            return true;
        }
        catch (Exception ignore) {
            return false;
        }
    }

    @Override
    public boolean isLoggedIn() {
        // A current access token held by the SDK counts as logged in.
        return AccessToken.getCurrentAccessToken() != null;
    }

    @Override
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The base hook does nothing, and the result is then forwarded to callbackManager, which
        // must already exist.
        super.onActivityResult(activity, requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void init(Context context) {
        callbackManager = CallbackManager.Factory.create();

        // SDK login callbacks are registered only when the SDK is already initialized; otherwise
        // no SDK result is handled here, though the lifecycle watch below is still installed.
        if(FacebookSdk.isInitialized()) {
            LoginManager.getInstance()
                    .registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // A login only yields a token; the profile is fetched next, and the
                            // listener hears nothing until that request finishes.
                            requestUserInfo(loginResult.getAccessToken());
                        }

                        @Override
                        public void onCancel() {
                            // Cancellation is reported as a plain failure with no ErrorInfo.
                            if(callback != null) {
                                callback.onFailed();
                                reset();
                            }
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            // 上报SDK异常
                            LogManager.getInstance()
                                    .logEvent(501, 406, "sdk_exception", exception);
                            if(callback != null) {
                                ErrorInfo errorInfo = new ErrorInfo();
                                errorInfo.setMsg(exception.getMessage());
                                // SDK errors carry code 0 and the SDK exception, and onError is
                                // followed by onFailed.
                                errorInfo.setCode(0);
                                errorInfo.setThrowable(exception);

                                callback.onError(errorInfo);
                                callback.onFailed();
                                reset();
                            }
                        }
                    });
        }

        // 监听Activity生命周期，保证activity有效性
        ActivityStack.getInstance().registerCallbacks(new LifecycleAdapter() {
            // When the tracked activity is created, visibility is reset and a check is scheduled
            // 2200 ms later. If no start event has arrived by then, the login is failed and reset.
            // Example: created at 0 ms and started at 400 ms sets activityVisible to true, so the
            // check does nothing; with no start, onFailed fires at 2200 ms.
            @Override
            public void onActivityCreated(ActivityRecord record) {
                if(record.getActivity() == activity) {
                    activityVisible = false;
                    SdkManager.getHandler()
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // 如果activity不可见，则回调登陆，释放相关资源
                                    if(!activityVisible && activity != null && callback != null) {
                                        callback.onFailed();
                                        reset();
                                    }
                                }
                            }, 2200);
                }
            }

            @Override
            public void onActivityStarted(ActivityRecord record) {
                // Only a start of the tracked activity marks it visible; starts of other
                // activities fail the reference comparison.
                if(record.getActivity() == activity) {
                    activityVisible = true;
                }
            }
        });
    }

    /**
     * Clears the pending login, so that late SDK or Graph results find callback null and are
     * dropped.
     */
    private void reset() {
        callback = null;
        activity = null;
        activityVisible = false;
    }

    /**
     * 通过Graph API获取用户信息后进行快速登录
     */
    private void requestUserInfo(final AccessToken token) {
        // The completion handler reads the profile, or the Graph error, and reports the result to
        // the listener that is pending at that moment.
        GraphRequest request = GraphRequest.newMeRequest(token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A response arriving after reset finds no listener and is dropped.
                        if(callback != null) {
                            if(response.getError() == null) {
                                try {
                                    String name = object.optString("name");
                                    String id = object.optString("id");
                                    String email = object.optString("email");
                                    String icon = null;
                                    // The picture lookup has its own try block: a missing picture
                                    // or data object throws a NullPointerException here, which
                                    // leaves icon null while login continues. Example: a profile
                                    // without a picture still reaches fastLogin, with icon null.
                                    try {
                                        JSONObject picture = object.optJSONObject("picture");
                                        JSONObject data = picture.optJSONObject("data");
                                        icon = data.optString("url");
                                    }
                                    catch(Exception e) {
                                    }

                                    // Sends the profile and the access token string to fastLogin;
                                    // its callbacks report only if a login is still pending.
                                    LoginManager2.fastLogin(loginType, name, token.getToken(), id, email, icon,
                                            new LoginListener() {
                                                @Override
                                                public void onSuccess(UserInfo info) {
                                                    if(callback != null) {
                                                        callback.onSuccess(info);
                                                        reset();
                                                    }
                                                }

                                                @Override
                                                public void onError(ErrorInfo info) {
                                                    if(callback != null) {
                                                        callback.onError(info);
                                                        callback.onFailed();
                                                        reset();
                                                    }
                                                }

                                                // Failures are reported from onError, which also
                                                // calls onFailed, so this hook does nothing.
                                                @Override
                                                public void onFailed() {
                                                }
                                            });

                                    // Returning here means the error branch below runs only when
                                    // the Graph response carried an error.
                                    return;
                                }
                                catch(
                                        Exception e) {
                                    // Any exception while reading the profile is reported with
                                    // code 2 and a fixed message.
                                    ErrorInfo errorInfo = new ErrorInfo();
                                    errorInfo.setMsg("Invalid facebook user info.");
                                    errorInfo.setCode(2);
                                    errorInfo.setThrowable(e);

                                    callback.onError(errorInfo);
                                    callback.onFailed();
                                    reset();

                                    return;
                                }
                            }

                            // 发生错误
                            FacebookRequestError error = response.getError();

                            // Graph errors are reported with code 0, together with the SDK's error
                            // message and exception.
                            ErrorInfo errorInfo = new ErrorInfo();
                            errorInfo.setThrowable(error.getException());
                            errorInfo.setCode(0);
                            errorInfo.setMsg(error.getErrorMessage());

                            callback.onError(errorInfo);
                            callback.onFailed();
                            reset();
                        }
                    }
                });

        Bundle bundle = new Bundle();
        // Requests only the four fields that onCompleted reads.
        bundle.putString("fields", "id,name,email,picture");
        request.setParameters(bundle);

        // Sends the request asynchronously; onCompleted receives the response.
        request.executeAsync();
    }
}
