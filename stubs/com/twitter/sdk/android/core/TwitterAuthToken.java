// Stand-in for Twitter Kit's TwitterAuthToken: the session's token (never made, as no account is signed in).
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public String token;
}
