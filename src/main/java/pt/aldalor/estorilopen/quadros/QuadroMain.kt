/*
 * Shows draw rounds as swipeable tabs, one Quadro page per trial, built from rounds held in the
 * local database. onCreateView creates empty collections, wires pull-to-refresh and calls
 * getAgenda to build the pages. If the device is online it then runs update, which checks the
 * token before performUpdates fetches rounds. When that fetch answers null, the pages are rebuilt.
 * fragments, trials and trialsNames are shared with the adapter and must be cleared before
 * getAgenda runs again, because getAgenda only appends.
 */
package pt.aldalor.estorilopen.quadros

import android.app.Activity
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
import java.util.TreeMap
import pt.aldalor.backend.database.tables.RoundItem
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen._libraries.SwipeRefreshCustom

class QuadroMain : Fragment() {

    //MAIN VIEW
    private var v: View? = null

    //ADAPTERS
    private var pageAdapter: MyPageFragmentAdapter? = null
    /**
     * Page last scrolled to, restored by getAgenda after a rebuild; -1 means nothing to restore.
     */
    private var currentPagerPosition: Int = 0

    //REFRESH LAYOUT
    private var swipeLayout: SwipeRefreshCustom? = null

    //FRAGMENTS
    private var fragments: ArrayList<Quadro>? = null

    //TROFEOS
    private var trials: MutableMap<String, ArrayList<RoundItem>>? = null
    /**
     * Trial names in first-seen order; getAgenda indexes it to order the tabs, so tab order
     * follows insertion rather than the TreeMap's sorted keys.
     */
    private var trialsNames: ArrayList<String>? = null
    private var theme: String? = null
    /**
     * Empty value passed unchanged to each trial page.
     */
    private val colorTab = ""

