// Stand-in for Google Sign-In (Play services auth): not served; hands back the account a test puts in the result Intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * getSignInIntent gives an Intent with action {@link #ACTION_SIGN_IN} (nothing answers it on a device;
 * under Robolectric a test answers it with a result). getSignInResultFromIntent reads the account from
 * the result Intent's extras "email", "displayName", "id" and "photoUrl": any of the first three makes
 * a successful result. Otherwise the result fails with status 12501 (cancelled) for a null Intent, or
 * with the int extra "statusCode" (default 12500, sign-in failed).
 */
public final class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final int SIGN_IN_FAILED = 12500;
    static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
        String email = data.getStringExtra("email");
        String displayName = data.getStringExtra("displayName");
        String id = data.getStringExtra("id");
        if (email == null && displayName == null && id == null) {
            return new GoogleSignInResult(null, new Status(data.getIntExtra("statusCode", SIGN_IN_FAILED)));
        }
        String photo = data.getStringExtra("photoUrl");
        GoogleSignInAccount account = new GoogleSignInAccount(id, email, displayName,
                photo == null ? null : Uri.parse(photo));
        return new GoogleSignInResult(account, new Status(0));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
