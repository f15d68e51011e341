/*
 * Puts one of the fan-cam stickers (the infos of the "FanCamStickers" category) over the photo
 * given as the "photo" URI. A tap on a sticker picks it, a touch on the photo places it there, and
 * saving writes what the photo area shows to the fan-cam folder, then shows the gallery.
 */
package pt.aldalor.estorilopen.photos.selfie

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import java.io.File
import java.io.FileOutputStream

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

class PhotoAddSticker : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fancam_add_sticker, container, false)
        Utils.navigationBar(rootView, getString(R.string.add_sticker), activity!!)

        // The photo is read through the content resolver, so a camera MediaStore URI and a gallery
        // pick both work. The stream is closed after decoding, and a null stream leaves the image
        // empty.
        activity!!.contentResolver.openInputStream(Uri.parse(arguments!!.getString("photo")))?.use {
            rootView.findViewById<ImageView>(R.id.photo).setImageBitmap(BitmapFactory.decodeStream(it))
        }

        val sticker = rootView.findViewById<ImageView>(R.id.sticker)
        val frame = rootView.findViewById<View>(R.id.sticker_frame)
        // event.x and event.y are relative to the frame. Subtracting half the sticker's size
        // centres it on the touch: a 100 px sticker touched at (300, 200) goes to (250, 150).
        // Returning true consumes the down event, so the moves that follow also arrive and the
        // sticker can be dragged.
        frame.setOnTouchListener { _, event ->
            sticker.x = event.x - sticker.width / 2
            sticker.y = event.y - sticker.height / 2
            true
        }

        val stickers = rootView.findViewById<LinearLayout>(R.id.stickers)
        // Thumbnails are 64 dp squares, converted to pixels for this screen's density.
        val size = Utils.dpToPx(64, activity)
        // Stickers are the infos whose category is FanCamStickers, sorted by orderValue with no
        // count limit. Each one becomes a thumbnail in the strip.
        for (item in App.instance.database.getInfoItemsFiltered("category", "FanCamStickers", DBHelper.NO_LIMIT, "orderValue", true)) {
            val thumbnail = ImageView(activity)
            stickers.addView(thumbnail, LinearLayout.LayoutParams(size, size))
            Utils.fillImageViewSelfie(activity!!, thumbnail, item, false)
            // Tapping a thumbnail loads that item into the single sticker view and shows it.
            // Picking another sticker therefore replaces the previous one rather than adding a
            // second.
            thumbnail.setOnClickListener {
                Utils.fillImageViewSelfie(activity!!, sticker, item, false)
                sticker.visibility = View.VISIBLE
            }
        }

        rootView.findViewById<View>(R.id.save).setOnClickListener { save(frame) }
        return rootView
    }

    /**
     * Draws the frame view and its children into a bitmap of the frame's pixel size. It writes
     * that bitmap as a quality-90 JPEG named with the current time in milliseconds, then opens the
     * gallery that lists the same folder.
     */
    private fun save(frame: View) {
        val bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
        frame.draw(Canvas(bitmap))
        val folder = PhotoGallery.folder(activity!!)
        // mkdirs creates the folder on the first save and leaves an existing one as it is.
        folder.mkdirs()
        FileOutputStream(File(folder, "fancam_${System.currentTimeMillis()}.jpg")).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        (activity as MainActivity).performTransaction(PhotoGallery())
    }
}
