/*
 * Shows one interest point in detail. onCreateView reads an id and a theme from the fragment
 * arguments, loads the point through the interest point DAO, and makes the arrow image open the
 * point's coordinates in a maps app. setLayout then builds the themed navigation bar, attaches a
 * scroll listener that fades the top bar, loads the web view, and calls setContent to fill in the
 * title and image. The item and theme fields are set before setLayout runs, because every later
 * step reads them.
 */
package pt.aldalor.estorilopen.map

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

class MapDetailFragment: Fragment(){

    protected lateinit var item : InterestPoint
    protected lateinit var theme: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) return null
        val rootView = inflater.inflate(R.layout.detail_view_map, container, false)
        try {
            val args = arguments ?: return null
            val id = args.getInt("id")
            theme = args.getString("theme")
            item = App.instance.database.interestPointsDao.queryForId(id)
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        // Opens the point in Google Maps
        rootView.findViewById<ImageView>(R.id.map_arrow).setOnClickListener{
            // Builds a geo URI from the stored coordinates, so latitude 38.7 and longitude -9.4
            // give geo:38.7,-9.4.
            val gmmIntentUri = Uri.parse("geo:" + item.latitude + "," + item.longitude)

            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            // Setting the package sends the intent to that one maps app instead of letting the
            // system choose a handler.
            mapIntent.`package` = "com.google.android.apps.maps"
            startActivity(mapIntent)
        }

        setLayout(rootView, activity!!)
        return rootView
    }

    fun setContent(rootView: View){
        val textV = rootView.findViewById<View>(R.id.title_main) as TextView
        textV.text = item.title
        textV.visibility = View.VISIBLE
        try {
            Utils.fillImageView(this@MapDetailFragment, rootView.findViewById<View>(R.id.map_point_image) as ImageView,
                    item, true, true, false)
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    protected fun setLayout(v: View, activity: Activity) {
        Utils.navigationBar(v, theme, activity)
        val scrollView = v.findViewById<ScrollView>(R.id.scroll_view_list)

        // Fades the top bar in as the content scrolls past the image
        val listener = ViewTreeObserver.OnScrollChangedListener {
            // Skips the update once the fragment is detached, because resources can't be read
            // then.
            if (isAdded) {
                val scrollViewY = scrollView.scrollY.toFloat()
                val imageHeight = resources.getDimension(R.dimen.slider_height_small)
                        .toInt() + 50
                // The fade distance is the small slider height plus 50 pixels. With a 200-pixel
                // dimension that is 250, so scrollY 125 gives alpha 0.5, any scrollY past 250
                // stays at 1, and a negative overscroll gives 0.
                val scrolled = Math.min(Math.max(scrollViewY.toInt(), 0), imageHeight)
                val alpha = scrolled.toFloat() / imageHeight
                Utils.changeTopBarBgAlpha(v, alpha)

            }
        }
        scrollView.viewTreeObserver.addOnScrollChangedListener(listener)
        val web = v.findViewById<WebView>(R.id.web)
        Utils.setWebviewNoPadding(web, item)

        setContent(v)
    }
}
