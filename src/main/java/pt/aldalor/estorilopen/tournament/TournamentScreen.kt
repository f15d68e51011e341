/*
 * Builds the tournament screen. onCreateView inflates the layout, sets up the navigation bar and
 * fills five text views from the stored "Torneio" info item, picking option keys by the saved
 * language. After the view exists, onViewCreated adds a Singles tab and a Doubles tab and binds
 * them to a view pager fed by the inner adapter. Two listeners tie the tabs and the pager together
 * so that each follows the other. The adapter makes a fresh fragment for each page through the
 * child fragment manager.
 */
package pt.aldalor.estorilopen.tournament

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 */
class TournamentScreen : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.tournament_screen, container, false)
        // activity!! throws if the fragment is not attached when its view is created.
        Utils.navigationBar(view, getString(R.string.torneio), activity!!)
        setContent(view)
        return view
    }

    fun setContent(rootView: View)
    {
        // Keeps only items whose title is exactly "Torneio" and takes the first one. If none comes
        // back, [0] throws, so the screen needs that item to exist in the database.
        val item = App.instance.database.getInfoItemsFiltered("category", "Torneio", DBHelper.NO_LIMIT, "category", true).filter { it.title == "Torneio" }[0]

        // With no stored language the default is "pt", so the Portuguese keys are used. Any other
        // value picks the other keys.
        val lang = App.instance.preferences.getString("Language", "pt")
        val ptSelected = lang == "pt"

        val prizeMoneyTextView = rootView.findViewById<TextView>(R.id.prizeMoney)
        // Prize money, category and balls use the same option key in every language. Only
        // time-and-place and surface switch keys.
        prizeMoneyTextView.text = Utils.getValueFrom(item.optionsStored, "Prize Money")

        val timeAndPlaceTextView = rootView.findViewById<TextView>(R.id.timeAndPlace)

        // Option keys differ between the Portuguese and the other languages
        val timeAndPlaceText = if (ptSelected) "Data & Local" else "DatePlace"

        timeAndPlaceTextView.text = Utils.getValueFrom(item.optionsStored, timeAndPlaceText)

        val categoryTextView = rootView.findViewById<TextView>(R.id.category)
        categoryTextView.text = Utils.getValueFrom(item.optionsStored, "Categoria")

        val surfaceTextView = rootView.findViewById<TextView>(R.id.surface)

        val surfaceText = if (ptSelected) "Superfície" else "TypeOfCourt"

        surfaceTextView.text = Utils.getValueFrom(item.optionsStored, surfaceText)

        val ballsTextView = rootView.findViewById<TextView>(R.id.balls)
        ballsTextView.text = Utils.getValueFrom(item.optionsStored, "Bolas")
    }

    private lateinit var tabLayout: TabLayout
    private var viewPager: ViewPager? = null
    private lateinit var adapter: android.support.v4.view.PagerAdapter
    private var currentPagerPosition: Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // this.view is the layout that onCreateView just returned, so it is non-null here.
        tabLayout = this.view!!.findViewById(R.id.tab_layout)
        // Add tab one by one
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.singles)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.doubles)))

        viewPager = this.view!!.findViewById<View>(R.id.viewpager) as ViewPager

        // The child fragment manager keeps the page fragments nested inside this fragment. The
        // page count is taken from the two tabs added above.
        adapter = childFragmentManager.let {
            PagerAdapter(
                it, tabLayout.tabCount
            )
        }

        viewPager?.adapter = adapter

        // There are only two pages, so a limit of 2 keeps both pages alive while swiping between
        // them.
        viewPager?.offscreenPageLimit = 2

        // Keep the selected tab in sync with the swiped page
        viewPager?.addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                currentPagerPosition = position
            }

            override fun onPageSelected(position: Int) {
                tabLayout.getTabAt(position)?.select()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        tabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // After a swipe, the pager already shows this item, so this call starts no new
                // page selection. That keeps the two listeners from calling each other endlessly.
                viewPager?.setCurrentItem(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }

    inner class PagerAdapter(fm: FragmentManager, private var mNumOfTabs: Int): FragmentStatePagerAdapter(fm) {
        private var mCurrentPosition = -1
        /**
         * Only positions 0 and 1 are requested, because the count equals the two tabs. Any other
         * position returns null.
         */
        override fun getItem(position: Int): Fragment? {
            when (position) {
                0 -> return SinglesFragment()
                1 -> return DoublesFragment()
                else -> return null
            }
        }

        override fun getCount(): Int {
            return mNumOfTabs
        }

        // Forces the pages to be recreated on every data set change
        override fun getItemPosition(`object`: Any): Int {
            return android.support.v4.view.PagerAdapter.POSITION_NONE
        }
    }
}
