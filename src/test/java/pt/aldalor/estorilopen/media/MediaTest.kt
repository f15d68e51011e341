/*
 * Walks the Media pager opened from More. The photo album page opens an image grid and then a
 * full-screen image. The video page opens the YouTube detail activity, which must keep a single
 * player across recreation. A pull-to-refresh then drops a video deleted on the server. The
 * refresh is started by calling the layout's private listener directly rather than by a swipe
 * gesture.
 */
package pt.aldalor.estorilopen.media

import android.support.v4.widget.SwipeRefreshLayout
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pt.aldalor.StandIns
import pt.aldalor.estorilopen.FullScreenImage
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.lists.shown
import pt.aldalor.estorilopen.map.awaitPage
import pt.aldalor.estorilopen.map.nextStarted
import pt.aldalor.estorilopen.map.tapInMore
import pt.aldalor.estorilopen.photos.gallery.ImageGrid
import pt.aldalor.estorilopen.social_networks.youtube.YoutubeDetailActivity

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @After
    fun tearDown() = StandIns.tearDown()

    @Test
    fun albumsOpenTheirGridVideosPlayAndPullRefreshes() {
        val main = StandIns.launchApp()
        main.tapInMore(R.id.bt_media)
        val media = main.shown<Media>()

        val photos = media.awaitPage<MediaFotos>().view!!
        assertEquals("Quartos-de-final", photos.findViewById<TextView>(R.id.title).text)
        photos.findViewById<LinearLayout>(R.id.child_container_fotos).getChildAt(0).performClick()
        val grid = main.shown<ImageGrid>().view!!.findViewById<GridView>(R.id.gridview)
        assertEquals(2, grid.adapter.count)
        // A null view is enough for performItemClick here; position 1 is the album's second
        // picture.
        grid.performItemClick(null, 1, 1)
        val full = main.nextStarted()
        assertEquals(FullScreenImage::class.java.name, full.component!!.className)
        assertTrue(full.getStringExtra("ImagePath")!!.endsWith("/files/foto-191b.jpg"))

        val videos = media.awaitPage<MediaVideos>().view!!
        assertEquals("Ortega vs Novak", videos.findViewById<TextView>(R.id.title_video).text)
        val videoRow = videos.findViewById<LinearLayout>(R.id.child_container_videos).getChildAt(0)
        assertEquals("Lefèvre vs Ricci", videoRow.findViewById<TextView>(R.id.title).text)
        assertTrue(videoRow.findViewById<TextView>(R.id.date).text.isNotEmpty())
        videoRow.performClick()
        val playerController = Robolectric.buildActivity(YoutubeDetailActivity::class.java, main.nextStarted()).setup()
        // The player shows its cued video as text, so the await polls the activity's visible
        // texts.
        StandIns.await("the player") { StandIns.texts(playerController.get()).contains("Cued video: Pq5Xw1nB7cV") }
        // Turned, the screen holds one player, the video cued again.
        val turned = playerController.recreate().get()
        StandIns.await("the player after turning") { StandIns.texts(turned).contains("Cued video: Pq5Xw1nB7cV") }
        // A single fragment after recreate means the restored player was not added a second time.
        assertEquals(1, turned.supportFragmentManager.fragments.size)

        StandIns.admin("delete?entity=info&id=193")
        val swipe = media.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        // Set before onRefresh so that the await below only passes once the screen itself turns
        // the spinner off.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
                as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        StandIns.await("the refresh") { !swipe.isRefreshing }
        // Waits for background database work before reading the page again. The video page then
        // has no rows because info 193 was deleted.
        StandIns.awaitBackground()
        val refreshed = media.awaitPage<MediaVideos>().view!!
        assertEquals(0, refreshed.findViewById<LinearLayout>(R.id.child_container_videos).childCount)
    }
}
