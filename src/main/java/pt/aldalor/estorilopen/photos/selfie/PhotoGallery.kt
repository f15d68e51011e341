/*
 * The saved fan-cam photos, newest first. A tap shows a photo full screen; its share button hands
 * it to other apps through the app's FileProvider.
 */
package pt.aldalor.estorilopen.photos.selfie

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView

import com.bumptech.glide.Glide

import java.io.File

import pt.aldalor.estorilopen.FullScreenImage
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

class PhotoGallery : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fancam_gallery, container, false)
        Utils.navigationBar(rootView, getString(R.string.fancam_gallery), activity!!)

        val grid = rootView.findViewById<GridView>(R.id.gridview)
        grid.emptyView = rootView.findViewById(R.id.no_content_available)
        // listFiles gives null while the folder doesn't exist yet, so orEmpty lets the grid show
        // its empty view before the first save. File names hold the save time in milliseconds, so
        // sorting names in descending order puts newer photos first.
        grid.adapter = PhotosAdapter(folder(activity!!).listFiles().orEmpty().sortedByDescending { it.name })
        return rootView
    }

    /**
     * The authority is the package name plus .fancam and has to match the FileProvider declared
     * for the app. The read-permission flag lets the receiving app open the content URI of this
     * one file.
     */
    private fun share(photo: File) {
        val uri = FileProvider.getUriForFile(activity!!, activity!!.packageName + ".fancam", photo)
        val send = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, getString(R.string.share_method)))
    }

    /**
     * Works over the folder listing taken when the view was created. Photos saved later show up
     * only when the screen is built again.
     */
    inner class PhotosAdapter(private val photos: List<File>) : BaseAdapter() {
        override fun getCount() = photos.size

        override fun getItem(position: Int) = photos[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled rows are reused as they are. The image, its click handler and the share
            // handler are all set again below, so a row never keeps the previous photo's handlers.
            val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.fancam_gallery_item, parent, false)
            val photo = getItem(position)
            val image = view.findViewById<ImageView>(R.id.fancam_photo)
            Glide.with(this@PhotoGallery).load(photo).into(image)
            image.setOnClickListener {
                startActivity(Intent(activity, FullScreenImage::class.java).putExtra("ImagePath", photo.absolutePath))
            }
            view.findViewById<View>(R.id.fancam_share).setOnClickListener { share(photo) }
            return view
        }
    }

    companion object {
        /** Where PhotoAddSticker saves the photos: files/fancam, as res/xml/fancam_paths.xml shares it. */
        fun folder(context: Context) = File(context.filesDir, "fancam")
    }
}
