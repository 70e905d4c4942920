// Stand-in for Twitter Kit's Twitter: initialisation is accepted.
package com.twitter.sdk.android.core;

public class Twitter {
    public static void initialize(TwitterConfig config) {
    }
}
