/*
 * Shows calendar events as swipeable day pages under tabs, built from the local database.
 * onCreateView sets up pull-to-refresh and reads the theme argument. It then builds the pages with
 * getAgenda and, if online, calls update, which fetches a token and may show an update dialog
 * before performUpdates fetches calendar data. When performUpdates succeeds it clears the shared
 * fragments, agendas and dates collections and calls getAgenda again. getAgenda regroups events by
 * day, makes one Calendar page per day, and attaches a new adapter and tab setup that read the
 * fragments list directly.
 */
package pt.aldalor.estorilopen.calendar

import android.app.Activity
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
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TreeMap

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen._libraries.SwipeRefreshCustom

class CalendarMain : Fragment() {

    /**
     * Turns each day key into its tab title: day of month plus short month name in the device
     * locale.
     */
    private val sdf = SimpleDateFormat("dd MMM", Locale.getDefault())
    private var v: View? = null
    private var activity: Activity? = null

    private var pageAdapter: MyPageFragmentAdapter? = null
    private var currentPagerPosition: Int = 0

    /**
     * One page per agendas key, in key order; the adapter reads this list live, so it must be
     * filled before the adapter is attached.
     */
    private var fragments: ArrayList<Calendar>? = null
    /**
     * Assigned a TreeMap, so day keys come out in ascending time order and pages run in date
     * order.
     */
    private var agendas: MutableMap<Long, ArrayList<CalendarItem>>? = null
    private var dates: ArrayList<Long>? = null

    private var swipeLayout: SwipeRefreshCustom? = null

    private var theme: String? = null

