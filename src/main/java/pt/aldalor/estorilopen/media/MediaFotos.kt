/*
 * Builds the photos tab from the local database. It loads MEDIA_THEME info items ordered by
 * orderValue, keeps those whose subcategory title is "Fotos", and fills a vertical container. The
 * first kept item fills a header block already in the layout, and each later item gets an inflated
 * row appended below it. An empty result shows a no-content placeholder instead. Tapping the
 * header or a row opens an ImageGrid for that item through MainActivity.
 */
package pt.aldalor.estorilopen.media

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.sql.SQLException

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.photos.gallery.ImageGrid
import pt.aldalor.estorilopen.requireView

class MediaFotos : Fragment() {

    private val itemsNew = ArrayList<InfoItem>()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fotos_tabs_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clearing both the container and itemsNew first stops a second onViewCreated on the same
        // instance from duplicating rows or items.
        requireView().findViewById<LinearLayout>(R.id.child_container_fotos).removeAllViews()
        itemsNew.clear()
        val infoItems = App.getInstance().database.getInfoItemsFiltered("category", MEDIA_THEME, DBHelper.NO_LIMIT, "orderValue", true)

        for (item in infoItems) {
            // Items without a subcategory are skipped, and the title match is exact and
            // case-sensitive.
            if (item.subCategoryItem != null) {
                val subCat = item.subCategoryItem

                if (subCat!!.title == "Fotos") {
                    itemsNew.add(item)
                }
            }
        }

        if (itemsNew.isEmpty()) {
            val noContent = layoutInflater.inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace(activity!!, noContent)
            // The placeholder is sized to fill the whole container.
            noContent.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)
            requireView().findViewById<LinearLayout>(R.id.child_container_fotos).addView(noContent)
        } else for (i in itemsNew.indices) {
            val row = layoutInflater.inflate(R.layout.listview_item, null)
            val infoItem = itemsNew[i]

            // Index 0 fills the header block from the fragment layout rather than a row; for
            // example, three matches give the header plus two appended rows.
            if (i == 0) {

                val layoutItemVideo = view.findViewById(R.id.layout_item_video) as LinearLayout
                // The header block is made visible only here, so with no matches it keeps whatever
                // visibility the layout gives it.
                layoutItemVideo.visibility = View.VISIBLE

                val dateTxt = (view.findViewById(R.id.date) as TextView)
                dateTxt.text = infoItem.formatedDate
                dateTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_big_more))
                requireView().findViewById<TextView>(R.id.title).text = infoItem.title
                var thumbnailView: ImageView? = null

                try {
                    thumbnailView = view.findViewById(R.id.picture_fotos) as ImageView
                    // An SQLException from filling the image is printed and swallowed, so the
                    // title, date and click handler are still set up.
                    Utils.fillImageView(this@MediaFotos, thumbnailView, infoItem, false, false, false)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }

                requireView().findViewById<LinearLayout>(R.id.layout_item).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val extra = Bundle()
                        // The target receives the localized photos label plus the item title under
                        // TITLE, and the item id under ITEM_ID.
                        extra.putString("TITLE", getString(R.string.fotos) + " " + infoItem.title)
                        extra.putInt("ITEM_ID", infoItem.id)
                        val imageGrid = ImageGrid()
                        imageGrid.arguments = extra
                        (activity as MainActivity).performTransaction(imageGrid)
                    }
                })

            } else {

                val dateTxt = (row.findViewById(R.id.date) as TextView)
                dateTxt.text = infoItem.formatedDate
                dateTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_big_more))
                row.findViewById<TextView>(R.id.title).text = infoItem.title
                // INVISIBLE hides the subtitle but keeps its space in the row, unlike GONE.
                row.findViewById<TextView>(R.id.subtitle).visibility = View.INVISIBLE
                var thumbnailView: ImageView? = null
                try {
                    thumbnailView = row.findViewById(R.id.image) as ImageView
                    Utils.fillImageView(this@MediaFotos, thumbnailView, infoItem, false, false, false)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }

                row.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val extra = Bundle()
                        extra.putString("TITLE", getString(R.string.fotos) + " " + infoItem.title)
                        extra.putInt("ITEM_ID", infoItem.id)
                        val imageGrid = ImageGrid()
                        imageGrid.arguments = extra
                        (activity as MainActivity).performTransaction(imageGrid)
                    }
                })

                // Rows are appended in query order, below the header.
                requireView().findViewById<LinearLayout>(R.id.child_container_fotos).addView(row)
            }
        }
    }
}
