/*
 * Exercises the home screen's top-five YouTube and Twitter tabs and the full channel and timeline
 * lists. Fragments are looked up by type anywhere in the fragment tree, because the tabs sit in
 * child fragment managers. Rows, thumbnails and later pages arrive asynchronously, so each check
 * waits on a condition through StandIns.await. Tab rows are children of a child_container
 * LinearLayout, and the sixth row opens the full list. The full lists are ListFragments that grow
 * when the selection reaches their end.
 */
package pt.aldalor.estorilopen.social_networks

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.ListFragment
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.aldalor.StandIns
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.requireView
import pt.aldalor.estorilopen.lists.small_rows_list.PlayerDetailFragment
import pt.aldalor.estorilopen.main_menu.MainMenu
import pt.aldalor.estorilopen.main_menu.More
import pt.aldalor.estorilopen.social_networks.youtube.VideoItem
import pt.aldalor.estorilopen.social_networks.youtube.Youtube
import pt.aldalor.estorilopen.social_networks.youtube.YoutubeDetail
import pt.aldalor.estorilopen.social_networks.youtube.YoutubeDetailActivity
import pt.aldalor.estorilopen.main_menu.top_five.Twitter as TwitterTab
import pt.aldalor.estorilopen.main_menu.top_five.Youtube as YoutubeTab

/** The home screen's YouTube and Twitter tabs and the channel and timeline screens, against the stand-in's videos and tweets. */
@RunWith(RobolectricTestRunner::class)
class SocialNetworksTest {
    @After
    fun tearDown() = StandIns.tearDown()

    /**
     * Checks this manager's own fragments first, then searches each fragment's child manager in
     * turn; returns the first match, or null when the tree has none.
     */
    private fun <T : Fragment> find(fm: FragmentManager, type: Class<T>): T? =
            fm.fragments.filterIsInstance(type).firstOrNull() ?: fm.fragments.asSequence().mapNotNull { find(it.childFragmentManager, type) }.firstOrNull()

    private inline fun <reified T : Fragment> find(fm: FragmentManager): T? = find(fm, T::class.java)

    /**
     * Waits until a fragment of type T exists and has a view, then searches again to return it.
     */
    private inline fun <reified T : Fragment> shown(main: MainActivity): T {
        StandIns.await("a ${T::class.java.simpleName} on screen") { find<T>(main.supportFragmentManager)?.view != null }
        return find(main.supportFragmentManager)!!
    }

    /**
     * The wait needs exactly count children, not at least that many.
     */
    private fun rows(tab: Fragment, count: Int): LinearLayout {
        StandIns.await("$count rows") { tab.view?.findViewById<LinearLayout>(R.id.child_container)?.childCount == count }
        return tab.requireView().findViewById(R.id.child_container)
    }

    private fun openFromMore(main: MainActivity, button: Int) {
        main.findViewById<View>(R.id.action_more_bigger).performClick()
        shown<More>(main).requireView().findViewById<View>(button).performClick()
    }

    /**
     * Each poll moves the selection to the current last row, which is what makes the list load its
     * next page. The wait ends when the adapter holds exactly count rows; for the channel that is
     * from 10 to 13.
     */
    private fun scrollToEnd(list: ListFragment, count: Int) {
        StandIns.await("$count rows") {
            list.listView.setSelection(list.listAdapter.count - 1)
            list.listAdapter.count == count
        }
    }

