// Stand-in for the Facebook SDK's FacebookRequestError: never made, as no Graph request is answered.
package com.facebook;

public abstract class FacebookRequestError {
    public abstract String getErrorMessage();

    public abstract FacebookException getException();
}
