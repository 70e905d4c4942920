// Stand-in for the Facebook SDK's FacebookSdk: counts as initialised.
package com.facebook;

public class FacebookSdk {
    public static boolean isInitialized() {
        return true;
    }
}
