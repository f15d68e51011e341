package pt.aldalor.estorilopen.user_profile

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.AsyncTask
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

/** Scales and Base64-encodes the chosen picture off the main thread, uploads it and shows the new profile photo. */
@SuppressLint("StaticFieldLeak")
class ChangeUserPhotoTask(
        private val profile: UserProfile,
        private val browse: Button,
        private val selectedImage: Bitmap?
) : AsyncTask<Void, Void, String?>() {

    override fun doInBackground(vararg params: Void?): String? {
        // A null picture (e.g. the camera was closed without a shot) uploads nothing.
        val image = selectedImage ?: return null
        return try {
            val scaled = if (image.width > MAX_SIZE || image.height > MAX_SIZE)
                Utils.resizeMaxWidth(image, MAX_SIZE, MAX_SIZE) else image
            // Lowers the JPEG quality until the picture fits in MB_3.
            Utils.getImageBase64(scaled)
        } catch (e: Exception) {
            Log.e(UserProfile.TAG, "Could not encode the picture", e)
            null
        } catch (e: OutOfMemoryError) {
            Log.e(UserProfile.TAG, "Picture too big to encode", e)
            null
        }
    }

    override fun onPostExecute(imageBase64: String?) {
        if (!profile.isAdded) return
        if (imageBase64 == null) {
            if (selectedImage != null) toast()
            finish()
            return
        }
        App.instance.backOffice.updateUserPhoto(Listener { response ->
            if (profile.isAdded) {
                finish()
                // On success the back office has stored the new picture link as ProfilePicture.
                if (response == null) {
                    val root = profile.rootView
                    profile.fetchUserPicture(root?.findViewById<ImageView>(R.id.userphoto))
                    profile.fetchUserPicture(root?.findViewById<ImageView>(R.id.userphoto_edit))
                } else {
                    toast()
                }
            }
        }, imageBase64)
    }

    private fun finish() {
        browse.isEnabled = true
        profile.enableDisableLoginsButton(profile.rootView, true)
    }

    private fun toast() {
        Toast.makeText(profile.activity, profile.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
    }

    private companion object {
        /** Pictures wider or taller than this many pixels are scaled down (keeping their aspect ratio) before upload. */
        const val MAX_SIZE = 1024
    }
}
