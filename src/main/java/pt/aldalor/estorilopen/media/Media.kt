/*
 * Shows a two-tab pager (photos, videos) under a pull-to-refresh layout, and listeners on each
 * side keep the tab strip and pager on the same page. A pull, when online, first calls getToken
 * and treats an Int response as a version code for a possible update dialog. After that,
 * performUpdates fetches infos for MEDIA_THEME and, on a null response, calls notifyDataSetChanged
 * so the adapter rebuilds both pages. The adapter records the primary page fragment, which lets
 * the refresh layout find the scroll view of the visible page.
 */
package pt.aldalor.estorilopen.media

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

import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen._libraries.SwipeRefreshCustom

class Media : Fragment() {
    private lateinit var adapter: PagerAdapter
    private var viewPager: ViewPager? = null
    private var currentPagerPosition: Int = 0
    private var preferences: SharedPreferences? = null
    private lateinit var tabLayout: TabLayout
    internal var swipeLayout: SwipeRefreshCustom? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // With no container there is nothing to attach to, so no view is created.
        if (container == null)
            return null

        val rootView = inflater.inflate(R.layout.fragment_media, container, false)
        swipeLayout = rootView.findViewById(R.id.swipe_container) as SwipeRefreshCustom
        swipeLayout!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (Utils.isOnline(activity!!)) {
                    update()
                } else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    // Offline pulls must reset the spinner here, because update never runs to
                    // clear it.
                    swipeLayout!!.isRefreshing = false
                }
            }
        })
        Utils.navigationBar(rootView, getString(R.string.media), activity!!)

        tabLayout = rootView.findViewById(R.id.tab_layout_map) as TabLayout
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.fotos)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.videos)))

        viewPager = rootView.findViewById(R.id.viewpager) as ViewPager

        val fragmentManager = childFragmentManager
        val tabCount = tabLayout.tabCount

        // tabCount is 2 after the two addTab calls, so the adapter serves exactly pages 0 and 1.
        adapter = PagerAdapter(fragmentManager, tabCount)
        viewPager?.adapter = adapter
        // A limit of 2 keeps both pages alive, so swiping does not destroy and rebuild the other
        // tab.
        viewPager?.offscreenPageLimit = 2
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Runs on each scroll callback and points the refresh layout at the R.id.scroll
                // view of the current primary page; this can be null before setPrimaryItem has run
                // or before that page has a view.
                swipeLayout!!.setMyScrollableView(adapter.currentFragment?.view?.findViewById<View>(R.id.scroll))
                currentPagerPosition = position

            }


            override fun onPageSelected(position: Int) {
                // Keeps the tab strip in step when the page changes by swiping, and the tab
                // listener below does the reverse.
                val mTabs = tabLayout.getTabAt(position)
                mTabs?.select()
            }


            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        tabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager?.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
        return rootView
    }

    private fun update() { // Checks for an app update before refreshing the content
        App.getInstance().backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // isAdded guards the async reply, because after detaching, activity!! and view!!
                // would throw.
                if (isAdded) {
                    // Any reply that is not an Int, including null, skips the update check and
                    // refreshes straight away.
                    if (response != null && response is Int) {
                        val versionCode = response
                        // A false return means no dialog is shown, so the refresh runs now. A true
                        // return stops the spinner, and the dialog's callback calls performUpdates
                        // later.
                        if (!Utils.showUpdateDialog(versionCode, activity!!, { _, _ -> performUpdates() }, view!!.findViewById<TextView>(R.id.update_available))) {
                            performUpdates()
                        } else
                            swipeLayout!!.isRefreshing = false
                    } else {
                        performUpdates()
                    }
                }
            }
        })
    }

    internal fun performUpdates() {
        App.getInstance().backOffice.getInfos(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    // The spinner stops whatever the outcome, before the result is checked.
                    swipeLayout!!.isRefreshing = false
                    if (response == null) {
                        // A null response counts as success here. Because getItemPosition returns
                        // POSITION_NONE, this discards and recreates both page fragments so they
                        // rebuild from fresh data.
                        adapter.notifyDataSetChanged()
                    } else {
                        Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }, MEDIA_THEME, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
    }

    inner class PagerAdapter constructor(fragmentManager: FragmentManager, private var mNumOfTabs: Int)
        : FragmentStatePagerAdapter(fragmentManager) {
        private var mCurrentFragment: Fragment? = null

        val currentFragment: Fragment?
            get() = mCurrentFragment

        /**
         * Records the fragment ViewPager marks as primary (the visible page) before delegating, so
         * currentFragment follows the selection.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            if (currentFragment != `object`) {
                mCurrentFragment = `object` as Fragment
            }
            super.setPrimaryItem(container, position, `object`)
        }

        override fun getItem(position: Int): Fragment? {
            // Any position other than 0 or 1 returns null, and getCount keeps requests inside that
            // range.
            when (position) {
                0 -> return MediaFotos()
                1 -> return MediaVideos()
            }
            return null
        }

        override fun getCount(): Int {
            return mNumOfTabs
        }

        // Pages are always recreated on notifyDataSetChanged
        override fun getItemPosition(obj: Any): Int {
            return POSITION_NONE
        }
    }
}
