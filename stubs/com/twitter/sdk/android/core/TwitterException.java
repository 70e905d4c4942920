// Stand-in for Twitter Kit's TwitterException.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
}
