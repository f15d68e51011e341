/*
 * Lets the signed-in user write a feed post of up to 300 characters, optionally attach one photo,
 * and send it to the back office. onCreateView wires up the header, profile picture, close
 * confirmation, character counter and submit button. The add-photo link opens a two-item dialog
 * that either launches the camera through dispatchTakePictureIntent or opens the gallery picker.
 * Both routes come back through onActivityResult, which decodes a Bitmap and hands it to
 * addChosenPhoto. The chosen_photo ImageView is the only place the picked photo is kept, and on
 * submit its drawable is what gets encoded and sent.
 */
package pt.aldalor.estorilopen.social_feed

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonObject

import java.io.FileNotFoundException
import java.util.Calendar

import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

class NewPost : Fragment() {
    /**
     * Content URI of the MediaStore entry created just before the camera starts. The capture
     * branch of onActivityResult decodes the file behind it.
     */
    internal var uri: Uri? = null
    /**
     * Request codes let onActivityResult tell which of the two pickers is answering.
     */
    private val IMAGE_FROM_GALLERY = 2
    private val REQUEST_IMAGE_CAPTURE = 1
    /**
     * Enforced by the text watcher and shown in the counter as "n/300".
     */
    private val MAX_CHARACTERS = 300

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.social_feed_new_post, container, false)
        var navigationTitle = getString(R.string.new_post_top)
        Utils.navigationBar(rootView, navigationTitle, activity!!)

        // Only load the profile picture when it is set and not the default placeholder photo
        if(App.instance.preferences.getString("ProfilePicture", "") != "" &&
                        App.instance.preferences.getString("ProfilePicture", "") !=
                "https://media.example/filesevent/2036_photo.jpg")
            Glide.with(context!!).load(App.instance.preferences.getString("ProfilePicture", ""))
                    .apply(RequestOptions().centerCrop()).into(rootView.findViewById(R.id.profile_image) as ImageView)

        // Falls back to the no_session text when no Username is stored.
        rootView.findViewById<TextView>(R.id.user_name).text = App.instance.preferences.getString("Username", getString(R.string.no_session))

        rootView.findViewById<TextView>(R.id.add_photo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showPhotoPickMethodDialog()
            }
        })

        rootView.findViewById<ImageView>(R.id.close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Asks for confirmation first. Yes dismisses the dialog and leaves through a back
                // press, so the draft is discarded. No just closes the dialog.
                AlertDialog.Builder(this@NewPost.activity)
                        .setMessage(getString(R.string.cancel_post))
                        .setNegativeButton(getString(R.string.nao), null)
                        .setPositiveButton(getString(R.string.sim), object: DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                dialog!!.dismiss()
                                activity!!.onBackPressed()
                            }
                        }).show()
            }
        })

        setSubmitButton(rootView)
        rootView.findViewById<EditText>(R.id.comment_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // Drop the character just typed, before the cursor, once the limit is exceeded
                if(editable.length > MAX_CHARACTERS) {
                    val end = Selection.getSelectionEnd(editable).let { if (it > 0) it else editable.length }
                    editable.delete(end - 1, end);
                } else {
                    // The counter is only updated while the text is within the limit, e.g. 42
                    // characters shows "42/300". Deleting inside afterTextChanged calls the
                    // watcher again, so pasting text that reaches 305 characters loses one
                    // pasted character per call until 300 remain, and this branch then shows
                    // "300/300".
                    val countView = rootView.findViewById<TextView>(R.id.character_count)
                    countView.text = "${editable.length}/$MAX_CHARACTERS"
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        return rootView
    }

    /**
     * Silences the lint warning about the anonymous AsyncTask below holding a reference to this
     * fragment.
     */
    @SuppressLint("StaticFieldLeak")
    private fun setSubmitButton(rootView: View) {
        rootView.findViewById<ImageView>(R.id.add_post).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                Log.e("BO", "POST click no botão")
                val postTextView: EditText = rootView.findViewById(R.id.comment_text)
                val postText = postTextView.text

                // Texts shorter than 5 characters, including empty ones, get a dialog and nothing
                // is sent. For example, "Hi!" (3 characters) is refused, while "Great!" (6
                // characters) goes through.
                if (postText.isEmpty() || postText.length < 5) {
                    AlertDialog.Builder(this@NewPost.activity)
                            .setMessage(getString(R.string.minimum_caracthers))
                            .setNeutralButton(getString(R.string.ok), null)
                            .show()
                    return
                }

                Toast.makeText(activity, getString(R.string.submiting_new_post), Toast.LENGTH_SHORT).show()

                // The button, text field and add-photo link are disabled so the same post cannot
                // be submitted twice or edited while the request is in flight.
                v!!.isEnabled = false
                val textView: EditText = rootView.findViewById(R.id.comment_text)
                textView.isEnabled = false
                val openGallery: TextView = rootView.findViewById(R.id.add_photo)
                openGallery.isEnabled = false


                // Builds the request payload off the main thread, because encoding a photo can be
                // slow.
                object : AsyncTask<Void, Void, Any?>() {

                    override fun doInBackground(vararg params: Void) {

                        // "text" is always sent, while "photo" is added only when an image was
                        // picked.
                        var data: JsonObject = JsonObject()
                        val imageView = rootView.findViewById<ImageView>(R.id.chosen_photo)
                        val drawable: Drawable? = imageView.drawable
                        data.addProperty("text", postText.toString())

                        // A null drawable means no photo was chosen. addChosenPhoto uses
                        // setImageBitmap, which gives the view a BitmapDrawable, so the cast
                        // recovers that Bitmap, and Utils.getImageBase64 turns it into the string
                        // sent as "photo".
                        if(drawable != null) {
                            var bitmap = (drawable as BitmapDrawable).bitmap
                            var image: String? = Utils.getImageBase64(bitmap)
                            data.addProperty("photo", image)
                        }

                        // Any non-null response counts as success: a toast is shown and the screen
                        // closes by back press. A null response shows the error dialog instead.
                        // isAdded skips both if the fragment has been detached by the time the
                        // reply arrives.
                        App.instance.backOffice.addNewPost(data, object : Listener<Any?> {
                            override fun onResponse(response: Any?) {
                                if (isAdded) {
                                    if (response != null) {
                                        if(activity != null)
                                            Toast.makeText(activity, context!!.getString(R.string.success_post), Toast.LENGTH_SHORT).show()
                                        activity!!.onBackPressed()
                                    } else {
                                        listOf(R.id.add_post, R.id.comment_text, R.id.add_photo).forEach { rootView.findViewById<View>(it).isEnabled = true }
                                        AlertDialog.Builder(this@NewPost.activity)
                                                .setMessage(getString(R.string.error_message))
                                                .setNeutralButton(getString(R.string.ok), null).show()
                                    }

                                }
                            }
                        })
                    }
                }.execute()
            }
        })
    }

    /**
     * List position picks the source: 0 is the camera and 1 is the gallery, matching the order of
     * listItems below.
     */
    private fun showPhotoPickMethodDialog() {

        val dialogClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                when (which) {
                    0 -> {
                        dispatchTakePictureIntent()
                    }
                    1 -> {
                        var intent: Intent = Intent(Intent.ACTION_PICK)
                        intent.type = "image/*"
                        // Launching the picker can throw SecurityException when permission is
                        // missing. In that case the no_permissions_camera dialog is shown instead.
                        try {
                            startActivityForResult(intent, IMAGE_FROM_GALLERY)
                        } catch (e: SecurityException) {
                            e.printStackTrace()
                            AlertDialog.Builder(this@NewPost.activity)
                                    .setMessage(getString(R.string.no_permissions_camera))
                                    .setNeutralButton(getString(R.string.close), null)
                                    .show()
                        }

                    }
                }
                dialogInterface!!.dismiss()
            }
        }

        val listItems = arrayOf(getString(R.string.take_picture), getString(R.string.choose_from_gallery))

        AlertDialog.Builder(this.activity)
                .setItems(listItems, dialogClickListener).show()

    }

    /**
     * Inserts an empty MediaStore image entry titled with the app name followed by the current
     * time in milliseconds, then passes it through EXTRA_OUTPUT so the camera writes the full
     * picture there. The insert can throw SecurityException, which shows the permission dialog.
     * The camera is started only when some activity can handle the intent.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name) + Calendar.getInstance().timeInMillis)

        try {
            uri = activity!!.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)

            if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
            AlertDialog.Builder(this.activity)
                    .setMessage(getString(R.string.no_permissions_camera))
                    .setNeutralButton(getString(R.string.close), null)
                    .show()
        }
    }

    /**
     * Results that are not RESULT_OK, such as a cancelled pick, are ignored. Gallery results carry
     * the picked image's URI in data. The camera branch reads the entry stored in uri before
     * launch, resolved to a file path by Utils.getRealPathFromURI. Decode failures are only
     * printed or skipped, and any previous photo stays in place.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == IMAGE_FROM_GALLERY) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                val imageUri = data.data
                try {
                    val selectedImage = activity!!.contentResolver.openInputStream(imageUri!!).use { BitmapFactory.decodeStream(it) }
                    if (selectedImage != null) addChosenPhoto(selectedImage)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

            }
        } else if ( resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                try {
                    val selectedImage = BitmapFactory.decodeFile(Utils.getRealPathFromURI(uri!!, activity!!))
                    addChosenPhoto(selectedImage)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Puts the bitmap into chosen_photo, which is where the submit task reads it from, replacing
     * any earlier choice. Does nothing if the view has already been destroyed.
     */
    private fun addChosenPhoto(selectedImage: Bitmap) {
        this.view?.let { v ->
            v.findViewById<ImageView>(R.id.chosen_photo)?.let { imageView ->
                imageView.setImageBitmap(selectedImage)
            }

        }
    }

    /**
     * Hides the soft keyboard, which the focused text field may have left open, before the view is
     * torn down.
     */
    override fun onDestroyView() {
        val inputManager = (this.view?.context?.getSystemService( Context.INPUT_METHOD_SERVICE)) as InputMethodManager
        inputManager.hideSoftInputFromWindow(this.view?.windowToken,0)

        super.onDestroyView()
    }

}
