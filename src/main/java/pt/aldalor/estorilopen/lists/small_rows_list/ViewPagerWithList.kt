/*
 * Shows one theme's items from the local database as swipeable pages of lists, and pulls fresh
 * data from the back office on open and on pull-to-refresh. onCreateView reads the theme, wires
 * the views, starts an online update and builds the pages at once from cached data through
 * getInfo. update checks the token, then performUpdates fetches highlights or theme infos; on
 * success it clears fragments and infos and calls getInfo again. getInfo fills infos, turns each
 * key into a ListFragment and installs a new adapter and page listener. The inner adapter reads
 * the shared fragments list directly.
 */
package pt.aldalor.estorilopen.lists.small_rows_list

import android.app.Activity
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerTabStrip
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import java.sql.SQLException
import java.util.TreeMap

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.classification.Participant
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.BuildConfig
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen._libraries.SwipeRefreshCustom
import pt.aldalor.estorilopen.main_menu.PLAYERS_THEME

class ViewPagerWithList : Fragment() {

    private var v: View? = null
    private var theme: String? = null
    private var player = false
    private var fragments: ArrayList<ListFragment>? = null
    private var activity: Activity? = null
    private var preferences: SharedPreferences? = null
    private var viewPager: ViewPager? = null
    /**
     * Holds -1 until the pager reports a scroll; getInfo uses it to return to the same page after
     * a rebuild.
     */
    private var currentPagerPosition: Int = 0
    private var pageAdapter: MyPageFragmentAdapter? = null
    private var progressLoad: ProgressDialog? = null
    /**
     * A TreeMap, so pages follow sorted key order; in this code every branch of getInfo stores
     * under the same key, giving one entry.
     */
    private var infos: MutableMap<String, ArrayList<*>>? = null
    private var itemsList: MutableList<Participant>? = null
    private var swipeLayout: SwipeRefreshCustom? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws if the fragment was created without arguments; a theme equal to PLAYERS_THEME
        // switches getInfo to the participant list.
        theme = arguments!!.getString("INFO_THEME")
        if (theme.equals(PLAYERS_THEME))
            player = true

        v = inflater.inflate(R.layout.lists_viewpager, container, false)
        viewPager = v!!.findViewById(R.id.viewpager)
        activity = getActivity()
        preferences = App.instance.preferences
        fragments = ArrayList()
        infos = TreeMap()
        itemsList = ArrayList()
        swipeLayout = v!!.findViewById(R.id.swipe_container)
        progressLoad = ProgressDialog(activity)
        progressLoad!!.isIndeterminate = true
        progressLoad!!.setCancelable(false)
        // Reset on each view creation, so a fresh view does not jump to a page from the old one.
        currentPagerPosition = -1

        Utils.navigationBar(v!!, theme!!, activity!!)

        // The update is asynchronous, so getInfo below still runs now with database data and the
        // callback rebuilds later.
        if (Utils.isOnline(activity!!)) {
            update()
        }

        swipeLayout!!.setOnRefreshListener {
            if (Utils.isOnline(activity!!)) {
                update()
            } else {
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipeLayout!!.isRefreshing = false
            }
        }

        try {
            getInfo()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return v
    }

