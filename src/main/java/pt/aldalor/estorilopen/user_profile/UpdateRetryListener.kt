package pt.aldalor.estorilopen.user_profile

import android.content.DialogInterface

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
