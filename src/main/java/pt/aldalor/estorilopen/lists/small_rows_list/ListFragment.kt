/*
 * Shows a list of items, either as highlight rows or as ordered rows, and opens a detail screen
 * for the tapped row through MainActivity.performTransaction. newInstance puts the items, theme
 * and subcategory into fields. onSaveInstanceState writes them to the bundle and onCreateView
 * reads them back, so a recreated fragment gets its data from saved state. The theme string picks
 * the adapter, the divider style, whether the search box is shown and which detail fragment a tap
 * opens. When search is on, each text change runs OrderAdapter's filter, which matches titles
 * ignoring case and accents and shows only the matches.
 */
package pt.aldalor.estorilopen.lists.small_rows_list

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import java.sql.SQLException
import java.text.Collator
import java.text.Normalizer
import java.util.ArrayList
import java.util.regex.Pattern

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.classification.Participant
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.BuildConfig
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.calendar.CalendarDetailFragment
import pt.aldalor.estorilopen.main_menu.PLAYERS_THEME

class ListFragment : android.support.v4.app.ListFragment() {

    /**
     * Holds Participant objects for the players theme and Item objects otherwise. It is saved
     * through an unchecked cast to a Parcelable ArrayList, so it has to be an ArrayList of
     * Parcelable elements for saving to work.
     */
    private var items: List<*>? = null
    /**
     * Compared against literal strings, string resources and PLAYERS_THEME to choose the adapter,
     * the dividers, the search box and the detail fragment.
     */
    private var theme: String? = null
    private var subcategory: String? = null
    /**
     * Assigned in onCreateView and used later by the click handler and by HighlightsAdapter for dp
     * conversion.
     */
    private var activity: MainActivity? = null
    /**
     * Set only when the search box is shown, so a non-null value is how onListItemClick knows to
     * hide the keyboard.
     */
    private var editText: EditText? = null


    fun getSubcategory(): String? {
        return subcategory
    }

    fun setSubcategory(subcategory: String?) {
        this.subcategory = subcategory
    }

    /**
     * Keeps the reference as given. It is called only from newInstance, before the fragment has a
     * view.
     */
    private fun setArrayItemInfo(itemInfo: ArrayList<*>?) {
        items = itemInfo
    }

    private fun setTheme(theme: String) {
        this.theme = theme
    }

