// Stand-in for the Facebook SDK's GraphResponse: never made, as no Graph request is answered.
package com.facebook;

public abstract class GraphResponse {
    public abstract FacebookRequestError getError();
}
