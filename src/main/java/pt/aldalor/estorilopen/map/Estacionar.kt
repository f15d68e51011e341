/*
 * Lists parking points of interest from the local database, asking for at most MAX_RESULTS of
 * them. Each point becomes a row with a title, a web view of its content and a button that opens
 * the point's coordinates in Google Maps. When the database returns none, a full-size no-content
 * view is shown instead.
 */
package pt.aldalor.estorilopen.map

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.requireView

class Estacionar : Fragment() {

    /**
     * Upper bound passed to getPOIs, so at most 100 rows are built.
     */
    private val MAX_RESULTS = 100L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.map_tabs_container_parking, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The container is cleared so that rebuilding the view does not duplicate rows.
        requireView().findViewById<LinearLayout>(R.id.child_container_map).removeAllViews()

        val items = App.instance.database.getPOIs(MAX_RESULTS)

        if (items.isEmpty()) {
            val tempView = layoutInflater.inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace(activity!!, tempView)
            tempView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            requireView().findViewById<LinearLayout>(R.id.child_container_map).addView(tempView)
        } else {
            for (index in items.indices) {
                val tempView = layoutInflater.inflate(R.layout.listview_item_tab_map_parking, null)
                val item = items[index]

                tempView.findViewById<TextView>(R.id.title).text = item.title
                Utils.setWebviewNoPadding(tempView.findViewById<WebView>(R.id.web), item)

                tempView.findViewById<ImageView>(R.id.button_parking).setOnClickListener {
                    // The URI is built straight from the item's coordinates; latitude 38.7 and
                    // longitude -9.4 give geo:38.7,-9.4.
                    val gmmIntentUri = Uri.parse("geo:" + item.latitude + "," + item.longitude)
                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                    // Restricting the intent to the Google Maps package opens that app directly,
                    // without a chooser.
                    mapIntent.setPackage("com.google.android.apps.maps")
                    startActivity(mapIntent)
                }

                requireView().findViewById<LinearLayout>(R.id.child_container_map).addView(tempView)
            }
        }
    }
}