    /**
     * The keys written here must match the ones read in onCreateView, or a recreated fragment
     * comes back with no items and no theme.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList("ITEMS", items as ArrayList<Parcelable>?)
        outState.putString("THEME", theme)
        outState.putString("SUBCATEGORY", subcategory)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container there is no view to build, so no adapter is set and activity stays
        // unassigned.
        if (container == null) {
            return null
        }

        val view = inflater.inflate(R.layout.listview, container, false)

        activity = getActivity() as MainActivity

        // Items, theme and subcategory are restored from saved state.
        if (savedInstanceState != null) {
            // A fragment recreated by the system starts with empty fields, because newInstance is
            // not called again, so the bundle is the only source of its data.
            items = savedInstanceState.getParcelableArrayList<Parcelable>("ITEMS")
            theme = savedInstanceState.getString("THEME")
            subcategory = savedInstanceState.getString("SUBCATEGORY")
        }

        // Replaces a missing list with an empty one so both adapters and the size log never see
        // null.
        if (items == null)
            items = ArrayList<Any>()

        Log.d("LISTA", "SIze: " + items!!.size)
        // A null theme leaves the list without an adapter, so it shows no rows.
        if (theme != null) {
            val adapter: ListAdapter

            // Compared with a localized resource string, so the highlights layout follows the
            // current language's label.
            if (theme == getString(R.string.highlights_label)) {
                adapter = HighlightsAdapter(activity!!, items!!)
            } else {
                adapter = OrderAdapter(activity!!, items!!)
            }
            listAdapter = adapter

        }
        val searchLayout = view.findViewById<LinearLayout>(R.id.search_layout)
        // Search is shown only when the build flag is on and the theme is exactly "Contactos".
        // Otherwise the box is removed from the layout and editText stays null.
        if (BuildConfig.SEARCH_LISTVIEW_ACTIVE && theme == "Contactos") {
            searchLayout.visibility = View.VISIBLE
            editText = view.findViewById<EditText>(R.id.inputSearch)

            editText!!.addTextChangedListener(object : TextWatcher {

                // Every keystroke refilters from the full list. Filter does the matching off the
                // UI thread and then publishes the result on the UI thread.
                override fun onTextChanged(cs: CharSequence, start: Int, before: Int, count: Int) {
                    val listView = getListView()
                    val adapter = listView.adapter as OrderAdapter
                    adapter.filter.filter(cs.toString())
                }

                override fun beforeTextChanged(cs: CharSequence, start: Int, count: Int,
                                               after: Int) {
                }

                override fun afterTextChanged(editable: Editable) {
                }
            })
        } else {
            searchLayout.visibility = View.GONE
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Classificação gets 5dp dividers, Oradores gets transparent 5dp gaps, highlights keeps
        // the layout's divider, and every other theme gets no divider.
        if (theme == "Classificação") {

            getListView().dividerHeight = Utils.dpToPx(5, getActivity())
        } else if (theme == "Oradores") {

            getListView().divider = ColorDrawable(Color.TRANSPARENT)

            getListView().dividerHeight = Utils.dpToPx(5, getActivity())
        } else if (theme != getString(R.string.highlights_label))
            getListView().dividerHeight = 0

        // the window does not resize this list for the soft keyboard
        getListView().isScrollContainer = false

        super.onActivityCreated(savedInstanceState)
    }

    /**
     * The item is read from the adapter at the tapped position, so after a search the position
     * refers to the filtered list, not to the full one.
     */
    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        if (editText != null) {
            val imm = getActivity()!!
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editText!!.getWindowToken(), 0)
        }
        // Player rows hold Participant objects and every other theme holds Item objects. Both pass
        // their id and the theme to the detail screen.
        if (theme == PLAYERS_THEME) {
            val args = Bundle()

            val item = listView.adapter.getItem(position) as Participant
            args.putInt("id", item.id)
            args.putString("theme", theme)

            val playerDetailFragment = PlayerDetailFragment()
            playerDetailFragment.setArguments(args)
            activity!!.performTransaction(playerDetailFragment)
        } else {
            val args = Bundle()

            val item = listView.adapter.getItem(position) as Item
            args.putInt("id", item.id)
            args.putString("theme", theme)

            val itemDetailFragment: DetailFragment
            // A CalendarItem opens CalendarDetailFragment and any other Item opens
            // InfoDetailFragment. Both receive the same "id" and "theme" arguments.
            if (item is CalendarItem) {
                itemDetailFragment = CalendarDetailFragment()
            } else
                itemDetailFragment = InfoDetailFragment()

            itemDetailFragment.setArguments(args)
            activity!!.performTransaction(itemDetailFragment)
        }
    }

    /**
     * The private setter that newInstance uses to store the subcategory.
     */
    private fun setSubCategory(subcategory: String?) {
        this.subcategory = subcategory
    }

    /**
     * Renders the highlights layout with no filtering. Nothing in this class reassigns the shown
     * list, so it stays the list it was built with.
     */
    inner class HighlightsAdapter(private val context: Context, private val itemsAdaptor: List<*>) : BaseAdapter() {
        private var itemsAdaptorFiltered: List<*>?

        init {
            itemsAdaptorFiltered = itemsAdaptor
        }

        override fun getCount(): Int {
            return itemsAdaptorFiltered?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return itemsAdaptorFiltered?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Recycled rows keep the state of the previous row, so the title visibility, the date
         * margin and the likes visibility are set again on every call.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var vi: View? = convertView
            if (convertView == null)
                vi = LayoutInflater.from(context).inflate(R.layout.listview_item_highlight, parent, false)

            val item = getItem(position) as Item

            try {
                Utils.fillImageView(this@ListFragment, vi!!.findViewById<View>(R.id.image) as ImageView, item, false, false, false)
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            val title = vi!!.findViewById<TextView>(R.id.title)
            // A recycled row whose title was hidden gets the layout's margin back.
            val dateParams = vi.findViewById<LinearLayout>(R.id.date_parent).layoutParams as RelativeLayout.LayoutParams
            // Resets the margin first, so that only rows with a hidden title keep the extra space
            // added below.
            dateParams.bottomMargin = 0
            vi.findViewById<LinearLayout>(R.id.date_parent).layoutParams = dateParams

            if (item is InfoItem) {
                val infoItem = item
                if (infoItem.isShowTitle) {
                    title.text = infoItem.title
                    title.visibility = View.VISIBLE
                } else {
                    title.visibility = View.GONE
                    val date_parent = vi.findViewById<LinearLayout>(R.id.date_parent)
                    val layoutParams = date_parent.layoutParams as RelativeLayout.LayoutParams
                    // When an InfoItem hides its title, a 10dp bottom margin is added under the
                    // date row.
                    layoutParams.bottomMargin = Utils.dpToPx(10, activity)
                    vi.findViewById<LinearLayout>(R.id.date_parent).layoutParams = layoutParams
                }
            } else {
                title.text = item.title
                title.visibility = View.VISIBLE
            }

            val date = vi.findViewById<TextView>(R.id.date)
            date.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))
            date.text = item.formatedDate

            val like_icon = vi.findViewById<ImageView>(R.id.likes_icon)
            val likes = vi.findViewById<TextView>(R.id.likes)
            // Likes are shown only for InfoItem and CalendarItem. The icon is full when the user
            // likes the item and an outline otherwise.
            if (item is InfoItem || item is CalendarItem) {
                like_icon.visibility = View.VISIBLE
                likes.visibility = View.VISIBLE
                if (Utils.userLikesItem(item)) {
                    like_icon.setImageResource(R.drawable.baseline_favorite_24px)
                } else {
                    like_icon.setImageResource(R.drawable.baseline_favorite_border_24px)
                }
                if (item is CalendarItem)
                    likes.text = item.likes.toString()
                else if (item is InfoItem)
                    likes.text = item.likes.toString()
            } else {
                like_icon.visibility = View.GONE
                likes.visibility = View.GONE
            }

            return vi
        }
    }

    /**
     * Keeps the full list in itemsAdaptor and shows itemsAdaptorFiltered. Search only changes the
     * shown list; the full list is never changed.
     */
    inner class OrderAdapter(private val context: Context, private val itemsAdaptor: List<*>) : BaseAdapter(), Filterable {
        private var itemsAdaptorFiltered: List<*>?

        private var directoryFilter: DirectoryFilter? = null

        init {
            itemsAdaptorFiltered = itemsAdaptor
            // Reading the property calls getFilter, which creates the DirectoryFilter as soon as
            // the adapter is built.
            filter
        }

        override fun getCount(): Int {
            return itemsAdaptorFiltered?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return itemsAdaptorFiltered?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Builds one DirectoryFilter on first use and returns that same instance on every later
         * call.
         */
        override fun getFilter(): Filter {
            if (directoryFilter == null) {
                directoryFilter = DirectoryFilter()
            }

            return directoryFilter as DirectoryFilter
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var vi: View? = convertView
            // The theme does not change for the life of the fragment, so a recycled view always
            // comes from the same layout as the one needed here.
            if (theme == PLAYERS_THEME) {
                if (convertView == null)
                    vi = LayoutInflater.from(context).inflate(R.layout.listview_item_player, parent, false)

                val item = getItem(position) as Participant
                try {
                    Utils.fillImageView(this@ListFragment, vi!!.findViewById<View>(R.id.image) as ImageView, item, false, false, false)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }


                val title = vi!!.findViewById<TextView>(R.id.name_player)
                title.text = item.name
                if (item.name != null) {
                    // Splits the name on spaces. "Ana Silva" becomes "Ana\nSilva", and "Ana Maria
                    // Silva" is overwritten below as "Ana Maria\nSilva". With four or more words,
                    // only the first two are shown, as in the two-word case.
                    val names = item.name!!.split(" ")
                    if (names.size == 1) {
                        vi.findViewById<TextView>(R.id.name_player).text = names[0]
                    } else {
                        vi.findViewById<TextView>(R.id.name_player).text = names[0] + "\n" + names[1]
                    }
                    if (names.size == 3) {
                        vi.findViewById<TextView>(R.id.name_player).text = names[0] + " " + names[1] + "\n" + names[2]
                    }
                }

                if (item.country != null)
                    vi.findViewById<TextView>(R.id.nationality).text = item.country
                if (item.frontal != null)
                    // The value goes through toInt before it becomes text, so the ranking is
                    // printed as an integer.
                    vi.findViewById<TextView>(R.id.number_ranking).text = item.frontal!!.toInt().toString()

            } else {
                if (convertView == null) {
                    vi = LayoutInflater.from(context).inflate(R.layout.listview_item, parent, false)
                }
                val item = getItem(position) as Item
                try {
                    Utils.fillImageView(this@ListFragment, vi!!.findViewById<View>(R.id.image) as ImageView, item, false, false, false)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }


                val title = vi!!.findViewById<TextView>(R.id.title)
                title.text = item.title

                // Non-player rows are cast to InfoItem. The subtitle key is "Subtitle" when the
                // Language preference is "pt" or unset, and "Subtitle_EN" for any other value.
                val subTitle: CharSequence? = Utils.getValueFrom((item as InfoItem).optionsStored,
                        if (App.instance.preferences.getString("Language", "pt") == "pt")
                            "Subtitle"
                        else
                            "Subtitle_EN")
                // INVISIBLE rather than GONE keeps the subtitle's space, so rows with and without
                // a subtitle are laid out the same way.
                if (subTitle == null || subTitle.isEmpty())
                    vi.findViewById<TextView>(R.id.subtitle).visibility = View.INVISIBLE
                else {
                    vi.findViewById<TextView>(R.id.subtitle).text = subTitle
                    vi.findViewById<TextView>(R.id.subtitle).visibility = View.VISIBLE
                }

                vi.findViewById<TextView>(R.id.date).text = item.formatedDate

                if (item is InfoItem || item is CalendarItem) {
                    vi.findViewById<TextView>(R.id.likes).text = "" + item.likes.toString()
                }
            }

            return vi
        }

        /**
         * Matches the search text against item titles, ignoring case and accents. Titles must not
         * be null, because each one is read with !!.
         */
        private inner class DirectoryFilter : Filter() {
            private val ACCENTS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")

            internal fun containsIgnoreCaseAndAccents(
                    haystack: String,
                    needle: String): Boolean {

                // Both sides are normalized the same way. For example, the search "ESTÓ" becomes
                // "esto", which is then found inside "estoril".
                val haystackNoAccent = removeAccents(haystack).toLowerCase()
                val needleNoAccent = removeAccents(needle).toLowerCase()

                return haystackNoAccent.contains(needleNoAccent)
            }

            internal fun removeAccents(string: String): String {
                // NFD splits an accented letter into its base letter and a combining mark, and the
                // pattern then removes those marks. For example, "ó" becomes "o".
                val nfdString = Normalizer.normalize(string, Normalizer.Form.NFD)
                return ACCENTS_PATTERN.matcher(nfdString).replaceAll("")
            }

            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                val results = Filter.FilterResults()
                val collator = Collator.getInstance()
                collator.setStrength(Collator.PRIMARY)

                // A null or empty search returns the full original list, so clearing the box shows
                // every row again.
                if (constraint != null && constraint.length > 0) {

                    val list_filtered = ArrayList<Any>()

                    // Always filters the full list, not the previous result, so deleting
                    // characters widens the result again.
                    for (item in itemsAdaptor) {
                        val substring = (item as Item).title!!

                        if (containsIgnoreCaseAndAccents(substring, constraint.toString())) {
                            list_filtered.add(item)
                        }

                    }

                    results.count = list_filtered.size
                    results.values = list_filtered

                } else {
                    results.count = itemsAdaptor.size
                    results.values = itemsAdaptor
                }

                return results
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // Replaces the shown list with the filter result, and the notify call makes the
                // list view ask for the count and rows again.
                itemsAdaptorFiltered = filterResults.values as ArrayList<*>
                notifyDataSetChanged()
            }
        }
    }

    companion object {

        /**
         * These values are held in fields, not in fragment arguments, and come back from saved
         * state.
         */
        fun newInstance(itemInfo: ArrayList<*>?, theme: String, subcategory: String?): ListFragment {
            // The values are set in fields, not as arguments, and survive recreation only through
            // onSaveInstanceState.
            val listFragment = ListFragment()
            listFragment.setTheme(theme)
            listFragment.setArrayItemInfo(itemInfo)
            listFragment.setSubCategory(subcategory)

            return listFragment
        }

        /**
         * Same as the three-argument form, except that the subcategory is left null.
         */
        fun newInstance(itemInfo: ArrayList<*>, theme: String): ListFragment {
            val list = ListFragment()
            list.setTheme(theme)

            list.setArrayItemInfo(itemInfo)

            return list
        }
    }
}
