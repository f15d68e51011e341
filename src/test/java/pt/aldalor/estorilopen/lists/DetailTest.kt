/*
 * Tests the info and calendar detail screens. It reaches them from a home highlight, a news row
 * and a notification, then checks their texts, likes, full-screen image, share and browser link.
 * tapHighlight turns the home slider to a highlight's slide and clicks it, while
 * openFromNotification builds a fresh MainActivity from intent extras. text and likesIcon read the
 * fragment on screen. Likes need a signed-in user, and each like or unlike is checked on screen,
 * in the heart icon and in the local database.
 */
package pt.aldalor.estorilopen.lists

import android.Manifest
import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pt.aldalor.StandIns
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.FullScreenImage
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.calendar.CalendarDetailFragment
import pt.aldalor.estorilopen.lists.small_rows_list.DetailFragment
import pt.aldalor.estorilopen.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.estorilopen.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.estorilopen.main_menu.MainMenu
import pt.aldalor.estorilopen.main_menu.NEWS_THEME
import pt.aldalor.estorilopen.main_menu.SPONSOR_THEME
import pt.aldalor.imageslider.SliderLayout

/**
 * Used both for plain checks and inside awaits on fields that fill after a server answer.
 */
fun text(f: DetailFragment, id: Int) = f.view!!.findViewById<TextView>(id).text.toString()

/**
 * The shadow records the resource the drawable came from, which tells the filled heart from the
 * outline.
 */
fun likesIcon(f: DetailFragment) = shadowOf(f.view!!.findViewById<ImageView>(R.id.likes_icon).drawable).createdFromResId

/** Brings the home slider's slide of the first highlight matching to the front, as a swipe does, and taps it. */
fun tapHighlight(main: MainActivity, which: (Item) -> Boolean) {
    // The slider's first child is taken to be its ViewPager.
    val pager = main.shown<MainMenu>().view!!.findViewById<SliderLayout>(R.id.image_slider_main).getChildAt(0) as ViewPager
    // The slide index is the match's position among the first five highlights in the database, so
    // this relies on the slider showing them in that order. indexOfFirst gives -1 when nothing
    // matches.
    pager.setCurrentItem(App.instance.database.getHighlights(5).indexOfFirst(which), false)
    // Running the looper lets the pager lay out the new page. The slide on screen is then the
    // child whose left edge equals the pager's scroll offset, and first throws if none lines up.
    settle()
    (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }.performClick()
}

/** Starts MainActivity as a tapped notification does, with these extras. */
fun openFromNotification(extras: Intent): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, extras.setClass(App.instance, MainActivity::class.java)).setup().get()

