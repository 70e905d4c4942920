// Stand-in for Twitter Kit's TwitterSession: never made, as no account is signed in.
package com.twitter.sdk.android.core;

public abstract class TwitterSession {
    public abstract String getUserName();

    public abstract TwitterAuthToken getAuthToken();

    public abstract long getUserId();
}
