/*
 * Shows one theme's items as tabbed pages in a pager, with one list page per subcategory.
 * onCreateView reads the theme, loads its subcategories into titles, wires the views and
 * pull-to-refresh, and may call update. It then builds the pages from the local database through
 * getInfo. update checks the value returned by getToken and may show an update dialog before
 * performUpdates fetches fresh data. performUpdates clears the shared fragments list and infos map
 * and rebuilds them with getInfo when the fetch reports success. MyPageFragmentAdapter reads the
 * same fragments list, so that list and the pager must change together.
 */
package pt.aldalor.estorilopen.lists.small_rows_list

import android.app.Activity
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import java.sql.SQLException
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.BuildConfig
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen._libraries.MagicViewPager
import pt.aldalor.estorilopen._libraries.SwipeRefreshCustom
import pt.aldalor.estorilopen.main_menu.NEWS_THEME
import pt.aldalor.estorilopen.main_menu.PLAYERS_THEME

class ViewPagerWithListTabLayout : Fragment() {
    private var fragments: ArrayList<ListFragment>? = null
    private var pageAdapter: MyPageFragmentAdapter? = null
    /**
     * Maps a subcategory id to that tab's item list. mutableMapOf keeps insertion order, so the
     * tabs follow the order of titles, and any subcategory not in titles is added after them.
     */
    private var infos :MutableMap<Int,ArrayList<*>>? = null
    private var v: View? = null
    private var viewPager: MagicViewPager? = null
    internal var activity: Activity? = null
    private var preferences: SharedPreferences? = null
    internal var swipeLayout: SwipeRefreshCustom? = null
    private var titles: MutableList<SubCategoryItem>? = null
    private var theme: String? = null
    private var progressLoad: ProgressDialog? = null
    /**
     * Holds the last page index reported by the scroll listener. A value of -1 means there is no
     * page to restore when getInfo rebuilds the pager.
     */
    private var currentPagerPosition = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        theme = arguments!!.getString("INFO_THEME")
        titles = App.instance.database.getSubcategoryDaoThemeFiltered(theme)
        v = inflater.inflate(R.layout.lists_viewpagertablayout, container, false)
        viewPager = v!!.findViewById(R.id.viewpager) as MagicViewPager
        activity = getActivity()
        preferences = App.instance.preferences
        fragments = ArrayList()
        infos = mutableMapOf()
        swipeLayout = v!!.findViewById(R.id.swipe_container)  as SwipeRefreshCustom
        progressLoad = ProgressDialog(activity)
        progressLoad!!.isIndeterminate = true
        progressLoad!!.setCancelable(false)

        // The value is reset each time the view is created, so the first build opens on the
        // pager's default page.
        currentPagerPosition = -1

        // The navigation bar is shown for every theme except news and players, which hide the
        // toolbar instead.
        if(theme != NEWS_THEME && theme != PLAYERS_THEME)
            Utils.navigationBar(v!!,theme!!,activity!!)
        else
            v!!.findViewById<View>(R.id.toolbar).visibility = View.GONE

        if(Utils.isOnline(activity!!)) update()