    private var colorTab = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.calendar_main, container, false)

        activity = getActivity()

        fragments = ArrayList()
        agendas = TreeMap()
        dates = ArrayList()

        swipeLayout = v!!.findViewById<View>(R.id.swipe_container_calendar) as SwipeRefreshCustom
        // When offline no request is made, so the spinner has to be stopped here or it would keep
        // spinning.
        swipeLayout!!.setOnRefreshListener {
            if (Utils.isOnline(activity!!))
                update()
            else {
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipeLayout!!.isRefreshing = false
            }
        }

        // The default title is replaced by the INFO_THEME argument whenever arguments exist, even
        // if that key is absent.
        theme = getString(R.string.calendar_label)
        if (arguments != null) {
            theme = arguments!!.getString("INFO_THEME")
        }

        getAgenda()
        // Set after the first build, so the first build does not move the pager; later scrolls
        // record the page so a rebuild can reopen it.
        currentPagerPosition = -1
        if (Utils.isOnline(activity!!)) {
            update()
        }
        Utils.navigationBar(v!!,getString(R.string.ordem),activity!!)
        return v
    }

    private fun update() {

        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The reply can arrive after the fragment is detached, when activity and view can
                // no longer be used.
                if (!isAdded)
                    return

                // An Int reply goes to showUpdateDialog. If that returns false, updating continues
                // at once. If it returns true, the spinner stops, and performUpdates runs only if
                // the dialog calls the given listener.
                if (response != null && response is Int) {
                    if (!Utils.showUpdateDialog(response, activity!!, { _, _ ->

                        performUpdates()
                    }, view!!.findViewById<View>(R.id.update_available) as TextView)) {
                        performUpdates()
                    } else
                        swipeLayout!!.isRefreshing = false
                } else
                    performUpdates()

            }
        })
    }

    fun performUpdates() {
        App.instance.backOffice.getCalendar(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (!isAdded)
                    return

                // Cleared before the outcome check, so the spinner stops on success and on error.
                swipeLayout!!.isRefreshing = false

                // A null reply counts as success. The pages are dropped and the old adapter is
                // notified before getAgenda builds everything again from the database.
                if (response == null) {
                    fragments!!.clear()
                    agendas!!.clear()
                    dates!!.clear()
                    pageAdapter!!.notifyDataSetChanged()
                    try {
                        getAgenda()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else {
                    Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }
        }, BackOffice.FIRST_PAGE, BackOffice.RECORDS, true)
    }

    private fun getAgenda() {
        val items = App.instance.database.getCurrentCalendarEvents(-1, false)
        val today = java.util.Calendar.getInstance()
        val eventDay = java.util.Calendar.getInstance()

        // Group events per day: the key takes the event's date and the current time of day
        for (item in items) {
            eventDay.timeInMillis = item.beginTimeInMillis

            // Example: events at 10:00 and 18:30 on the same date both become that date at the
            // current clock time, so they share one key.
            today.set(java.util.Calendar.DAY_OF_MONTH, eventDay.get(java.util.Calendar.DAY_OF_MONTH))
            today.set(java.util.Calendar.YEAR, eventDay.get(java.util.Calendar.YEAR))
            today.set(java.util.Calendar.MONTH, eventDay.get(java.util.Calendar.MONTH))
            val day = today.timeInMillis

            // Events for which Utils.getRoundItem returns null get no page.
            val roundItem = Utils.getRoundItem(item.id)
            if (roundItem != null)
                if (agendas!!.containsKey(day)) {
                    val temp = agendas!![day]
                    temp!!.add(item)
                    agendas!!.put(day, temp)
                } else {
                    val temp = ArrayList<CalendarItem>()
                    temp.add(item)
                    agendas!!.put(day, temp)
                    dates!!.add(day)
                }
        }

        val c = java.util.Calendar.getInstance()
        for (key in agendas!!.keys) {
            c.timeInMillis = key
            val date = sdf.format(c.time)
            fragments!!.add(Calendar.newInstance(agendas!![key]!!, date, theme, colorTab))
        }

        // With no events a single empty page with a null date is added, so the pager always has
        // one page; its tab title is then null.
        if (agendas!!.keys.size == 0)
            fragments!!.add(Calendar.newInstance(ArrayList(), null))

        val viewPager = v!!.findViewById<View>(R.id.viewpager) as ViewPager
        pageAdapter = MyPageFragmentAdapter(childFragmentManager)
        viewPager.adapter = pageAdapter
        // A refresh builds the pages again; the listener of the last build goes first.
        viewPager.clearOnPageChangeListeners()
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                try {
                    // Hands the visible page's list view to the swipe layout once that page has
                    // its view. Any exception, such as a stale position after a rebuild, is
                    // swallowed and the position is not recorded.
                    if (fragments != null && fragments!!.size > 0 && fragments!![position] != null && fragments!![position].view != null && fragments!![position].listView != null)
                        swipeLayout!!.setMyScrollableView(fragments!![position].listView)

                    currentPagerPosition = position

                } catch (_: Exception) { }

            }

            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

                // Refresh is allowed only while the pager is idle, so a sideways swipe cannot also
                // start a refresh.
                swipeLayout!!.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }
        })

        val tabs = v!!.findViewById<View>(R.id.tab_layout) as TabLayout

        tabs.setupWithViewPager(viewPager)
        // Fixed tabs when they fit narrower than the stored screen width, scrollable otherwise
        tabs.post {
            // Posted so the tab width is measured after layout; 1080 is used when no screen width
            // is stored.
            if (tabs.width < App.instance.preferences.getInt("SCREEN_WIDTH",1080)) {
                tabs.tabMode = TabLayout.MODE_FIXED
                tabs.tabGravity = TabLayout.GRAVITY_FILL
            } else {
                tabs.tabMode = TabLayout.MODE_SCROLLABLE
            }
        }

        // Reopens the page that was shown before the rebuild, or stays on the first page when the
        // value is -1.
        if (currentPagerPosition != -1)
            viewPager.currentItem = currentPagerPosition

    }

    inner class MyPageFragmentAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

        override fun getItem(position: Int): Fragment {

            return fragments!![position]
        }

        override fun getCount(): Int {

            return fragments!!.size
        }

        override fun getPageTitle(position: Int): CharSequence? {

            return if (fragments!!.size > 0)
                // Splits the formatted date onto two lines, for example "05 Mar" becomes
                // "05\nMar".
                fragments!![position].date?.replace(" ", "\n")
            else
                ""
        }
    }
}
