// Stand-in for Twitter Kit's TwitterAuthClient: no sign-in is started, so results are not handled.
package com.twitter.sdk.android.core.identity;

import android.content.Intent;

public class TwitterAuthClient {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
