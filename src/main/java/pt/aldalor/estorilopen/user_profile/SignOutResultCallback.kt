package pt.aldalor.estorilopen.user_profile

import android.util.Log
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

/** Logs the Google sign-out done after a failed Google login (the screen has already re-enabled its buttons). */
object SignOutResultCallback : ResultCallback<Status> {
    override fun onResult(result: Status) {
        Log.d(UserProfile.TAG, "Google sign-out after failed login: success=${result.isSuccess} (code ${result.statusCode})")
    }
}