    //ACTIVITY
    private var activity: Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.calendar_main, container, false)

        activity = getActivity()
        fragments = ArrayList<Quadro>()
        trials = TreeMap<String, ArrayList<RoundItem>>()
        trialsNames = ArrayList<String>()

        //REFRESH LAYOUT
        swipeLayout = v!!.findViewById<View>(R.id.swipe_container_calendar) as SwipeRefreshCustom
        swipeLayout!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Refreshes only when online; otherwise the spinner must be stopped by hand or it
                // keeps spinning.
                if (Utils.isOnline(activity!!)) update()
                else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    swipeLayout!!.isRefreshing = false
                }
            }
        })

        //GET THEME
        theme = getString(R.string.calendar_label)
        // An argument bundle replaces the default label with its INFO_THEME value, which may be
        // null if the key is absent.
        if (arguments != null) theme = arguments!!.getString("INFO_THEME")


        //GET AGENDA and SET THE PAGER
        getAgenda()

        // Reset after the first build, so the initial getAgenda call does not jump to a page;
        // later rebuilds restore the scrolled position.
        currentPagerPosition = -1

        if (Utils.isOnline(activity!!)) update()

        Utils.navigationBar(v!!, getString(R.string.quadros), activity!!)

        return v
    }

    //UPDATE
    private fun update() {
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {

                // The response can arrive after the fragment is detached, when activity!! and
                // view!! would fail.
                if (isAdded) {
                    //UPDATE NEEDED
                    if (response != null && response is Int) {
                        // An Int response is passed to showUpdateDialog. If it returns false, the
                        // update runs now. If it returns true, the dialog's action runs
                        // performUpdates later and the spinner stops here.
                        if (!Utils.showUpdateDialog(response, activity!!, { _, _ -> performUpdates() }, view!!.findViewById<View>(R.id.update_available) as TextView))
                            performUpdates()
                        else
                            swipeLayout!!.isRefreshing = false
                    }
                    //NO UPDATE NEEDED
                    else
                        performUpdates()
                }
            }
        })
    }

    //ACTION TO BE PERFORMED ON SWIPVE REFRESH LAYOUT UPDATE
    fun performUpdates() {
        App.instance.backOffice.getRounds(object : Listener<Any> {
            override fun onResponse(response: Any?) {

                if (isAdded) {
                    swipeLayout!!.isRefreshing = false

                    // Only a null response rebuilds the pages; any other response leaves the
                    // current pages as they are.
                    if (response == null) {
                        fragments!!.clear()
                        trials!!.clear()
                        trialsNames!!.clear()
                        pageAdapter!!.notifyDataSetChanged()

                        // Exceptions from the rebuild are printed and swallowed, leaving the
                        // cleared, empty pager.
                        try {
                            getAgenda()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            }
        }, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
    }

    // GET AGENDA
    private fun getAgenda() {

        // Round kinds are read in a fixed order, qual, main, then doubles, so a trial first found
        // among qual rounds gets the earlier tab.
        val roundsQual = App.instance.database.getRounds("qual")
        val roundsMain = App.instance.database.getRounds("main")
        val roundsDoubles = App.instance.database.getRounds("doubles")
        fillTrials(roundsQual)
        fillTrials(roundsMain)
        fillTrials(roundsDoubles)

        //ADD FRAGMENTS
        for (i in 0 until trials!!.size) fragments!!.add(Quadro.newInstance(trials!![trialsNames!![i]]!!, trialsNames!![i], theme, colorTab))
        // With no trials, one empty page with a null name is shown; getPageTitle then returns "".
        if (trials!!.keys.size == 0) fragments!!.add(Quadro.newInstance(ArrayList(), null))

        //CREATE THE ADAPTER
        val pager = v!!.findViewById<View>(R.id.viewpager) as ViewPager
        // A new adapter is created on each rebuild, so the pager drops pages from the cleared
        // list.
        pageAdapter = MyPageFragmentAdapter(childFragmentManager)
        pager.adapter = pageAdapter

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                try {
                    // Points the refresh layout at the visible page's list so that list's
                    // scrolling is checked before a pull refreshes; index errors are ignored.
                    if (fragments != null && fragments!!.size > 0 && fragments!![position] != null && fragments!![position].view != null && fragments!![position].listView != null)
                        swipeLayout!!.setMyScrollableView(fragments!![position].listView!!)
                    currentPagerPosition = position
                } catch (e: Exception) { }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Pull-to-refresh is disabled while pages are being dragged, so a horizontal swipe
                // cannot start a refresh.
                swipeLayout!!.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }

            override fun onPageSelected(position: Int) {}
        })

        // Link the tabs to the pager and pick the tab mode from the screen width
        val tabLayout = v!!.findViewById<View>(R.id.tab_layout) as TabLayout
        tabLayout.setupWithViewPager(pager)

        tabLayout.post {
            // Posted so the tab width is measured after layout. For example, 720 against the
            // stored width of 1080 gives fixed, filled tabs; a width of 1080 or more scrolls.
            if (tabLayout.width < App.instance.preferences.getInt("SCREEN_WIDTH", 1080)) {
                tabLayout.tabMode = TabLayout.MODE_FIXED
                tabLayout.tabGravity = TabLayout.GRAVITY_FILL
            } else
                tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        }

        if (currentPagerPosition != -1) pager.currentItem = currentPagerPosition
    }

    private fun fillTrials(rounds: List<RoundItem>) {
        var lastRound: String? = "-1"
        // Rounds whose depth equals the last item's depth are flagged as the last round; "-1" is
        // only a placeholder for an empty list, where the loop does nothing.
        if (!rounds.isEmpty()) lastRound = rounds[rounds.size - 1].round_depth

        for (roundItem in rounds) {

            if (roundItem.round_depth == lastRound) roundItem.setIsLastRound(true)

            // Rounds whose trial id has no name are skipped.
            val trialName = Utils.getTrialName(roundItem.trial_id) ?: continue

            if (trials!!.containsKey(trialName))
                // Inserting at index 0 reverses the order: rounds A, B, C of one trial are stored
                // as C, B, A.
                trials!![trialName]!!.add(0, roundItem)
            else {
                val temp = ArrayList<RoundItem>()
                temp.add(0, roundItem)
                trials!![trialName] = temp

                trialsNames!!.add(trialName)
            }


        }
    }


    //ADAPTER
    inner class MyPageFragmentAdapter (fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fragments!![position]
        }

        override fun getCount(): Int{
            return fragments!!.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // An empty string stands in for a missing trial name.
            return if (fragments!!.size > 0 && fragments!![position].trialName != null) fragments!![position].trialName else ""
        }
    }
}
