package com.zenletia.sdk.login;

import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

/**
 * Login state events sent by LoginManager2 to its listeners.
 */
public interface LoginCallback {
    void onLoginSuccess(UserInfo userInfo);

    /**
     * Sent to the same listeners as the other login events.
     */
    void onUserInfoUpdated(UserInfo userInfo);

    void onLogout();

    void onLoginCancel();

    void onLoginError(ErrorInfo errorInfo);
}
