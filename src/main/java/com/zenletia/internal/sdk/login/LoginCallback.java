/*
 * Handles the response to the username/password Login request that LoginManager2.sendLogin sends.
 * On success it dismisses the optional loading dialog and converts the response into a UserInfo
 * that carries the password sent. It passes that user to the manager and, only when a dialog was
 * given, queues a welcome banner for the next resumed activity. On error it dismisses the dialog
 * and shows a toast, then notifies listeners, cancels the login and reports the failure.
 */
package com.zenletia.internal.sdk.login;

import android.content.Context;

import com.zenletia.lifecycle.ActivityStack;
import com.zenletia.lifecycle.LifecycleState;
import com.zenletia.sdk.base.dialog.LoadingDialog;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.http.RequestCallback;
import com.zenletia.sdk.base.http.RequestError;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

public class LoginCallback implements RequestCallback {

    public final LoginManager2 manager;
    public final LoadingDialog dialog;
    public final String password;

    public LoginCallback(LoginManager2 manager, LoadingDialog dialog, String password) {
        this.manager = manager;
        this.dialog = dialog;
        this.password = password;
    }

    @Override
    public void onSuccess(HttpRequest req, HttpResponse resp) {
        // 登录成功
        if(dialog != null) {
            dialog.dismiss();
        }
        LoginManager2 manager = (LoginManager2) com.zenletia.sdk.login.LoginManager2.getInstance();
        UserInfo userInfo = LoginManager2.toUserInfo(resp.data);
        // The password is not read from the response; it comes from the request, so onLoginSuccess
        // can save it for the next automatic login.
        userInfo.setPassword(password);
        manager.onLoginSuccess(userInfo);
        // 显示登录成功的对话框
        if (dialog != null) {
            ActivityStack.getInstance().registerListener(LifecycleState.RESUMED, new ShowWelcomeCallback(this), true);
        }
    }

    @Override
    public void onError(HttpRequest req, RequestError error) {
        LoginManager2 manager = (LoginManager2) com.zenletia.sdk.login.LoginManager2.getInstance();
        ErrorInfo errorInfo = LoginManager2.toErrorInfo(error);
        if(dialog != null) {
            // The context is read before dismiss so the toast still has one to use.
            Context context = dialog.getContext();
            dialog.dismiss();
            LoginManager2.showError(context, errorInfo);
        }
        // notifyError must run before cancelLogin: both return early once loggingIn is false, so
        // the reverse order would drop the error notification.
        manager.notifyError(errorInfo);
        manager.cancelLogin();
        LoginManager2.reportLoginError("Login", error);
    }
}
