package com.zenletia.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Base for one login provider. loginType is the provider code passed on to fastLogin.
 */
public abstract class LoginHandler {
    public final int loginType;

    public LoginHandler(int type) {
        loginType = type;
    }

    /**
     * 判断是否已登录
     *
     * @return true-已登陆
     */
    public abstract boolean isLoggedIn();

    /**
     * 注销登录
     */
    public abstract void logout();

    /**
     * 处理登录后的状态
     *
     * @param activity
     *         相关activity
     * @param requestCode
     *         请求码
     * @param resultCode
     *         结果码
     * @param data
     *         参数
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    /**
     * 初始化登录SDK
     *
     * @param context
     *         上下文
     */
    public abstract void init(Context context);
}
