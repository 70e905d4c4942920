package com.zenletia.sdk.core;

import com.zenletia.internal.sdk.api.ApiConfig;

public abstract class SdkInstance {
    public static volatile SdkInstance instance;

    /**
     * The first call creates the implementation under a class lock; the field is public, so it can
     * also be replaced directly.
     */
    public static SdkInstance getInstance(){
        if(instance == null){
            synchronized (SdkInstance.class){
                if(instance == null){
                    instance = new ApiConfig();
                }
            }
        }
        return instance;
    }
}
