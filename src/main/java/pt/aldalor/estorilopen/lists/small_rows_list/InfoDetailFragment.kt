/*
 * Builds the detail screen for one info entry, loaded from the database by the "id" argument, with
 * the "theme" argument kept alongside it. onCreateView loads the item and theme, then hands the
 * inflated view to the inherited setLayout. The overridden setContent and setBottomButtons each
 * call the base version first and then add the author, title, subtitle, likes and video button.
 * Both overrides cast the stored item to InfoItem.
 */
package pt.aldalor.estorilopen.lists.small_rows_list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import java.sql.SQLException
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.main_menu.VIDEO_LINK

class InfoDetailFragment : DetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        if (container == null) {
            return null
        }
        val rootView = inflater.inflate(R.layout.detail_view, container, false)
        try {
            // Without arguments no view is returned at all, and the inflated rootView is dropped.
            val arguments = arguments ?: return null
            val id         = arguments.getInt("id")
            val themeName  = arguments.getString("theme")
            theme         = themeName as String
            item          = App.instance.database.infoDao.queryForId(id) as Item

            // An entry opened from the notifications list takes its own category as theme instead
            // of the notifications label.
            if (theme == getString(R.string.notifications) && item is InfoItem) {
                theme = (item as InfoItem).getCategory()
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        setLayout(rootView, activity!!)

        return rootView
    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)
        val item = this.item as InfoItem

        val authorView   : TextView   = rootView.findViewById(R.id.author) as TextView
        // The author comes from the "Autor" key of the stored options; when it is absent the
        // author view keeps its layout text.
        val authorString : String?    = Utils.getValueFrom(item.optionsStored, "Autor")
        if (authorString != null) {
            val formatted : String = String.format(resources.getString(R.string.by_author), authorString)
            authorView.setText(formatted)
        }

        val titleView = rootView.findViewById(R.id.title_main) as TextView
        if (item.isShowTitle) {
            titleView.setText(item.title)
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE

            // With the title hidden, the date row gets a 10 dp bottom margin converted to pixels;
            // its own layout params are edited and set back on the same view.
            var parent   : View                    = rootView.findViewById(R.id.date_parent) as LinearLayout
            var params   : RelativeLayout.LayoutParams = parent.layoutParams as RelativeLayout.LayoutParams
            params.bottomMargin                    = Utils.dpToPx(10, activity)
            var parentDate : View = rootView.findViewById(R.id.date_parent) as LinearLayout
            parentDate.layoutParams = params
        }

        // Subtitle
        var subtitle                 = if (App.instance.preferences.getString("Language", "pt") == "pt")
            Utils.getValueFrom(item.optionsStored, "Subtitle")
            else
            Utils.getValueFrom(item.optionsStored, "Subtitle_EN")
        var subtitleTextView : TextView = rootView.findViewById(R.id.text_credits) as TextView

        // The subtitle key follows the "Language" preference, which defaults to "pt": "pt" reads
        // "Subtitle" and any other value reads "Subtitle_EN". A null or empty result hides the
        // text view.
        if (subtitle == null || subtitle.count() == 0) {
            subtitleTextView.visibility = View.GONE
        } else {
            subtitleTextView.setText(subtitle)
            subtitleTextView.visibility = View.VISIBLE
        }

        // Likes
        App.instance.database.lookupFirstImageFor(item)
        var likesIcon : ImageView     = rootView.findViewById(R.id.likes_icon) as ImageView
        var likesNum  : TextView = rootView.findViewById(R.id.number_likes) as TextView
        // The filled heart is set only when the user already likes the item, otherwise the
        // layout's icon stays.
        if (Utils.userLikesItem(item)) {
            likesIcon.setImageResource(R.drawable.baseline_favorite_24px)
        }
        likesNum.setText(item.getLikes().toString())
        (likesIcon.getParent() as View).setOnClickListener(object : View.OnClickListener {
            // The listener sits on the icon's parent, so the whole likes area is tappable, and
            // likeItem gets both views so it can update the icon and the count.
            override fun onClick(v: View) {
                Utils.likeItem(this@InfoDetailFragment, likesIcon, likesNum, item)
            }
        })
    }

    override fun setBottomButtons(rootView: View) {
        super.setBottomButtons(rootView)
        var item = this.item as InfoItem

        Utils.startYoutubeWithFullscreenOption(
            activity!!,
            item,
            rootView.findViewById(R.id.video_button_icon) as ImageView,
            rootView.findViewById(R.id.video_button) as View,
            VIDEO_LINK
        )
    }
}
