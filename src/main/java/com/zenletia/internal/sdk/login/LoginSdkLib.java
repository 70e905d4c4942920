/*
 * Plugs the login module into the SDK framework. It names itself "login" with a dependency on
 * "base", and initialises the LoginManager2 singleton when modules start. It then publishes user
 * values through AppInfo providers, so other modules can read the current user without depending
 * on this class.
 */
package com.zenletia.internal.sdk.login;

import android.content.Context;

import com.zenletia.internal.sdk.base.AppInfo;
import com.zenletia.internal.sdk.base.SdkLib;
import com.zenletia.sdk.login.bean.UserInfo;

public class LoginSdkLib extends SdkLib {

    public LoginSdkLib() {
        super("1.2.2.10");
        dependsOn("base");
    }

    @Override
    public String getName() {
        return "login";
    }

    @Override
    public void initModules(Context context) {
        ((LoginManager2) com.zenletia.sdk.login.LoginManager2.getInstance()).init(context);
    }

    @Override
    public void registerUserProviders(Context context) {
        // register account identify provider
        AppInfo.getInstance().registerProvider("user.pid", new AppInfo.ValueProvider() {
            @Override
            public String getString(String defValue) {
                UserInfo userInfo = ((LoginManager2) com.zenletia.sdk.login
                        .LoginManager2.getInstance()).getUserInfo();
                return userInfo != null ? userInfo.getPid() : defValue;
            }
        });
        // Same lookup pattern, returning the stored user's platform or defValue.
        AppInfo.getInstance().registerProvider("user.type", new AppInfo.ValueProvider() {
            @Override
            public int getInt(int defValue) {
                LoginManager2 manager = (LoginManager2) com.zenletia.sdk.login.LoginManager2.getInstance();
                UserInfo userInfo = manager.getUserInfo();
                return userInfo != null ? userInfo.getPlat() : defValue;
            }
        });
        // No methods are overridden here, so lookups of this key get the ValueProvider behaviour
        // unchanged.
        AppInfo.getInstance().registerProvider("user.noAds", new AppInfo.ValueProvider() {
        });
    }
    
}
