/*
 * Handles the backend reply to a profile update, treating a null response as success and anything
 * else as failure. On success it switches every field from edit mode back to display mode, copies
 * the edited text into the read-only views, clears the EDITING_PROFILE preference, redraws the
 * vCard QR code and reloads both photo views. On failure it shows a warning dialog that cannot be
 * dismissed, and its buttons receive this listener through UpdateRetryListener or
 * UpdateCancelListener. Every reply first checks that the fragment is still added, because the
 * answer can arrive after the user has left the screen.
 */
package pt.aldalor.estorilopen.user_profile

import android.content.DialogInterface
import android.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.google.zxing.WriterException
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.BuildConfig
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

/**
 * Holds both the display view and the edit view of each field so one callback can flip them all,
 * which means all of them must come from the profile fragment's current layout.
 */
class UserUpdateListener(
    private val profile: UserProfile,
    private val traceStatusLayout: LinearLayout,
    private val traceEdit: Switch,
    private val username: TextView,
    private val usernameEdit: EditText,
    private val email: TextView,
    private val emailEdit: EditText,
    private val phoneNumber: TextView,
    private val phoneNumberEdit: EditText,
    private val userPhoto: ImageView,
    private val userPhotoEdit: ImageView,
    private val logoutButton: TextView,
    private val editButton: TextView,
    private val traceStatus: TextView
) : Listener<Any> {

    override fun onResponse(response: Any?) {
        // Returning early keeps getString and activity!! from running on a detached fragment,
        // where they would throw.
        if (!profile.isAdded) {
            return
        }

        // The buttons are re-enabled before branching, so they become usable again on both success
        // and failure.
        profile.enableDisableLoginsButton(profile.rootView, true)
        // Any non-null object, including an error payload, goes to the warning dialog instead.
        if (response === null) {
            // The trace status row is shown only in builds with networking, and the trace switch
            // is hidden in both cases because edit mode is ending.
            if (BuildConfig.HAS_NETWORKING) {
                traceStatusLayout.visibility = View.VISIBLE
                traceEdit.visibility = View.GONE
            } else {
                traceStatusLayout.visibility = View.GONE
                traceEdit.visibility = View.GONE
            }
            username.visibility = View.VISIBLE
            usernameEdit.visibility = View.GONE
            email.visibility = View.VISIBLE
            emailEdit.visibility = View.GONE
            phoneNumber.visibility = View.VISIBLE
            phoneNumberEdit.visibility = View.GONE
            userPhoto.visibility = View.VISIBLE
            userPhotoEdit.visibility = View.GONE

            logoutButton.text = profile.resources.getString(R.string.logout)
            editButton.text = profile.getString(R.string.edit_information)

            // The display fields take the submitted text directly, so the screen shows the new
            // values without fetching them again.
            username.text = usernameEdit.text
            email.text = emailEdit.text
            phoneNumber.text = phoneNumberEdit.text
            // A missing "IsPublic" preference counts as public and shows the yes string.
            if (profile.preferences.getBoolean("IsPublic", true)) {
                traceStatus.text = profile.getString(R.string.yes)
            } else {
                traceStatus.text = profile.getString(R.string.no)
            }

            Log.v("editInfo", "user posted sucessul")

            username.text = usernameEdit.text
            email.text = emailEdit.text
            phoneNumber.text = phoneNumberEdit.text

            val editor = profile.preferences.edit()
            editor.putBoolean("EDITING_PROFILE", false)
            editor.apply()

            // With name N, phone P and email E this gives
            // "BEGIN:VCARD\nVERSION:3.0\nN:N\nTEL:P\nEMAIL:E\nEND:VCARD", built from the already
            // updated display views.
            val vCard =
                "BEGIN:VCARD\nVERSION:3.0\nN:" + username.text.toString() + "\nTEL:" + phoneNumber.text.toString() + "\nEMAIL:" + email.text.toString() + "\nEND:VCARD"

            // The view is looked up in the activity layout, not in the fragment root, and the cast
            // throws if no qr_code view is found there.
            val qrCodeImage = profile.activity!!.findViewById<View>(R.id.qr_code) as ImageView
            try {
                qrCodeImage.setImageBitmap(Utils.createQRCode(vCard, profile.activity!!))
            } catch (e: WriterException) {
                e.printStackTrace()
            }

            profile.fetchUserPicture(userPhoto)
            profile.fetchUserPicture(userPhotoEdit)


        } else {
            // Because the dialog is not cancelable, the user must press either try again or cancel
            // to close it.
            AlertDialog.Builder(profile.activity).setMessage(profile.getString(R.string.no_update))
                .setTitle(profile.getString(R.string.warning))
                .setPositiveButton(profile.getString(R.string.try_again), UpdateRetryListener(this))
                .setNegativeButton(profile.getString(R.string.cancelar), UpdateCancelListener(this))
                .setCancelable(false)
                .show()
        }
    }

    /** "Try again" button of the failed-update dialog: sends the same profile update again from the same views. */
    class UpdateRetryListener(private val listener: UserUpdateListener) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
            with(listener) {
                if (!profile.isAdded) return
                profile.updateUser(editButton, logoutButton, userPhoto, userPhotoEdit, username, usernameEdit,
                        email, emailEdit, phoneNumber, phoneNumberEdit, traceStatus, traceStatusLayout, traceEdit)
            }
        }
    }

    /** "Cancel" button of the failed-update dialog: drops the edits, restores the shown values and leaves edit mode. */
    class UpdateCancelListener(private val listener: UserUpdateListener) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
            with(listener) {
                if (!profile.isAdded) return
                // goBack resets the edit fields from the shown values, the photo views, the button texts and
                // EDITING_PROFILE; the photo views are also switched back here as a successful update does.
                profile.goBack()
                userPhoto.visibility = View.VISIBLE
                userPhotoEdit.visibility = View.GONE
            }
        }
    }
}
