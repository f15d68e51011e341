/*
 * Hosts a two-tab live view in which a TabLayout and a ViewPager drive each other: picking a tab
 * moves the pager, and settling on a page selects the matching tab. onCreateView adds the tabs
 * first and then sizes the inner PagerAdapter from the tab count, so the pager has one page per
 * tab. The adapter runs on the child fragment manager, creates one court fragment per position and
 * records which page fragment is currently primary.
 */
package pt.aldalor.estorilopen.live

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

class Live : Fragment() {

    /**
     * Overwritten from onPageScrolled with the index of the leftmost visible page while the pager
     * moves.
     */
    private var currentPagerPosition: Int = 0
    private var viewPager: ViewPager? = null
    private lateinit var adapter: PagerAdapter
    private lateinit var tabLayout: TabLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no parent container no view is built, and the fragment shows nothing.
        if (container == null) {
            return null
        }
        val view = inflater.inflate(R.layout.fragment_live, container, false)
        Utils.navigationBar(view, getString(R.string.live), activity!!)

        tabLayout = view.findViewById(R.id.tab_layout_map)!!
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.addTab(tabLayout.newTab().setText("COURT CASCAIS"))
        tabLayout.addTab(tabLayout.newTab().setText("COURT Nº3"))

        viewPager = view.findViewById<View>(R.id.viewpager) as ViewPager
        // Tabs must be added before this line, because tabCount (2 here) fixes the adapter's page
        // count.
        adapter = PagerAdapter(childFragmentManager, tabLayout.tabCount)
        viewPager?.adapter = adapter
        // A limit of 2 keeps both pages alive, so switching courts does not rebuild the other
        // page.
        viewPager?.offscreenPageLimit = 2
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                currentPagerPosition = position
            }

            override fun onPageSelected(position: Int) {
                // Keeps the tab strip in step after a swipe; the resulting onTabSelected sets
                // currentItem to the page already shown.
                tabLayout.getTabAt(position)?.select()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        tabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (viewPager != null) viewPager?.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        return view
    }

    /**
     * Uses the child fragment manager so the page fragments belong to this fragment; mNumOfTabs is
     * returned as the page count.
     */
    inner class PagerAdapter(fm: FragmentManager, private var mNumOfTabs: Int) : FragmentStatePagerAdapter(fm) {
        private var mCurrentFragment: Fragment? = null

        /**
         * Remembers the fragment the pager marks as primary, which is the page on screen, before
         * the base class updates its own state.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            if (getCurrentFragment() != `object`) {
                mCurrentFragment = `object` as Fragment
            }
            super.setPrimaryItem(container, position, `object`)
        }

        override fun getItemPosition(obj: Any): Int {
            // Reporting POSITION_NONE for every object makes the pager drop and recreate all pages
            // whenever notifyDataSetChanged is called.
            return POSITION_NONE
        }

        fun getCurrentFragment() : Fragment? {
            return mCurrentFragment
        }

        override fun getItem(position: Int): Fragment? {
            // Position 0 maps to Court Cascais and 1 to LiveCourtCourt3; any other index yields
            // null, so the page count must stay at 2 or less.
            when (position) {
                0 -> return LiveCourtCascais()
                1 -> return LiveCourtCourt3()
                else -> return null
            }
        }

        override fun getCount(): Int {
            return mNumOfTabs
        }
    }

}
