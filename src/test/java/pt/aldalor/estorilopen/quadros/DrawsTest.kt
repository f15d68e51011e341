/*
 * Checks the draws screen reached through More. It opens QuadroMain and checks the three page
 * titles, then takes page 1 as a Quadro. Each row of that page becomes a list of texts, one per
 * view id, in the order the ids are passed, so index 2 is p1_s2 and index 6 is p2_s2_high. The
 * second half passes a single row view back into getView for different positions, to check that
 * binding a new position replaces what the previous one set.
 */
package pt.aldalor.estorilopen.quadros

import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.aldalor.StandIns
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.calendar.MoreMenu

@RunWith(RobolectricTestRunner::class)
class DrawsTest {
    @After
    fun tearDown() = StandIns.tearDown()

    @Test
    fun aPagePerTrialWithItsBracket() {
        val main = StandIns.launchApp()
        val pages = MoreMenu.pages(MoreMenu.open<QuadroMain>(main, R.id.bt_quadros))
        assertEquals(listOf("Qualificação", "Singulares", "Pares"), (0 until pages.count).map { pages.getPageTitle(it) })
        val singles = pages.getItem(1) as Quadro
        val rows = MoreMenu.rows(singles, R.id.player1_prefix, R.id.player1_calendar, R.id.p1_s2, R.id.player2_prefix,
            R.id.player2_calendar, R.id.p2_s2, R.id.p2_s2_high)
        assertEquals(7, rows.size)
        // Row 0 has empty prefixes and scores and TBD for both players.
        assertEquals(listOf("", "TBD", "", "", "TBD", "", ""), rows[0])
        // indexOf needs an exact match of all seven texts, so prefix "1", the name, "7", then "Q",
        // the name, "6" and the high text "4"; a -1 here makes the later calls fail.
        val ortegaNovak = rows.indexOf(listOf("1", "Rafael Ortega (ESP)", "7", "Q", "Stefan Novak (SRB)", "6", "4"))
        assertEquals(listOf(true, false), listOf(R.id.p1_winner, R.id.p2_winner).map { MoreMenu.visible(singles, ortegaNovak, it) })

        // A recycled row keeps no score of its last match, and a later round's row gets its left line back.
        val list = ListView(main)
        // A null convertView makes the adapter build a new row; the next two calls hand that row
        // back to be rebound.
        val row = singles.listAdapter!!.getView(ortegaNovak, null, list)
        // Picks the first row with a p1_s2 score but no p2_s2_high text, so a "4" left from the
        // earlier match would show up here.
        singles.listAdapter!!.getView(rows.indexOfFirst { it[2].isNotEmpty() && it[6].isEmpty() }, row, list)
        assertEquals("", row.findViewById<TextView>(R.id.p2_s2_high).text.toString())
        // Row 0 binds last: its empty scores must overwrite the earlier ones, and view_left must
        // be visible again.
        singles.listAdapter!!.getView(0, row, list)
        assertEquals(listOf("", ""), listOf(R.id.p1_s2, R.id.p2_s2).map { row.findViewById<TextView>(it).text.toString() })
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.view_left).visibility)
    }
}