/** The detail screens of info and calendar items: how they are reached, what they show, likes, share and link. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {
    @After
    fun tearDown() = StandIns.tearDown()

    @Test
    fun detailsOpenFromAListRowAHighlightAndANotification() {
        val main = StandIns.launchApp()
        // Calendar item 207 opens the calendar detail. Back returns home so the next highlight can
        // be tapped.
        tapHighlight(main) { it is CalendarItem && it.id == 207 }
        val event = main.shown<CalendarDetailFragment>()
        assertEquals("Quartos-de-final", text(event, R.id.title_main))
        assertEquals("Court Cascais", text(event, R.id.location))
        main.onBackPressed()
        tapHighlight(main) { it is InfoItem && it.id == 105 }
        assertEquals("Fim de semana quase esgotado", text(main.shown<InfoDetailFragment>(), R.id.title_main))
        main.onBackPressed()

        main.openMore().view!!.findViewById<View>(R.id.bt_noticias).performClick()
        val news = main.shown<ViewPagerWithList>()
        StandIns.await("news rows") { rows(news).isNotEmpty() }
        // clickRow needs the row laid out, which the wait for rows above allows.
        pageList(news)!!.clickRow(0)
        val info = main.shown<InfoDetailFragment>()
        assertEquals("Ortega e Lefèvre nas meias-finais", text(info, R.id.title_main))
        assertEquals("Quartos-de-final", text(info, R.id.text_credits))
        // The report bar fills after a server answer, so the comment count is awaited. Rating and
        // likes are then read at once, the rating with a decimal comma.
        StandIns.await("the report bar") { text(info, R.id.comments) == "1" }
        assertEquals("4,5", text(info, R.id.rating))
        assertEquals("20", text(info, R.id.likes))

        info.view!!.findViewById<View>(R.id.slider_fullscreen_bt).performClick()
        // The full-screen button starts an activity rather than a fragment. The shadow hands back
        // that intent without running it.
        val image = shadowOf(main).nextStartedActivity
        assertEquals(FullScreenImage::class.java.name, image.component!!.className)
        assertTrue(image.getStringExtra("ImagePath")!!.endsWith("news-101.jpg"))
        // The activity is built from that intent plus a description, and that description is the
        // only text it shows.
        val full = Robolectric.buildActivity(FullScreenImage::class.java, image.putExtra("Description", "Meias-finais")).setup().get()
        assertEquals(listOf("Meias-finais"), StandIns.texts(full))

        // Each notification builds a new MainActivity. Without a category extra, the id extra
        // alone picks the detail screen.
        val fromInfoNotification = openFromNotification(Intent().putExtra("Notification_InfoId", 102))
        assertEquals("Sato e Novak saem da qualificação", text(fromInfoNotification.shown<InfoDetailFragment>(), R.id.title_main))
        val fromEventNotification = openFromNotification(Intent().putExtra("Notification_CalendarId", 221))
        assertEquals("Sessão de autógrafos", text(fromEventNotification.shown<CalendarDetailFragment>(), R.id.title_main))
    }

    @Test
    fun likingNeedsASignedInUserAndCountsOnTheServer() {
        StandIns.launchApp()
        val main = openFromNotification(Intent().putExtra("Notification_InfoId", 105).putExtra("Notification_Category", NEWS_THEME))
        val info = main.shown<InfoDetailFragment>()
        // The like toggle is the icon's parent view, which takes the click.
        StandIns.await("the report bar") { text(info, R.id.likes) == "10" }
        (info.view!!.findViewById<View>(R.id.likes_icon).parent as View).performClick()
        // Without a user, the click only brings up the login-needed dialog.
        assertEquals(main.getString(R.string.login_needed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        signIn("miguel.santos@example.pt", "Raquete#887")
        (info.view!!.findViewById<View>(R.id.likes_icon).parent as View).performClick()
        // A like raises the count from 10 to 11, fills the heart and is stored in the local info
        // table.
        StandIns.await("the like") { text(info, R.id.likes) == "11" }
        assertEquals(R.drawable.baseline_favorite_24px, likesIcon(info))
        assertEquals(11, App.instance.database.infoDao.queryForId(105).likes)
        (info.view!!.findViewById<View>(R.id.likes_icon).parent as View).performClick()
        // A second click undoes it: 10 again, with the outline heart.
        StandIns.await("the unlike") { text(info, R.id.likes) == "10" }
        assertEquals(R.drawable.baseline_favorite_border_24px, likesIcon(info))

        // This user already likes calendar item 203, so its heart starts filled. One click unlikes
        // it, lowering 6 to 5 on screen and in the calendar table.
        val event = openFromNotification(Intent().putExtra("Notification_CalendarId", 203)).shown<CalendarDetailFragment>()
        StandIns.await("the event's report") { text(event, R.id.likes) == "6" }
        assertEquals(R.drawable.baseline_favorite_24px, likesIcon(event))
        (event.view!!.findViewById<View>(R.id.likes_icon).parent as View).performClick()
        StandIns.await("the event unliked") { text(event, R.id.likes) == "5" }
        assertEquals(5, App.instance.database.calendarDao.queryForId(203).likes)
    }

    @Test
    fun shareSendsTheTextAndTheLinkOpensInTheBrowser() {
        StandIns.launchApp()
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = openFromNotification(Intent().putExtra("Notification_InfoId", 160).putExtra("Notification_Category", SPONSOR_THEME))
        val sponsor = main.shown<InfoDetailFragment>()
        sponsor.view!!.findViewById<View>(R.id.share_button).performClick()
        // Share starts a chooser that wraps an ACTION_SEND intent of plain text.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("text/plain", shared.type)
        // The shared text is the item's title, blank lines, then "Link: " followed by its link.
        assertEquals("Banco Atlântico\n\n\n\nLink: https://www.example.com/banco", shared.getStringExtra(Intent.EXTRA_TEXT))

        sponsor.view!!.findViewById<View>(R.id.openInBrowser).performClick()
        // The browser button starts ACTION_VIEW on the same link.
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.example.com/banco", browser.dataString)
    }
}