    @Test
    fun homeYoutubeTabShowsTheLatestFiveAndOpensThePlayerAndTheChannel() {
        val main = StandIns.launchApp()
        // Six rows: five videos, then the row that opens the full channel.
        val rows = rows(shown<YoutubeTab>(main), 6)
        assertEquals(listOf("Resumo: Ortega vs Novak", "Resumo: Lefèvre vs Ricci", "Pares: Faria/Costa na final", "Entrevista: Tiago Marques", "Ponto do dia"),
                (0 until 5).map { StandIns.texts(rows.getChildAt(it)).first() })

        // Thumbnails arrive after the rows, so the first row's image is awaited on its own.
        StandIns.await("a thumbnail") { rows.getChildAt(0).findViewById<ImageView>(R.id.thumbnail).drawable is BitmapDrawable }

        rows.getChildAt(1).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(YoutubeDetailActivity::class.java.name, intent.component!!.className)
        // The second row starts YoutubeDetailActivity with that video's id in the videoId extra.
        assertEquals("Pq5Xw1nB7cV", intent.getStringExtra("videoId"))

        rows.getChildAt(5).performClick()
        @Suppress("UNCHECKED_CAST")
        val videos = shown<Youtube>(main).arguments!!.getSerializable("VIDEOS") as ArrayList<VideoItem>
        // The channel screen gets its ten videos through the VIDEOS argument, with thumbnails as
        // URLs.
        assertEquals(10, videos.size)
        assertTrue(videos[0].thumbnail!!.endsWith("/files/yt-hY3mQ8rTz2L.jpg"))

        // "See more" tapped, then the home's pages rebuilt (as a pull to refresh does) before the videos come: the old page opens nothing.
        main.onBackPressed()
        rows(shown<YoutubeTab>(main), 6).getChildAt(5).performClick()
        // The top-five fragments are rebuilt while the tapped row's load is still pending. After a
        // 1.5 s pause main_container must still hold MainMenu, so the old tab does not open the
        // channel.
        shown<MainMenu>(main).addTopFiveFragments()
        StandIns.pause(1500)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_container) is MainMenu)
    }

    @Test
    fun channelScreenFromMoreLoadsTheNextPageAndPlaysARow() {
        val main = StandIns.launchApp()
        openFromMore(main, R.id.youtube_bt)
        val channel = shown<Youtube>(main)
        assertEquals(10, channel.listAdapter.count)
        scrollToEnd(channel, 13)

        // Position 12 is the last row, one that came with the second page.
        channel.listView.performItemClick(null, 12, 12)
        val detail = shown<YoutubeDetail>(main)
        StandIns.await("the video cued") { StandIns.texts(detail.requireView()).contains("Cued video: Ki7Wt2Gv6Pz") }
    }

    @Test
    fun homeTwitterTabShowsTheAccountOrThePlayer() {
        val main = StandIns.launchApp()
        val rows = rows(shown<TwitterTab>(main), 6)
        // A tweet row's texts are the account name, the handle with a leading space, and the
        // tweet.
        assertEquals(listOf("Costa Tennis Open", " @CostaTennisOpen", "🎾 Em court: Sato vs Marques no Court Cascais."), StandIns.texts(rows.getChildAt(0)))
        rows.getChildAt(5).performClick()
        assertEquals("@CostaTennisOpen", StandIns.texts(shown<Twitter>(main).requireView()).first())

        // Opens player 2's detail directly; its own Twitter tab lives in the player's child
        // manager and must reach four rows.
        main.performTransaction(PlayerDetailFragment().apply { arguments = Bundle().apply { putInt("id", 2); putString("theme", "Jogadores") } })
        val player = shown<PlayerDetailFragment>(main)
        StandIns.await("the player's tweets") { find<TwitterTab>(player.childFragmentManager)?.view?.findViewById<LinearLayout>(R.id.child_container)?.childCount == 4 }
        assertTrue(StandIns.texts(find<TwitterTab>(player.childFragmentManager)!!.requireView()).contains("Bom treino hoje no court central."))
    }

    @Test
    fun timelineScreenFromMoreLoadsOlderTweetsOnScrolling() {
        val main = StandIns.launchApp()
        openFromMore(main, R.id.twitter_bt)
        val timeline = shown<Twitter>(main)
        StandIns.await("the first page") { timeline.listAdapter?.count ?: 0 >= 10 }
        scrollToEnd(timeline, 12)
        // Row 11 is the last one loaded; its final text is the tweet checked here.
        assertEquals("Tudo pronto no Clube de Ténis da Costa. Até já!", StandIns.texts(timeline.listAdapter.getView(11, null, timeline.listView)).last())
    }
}
