/*
 * A click builds an email prompt in an AlertDialog, prefilled from the login form, and its Send
 * button passes the trimmed text to send. send checks the address and the connection locally
 * before posting it through the app's back office. While the request runs, the screen's login
 * buttons are disabled. The reply listener turns them back on and picks a toast, but only if
 * profile is still added, because the reply can arrive after the user has left the screen.
 */
package pt.aldalor.estorilopen.user_profile

import android.support.v7.app.AlertDialog
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

/** Forgot-password button: asks for the account email, posts it to the back office and tells the user the outcome. */
class ForgotPasswordClickListener(private val profile: UserProfile) : View.OnClickListener {

    override fun onClick(v: View?) {
        // With no activity the click does nothing, since both the dialog and the EditText need it
        // as their context.
        val activity = profile.activity ?: return
        val input = EditText(activity)
        input.setHint(R.string.email_hint)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        // Starts from whatever was already typed in the login form.
        input.setText(profile.rootView?.findViewById<TextView>(R.id.form_email)?.text)

        AlertDialog.Builder(activity)
                .setTitle(R.string.forgot_password)
                .setMessage(R.string.forgot_password_message)
                .setView(input)
                .setPositiveButton(R.string.send) { _, _ -> send(input.text.toString().trim()) }
                .setNegativeButton(R.string.cancelar, null)
                .show()
    }

    private fun send(email: String) {
        // The dialog can outlive the profile, so a Send pressed after the profile is removed does
        // nothing.
        if (!profile.isAdded) return
        when {
            // The checks run in order: a bad address is reported before connectivity is looked at,
            // and either failure stops before any button is disabled.
            !Utils.validEmail(email) -> toast(R.string.invalid_email)
            !Utils.isOnline(profile.activity!!) -> toast(R.string.no_internet)
            else -> {
                // The buttons are turned back on only inside the reply listener, and only while
                // the profile is still added.
                profile.enableDisableLoginsButton(profile.rootView, false)
                App.instance.backOffice.postForgotPassword(email, Listener { response ->
                    if (profile.isAdded) {
                        profile.enableDisableLoginsButton(profile.rootView, true)
                        // null is success; otherwise the server's error text, or "error" when the call failed.
                        when (response) {
                            null -> toast(R.string.forgot_password_sent)
                            "not found" -> toast(R.string.forgot_password_unknown_email)
                            else -> toast(R.string.error_message)
                        }
                    }
                })
            }
        }
    }

    private fun toast(text: Int) {
        Toast.makeText(profile.activity, profile.getString(text), Toast.LENGTH_LONG).show()
    }
}
