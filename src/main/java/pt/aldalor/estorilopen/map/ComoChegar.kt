/*
 * Builds the "how to get there" tab from local info items whose category matches COMOCHEGAR_THEME,
 * sorted by orderValue, with no count limit. The first item fills the fixed header: title, map web
 * view and a directions button. Each later item becomes its own row in child_container_map. When
 * no items match, a no-content view takes the place of the rows.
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
import android.widget.LinearLayout
import android.widget.TextView

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.requireView

class ComoChegar : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.map_tabs_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The container is cleared first, so a re-created view does not keep rows from an earlier
        // build.
        requireView().findViewById<LinearLayout>(R.id.child_container_map).removeAllViews()

        val items = App.instance.database.getInfoItemsFiltered("category", COMOCHEGAR_THEME, DBHelper.NO_LIMIT, "orderValue", true)

        if (items.isEmpty()) {
            val tempView = layoutInflater.inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace(activity!!, tempView)
            tempView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            requireView().findViewById<LinearLayout>(R.id.child_container_map).addView(tempView)
        } else {
            for (index in items.indices) {
                val tempView = layoutInflater.inflate(R.layout.listview_item_tab_map, null)
                val item = items[index]

                // Only the first item fills the header views of the fragment's own layout. Every
                // other item is added as a row.
                if (index == 0) {
                    requireView().findViewById<TextView>(R.id.titlemain).text = item.title
                    Utils.setWebviewNoPadding(requireView().findViewById<WebView>(R.id.webmap), item)

                    // When the CoordMorada option is null or empty, the directions button is
                    // hidden instead of getting a listener.
                    if (Utils.getValueFrom(item.optionsStored, "CoordMorada").isNullOrEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.bt_como_chegar).visibility = View.GONE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.bt_como_chegar).setOnClickListener {
                            // CoordMorada holds latitude and longitude separated by "|". For
                            // example, "38.70|-9.39" splits into ["38.70", "-9.39"] and becomes
                            // geo:38.70,-9.39.
                            val ll = Utils.getValueFrom(item.optionsStored, "CoordMorada").toString().split("|")

                            val gmmIntentUri = Uri.parse("geo:" + ll[0] + "," + ll[1])
                            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                            // setPackage sends the geo intent only to the Google Maps app rather
                            // than offering a chooser.
                            mapIntent.setPackage("com.google.android.apps.maps")
                            startActivity(mapIntent)
                        }
                    }
                } else {
                    tempView.findViewById<TextView>(R.id.title).text = item.title
                    Utils.setWebviewNoPadding(tempView.findViewById<WebView>(R.id.web), item)

                    Utils.getValueFrom(item.optionsStored, "Subtitle")

                    requireView().findViewById<LinearLayout>(R.id.child_container_map).addView(tempView)
                }
            }
        }
    }
}
