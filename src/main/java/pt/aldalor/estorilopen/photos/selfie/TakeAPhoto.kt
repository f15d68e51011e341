/*
 * Fan cam: takes a photo with the camera, which writes it to a new MediaStore entry, or picks one
 * from the gallery, then hands its URI ("photo") to PhotoAddSticker.
 */
package pt.aldalor.estorilopen.photos.selfie

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

class TakeAPhoto : Fragment() {

    private val REQUEST_IMAGE_CAPTURE = 1
    private val IMAGE_FROM_GALLERY = 2
    /**
     * Holds the MediaStore entry made for the camera shot between the camera launch and
     * onActivityResult. The result of a camera request is read from this field, not from the
     * returned intent.
     */
    private var uri: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fancam_take_a_photo, container, false)
        Utils.navigationBar(rootView, getString(R.string.take_photo), activity!!)

        rootView.findViewById<View>(R.id.take_picture).setOnClickListener {
            // An empty ContentValues makes a blank image entry for the camera to fill. If insert
            // gives null, onActivityResult finds no photo and does nothing.
            uri = activity!!.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
            start(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri), REQUEST_IMAGE_CAPTURE)
        }
        rootView.findViewById<View>(R.id.choose_from_gallery).setOnClickListener {
            start(Intent(Intent.ACTION_PICK).setType("image/*"), IMAGE_FROM_GALLERY)
        }
        rootView.findViewById<View>(R.id.fancam_gallery).setOnClickListener {
            (activity as MainActivity).performTransaction(PhotoGallery())
        }
        return rootView
    }

    /**
     * Calling startActivityForResult on the fragment routes the result back to this fragment's
     * onActivityResult. When no app can handle the intent, a short toast shows instead.
     */
    private fun start(intent: Intent, requestCode: Int) {
        try {
            startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A gallery pick returns its URI in the intent's data. A camera shot, like any request
        // code other than IMAGE_FROM_GALLERY, takes the uri saved before launch.
        val photo = if (requestCode == IMAGE_FROM_GALLERY) data?.data else uri
        // A cancelled result or a missing URI opens nothing, so the user stays on this screen.
        if (resultCode == Activity.RESULT_OK && photo != null) {
            val args = Bundle()
            args.putString("photo", photo.toString())
            val addSticker = PhotoAddSticker()
            addSticker.arguments = args
            (activity as MainActivity).performTransaction(addSticker)
        }
    }
}
