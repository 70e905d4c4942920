// Stand-in for Google Sign-In's GoogleSignInAccount: never made, as no account is signed in.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public abstract class GoogleSignInAccount {
    public abstract String getDisplayName();

    public abstract Uri getPhotoUrl();

    public abstract String getIdToken();

    public abstract String getId();

    public abstract String getEmail();
}
