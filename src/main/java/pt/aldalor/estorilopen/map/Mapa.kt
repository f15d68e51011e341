/*
 * Shows the map screen: a header image taken from the first info item of one category, a
 * navigation bar, and three tabs backed by a ViewPager. Tapping the header asks MainActivity to
 * open the Maps fragment. The inner PagerAdapter builds each tab's page through the child fragment
 * manager. Two listeners keep the selected tab and the visible page in step in both directions.
 */
package pt.aldalor.estorilopen.map

import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.WebviewSimple

class Mapa : Fragment() {

    private var viewPager: ViewPager? = null
    private lateinit var adapter: PagerAdapter
    private lateinit var tabLayout: TabLayout
    private var currentPagerPosition: Int = 0

    private lateinit var preferences: SharedPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) return null

        val rootView = inflater.inflate(R.layout.fragment_mapa, container, false)
        preferences = App.instance.preferences
        val items = App.instance.database.getInfoItemsFiltered("category", COMOCHEGAR_THEME, DBHelper.NO_LIMIT, "orderValue", true)

        // Uses the first item of the filtered list as the header image source, so an empty result
        // throws here.
        val item = items[0]

        val image = rootView.findViewById<View>(R.id.picture_mapa) as ImageView
        Utils.fillImageView(this, image, item, false, false, false)

        rootView.findViewById<ImageView>(R.id.picture_mapa).setOnClickListener{ (activity as MainActivity).performTransaction(Maps())  }

        val title = getString(R.string.mapa)
        Utils.navigationBar(rootView, title, activity!!)

        // Create a tab layout of three tabs
        tabLayout = rootView.findViewById(R.id.tab_layout_map)
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.como_chegar)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.estacionar)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.recinto)))

        viewPager = rootView.findViewById<View>(R.id.viewpager) as ViewPager
        val tabsCount = tabLayout.tabCount
        adapter = PagerAdapter(childFragmentManager, tabsCount)
        viewPager?.adapter = adapter
        // With three tabs, a limit of 2 keeps every page alive once it is created, so switching
        // tabs doesn't rebuild them.
        viewPager?.offscreenPageLimit = 2

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // During a drag this holds the index of the page on the left, so it stays 0 while
                // swiping between tabs 0 and 1.
                currentPagerPosition = position
            }

            override fun onPageSelected(position: Int) {
                // Selecting the tab fires onTabSelected, which sets currentItem to the position
                // already shown. That set changes nothing, so the two listeners don't keep
                // triggering each other.
                tabLayout.getTabAt(position)?.select()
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

    inner class PagerAdapter(fm: FragmentManager, private var mNumOfTabs: Int) : FragmentStatePagerAdapter(fm) {

        private var mCurrentPosition: Int = -1

        /**
         * Each call builds a new fragment. Position 2 gets a web view page titled with the venue
         * string, loading the link stored under PARAMS_PDFLINK in preferences.
         */
        override fun getItem(position: Int): Fragment? {
            when (position) {
                0 -> return ComoChegar()
                1 -> return Estacionar()
                2 -> return WebviewSimple.newInstance(getString(R.string.recinto), preferences.getString("PARAMS_PDFLINK", ""))
                else -> return null
            }
        }

        override fun getItemPosition(`object`: Any): Int {

            // POSITION_NONE makes the adapter treat every page as removed on notifyDataSetChanged,
            // so the pages are recreated.
            return POSITION_NONE
        }


        override fun getCount(): Int {
            // Fixed at construction from the tab count, so the pager has exactly as many pages as
            // there are tabs.
            return mNumOfTabs
        }
    }

}
