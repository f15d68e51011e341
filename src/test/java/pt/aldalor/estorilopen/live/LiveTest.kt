/*
 * Drives the Live screen from the More menu under Robolectric and checks each court page's match
 * rows, the highlighted current match and the embedded stream. courts waits until both child pages
 * have views and then picks them by class, so the result is always Cascais first and Court 3
 * second, whatever order the fragment manager holds them in. players and stream then read back
 * what those pages bound. StandIns.tearDown runs after every test.
 */
package pt.aldalor.estorilopen.live

import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pt.aldalor.StandIns
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.calendar.MoreMenu

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    @After
    fun tearDown() = StandIns.tearDown()

    /**
     * Returns [Cascais page, Court 3 page]. The await is needed because the child pages attach
     * their views asynchronously. Without it, first would throw NoSuchElementException if either
     * page were still missing.
     */
    private fun courts(main: MainActivity): List<Fragment> {
        val live = MoreMenu.open<Live>(main, R.id.bt_live)
        StandIns.await("both courts") { live.childFragmentManager.fragments.count { it.view != null } == 2 }
        return listOf(LiveCourtCascais::class.java, LiveCourtCourt3::class.java).map { c -> live.childFragmentManager.fragments.first { c.isInstance(it) } }
    }

    private fun players(court: Fragment): List<String> {
        val rows = court.view!!.findViewById<ViewGroup>(R.id.child_container_live)
        // Flattens the rows into names in row order, two per row. For example, two rows give [row0
        // player_1, row0 player_2, row1 player_1, row1 player_2], which the tests then regroup
        // into pairs.
        return (0 until rows.childCount).flatMap { i -> listOf(R.id.player_1, R.id.player_2).map { rows.getChildAt(i).findViewById<TextView>(it).text.toString() } }
    }

    /**
     * Returns null when the web area is not VISIBLE, so a hidden player counts as no stream even
     * if a URL was loaded into it earlier.
     */
    private fun stream(court: Fragment) = court.view!!.findViewById<WebView>(R.id.web_area).takeIf { it.visibility == View.VISIBLE }?.let { shadowOf(it).lastLoadedUrl }

    @Test
    fun todaysMatchesPerCourtTheCurrentOneAndItsStream() {
        val (cascais, court3) = courts(StandIns.launchApp())
        assertEquals(listOf("L. Brenner (AUT)", "E. Walsh (USA)", "K. Sato (JPN)", "T. Marques (POR)"), players(cascais))
        val current = listOf(R.id.player_1_top, R.id.player_2_top).map { cascais.view!!.findViewById<TextView>(it).text.toString() }
        // chunked(2) rebuilds each match's pair of names. The top names are matched by prefix up
        // to " (" because the rows also carry the country: for example, "K. Sato" matches "K. Sato
        // (JPN)".
        assertTrue(current.toString(), players(cascais).chunked(2).any { (a, b) -> a.startsWith(current[0] + " (") && b.startsWith(current[1] + " (") })
        assertEquals(listOf("M. Puig (ESP)", "T. Weber (GER)"), players(court3))
        assertEquals("https://www.youtube.com/embed/live_stream?channel=UCk7Lw3RpB2nQx9TzVd4Hf1A", stream(cascais))
        assertEquals("https://www.youtube.com/embed/aZ4pW7nK2sQ", stream(court3))
    }

    @Test
    fun aCourtWithoutStreamShowsAvailableSoon() {
        val main = StandIns.launchApp()
        // Sets that court's parameter with no value before Live is opened. The assertions below
        // then expect Court 3 to show its image area and a toast on tap, while Cascais keeps its
        // stream.
        StandIns.admin("param?name=COURTN%C2%BA3")
        val (cascais, court3) = courts(main)
        assertEquals(null, stream(court3))
        assertEquals(View.VISIBLE, court3.view!!.findViewById<View>(R.id.image_area).visibility)
        court3.view!!.findViewById<View>(R.id.video_area).performClick()
        assertEquals(main.getString(R.string.available_soon), ShadowToast.getTextOfLatestToast())
        assertTrue(stream(cascais) != null)
    }
}