        swipeLayout!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // When offline, the spinner is stopped here, because no callback will run to clear
                // it.
                if(Utils.isOnline(activity!!)){
                    update()
                }else{
                    Toast.makeText(activity!!,getString(R.string.no_internet),Toast.LENGTH_SHORT).show()
                    swipeLayout!!.isRefreshing = false
                }
            }
        })

        try {
            getInfo()
        } catch (e: SQLException) {
            e.printStackTrace()
        }


        return v
    }

    private fun update(){

        App.instance.backOffice.getToken(object : Listener<Any?>{
            override fun onResponse(response: Any?) {
                // The callback checks that the fragment is still added before it touches
                // activity!!, view!! or the views.
                if (isAdded) {
                    // An Int response is treated as a version number. If showUpdateDialog returns
                    // true, the refresh stops and performUpdates runs only from the dialog's click
                    // handler. A false result, a null or a non-Int response runs performUpdates at
                    // once.
                    if (response != null && response is Int) {
                        val versionNumber: Int = response
                        if (!Utils.showUpdateDialog(
                                versionNumber,
                                activity!!,
                                { _, _ -> performUpdates() },
                                view!!.findViewById<TextView>(R.id.update_available)
                            )
                        ) {
                            performUpdates()
                        } else {
                            swipeLayout!!.isRefreshing = false
                        }
                    } else {
                        performUpdates()
                    }
                }
            }

        })


    }


    /**
     * Fetches highlights when the theme equals the highlights label, and fetches infos for the
     * theme otherwise. Both callbacks handle the result in the same way.
     */
    fun performUpdates(){
        if(theme == this.getString(R.string.highlights_label)) {
            App.instance.backOffice.getHighlights(object : Listener<Any?>{
                override fun onResponse(response: Any?) {
                    if(isAdded) {
                        swipeLayout!!.isRefreshing = false

                        // A null response rebuilds the pages, and any other response shows an
                        // error toast. The fragments list and infos map are cleared first so that
                        // getInfo does not add duplicate pages after the old ones.
                        if (response == null) {
                            fragments!!.clear()
                            infos!!.clear()
                            pageAdapter!!.notifyDataSetChanged()
                            try {
                                getInfo()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else
                            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT)
                                .show()
                    }
                }

            },null,0,100)
        }else {
            App.instance.backOffice.getInfos(object : Listener<Any?> {
                override fun onResponse(response: Any?) {
                    if(isAdded) {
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
                        } else
                            Toast.makeText(
                                activity!!,
                                getString(R.string.error_message),
                                Toast.LENGTH_SHORT
                            ).show()
                    }
                }

            }, theme!!, BackOffice.FIRST_PAGE, BackOffice.RECORDS)

        }
    }


    /**
     * Reads the theme's items from the database, groups them by subcategory into the infos field,
     * creates one ListFragment per group and attaches a new adapter and tab layout to the pager.
     * The loading dialog stays up while this runs.
     */
    @Throws(SQLException::class)
    private fun getInfo() {

        if (progressLoad != null) {
            progressLoad!!.show()
            // The custom layout is set after show().
            progressLoad!!.setContentView(R.layout.wait)
        }

        // The theme's items; this.infos is the map of them by subcategory.
        val items : MutableList<out Item>

        // The theme at index 0 of THEMES_ARRAY_NOT_PARSED is sorted by createdOn with the flag
        // false. The highlights label uses getHighlights, and every other theme is sorted by
        // orderValue with the flag true.
        if (theme == BuildConfig.THEMES_ARRAY_NOT_PARSED[0]) {
            items = App.instance.database.getInfoItemsFiltered("category",theme, DBHelper.NO_LIMIT,"createdOn",false)
        } else if(theme == this.getString(R.string.highlights_label)){
            items = App.instance.database.getHighlights(-1)
        }else {
            items = App.instance.database.getInfoItemsFiltered("category",theme, DBHelper.NO_LIMIT,"orderValue",true)
        }

        // The map is seeded with every subcategory in titles so that subcategories without items
        // still get a tab. Keys already in the map are skipped, so their lists are kept.
        for (item in this.titles!!) {
            if (this.infos!!.keys.contains(item.id))
                continue

            this.infos!!.put(item.id, ArrayList<InfoItem>())
        }

        if(this.theme != this.getString(R.string.highlights_label)) {
            for (item in items) {
                // Only InfoItem entries are grouped, keyed by getSubcategory(). For example, if
                // titles has ids 3 and 5 and an item has subcategory 7, key 7 is added and the
                // tabs run 3, 5, 7.
                if (item is InfoItem) {
                    val key = item.getSubcategory()

                    if (this.infos!!.containsKey(key)) {
                        val l = this.infos!![key] as ArrayList<InfoItem>
                        l.add(item)
                        this.infos!!.put(key, l)
                    } else {
                        val l = ArrayList<InfoItem>()
                        l.add(item)
                        this.infos!!.put(key, l)
                    }
                }
            }
        }

        for (key in this.infos!!.keys) {
            // The key is passed as a string. getPageTitle later uses that string to look up the
            // tab title.
            this.fragments!!.add(ListFragment.newInstance(this.infos!![key], this.theme!!, key.toString()))
        }

        // When the map has no keys, a single page with the loaded items (the highlights, as no
        // other theme's items get here) and no subcategory is added, so the pager always has at
        // least one page.
        if(this.infos!!.keys.size == 0 )
            this.fragments!!.add(ListFragment.newInstance(ArrayList(items), this.theme!!))


        pageAdapter = MyPageFragmentAdapter(childFragmentManager)
        viewPager!!.adapter = pageAdapter
        // A refresh builds the pages again; the listener of the last build goes first.
        viewPager!!.clearOnPageChangeListeners()
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Points the swipe layout at the visible page's list view once that page's view
                // exists, and records the position so it can be restored after a rebuild.
                if (fragments != null && fragments!!.size > 0 && fragments!![position] != null && fragments!![position].getView() != null && fragments!![position].getListView() != null)
                    swipeLayout!!.setMyScrollableView(fragments!![position].getListView())

                currentPagerPosition = position
            }

            override fun onPageSelected(position: Int) {}

            override fun onPageScrollStateChanged(state: Int) {
                // Refresh is enabled only while the pager is idle, so a horizontal swipe between
                // pages cannot start a refresh.
                swipeLayout!!.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }
        })

        if (progressLoad != null) {
            if (progressLoad!!.isShowing)
                progressLoad!!.dismiss()
        }

        // After a refresh rebuild, the pager returns to the page it was on. For example, a user on
        // tab 2 stays on tab 2, while the first build after onCreateView keeps the default page.
        if (currentPagerPosition != - 1)
            viewPager!!.currentItem = currentPagerPosition

        val tabLayout = v!!.findViewById<TabLayout>(R.id.tab_layout)
        // The tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager)
    }


    /**
     * Pages come straight from the shared fragments list. Callers therefore call
     * notifyDataSetChanged after they change that list.
     */
    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(pos: Int): Fragment {
            return fragments!![pos]
        }

        override fun getCount(): Int {
            return fragments!!.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // The title is queried by the fragment's subcategory string. When there is none, as for
            // the fallback page, or nothing matches, the label is an empty string.
            val subcategory = fragments!![position].getSubcategory() ?: return ""
            val subCategories = App.instance.database.getSubcategoryDaoThemeFilteredTitle(subcategory)
            if(subCategories.size > 0){
                val subCategory = subCategories[0]
                return subCategory.title
            }
            return ""
        }
    }
}
