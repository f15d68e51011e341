/*
 * Shows the ratings that users have given to one item and lets the signed-in user set or clear
 * their own star rating. When the view is created, and again on each swipe-to-refresh,
 * performUpdates asks the back office for the item's ratings, using either the info or the agenda
 * endpoint depending on the Is_Info argument. It puts the current user's rating in the top bar and
 * lists everyone else's through OrderAdapter. Star taps in the top bar go to UpdatedRating, which
 * posts the new value. The field active is false while a request is in flight and decides whether
 * star taps are wired up at all.
 */
package pt.aldalor.estorilopen.items_ratings

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.sql.SQLException
import java.text.Collator
import java.text.Normalizer
import java.util.ArrayList
import java.util.regex.Pattern

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen._libraries.SwipeRefreshCustom
import pt.aldalor.estorilopen.main_menu.NEWS_THEME

/**
 * A list screen that reads the arguments INFO_THEME, InfoId and Is_Info, so it must be created
 * with those arguments set or onCreateView will fail on the `!!` reads.
 */
class ItemRatings : ListFragment() {
    private var mainActivity: MainActivity? = null
    /**
     * Ratings from users other than the current one; this list is rebuilt from scratch on every
     * successful load.
     */
    private var items: MutableList<APIInterface.Rating>? = null
    private var theme: String? = null
    private var itemId: Int? = null
    private var isInfo: Boolean? = null
    private var progressLoad: ProgressDialog? = null
    /**
     * The current user's own star count, from 0 to 5, where 0 means no rating; the top-bar drawing
     * and the tap logic both read it.
     */
    private var ratingStars: Int? = null
    /**
     * Set to false when a load or post starts and to true once the response is accepted;
     * setStarsClickListener checks it to decide whether the stars take taps.
     */
    private var active: Boolean? = null
    private lateinit var swipe: SwipeRefreshCustom

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a parent container there is nowhere to attach the layout, so no view is created.
        if (container == null) {
            return null
        }
        val vg = inflater.inflate(R.layout.listview_default_rating, container, false)
        val topview = vg.findViewById<LinearLayout>(R.id.toplist)
        val title: TextView = topview.findViewById(R.id.title)
        title.text = getString(R.string.avaliacao)
        // Starts as "not rated" until the load finds the user's own entry.
        ratingStars = 0
        try {
            val icon = vg.findViewById<ImageView>(R.id.image)
            Utils.fillImageViewRatting(
                this,
                icon,
                App.instance.preferences?.getString("ProfilePicture", ""),
                false,
                false,
                true
            )
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        // A tap on the top bar only attaches the star listeners, so the stars respond on later
        // taps. A UserId of -1 is the default when none is stored, which means no one is signed
        // in, so the login dialog is shown instead.
        topview.setOnClickListener {
            val userId = App.instance.preferences?.getInt("UserId", -1)
            if (userId == -1) {
                Utils.showLoginNeededDialog(this)
            } else {
                setStarsClickListener(topview)
            }
        }
        mainActivity = activity as MainActivity
        swipe = vg.findViewById(R.id.swipe_container)
        theme = arguments!!.getString("INFO_THEME")
        itemId = arguments!!.getInt("InfoId")
        isInfo = arguments!!.getBoolean("Is_Info")
        Utils.navigationBar(vg, theme!!, mainActivity!!)
        progressLoad = ProgressDialog(mainActivity)
        progressLoad!!.isIndeterminate = true
        progressLoad!!.setCancelable(true)
        // Cancelling the loading dialog also leaves the screen, so the user is never left on a
        // half-loaded list.
        progressLoad!!.setOnCancelListener { mainActivity!!.onBackPressed() }
        swipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (Utils.isOnline(mainActivity!!)) {
                    // Before reloading, a token check runs. An Int response goes to
                    // Utils.showUpdateDialog. If that shows a dialog, the spinner stops and the
                    // reload waits for the dialog's button; if not, or if the response is not an
                    // Int, the reload runs at once.
                    App.instance.backOffice.getToken(object : Listener<Any?> {
                        override fun onResponse(response: Any?) {
                            // The response can arrive after the fragment has been detached, and
                            // then getString and view would not be usable, so the callback does
                            // nothing.
                            if(isAdded()) {
                                if (response != null && response is Int) {
                                    val dialogShown = Utils.showUpdateDialog(
                                        response,
                                        mainActivity!!,
                                        { _: DialogInterface, _: Int -> performUpdates(vg) },
                                        view!!.findViewById<TextView>(R.id.update_available))
                                    if (!dialogShown) {
                                        performUpdates(vg)
                                    } else {
                                        swipe.setRefreshing(false)
                                    }
                                } else {
                                    performUpdates(vg)
                                }
                            }
                        }
                    })
                } else {
                    // When offline, the spinner is stopped by hand, because no response will
                    // arrive to stop it.
                    Toast.makeText(mainActivity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show()
                    swipe.setRefreshing(false)
                }
            }
        })
        // The first load runs straight from onCreateView, so the progress dialog shows before the
        // view is returned.
        performUpdates(vg)
        return vg
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // listView only exists once the view has been created, so the swipe container is linked to
        // it here rather than in onCreateView.
        swipe.setMyScrollableView(listView)
    }

    /**
     * Fetches all ratings for itemId and splits them: entries whose user_id matches the stored
     * UserId go to the top bar, and the rest become the list. The info and agenda branches differ
     * only in the endpoint they call.
     */
    private fun performUpdates(v: View) {
        active = false
        if (progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }
        // Is_Info picks which back-office endpoint family is used, both here and in UpdatedRating.
        if (isInfo!!) {
            App.instance.backOffice.getRatingsInfo(
                object : Listener<Any?> {
                    override fun onResponse(response: Any?) {
                        if(isAdded()) {
                            swipe.setRefreshing(false)
                            // A new list for each response means a refresh replaces the old rows
                            // instead of adding to them.
                            items = ArrayList()
                            if (response != null && response is List<*>) {
                                active = true
                                // Entries that are not APIInterface.Rating are skipped without
                                // notice.
                                for (o in response) {
                                    if (o is APIInterface.Rating) {
                                        if (App.instance.preferences?.getInt("UserId", -1) != o.user_id) {
                                            items!!.add(o)
                                        } else {
                                            // the current user's own rating is shown in the top bar
                                            ratingStars = o.rating
                                            val topview = v.findViewById<View>(R.id.toplist)
                                            colorStars(topview)
                                            val text = v.findViewById<TextView>(R.id.date)
                                            text.text = o.lastUpdt
                                        }
                                    }
                                }
                                // A new adapter is set on each load, so any filter state from a
                                // previous adapter is dropped.
                                listAdapter = OrderAdapter(mainActivity!!, items!!)
                                if (progressLoad != null && progressLoad!!.isShowing) {
                                    progressLoad!!.dismiss()
                                }
                            } else {
                                // On a null or non-list response, only a toast is shown; items
                                // stays empty, the old adapter stays on screen, and active stays
                                // false.
                                Toast.makeText(
                                    mainActivity!!,
                                    getString(R.string.error_message),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }, itemId!!
            )
        } else {
            App.instance.backOffice.getRatingsAgenda(
                object : Listener<Any?> {
                    override fun onResponse(response: Any?) {
                        if(isAdded()) {
                            swipe.setRefreshing(false)
                            items = ArrayList()
                            if (response != null && response is List<*>) {
                                active = true
                                for (o in response) {
                                    if (o is APIInterface.Rating) {
                                        if (App.instance.preferences?.getInt("UserId", -1) != o.user_id) {
                                            items!!.add(o)
                                        } else {
                                            ratingStars = o.rating
                                            val topview = v.findViewById<View>(R.id.toplist)
                                            colorStars(topview)
                                            val text = v.findViewById<TextView>(R.id.date)
                                            text.text = o.lastUpdt
                                        }
                                    }
                                }
                                listAdapter = OrderAdapter(mainActivity!!, items!!)
                                if (progressLoad != null && progressLoad!!.isShowing) {
                                    progressLoad!!.dismiss()
                                }
                            } else {
                                Toast.makeText(
                                    mainActivity!!,
                                    getString(R.string.error_message),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }, itemId!!
            )
        }
    }

    /**
     * Posts the user's rating for itemId to the endpoint that matches isInfo. A rating of 0 is
     * sent when the user clears their stars. The server's Int reply counts as success and turns
     * active back on; BackOffice hands failures on as a String.
     */
    private fun UpdatedRating(rating: Int) {
        active = false
        if (progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }
        if (isInfo!!) {
            App.instance.backOffice.postItemRatingInfo(
                object : Listener<Any?> {
                    override fun onResponse(response: Any?) {
                        if(isAdded()) {
                            if (response is Int) {
                                active = true
                                if (progressLoad != null && progressLoad!!.isShowing) {
                                    progressLoad!!.dismiss()
                                }
                            } else {
                                Toast.makeText(
                                    mainActivity!!,
                                    getString(R.string.error_message),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                },
                App.instance.preferences?.getInt("UserId", -1)!!,
                itemId!!,
                rating
            )
        } else {
            App.instance.backOffice.postItemRatingAgenda(
                object : Listener<Any?> {
                    override fun onResponse(response: Any?) {
                        if(isAdded()) {
                            if (response is Int) {
                                active = true
                                if (progressLoad != null && progressLoad!!.isShowing) {
                                    progressLoad!!.dismiss()
                                }
                            } else {
                                Toast.makeText(
                                    mainActivity!!,
                                    getString(R.string.error_message),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                },
                App.instance.preferences?.getInt("UserId", -1)!!,
                itemId!!,
                rating
            )
        }
    }

    /**
     * Draws a five-star row inside v from a given count. Icons are looked up by the resource names
     * ratingIcon1 to ratingIcon5. For example, a rating of 3 fills icons 1 to 3 and empties 4 and
     * 5, and a rating of 0 empties all five. OrderAdapter rows use it.
     */
    private fun colorStars(v: View, rating: Int) {
        var i = 1
        while (i <= rating) {
            (v.findViewById<View>(
                resources.getIdentifier(
                    "ratingIcon$i",
                    "id",
                    activity!!.packageName
                )
            ) as ImageView).setImageResource(R.drawable.star_full)
            i++
        }
        while (i <= 5) {
            (v.findViewById<View>(
                resources.getIdentifier(
                    "ratingIcon$i",
                    "id",
                    activity!!.packageName
                )
            ) as ImageView).setImageResource(R.drawable.star)
            i++
        }
    }

    /**
     * The same drawing as the two-argument colorStars, but it takes the count from ratingStars;
     * the top bar uses it after a load or a tap.
     */
    private fun colorStars(topview: View) {
        var i = 1
        while (i <= ratingStars!!) {
            (topview.findViewById<View>(
                resources.getIdentifier(
                    "ratingIcon$i",
                    "id",
                    activity!!.packageName
                )
            ) as ImageView).setImageResource(R.drawable.star_full)
            i++
        }
        while (i <= 5) {
            (topview.findViewById<View>(
                resources.getIdentifier(
                    "ratingIcon$i",
                    "id",
                    activity!!.packageName
                )
            ) as ImageView).setImageResource(R.drawable.star)
            i++
        }
    }

    /**
     * Both loops set the empty star, so all five icons end up empty whatever ratingStars holds.
     */
    private fun clearStars(topview: View) {
        var i = 1
        while (i <= ratingStars!!) {
            (topview.findViewById<View>(
                resources.getIdentifier(
                    "ratingIcon$i",
                    "id",
                    activity!!.packageName
                )
            ) as ImageView).setImageResource(R.drawable.star)
            i++
        }
        while (i <= 5) {
            (topview.findViewById<View>(
                resources.getIdentifier(
                    "ratingIcon$i",
                    "id",
                    activity!!.packageName
                )
            ) as ImageView).setImageResource(R.drawable.star)
            i++
        }
    }

    /**
     * Each star icon's tag must parse as its position, 1 to 5. The listener is only attached while
     * active is true; otherwise any earlier listeners are removed, so stars cannot be tapped
     * during a load or post.
     */
    private fun setStarsClickListener(topview: View) {
        val listener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // tapping the star of the current rating clears it
                if (ratingStars != 0 && ratingStars == v.tag.toString().toInt()) {
                    ratingStars = 0
                    clearStars(topview)
                    UpdatedRating(ratingStars!!)
                } else {
                    ratingStars = v.tag.toString().toInt()
                    colorStars(topview)
                    UpdatedRating(ratingStars!!)
                }
            }
        }
        if (active!!) {
            topview.findViewById<ImageView>(R.id.ratingIcon1).setOnClickListener(listener)
            topview.findViewById<ImageView>(R.id.ratingIcon2).setOnClickListener(listener)
            topview.findViewById<ImageView>(R.id.ratingIcon3).setOnClickListener(listener)
            topview.findViewById<ImageView>(R.id.ratingIcon4).setOnClickListener(listener)
            topview.findViewById<ImageView>(R.id.ratingIcon5).setOnClickListener(listener)
        } else {
            topview.findViewById<ImageView>(R.id.ratingIcon1).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon2).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon3).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon4).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon5).setOnClickListener(null)
        }
    }

    /**
     * Holds the full list and a filtered view of it. getCount, getItem and getView all read the
     * filtered list, which starts equal to the full one.
     */
    inner class OrderAdapter(
        private val context: Context,
        private val itemsAdaptor: List<APIInterface.Rating>
    ) : BaseAdapter(),
        Filterable {
        private inner class DirectoryFilter : Filter() {
            /**
             * Matches Unicode combining marks, which NFD normalisation splits off from accented
             * letters.
             */
            private val ACCENTS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
            /**
             * Example: "Café" becomes "Cafe" after NFD and the removal of the split-off accent,
             * then "cafe" in lower case, so the needle "cafe" is found in it.
             */
            internal fun containsIgnoreCaseAndAccents(haystack: String, needle: String): Boolean {
                val haystack = removeAccents(haystack).toLowerCase()
                val needle = removeAccents(needle).toLowerCase()
                return haystack.contains(needle)
            }

            internal fun removeAccents(string: String): String {
                var string = string
                string = Normalizer.normalize(string, Normalizer.Form.NFD)
                string = ACCENTS_PATTERN.matcher(string).replaceAll("")
                return string
            }

            /**
             * A null or empty constraint returns the whole list. Otherwise each entry is treated
             * as an Item and kept if its title contains the constraint, ignoring case and accents.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                val coll = Collator.getInstance()
                coll.strength = Collator.PRIMARY
                if (constraint != null && constraint.length > 0) {
                    val filteredArray = ArrayList<APIInterface.Rating>()
                    for (product in itemsAdaptor) {
                        val value = (product as Item).title!!
                        if (containsIgnoreCaseAndAccents(value, constraint.toString())) {
                            filteredArray.add(product)
                        }
                    }
                    results.count = filteredArray.size
                    results.values = filteredArray
                } else { // add all objects
                    results.count = itemsAdaptor.size
                    results.values = itemsAdaptor
                }
                return results
            }

            override fun publishResults(
                constraint: CharSequence,
                results: FilterResults
            ) {
                // The filtered result replaces the list the adapter shows, and
                // notifyDataSetChanged redraws the rows.
                itemsAdaptorFiltered = results.values as ArrayList<*>
                notifyDataSetChanged()
            }
        }

        private var directoryFilter: DirectoryFilter? = null
        private var itemsAdaptorFiltered: List<*>?
        override fun getCount(): Int {
            return itemsAdaptorFiltered?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return if (itemsAdaptorFiltered != null) itemsAdaptorFiltered!![position] else null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * The filter is created the first time it is asked for and reused after that.
         */
        override fun getFilter(): Filter {
            if (directoryFilter == null) {
                directoryFilter = DirectoryFilter()
            }
            return directoryFilter!!
        }

        /**
         * Reuses the recycled row when there is one and only inflates listview_rating when there
         * is not. Every field is then set again from the rating at that position.
         */
        override fun getView(position: Int, rowView: View?, parent: ViewGroup): View {
            var rowView = rowView
            val inflater = LayoutInflater.from(context)
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.listview_rating, parent, false)
            }
            val item = itemsAdaptorFiltered!![position] as APIInterface.Rating

            try {
                val icon = rowView!!.findViewById<ImageView>(R.id.image)
                Utils.fillImageViewRatting(
                    this@ItemRatings,
                    icon,
                    item.picture,
                    false,
                    false,
                    true
                )
            } catch (e: SQLException) {
                e.printStackTrace()
            }
            val title = rowView!!.findViewById<TextView>(R.id.title)
            title.text = item.name
            // Only the news theme reads a subtitle, and only from an InfoItem entry. An empty or
            // missing subtitle hides the view with INVISIBLE, which keeps the row's height.
            if (theme == NEWS_THEME) {
                val subtitle = Utils.getValueFrom((item as? InfoItem)?.optionsStored, "Subtitle")
                if(subtitle == null || subtitle.length == 0) {
                    rowView.findViewById<TextView>(R.id.subtitle).setVisibility(View.INVISIBLE)
                }
                else {
                    rowView.findViewById<TextView>(R.id.subtitle).text = subtitle
                    rowView.findViewById<TextView>(R.id.subtitle).setVisibility(View.VISIBLE)
                }
            }
            val updt: TextView = rowView.findViewById(R.id.date)
            updt.text = item.lastUpdt
            // Draws this reviewer's stars with the row layout's own ratingIcon1 to ratingIcon5.
            colorStars(rowView, item.rating)
            return rowView
        }

        /**
         * Reading `filter` calls getFilter, which creates the DirectoryFilter when the adapter is
         * built.
         */
        init {
            itemsAdaptorFiltered = itemsAdaptor
            filter
        }
    }
}
