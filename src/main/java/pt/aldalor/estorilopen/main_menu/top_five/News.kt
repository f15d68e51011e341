/*
 * Fills the main-menu news preview from the local database each time the view is created. It asks
 * getInfoItemsFiltered for items of category NEWS_THEME, passing MAX_ELEMENTS and the createdOn
 * column, and inflates one row per result. A final "see more" row leads to the full news screen
 * through MainActivity.goToNews. If the query returns nothing, a single no-content view fills the
 * container instead and no "see more" row is added.
 */
package pt.aldalor.estorilopen.main_menu.top_five

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import java.sql.SQLException

import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.main_menu.MAX_ELEMENTS
import pt.aldalor.estorilopen.main_menu.NEWS_THEME
import pt.aldalor.estorilopen.main_menu.SUBTITLE
import pt.aldalor.estorilopen.main_menu.SUBTITLE_EN

class News : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.top_five_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cleared first so rows do not pile up if this runs again on the same view.
        view.findViewById<LinearLayout>(R.id.child_container).removeAllViews()

        var child: View

        val filteredList = App.instance.database.getInfoItemsFiltered("category", NEWS_THEME, MAX_ELEMENTS, "createdOn", false)

        if (filteredList.isEmpty()) {
            child = layoutInflater.inflate(R.layout.layout_no_content_available, null)
           // The no-content view gets the same left spacing helper as the other previews before it
           // is stretched to fill the container.
           Utils.setContentWithLeftSpace((activity as Activity), child)

            child.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            view.findViewById<LinearLayout>(R.id.child_container).addView(child)
        } else {

            for (i in 0..filteredList.size - 1) {

                val item = filteredList[i]

                child = layoutInflater.inflate(R.layout.listview_item, null)

                try {
                    // An SQLException while filling the image is only logged, so the row still
                    // shows its text fields.
                    Utils.fillImageView(this, child.findViewById(R.id.image), item, false, false, false) //Fill normal Image

                } catch (e: SQLException) {
                    e.printStackTrace()
                }

                val title = child.findViewById<TextView>(R.id.title)
                title!!.text = item.title

                // The subtitle is read from the item's stored options under the key for the
                // current language. A Language of "pt", or no stored Language, uses SUBTITLE; any
                // other value uses SUBTITLE_EN.
                val subtitle: CharSequence? = Utils.getValueFrom(item.optionsStored, if (App.instance.preferences.getString("Language", "pt") == "pt") SUBTITLE else SUBTITLE_EN)

                // INVISIBLE rather than GONE keeps the subtitle's space, so rows with and without
                // one keep the same height.
                if (subtitle == null || subtitle.isEmpty()) {
                    val subtitleView = child.findViewById<TextView>(R.id.subtitle)
                    subtitleView.visibility = View.INVISIBLE

                } else {
                    val subtitleView = child.findViewById<TextView>(R.id.subtitle)
                    subtitleView.text = subtitle

                    val subtitleViewInvisible = child.findViewById<TextView>(R.id.subtitle)
                    subtitleViewInvisible.visibility = View.VISIBLE
                }

                val likesTotal = child.findViewById<TextView>(R.id.likes)
                likesTotal.text = item.likes.toString()

                val dateCreated = child.findViewById<TextView>(R.id.date)
                dateCreated.text = item.formatedDate

                // Each iteration captures its own item, so every row opens the detail screen for
                // the news it shows.
                child.setOnClickListener {
                    Utils.startDetailFragment(activity as MainActivity, item, NEWS_THEME)
                }

                view.findViewById<LinearLayout>(R.id.child_container).addView(child)
            }
            child = layoutInflater.inflate(R.layout.layout_see_more, null)
            child.setOnClickListener {
                (activity as MainActivity).goToNews() // GOTO NEWS
            }
            view.findViewById<LinearLayout>(R.id.child_container).addView(child)
        }
    }
}
