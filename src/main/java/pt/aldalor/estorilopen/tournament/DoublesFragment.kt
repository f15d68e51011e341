/*
 * Builds the doubles tournament page from the local database: the subcategory stored under theme
 * "Torneio" and title "Pares" supplies info items. Each item becomes a bold title followed by a
 * WebView, both created in code and appended to the layout container of fragment_doubles, so page
 * order follows each item's orderValue. Content is built once per onCreateView, so a recreated
 * view reads it from the database again.
 */
package pt.aldalor.estorilopen.tournament

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class DoublesFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_doubles, container, false)

        // The view was just inflated, so the appended views start from an empty container and
        // never duplicate.
        setContent(rootView)
        return rootView
    }

    fun setContent(rootView: View) {
        val layout = rootView.findViewById<LinearLayout>(R.id.layout)

        // Expects at least one matching subcategory; only the first is read and any others are
        // ignored.
        var subCategoryItems = App.instance.database.getSubcategoryDaoThemeAndTitleFiltered("Torneio", "Pares")
        subCategoryItems[0].let { subCategoryItem ->
            for (info in subCategoryItem.infosStored.sortedWith(compareBy { it.orderValue })) {
                val title = info.title
                addTitle(rootView, title, layout)

                addWebview(rootView, info, layout)
            }
        }
    }

    private fun addTitle(rootView: View, text: String, layout: LinearLayout) {
        val typeface = ResourcesCompat.getFont(context!!.applicationContext, R.font.brauerneue_bolditalic)
        val titleView = TextView(activity)
        titleView.textSize = 26f
        titleView.typeface = typeface
        titleView.text = text
        titleView.setTextColor(Color.BLACK)

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // A 16 dp bottom margin, converted by Utils.dpToPx, separates each title from its WebView.
        params.setMargins(0,0,0,Utils.dpToPx(16, context))
        titleView.layoutParams = params

        layout.addView(titleView)
    }

    private fun addWebview(rootView: View, info: InfoItem, layout: LinearLayout) {
        val typeface = ResourcesCompat.getFont(context!!.applicationContext, R.font.ubuntucondensed_regular)
        val webView = WebView(activity)

        // Utils.setWebviewNoPadding fills the view from the info item; the transparent background
        // lets the container's background show through.
        Utils.setWebviewNoPadding(webView, info)
        webView.setBackgroundColor(Color.TRANSPARENT)

        layout.addView(webView)
    }
}
