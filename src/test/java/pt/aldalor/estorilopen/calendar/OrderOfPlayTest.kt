/*
 * Drives the order-of-play screen through the More menu and checks what its day pages show.
 * MoreMenu finds the top fragment and opens More only when it is not already on top. It then
 * clicks a button and waits with StandIns.await until the wanted fragment has a view. pages and
 * rows read the pager's adapter and build each list row through the page's list adapter. The test
 * keeps this order: open the screen, read the pages, pick a tab, rebind recycled rows, then
 * refresh after a server-side deletion.
 */
package pt.aldalor.estorilopen.calendar

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.aldalor.StandIns
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.main_menu.More

/** Opens screens from the More menu the way a user does, and reads the pages and rows they show. */
internal object MoreMenu {
    /**
     * The last fragment the support manager holds is taken as the one on screen. It is null when
     * no fragment has been added.
     */
    fun top(main: MainActivity): Fragment? = main.supportFragmentManager.fragments.lastOrNull()

    fun tap(main: MainActivity, button: Int) {
        // More is opened from the toolbar only when it is not already on top, so a tap from inside
        // More doesn't reopen it. The await holds until More has a view to search for the button.
        if (top(main) !is More) {
            main.findViewById<View>(R.id.action_more_bigger).performClick()
            StandIns.await("the More menu") { (top(main) as? More)?.view != null }
        }
        // Both !! fail the test with a NullPointerException if no fragment or view is there by
        // now.
        top(main)!!.view!!.findViewById<View>(button).performClick()
    }

    /**
     * Reified so the await can test the top fragment's type. The cast on return relies on that
     * await having seen a T with a view on top.
     */
    inline fun <reified T : Fragment> open(main: MainActivity, button: Int): T {
        tap(main, button)
        StandIns.await(T::class.java.simpleName) { (top(main) as? T)?.view != null }
        return top(main) as T
    }

    /**
     * count gives the number of day tabs, and getItem reaches each day's Calendar page by
     * position.
     */
    fun pages(screen: Fragment) = screen.view!!.findViewById<ViewPager>(R.id.viewpager).adapter as FragmentStatePagerAdapter

    /** Each row of a list page, as the texts of the given views. */
    fun rows(page: android.support.v4.app.ListFragment, vararg ids: Int): List<List<String>> {
        // A throwaway ListView serves as the parent, so getView can inflate rows without the
        // page's own list, including rows below the fold.
        val list = ListView(page.activity)
        return (0 until page.listAdapter!!.count).map { i ->
            val row = page.listAdapter!!.getView(i, null, list)
            // One string per id, in the order the ids were given. An id missing from the row makes
            // .text fail with a NullPointerException.
            ids.map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    /**
     * A row is built fresh with no recycled view. The result is true only for VISIBLE; INVISIBLE
     * and GONE both give false.
     */
    fun visible(page: android.support.v4.app.ListFragment, position: Int, id: Int) =
        page.listAdapter!!.getView(position, null, ListView(page.activity)).findViewById<View>(id).visibility == View.VISIBLE
}

@RunWith(RobolectricTestRunner::class)
class OrderOfPlayTest {
    @After
    fun tearDown() = StandIns.tearDown()

    /**
     * The ids are listed in the order of each expected row below: type, time, court, then the
     * first player with their set scores and tie-break, then the second player with theirs.
     */
    private val columns = intArrayOf(R.id.type_calendar, R.id.time_calendar, R.id.location_calendar, R.id.player1_calendar,
        R.id.p1_s1, R.id.p1_s1_high, R.id.p1_s2, R.id.player2_calendar, R.id.p2_s1, R.id.p2_s1_high, R.id.p2_s2)

    @Test
    fun aTabPerDayWithItsMatchesAndPullToRefresh() {
        val main = StandIns.launchApp()
        val screen = MoreMenu.open<CalendarMain>(main, R.id.bt_ordem)
        val pages = MoreMenu.pages(screen)
        // Five day tabs at first; the refresh at the end expects four.
        assertEquals(5, pages.count)
        val twoDaysAgo = pages.getItem(0) as Calendar
        assertEquals(listOf(
            listOf("Qualificação", "11h00", "Court Cascais", "Kenji Sato (JPN)", "6", "", "6", "Pedro Almeida (POR)", "4", "", "2"),
            listOf("Qualificação", "11h00", "Court Nº3", "Andrés Molina (ESP)", "7", "", "3", "Stefan Novak (SRB)", "6", "5", "6")),
            MoreMenu.rows(twoDaysAgo, *columns))
        // Flattened as [row 0 p1, row 0 p2, row 1 p1, row 1 p2], so the winner mark shows for
        // player 1 in row 0 and for player 2 in row 1.
        assertEquals(listOf(true, false, false, true), listOf(0, 1).flatMap { listOf(R.id.p1_winner, R.id.p2_winner).map { id -> MoreMenu.visible(twoDaysAgo, it, id) } })
        screen.view!!.findViewById<TabLayout>(R.id.tab_layout).getTabAt(3)!!.select()
        // Selecting a tab only starts building its page, so the rows are read only once page 3 has
        // a view.
        StandIns.await("tomorrow's page") { pages.getItem(3).view != null }
        val tomorrow = MoreMenu.rows(pages.getItem(3) as Calendar, R.id.player1_calendar, R.id.player2_calendar)
        // The row is picked by its first player's name rather than by position. The second player
        // shows TBD.
        assertEquals(listOf("Lukas Brenner (AUT)", "TBD"), tomorrow.first { it[0].startsWith("Lukas") })

        // A recycled row keeps no score of its last match: no tie-break on a set without one, no set on a match unplayed.
        val list = ListView(main)
        // Row 1 has a tie-break of 5 on player 2's first set, so this view starts with that field
        // filled.
        val row = twoDaysAgo.listAdapter!!.getView(1, null, list)
        assertEquals("5", row.findViewById<TextView>(R.id.p2_s1_high).text.toString())
        // The same view is rebound to row 0, whose first set has no tie-break. The 5 must be
        // cleared, not left behind.
        twoDaysAgo.listAdapter!!.getView(0, row, list)
        assertEquals(listOf("4", ""), listOf(R.id.p2_s1, R.id.p2_s1_high).map { row.findViewById<TextView>(it).text.toString() })
        (pages.getItem(3) as Calendar).listAdapter!!.getView(tomorrow.indexOfFirst { it[0].startsWith("Lukas") }, row, list)
        assertEquals(listOf("", ""), listOf(R.id.p1_s1, R.id.p2_s1).map { row.findViewById<TextView>(it).text.toString() })

        // Deletes a round on the server, so the next refresh should drop one day.
        StandIns.admin("delete?entity=round&id=312")
        // The refresh listener is private in SwipeRefreshLayout. Reading mListener by reflection
        // and calling onRefresh runs what a pull starts, without a touch gesture.
        val swipe = screen.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container_calendar)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The adapter is looked up again on each check instead of reusing the pages read earlier.
        StandIns.await("the final's day to go") { MoreMenu.pages(screen).count == 4 }
    }
}
