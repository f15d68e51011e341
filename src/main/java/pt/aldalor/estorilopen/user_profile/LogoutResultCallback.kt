package pt.aldalor.estorilopen.user_profile

import android.util.Log
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

/** Logs the Google sign-out done on logout (the user data is already cleared and the screen updated). */
object LogoutResultCallback : ResultCallback<Status> {
    override fun onResult(result: Status) {
        Log.d(UserProfile.TAG, "Google sign-out on logout: success=${result.isSuccess} (code ${result.statusCode})")
    }
}
