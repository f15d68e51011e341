package pt.aldalor.estorilopen.user_profile

import android.util.Log
import android.widget.Toast
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import pt.aldalor.estorilopen.R

/** Hears how the Facebook login ended: signs in to the back office on success, re-enables the login screen otherwise. */
class FacebookLoginCallback(private val profile: UserProfile) : FacebookCallback<LoginResult> {

    override fun onSuccess(result: LoginResult) {
        if (!profile.isAdded) return
        // The SDK here gives only the token and the Facebook user id (no Graph request for name/email),
        // so the account is keyed on the user id.
        val userId = result.accessToken?.userId
        if (userId.isNullOrEmpty()) {
            onError(FacebookException("Facebook login without a user id"))
            return
        }
        Log.d(UserProfile.TAG, "---- FACEBOOK ----")
        Log.d(UserProfile.TAG, "User id: $userId")
        profile.loginSocial("$userId@facebook.com", UserProfile.FACEBOOK_LOGIN_TYPE, userId, null)
    }

    override fun onCancel() {
        // Like a cancelled Google login: the user backed out, so only the buttons come back.
        if (!profile.isAdded) return
        profile.enableDisableLoginsButton(profile.rootView, true)
    }

    override fun onError(error: FacebookException) {
        Log.e(UserProfile.TAG, "Facebook login failed", error)
        if (!profile.isAdded) return
        Toast.makeText(profile.activity, profile.getString(R.string.login_error), Toast.LENGTH_SHORT).show()
        profile.enableDisableLoginsButton(profile.rootView, true)
    }
}
