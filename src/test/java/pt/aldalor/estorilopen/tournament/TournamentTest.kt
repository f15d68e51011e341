/*
 * Opens the tournament screen from More, checks the texts of its options, then checks its two
 * child pages. The pages are child fragments whose views appear asynchronously, so the test waits
 * until both have views before picking the Singles and Doubles fragments by class. Each page shows
 * exactly its two headings, and the WebView at child 1 of its layout must have loaded HTML
 * containing that page's own text.
 */
package pt.aldalor.estorilopen.tournament

import android.webkit.WebView
import android.widget.LinearLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.aldalor.StandIns
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.calendar.MoreMenu

@RunWith(RobolectricTestRunner::class)
class TournamentTest {
    @After
    fun tearDown() = StandIns.tearDown()

    @Test
    fun optionsAndTheSinglesAndDoublesTexts() {
        val main = StandIns.launchApp()
        val screen = MoreMenu.open<TournamentScreen>(main, R.id.bt_torneio)
        val shown = StandIns.texts(screen.view!!)
        // The whole text list is the failure message, so a mismatch shows what was on screen.
        assertTrue(shown.toString(), shown.containsAll(listOf("€ 612.000", "ATP Tour 250", "Terra batida", "Velox Tour", "Singulares", "Pares")))
        assertTrue(shown.any { it.endsWith("· Clube de Ténis da Costa, Cascais") })
        StandIns.await("both pages") { screen.childFragmentManager.fragments.count { it.view != null } == 2 }
        val pages = listOf(SinglesFragment::class.java, DoublesFragment::class.java).map { c -> screen.childFragmentManager.fragments.first { c.isInstance(it) } }
        for ((page, text) in pages.zip(listOf("Quadro de 8", "Quatro duplas"))) {
            assertEquals(listOf("Formato", "Pontos e prémios"), StandIns.texts(page.view!!))
            val first = page.view!!.findViewById<LinearLayout>(R.id.layout).getChildAt(1) as WebView
            assertTrue(shadowOf(first).lastLoadDataWithBaseURL.data.contains(text))
        }
    }
}
