/*
 * Provides the helpers shared by the list tests and checks the news, players, sponsors and
 * highlights lists. shown polls until the main container holds a fragment of the wanted type with
 * a view. Most helpers read lists through their adapters rather than the laid-out children, so
 * rows off screen count too. signIn, pull and settle drive the backOffice, a swipe refresh and the
 * main looper. Each test opens a screen, waits for rows that load asynchronously, changes server
 * or database state, then checks the list again.
 */
package pt.aldalor.estorilopen.lists

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.aldalor.StandIns
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.image.ImageInfo
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.FullScreenImage
import pt.aldalor.estorilopen.Info_Player
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.calendar.MoreMenu
import pt.aldalor.estorilopen.lists.small_rows_list.ListFragment
import pt.aldalor.estorilopen.lists.small_rows_list.PlayerDetailFragment
import pt.aldalor.estorilopen.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.estorilopen.lists.small_rows_list.ViewPagerWithListTabLayout
import pt.aldalor.estorilopen.main_menu.MainMenu
import pt.aldalor.estorilopen.main_menu.More
import pt.aldalor.estorilopen.main_menu.NEWS_THEME
import pt.aldalor.estorilopen.main_menu.PLAYERS_THEME
import pt.aldalor.estorilopen.main_menu.top_five.News
import pt.aldalor.estorilopen.main_menu.top_five.Twitter
import java.time.Duration

/** The fragment on top of the main container, once it is a T with a view. */
inline fun <reified T : Fragment> MainActivity.shown(): T {
    // Set inside the await's check, so the fragment returned is the one last seen passing it.
    var top: Fragment? = null
    StandIns.await("${T::class.java.simpleName} on screen") {
        top = supportFragmentManager.findFragmentById(R.id.main_container)
        // top is a captured var, so the type check gives no smart cast and !! is needed.
        top is T && top!!.view != null
    }
    return top as T
}

fun MainActivity.openMore(): More {
    // Clicks More in the toolbar every time, without checking what is on top; MoreMenu.tap is the
    // variant that checks.
    findViewById<View>(R.id.action_more_bigger).performClick()
    return shown()
}

/** Signs in through BackOffice.loginUser, as the profile screen does, and waits for the user's likes. */
fun signIn(email: String, password: String) {
    var answered = false
    // The login body is a JSON object with email and password properties.
    val user = JsonObject().apply { addProperty("email", email); addProperty("password", password) }
    App.instance.backOffice.loginUser(Listener { answered = true }, user)
    // The listener firing is not enough to pass: the wait also needs at least one row in the local
    // user-likes table, so likes are stored before the test goes on.
    StandIns.await("login") { answered && App.instance.database.userLikesDao.countOf() > 0 }
}

