package com.zenletia.sdk.base;

import android.app.Activity;
import android.content.Context;

import com.zenletia.internal.sdk.base.SdkManager;
import com.zenletia.sdk.base.dialog.LikeDialog;

public abstract class PermissionManager {
    public static volatile PermissionManager instance;
    public PermissionCallback callback;
    /**
     * The config request's timeout in milliseconds.
     */
    public int timeout = 2000;

    /**
     * Lazily creates the implementation once, checking the field again inside the class lock.
     */
    public static PermissionManager getInstance() {
        if(instance == null){
            synchronized (PermissionManager.class){
                if(instance == null){
                    instance = new SdkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes this manager with the given context.
     *
     * @param context the context to use
     */
    public abstract void init(Context context, LogListener listener);

    public abstract int getInitState();

    public abstract LikeDialog showLikeDialog(Activity activity);

    public abstract boolean checkPermission(Activity activity);

    public abstract void addInitListener(LogListener listener);

    public abstract void setPolicyPaths(String[] policyPaths);

    public interface PermissionCallback {
        /**
         * Returns whether the callback showed the policy page itself.
         */
        boolean onShowPolicy(String title, String url);

        void onPolicyAccepted();

        void onPolicyRejected();
    }
}
