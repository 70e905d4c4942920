/*
 * Holds the one LoginManager2 for the process, created lazily as the internal subclass of the same
 * simple name; callers start a guest login, forward activity results and register LoginCallback
 * listeners.
 */
package com.zenletia.sdk.login;

import android.app.Activity;
import android.content.Intent;

public abstract class LoginManager2 {
    public static volatile LoginManager2 instance;

    public static LoginManager2 getInstance() {
        // Double-checked locking: the volatile field lets threads that already see it set skip the
        // lock.
        if(instance == null){
            synchronized (LoginManager2.class){
                if(instance == null){
                    instance = new com.zenletia.internal.sdk.login.LoginManager2();
                }
            }
        }
        return instance;
    }

    /**
     * Silent guest login: the saved account, else a newly registered guest.
     */
    public abstract void startLogin();

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void addListener(LoginCallback listener);
}
