package pt.aldalor.estorilopen.user_profile

import android.content.DialogInterface
import android.view.View

/** "Cancel" button of the failed-update dialog: drops the edits, restores the shown values and leaves edit mode. */
class UpdateCancelListener(private val listener: UserUpdateListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        with(listener) {
            if (!profile.isAdded) return
            // goBack resets the edit fields from the shown values, the button texts and EDITING_PROFILE;
            // the photo views are switched back here as a successful update does.
            profile.goBack()
            userPhoto.visibility = View.VISIBLE
            userPhotoEdit.visibility = View.GONE
        }
    }
}
