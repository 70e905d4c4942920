package com.zenletia.sdk.base;

import com.zenletia.internal.sdk.base.ApiGateway;
import com.zenletia.sdk.base.http.RequestCallback;

public abstract class Gateway {
    public static volatile Gateway instance;

    /**
     * Lazily creates the implementation once, checking the field again inside the class lock.
     */
    public static Gateway getInstance() {
        if(instance == null){
            synchronized (Gateway.class){
                if(instance == null){
                    instance = new ApiGateway();
                }
            }
        }
        return instance;
    }

    /**
     * Fetches the SDK configuration and reports the result to the <code>callback</code>.
     *
     * @param appid The app id
     * @param secret The app secret
     * @param packageName The package name
     * @param callback Callback for the request result
     */
    public abstract void fetch(String appid, String secret, String packageName, RequestCallback callback);
}
