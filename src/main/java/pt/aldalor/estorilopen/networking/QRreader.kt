/*
 * onCreate asks a camera app for a picture. onActivityResult decodes the returned bitmap with
 * ZXing, and readCard turns the decoded vCard text into a Bundle that becomes the arguments of a
 * UserDetail fragment shown in place of the content. If there is no camera app, the capture is
 * cancelled, no code is read or the code has no name line, the activity finishes; a toast is shown
 * for a missing app or an unreadable code.
 */
package pt.aldalor.estorilopen.networking

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

import java.util.Locale

import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen._libraries.ContextWrapper

/**
 * Takes a picture of another attendee's QR code (the vCard their profile shows) and opens their card.
 */
class QRreader : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The base context takes the saved Language preference (default pt), so the toasts and the
        // fragment use the app language.
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "pt"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the camera request has already been sent, so it is not sent again; its
        // result still arrives in onActivityResult.
        if (savedInstanceState != null) return
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // resolveActivity is null when no installed app handles image capture.
        if (camera.resolveActivity(packageManager) != null) {
            startActivityForResult(camera, TAKE_PICTURE)
        } else {
            Toast.makeText(this, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != TAKE_PICTURE) return
        // With no EXTRA_OUTPUT given, the camera app returns a small bitmap in the "data" extra; a
        // missing or non-Bitmap value becomes null.
        val picture = data?.extras?.get("data") as? Bitmap
        val card = if (resultCode == Activity.RESULT_OK && picture != null) readCard(picture) else null
        if (card == null) {
            // A cancelled capture closes without a message; only a picture that yields no card
            // shows the toast.
            if (resultCode == Activity.RESULT_OK)
                Toast.makeText(this, getString(R.string.qr_not_found), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val userDetail = UserDetail()
        userDetail.arguments = card
        // commitAllowingStateLoss avoids the exception a plain commit throws if the state has
        // already been saved by the time the result arrives.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, userDetail).commitAllowingStateLoss()
    }

    // The vCard's N, TEL and EMAIL lines become the card's "nome", "telefone" and "email".
    private fun readCard(picture: Bitmap): Bundle? {
        // getPixels fills one ARGB int per pixel, row by row with the width as stride; a 160x120
        // bitmap gives 19200 values.
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        val text = try {
            // decode throws a ReaderException when no code can be read, and the catch turns that
            // into a null card.
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))).text
        } catch (e: ReaderException) {
            return null
        }
        val card = Bundle()
        for (line in text.lines()) {
            // Each line is split at its first colon, so "TEL:123" stores "123" under "telefone";
            // keys not in VCARD_KEYS are skipped, and a repeated key keeps its last value.
            val key = VCARD_KEYS[line.substringBefore(':').trim()] ?: continue
            card.putString(key, line.substringAfter(':').trim())
        }
        // A card without a name counts as no card, even if a phone or email was found.
        return if (card.containsKey("nome")) card else null
    }

    companion object {
        private const val TAKE_PICTURE = 1
        private val VCARD_KEYS = mapOf("N" to "nome", "TEL" to "telefone", "EMAIL" to "email")
    }
}
