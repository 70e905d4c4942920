// Stand-in for the Facebook SDK's LoginResult: never made, as no login finishes.
package com.facebook.login;

import com.facebook.AccessToken;

public abstract class LoginResult {
    public abstract AccessToken getAccessToken();
}