    private fun update() {
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The callback can arrive after the fragment is detached, when activity and view
                // would fail their non-null checks.
                if (!isAdded) {
                    return
                }

                // An Int goes to Utils.showUpdateDialog; if it returns false the update runs now,
                // otherwise the dialog's action runs performUpdates and the spinner stops
                // meanwhile.
                if (response is Int) {
                    if (!Utils.showUpdateDialog(response, activity!!, { _, _ ->
                            performUpdates()
                        }, view!!.findViewById<View>(R.id.update_available) as TextView)) {
                        performUpdates()
                    } else {
                        swipeLayout!!.isRefreshing = false
                    }
                } else {
                    performUpdates()
                }
            }
        })
    }

    internal fun performUpdates() {

        // Highlights use their own endpoint with no theme; every other theme is fetched by name.
        if (theme == getString(R.string.highlights_label)) {
            App.instance.backOffice.getHighlights(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (!isAdded) {
                        return
                    }

                    swipeLayout!!.isRefreshing = false

                    // A null response means success; fragments and infos are cleared first because
                    // getInfo appends to them and would otherwise double the pages.
                    if (response == null) {
                        fragments!!.clear()
                        infos!!.clear()
                        pageAdapter!!.notifyDataSetChanged()
                        try {
                            getInfo()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } else {
                        Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    }

                }
            }, null, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        } else {
            App.instance.backOffice.getInfos(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (!isAdded) {
                        return
                    }

                    swipeLayout!!.isRefreshing = false

                    if (response == null) {
                        fragments!!.clear()
                        infos!!.clear()
                        pageAdapter!!.notifyDataSetChanged()
                        try {
                            getInfo()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } else {
                        Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    }


                }
            }, theme!!, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        }
    }

    /**
     * Shows a blocking wait dialog, rebuilds the page list from the database and dismisses the
     * dialog at the end.
     */
    @Throws(SQLException::class)
    private fun getInfo() {

        if (progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }

        if (player) {
            itemsList?.clear()
            val info_items = App.instance.database.getParticipants(-1)
            for (i in info_items) {
                // Keeps participants whose dorsal is null or anything other than 1; for dorsals
                // null, 1 and 7, the entries with null and 7 stay.
                if (i.dorsal == null || i.dorsal!! != 1) {
                    itemsList!!.add(i)
                }
            }

            // The cast holds because itemsList was created as an ArrayList in onCreateView.
            infos!![getString(R.string.info_sem_subcategoria)] = itemsList as ArrayList<*>

        } else {

            // The first entry of THEMES_ARRAY_NOT_PARSED is queried by createdOn, the highlights
            // theme by getHighlights, and any other theme by orderValue.
            val itemsList: List<*>? = if (theme == BuildConfig.THEMES_ARRAY_NOT_PARSED[0]) {
                App.instance.database.getInfoItemsFiltered("category", theme, DBHelper.NO_LIMIT, "createdOn", false)
            } else {
                if (theme == getString(R.string.highlights_label)) {
                    App.instance.database.getHighlights(-1)
                } else {
                    App.instance.database.getInfoItemsFiltered("category", theme, DBHelper.NO_LIMIT, "orderValue", true)
                }
            }

            infos!![getString(R.string.info_sem_subcategoria)] = itemsList as ArrayList<*>
        }

        // One ListFragment per key, titled by that key through getPageTitle.
        for (key in infos!!.keys) {
            fragments!!.add(ListFragment.newInstance(infos!![key], theme!!, key))
        }

        if (infos!!.keys.size == 0) {
            fragments!!.add(ListFragment.newInstance(ArrayList<Any>(), theme!!))
        }

        // A new adapter resets the pager to its first page, which is why the saved position is
        // applied at the end.
        pageAdapter = MyPageFragmentAdapter(childFragmentManager)
        viewPager!!.adapter = pageAdapter

        // A refresh builds the pages again; the listener of the last build goes first.
        viewPager!!.clearOnPageChangeListeners()
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Pages not yet created have no view or list, so the swipe layout is only handed a
                // list that exists.
                if (fragments != null && fragments!!.size > 0 && fragments!![position] != null && fragments!![position].view != null && fragments!![position].listView != null) {
                    swipeLayout!!.myScrollableView = fragments!![position].listView
                }

                currentPagerPosition = position
            }

            override fun onPageSelected(position: Int) {}

            override fun onPageScrollStateChanged(state: Int) {
                // Pull-to-refresh stays enabled only while the pager is idle, not while it is
                // being dragged or settling.
                swipeLayout!!.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }
        })

        val viewPagerTabs = v!!.findViewById<PagerTabStrip>(R.id.pagertabstrip)

        // With one page or fewer the tab strip is hidden, since there is nothing to switch
        // between.
        if (fragments!!.size <= 1) {
            viewPagerTabs.visibility = View.GONE
        } else {
            viewPagerTabs.visibility = View.VISIBLE
        }

        if (progressLoad != null && progressLoad!!.isShowing) {
            progressLoad!!.dismiss()
        }

        // Restores the page last scrolled to before this rebuild.
        if (currentPagerPosition != -1)
            viewPager!!.currentItem = currentPagerPosition
    }

    /**
     * Serves pages straight from the outer fragments list, so that list must be complete before
     * the adapter is set or notified.
     */
    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(index: Int): Fragment {
            return fragments!![index]
        }

        override fun getCount(): Int {
            return fragments!!.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Returns an empty title when there are no fragments; otherwise the page's
            // subcategory.
            return if (fragments!!.size > 0)
                fragments!![position].getSubcategory()
            else
                ""
        }
    }
}