/** What a pull on the swipe layout starts. */
fun pull(swipe: SwipeRefreshLayout) {
    // mListener is private in SwipeRefreshLayout. Reflection makes it readable so onRefresh can be
    // called directly, as a pull does, without a gesture.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** Each row as the list's adapter draws it, those below the fold too. */
fun ListView.rows(): List<View> = (0 until (adapter?.count ?: 0)).map { adapter.getView(it, null, this) }

/**
 * Texts of all rows in one flat list, so checks with in or containsAll cannot tell which row a
 * text came from.
 */
fun ListView.rowTexts() = rows().flatMap { StandIns.texts(it) }

fun ListView.clickRow(position: Int) {
    // getChildAt counts from the first visible row, hence the shift by firstVisiblePosition. A row
    // that is not laid out gives a null view.
    performItemClick(getChildAt(position - firstVisiblePosition), position, adapter.getItemId(position))
}

/** The list on the current page of a ViewPagerWithList. */
fun pageList(pager: ViewPagerWithList) =
    pager.childFragmentManager.fragments.filterIsInstance<ListFragment>().lastOrNull { it.view != null }?.listView

/**
 * Empty while the pager has no list page with a view, so awaits keep polling instead of failing.
 */
fun rows(pager: ViewPagerWithList) = pageList(pager)?.rowTexts() ?: emptyList()

/** Runs the main looper briefly, its clock moving only a little (no slider cycles). */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

/** News and players lists, and the sponsors list, as a user opens them from More and the home screen. */
@RunWith(RobolectricTestRunner::class)
class ListsTest {
    @After
    fun tearDown() = StandIns.tearDown()

    @Test
    fun newsListFromHomeAndMoreShowsRowsAndRefreshSyncsTheTheme() {
        val main = StandIns.launchApp()
        val home = main.shown<MainMenu>()
        lateinit var newsTab: News
        // The home News tab is searched among the home fragment's children and kept once it has a
        // view.
        StandIns.await("the home News tab") {
            home.childFragmentManager.fragments.filterIsInstance<News>().firstOrNull { it.view != null }?.also { newsTab = it } != null
        }
        val tabRows = newsTab.view!!.findViewById<android.view.ViewGroup>(R.id.child_container)
        // Clicking the last child of the tab's container opens the full news list.
        tabRows.getChildAt(tabRows.childCount - 1).performClick()
        val fromHome = main.shown<ViewPagerWithList>()
        // Both ways in pass the news theme as the INFO_THEME argument.
        assertEquals(NEWS_THEME, fromHome.arguments!!.getString("INFO_THEME"))
        main.onBackPressed()

        main.openMore().view!!.findViewById<View>(R.id.bt_noticias).performClick()
        val news = main.shown<ViewPagerWithList>()
        assertEquals(NEWS_THEME, news.arguments!!.getString("INFO_THEME"))
        // childCount > 0 waits for rows to be laid out, not only for the adapter to have data.
        StandIns.await("news rows on screen") {
            (pageList(news)?.childCount ?: 0) > 0 && rows(news).containsAll(listOf("Ortega e Lefèvre nas meias-finais", "Quartos-de-final", "20", "Sato e Novak saem da qualificação", "Qualificação", "7"))
        }
        // The date is compared against the item's own formatedDate rather than a fixed string.
        assertTrue(App.instance.database.infoDao.queryForId(101).formatedDate in rows(news))

        // Item 102 is deleted on the server and the language becomes English. After the pull, the
        // deleted title is gone and the category shows in English instead of Portuguese.
        StandIns.admin("delete?entity=info&id=102")
        // commit rather than apply, so the preference is written before the pull.
        App.instance.preferences.edit().putString("Language", "en").commit()
        pull(news.view!!.findViewById(R.id.swipe_container))
        StandIns.await("the refreshed rows") { "Sato e Novak saem da qualificação" !in rows(news) && "Quarterfinals" in rows(news) }
        assertFalse("Quartos-de-final" in rows(news))
    }

    @Test
    fun playersListOpensEachPlayerWithItsInfoAndTwitterTabs() {
        val main = StandIns.launchApp()
        main.openMore().view!!.findViewById<View>(R.id.bt_jogadores).performClick()
        val players = main.shown<ViewPagerWithList>()
        assertEquals(PLAYERS_THEME, players.arguments!!.getString("INFO_THEME"))
        // Player names show split over two lines.
        StandIns.await("player rows") { rows(players).containsAll(listOf("Rafael\nOrtega", "Tiago\nMarques", "ESP", "28")) }
        val list = pageList(players)!!

        list.clickRow(0)
        val ortega = main.shown<PlayerDetailFragment>()
        // The player in row 0 has one tab; the one in row 1 has two.
        assertEquals("Rafael Ortega", ortega.item.name)
        assertEquals(1, ortega.view!!.findViewById<TabLayout>(R.id.tab_layout).tabCount)
        StandIns.await("the Info tab") { ortega.childFragmentManager.fragments.any { it is Info_Player && it.view != null } }
        // Rebuilt by the system (after a rotation), from its empty constructor and its arguments, the tab shows the same.
        val info = ortega.childFragmentManager.fragments.first { it is Info_Player }
        // The tab is rebuilt by class name with only the first tab's arguments. Its texts must
        // then match the original tab's.
        val rebuilt = Fragment.instantiate(main, Info_Player::class.java.name, info.arguments)
        // commitNow adds it at once, so its view exists for the comparison.
        ortega.childFragmentManager.beginTransaction().add(rebuilt, null).commitNow()
        assertEquals(StandIns.texts(info.view!!), StandIns.texts(rebuilt.view!!))
        main.onBackPressed()

        list.clickRow(1)
        val marques = main.shown<PlayerDetailFragment>()
        assertEquals("Tiago Marques", marques.item.name)
        val tabs = marques.view!!.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(2, tabs.tabCount)
        tabs.getTabAt(1)!!.select()
        StandIns.await("the Twitter tab") { marques.childFragmentManager.fragments.any { it is Twitter && it.view != null } }
        // Selecting tab 1 also moves the pager to page 1.
        assertEquals(1, marques.view!!.findViewById<ViewPager>(R.id.viewpager).currentItem)
    }

    @Test
    fun sponsorsAreGroupedBySubcategoryAndTheirImagesOpenTheLinkOrTheImage() {
        val main = StandIns.launchApp()
        val db = App.instance.database
        // One sponsor's link is cleared in the local table before the list opens. Below, one image
        // opens the browser and another opens full screen.
        db.infoDao.updateBuilder().apply { updateColumnValue("link", null); where().eq("id", 163) }.update()
        main.openMore().view!!.findViewById<View>(R.id.bt_sponsors).performClick()
        val sponsors = main.shown<DetailedList>()
        val rows = sponsors.listView.rows()
        // Four adapter rows but only two texts, the subcategory names. The sponsor rows carry
        // images only.
        assertEquals(4, rows.size)
        assertEquals(listOf("Principais", "Oficiais"), sponsors.listView.rowTexts())

        rows[0].findViewById<View>(R.id.slider_fullscreen_bt).performClick()
        val link = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://www.example.com/banco", link.dataString)

        rows[3].findViewById<View>(R.id.slider_fullscreen_bt).performClick()
        val image = shadowOf(main).nextStartedActivity
        assertEquals(FullScreenImage::class.java.name, image.component!!.className)
        assertTrue(image.getStringExtra("ImagePath")!!.endsWith("logo-velox.png"))

        // A row that showed ten images' counter, bound to a sponsor with one image, hides it.
        val seguros = db.infoDao.queryForId(161)
        val logo = db.lookupImagesFor(seguros)[0]
        // Nine more images, with orders 1 to 9 and ids 9001 to 9009, reuse the first logo's source
        // and give sponsor 161 ten images.
        for (i in 1..9) db.imageInfoDao.create(ImageInfo(seguros, Image().apply { id = 9000 + i; sourceLink = logo.sourceLink; order = i }.also { db.imageDao.create(it) }))
        val list = sponsors.listView
        val row = list.adapter.getView(1, null, list)
        // Row 1, built fresh, shows the counter as 1 of 10.
        assertEquals("1/10", row.findViewById<TextView>(R.id.customPageIndicator).text.toString())
        // The same view rebound to row 2 must hide the counter rather than keep 1/10.
        assertEquals(View.GONE, list.adapter.getView(2, row, list).findViewById<View>(R.id.customPageIndicator).visibility)

        // A sponsor without a subcategory is left out, on a refresh and when the list opens.
        db.infoDao.updateBuilder().apply { updateColumnValue("subCategoryItem_id", null); where().eq("id", 162) }.update()
        // Sponsor 162 has just lost its subcategory in the local table.
        val swipe = sponsors.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        // Refreshing is set by hand, so the wait can see the refresh end when it is cleared.
        swipe.isRefreshing = true
        pull(swipe)
        StandIns.await("the refresh") { !swipe.isRefreshing }
        // One row fewer, 3 instead of 4, and the same again when the list is reopened through
        // More.
        assertEquals(3, sponsors.listView.adapter.count)
        main.onBackPressed()
        MoreMenu.tap(main, R.id.bt_sponsors)
        assertEquals(3, main.shown<DetailedList>().listView.adapter.count)
    }

    @Test
    fun highlightsPageShowsTheHighlightsWithTheUsersLikesAndKeepsThemWhenRecreated() {
        val main = StandIns.launchApp()
        signIn("miguel.santos@example.pt", "Raquete#887")
        // The server is stopped after sign-in, so the highlights page can only use data already
        // stored.
        StandIns.stopServer()
        // The highlights label string is passed as the theme argument.
        main.performTransaction(ViewPagerWithListTabLayout().apply { arguments = Bundle().apply { putString("INFO_THEME", main.getString(R.string.highlights_label)) } })
        val screen = main.shown<ViewPagerWithListTabLayout>()
        lateinit var page: ListFragment
        StandIns.await("the highlights page") {
            screen.childFragmentManager.fragments.filterIsInstance<ListFragment>().firstOrNull { it.view != null }?.also { page = it } != null
        }
        val list = page.listView
        val ids = (0 until list.adapter.count).map { (list.adapter.getItem(it) as Item).id }
        // Sorted, because the check is about which items show, not their order.
        assertEquals(listOf(101, 105, 207, 212, 221), ids.sorted())

        // The liked news item's row, bound to the one the user does not like, shows the outline heart.
        val row = list.adapter.getView(ids.indexOf(101), null, list)
        // The user likes item 101, so its row shows the filled heart.
        assertEquals(R.drawable.baseline_favorite_24px, shadowOf(row.findViewById<ImageView>(R.id.likes_icon).drawable).createdFromResId)
        // Rebinding the view to item 105, which the user does not like, must switch it to the
        // outline heart.
        list.adapter.getView(ids.indexOf(105), row, list)
        assertEquals(R.drawable.baseline_favorite_border_24px, shadowOf(row.findViewById<ImageView>(R.id.likes_icon).drawable).createdFromResId)

        // A page made again from its saved state, as after a process death, lists the same items.
        val restored = ListFragment().apply { setInitialSavedState(screen.childFragmentManager.saveFragmentInstanceState(page)) }
        main.performTransaction(restored)
        // Five items, as on the page it was saved from.
        assertEquals(5, main.shown<ListFragment>().listAdapter.count)
    }
}
