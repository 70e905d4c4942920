package com.zenletia.sdk.login;

import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

/**
 * Result of one provider login; onFailed follows onError when the pending login is given up
 * (a no-op unless overridden, as fastLogin's listeners do not need it).
 */
public interface LoginListener {
    void onSuccess(UserInfo userInfo);

    void onError(ErrorInfo errorInfo);

    /**
     * Empty by default, so listeners that never give up a login can leave it out.
     */
    default void onFailed() {
    }
}
