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
     * Uploads a game event and reports the result to the <code>callback</code>.
     *
     * @param eventName The event name
     * @param eventValue The event value
     * @param eventType The event type
     * @param callback Callback for the request result
     */
    public abstract void uploadEvent(String eventName, String eventValue, String eventType, RequestCallback callback);
}
