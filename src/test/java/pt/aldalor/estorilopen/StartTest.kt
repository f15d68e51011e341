/*
 * Exercises the app end to end under Robolectric, checking fragments, started intents, dialogs,
 * preferences and database rows after clicks. Each test starts either LoadingScreen from fresh app
 * state through startLoading() or a running MainActivity from StandIns.launchApp(). Server state
 * is changed between steps through StandIns.admin, stopServer and restartServer, and tearDown
 * calls StandIns.tearDown after every test. The helpers share one flow. mainFrom turns the intent
 * LoadingScreen started into a MainActivity. top and awaitTop read the fragment in main_container,
 * home waits for the home fragment plus a pause, and back presses back and then pauses briefly.
 */
package pt.aldalor.estorilopen

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import pt.aldalor.StandIns
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.estorilopen.calendar.CalendarDetailFragment
import pt.aldalor.estorilopen.calendar.CalendarMain
import pt.aldalor.estorilopen.lists.DetailedList
import pt.aldalor.estorilopen.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.estorilopen.lists.small_rows_list.PlayerDetailFragment
import pt.aldalor.estorilopen.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.estorilopen.live.Live
import pt.aldalor.estorilopen.main_menu.MainMenu
import pt.aldalor.estorilopen.main_menu.More
import pt.aldalor.estorilopen.main_menu.NEWS_THEME
import pt.aldalor.estorilopen.main_menu.top_five.News
import pt.aldalor.estorilopen.main_menu.top_five.Spotify
import pt.aldalor.estorilopen.map.Mapa
import pt.aldalor.estorilopen.media.Media
import pt.aldalor.estorilopen.notifications.NotificationsHistory
import pt.aldalor.estorilopen.photos.selfie.TakeAPhoto
import pt.aldalor.estorilopen.quadros.QuadroMain
import pt.aldalor.estorilopen.social_networks.Twitter
import pt.aldalor.estorilopen.tournament.TournamentScreen
import pt.aldalor.estorilopen.user_profile.UserProfile
import pt.aldalor.imageslider.SliderLayout
import java.net.HttpURLConnection
import java.net.URL

/** The program as a new user meets it: the loading screen, the home screen, the bottom bar, the More menu and the banners. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After
    fun tearDown() = StandIns.tearDown()

    @Test
    fun firstLaunchAsksSyncsToFullShowsPublicityThenHome() {
        StandIns.restartServer()
        val loading = startLoading()
        // On a fresh install, the first dialog's message must be the content-will-be-downloaded
        // text.
        assertEquals(loading.getString(R.string.content_will_be_downloaded), message())
        val seen = mutableListOf<String>()
        // Records every progress text from now on, so the order of the updates can be checked once
        // the interstitial shows.
        loading.findViewById<TextView>(R.id.downloading_progress).doOnTextChanged { seen += it }
        StandIns.clickDialogButton(BUTTON_POSITIVE)
        StandIns.await("the interstitial", 60) {
            ShadowDialog.getLatestDialog().let { it.isShowing && it.findViewById<View>(R.id.fullScreenBanner) != null }
        }
        // Sorting by the number before the percent sign must leave the list unchanged: 5%, 12%,
        // 100% passes, but 12%, 5% fails, so the percentage never goes back.
        assertEquals(seen.sortedBy { it.trimEnd('%').toInt() }, seen)
        assertEquals(listOf("100%"), seen.filter { it == "100%" })
        assertTrue(seen.toString(), seen.size > 10)
        // The publicity row with id 503 must show one print by the time the banner dialog is up.
        assertEquals(1, App.instance.database.publicityDao.queryForId(503).numberOfPrints)
        // A tap opens the banner's link; back from the browser before the banner's time ends, home starts once.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.fullScreenBanner).performClick()
        // nextStartedActivity also takes the intent off the queue, so the final check only sees
        // activities started after this point.
        assertEquals(Intent.ACTION_VIEW, shadowOf(loading).nextStartedActivity.action)
        // onResume is not public, so it is called through reflection on LoadingScreen's own
        // declaration to mimic the return from the browser.
        LoadingScreen::class.java.getDeclaredMethod("onResume").apply { isAccessible = true }.invoke(loading)
        val main = mainFrom(loading)
        // The resume must also have closed the banner dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        StandIns.await("the home screen") { top(main) is MainMenu }
        // Runs the main looper five seconds ahead; a delayed second start of MainActivity would
        // leave a new intent queued, and none may be there.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        assertEquals(null, shadowOf(loading).peekNextStartedActivity())
    }

    @Test
    fun withTheStandInStoppedTheLoadingScreenOffersExitOrRetry() {
        // Each pass begins from fresh app state with the server stopped, so the download fails;
        // the negative button must finish the loading screen, and the positive one must retry and
        // reach the home screen.
        for (button in listOf(BUTTON_NEGATIVE, BUTTON_POSITIVE)) {
            StandIns.stopServer()
            val loading = startLoading()
            StandIns.clickDialogButton(BUTTON_POSITIVE)
            StandIns.await("the error dialog") { message() == loading.getString(R.string.failed_to_download) }
            StandIns.pause(1000)
            // The server is back before the choice is made, so a retry can succeed.
            StandIns.restartServer()
            StandIns.clickDialogButton(button)
            if (button == BUTTON_NEGATIVE) assertTrue(loading.isFinishing)
            else mainFrom(loading).let { main -> StandIns.await("the home screen") { top(main) is MainMenu } }
        }
    }

    @Test
    fun anUpdatePriorityFromTheServerAsksToUpdate() {
        StandIns.restartServer()
        // With min 1 and latest 2 the normal update prompt shows; declining it lets the launch
        // carry on to MainActivity.
        StandIns.admin("versions?min=1&latest=2")
        var loading = startLoading()
        StandIns.clickDialogButton(BUTTON_POSITIVE)
        StandIns.await("the update dialog") { message() == loading.getString(R.string.updates_normal) }
        StandIns.clickDialogButton(BUTTON_NEGATIVE)
        mainFrom(loading)
        // Raising min to 2 must turn the next launch's prompt into the forced one. This
        // LoadingScreen is built without freshApp, on the state the first launch left. Accepting
        // must open STORE_LINK and finish the screen.
        StandIns.admin("versions?min=2&latest=2")
        loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        StandIns.await("the forced update dialog") { message() == loading.getString(R.string.updates_forced) }
        StandIns.clickDialogButton(BUTTON_POSITIVE)
        val store = shadowOf(loading).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(App.instance.preferences.getString("STORE_LINK", null), store.dataString)
        assertTrue(loading.isFinishing)
    }

    @Test
    fun homeSlidersOpenTheirDetailScreensTicketsTheBrowserAndAPullRefreshes() {
        val main = StandIns.launchApp()
        val home = home(main)
        val slider = home.requireView().findViewById<SliderLayout>(R.id.image_slider_main)
        // The position from tapSlide indexes the first five highlights; a CalendarItem must open
        // CalendarDetailFragment, anything else InfoDetailFragment, with the highlight's id in the
        // arguments.
        val highlight = App.instance.database.getHighlights(5)[tapSlide(slider)]
        StandIns.await("the highlight's detail") { top(main) is InfoDetailFragment || top(main) is CalendarDetailFragment }
        assertEquals(highlight is CalendarItem, top(main) is CalendarDetailFragment)
        assertEquals(highlight.id, top(main)!!.arguments!!.getInt("id"))
        back(main)
        val logo = main.findViewById<View>(R.id.bottom_navigation_image).layoutParams as ViewGroup.MarginLayoutParams
        // The bottom bar logo must carry only a top margin, 30 pixels.
        assertEquals(listOf(0, 30, 0, 0), listOf(logo.leftMargin, logo.topMargin, logo.rightMargin, logo.bottomMargin))
        val name = home.requireView().findViewById<TextView>(R.id.name_player)
        val first = name.text.toString()
        home.requireView().findViewById<View>(R.id.right_arrow).performClick()
        StandIns.await("the next player") { name.text.toString() != first }
        // After one tap on the right arrow the player slider must be at position 1, so the detail
        // opened is the second of the first five main participants.
        assertEquals(1, tapSlide(home.requireView().findViewById(R.id.image_slider_main_player)))
        val player = awaitTop<PlayerDetailFragment>(main)
        assertEquals(App.instance.database.getParticipantsMain(5)[1].id, player.arguments!!.getInt("id"))
        back(main)
        home.requireView().findViewById<View>(R.id.layout_tickets).performClick()
        assertBrowser(main, "PARAMS_TICKETSLINK")

        // Deletes the highlight just opened on the server, under agenda or info by its type, so
        // the refresh must replace it.
        StandIns.admin("delete?entity=${if (highlight is CalendarItem) "agenda" else "info"}&id=${highlight.id}")
        val swipe = home.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // isRefreshing is set first so the wait below can see it fall back to false. The listener
        // is a private field, so reflection reads it and calls onRefresh as a swipe would.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        StandIns.await("the refresh") { !swipe.isRefreshing }
        val title = home.requireView().findViewById<TextView>(R.id.title_main).text.toString()
        assertNotEquals(highlight.title, title)
        // The shown title must match the refreshed database list at the slider's current position.
        assertEquals(App.instance.database.getHighlights(5)[slider.currentPosition].title, title)

        // Today's first match lacks its round, the next two have theirs: each match slide tells its own match.
        val now = System.currentTimeMillis()
        // Begin times of now plus each match's own id put 206, 207 and 208 in that order, all a
        // fraction of a second from now.
        for (id in 206..208) App.instance.database.calendarDao.run { update(queryForId(id).apply { beginTimeInMillis = now + id }) }
        App.instance.database.roundDao.deleteById(306)
        // The match slider is rebuilt by hand so it reads the changed rows; the two places read
        // are the first slide and the slide after one move.
        home.configMainMatchSlider(main)
        val match = home.requireView().findViewById<SliderLayout>(R.id.image_slider_main_match)
        val place = { match.findViewById<TextView>(R.id.place).text.toString() }
        val firstPlace = place()
        match.moveNextPosition(false)
        assertEquals(listOf("Court Cascais", "Court Nº3"), listOf(firstPlace, place()))
    }

    @Test
    fun homeTabsListTheLatestNewsAndTheSpotifyPage() {
        val main = StandIns.launchApp()
        val home = home(main)
        val news = App.instance.database.getInfoItemsFiltered("category", NEWS_THEME, 5, "createdOn", false)
        val rows = home.childFragmentManager.fragments.first { it is News }.requireView().findViewById<LinearLayout>(R.id.child_container)
        // One row per news item plus one more; the last row, at index news.size, opens
        // ViewPagerWithList with NEWS_THEME.
        assertEquals(news.size + 1, rows.childCount)
        assertEquals(news.map { it.title }, (0 until news.size).map { rows.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() })
        rows.getChildAt(1).performClick()
        assertEquals(news[1].id, awaitTop<InfoDetailFragment>(main).arguments!!.getInt("id"))
        back(main)
        rows.getChildAt(news.size).performClick()
        assertEquals(NEWS_THEME, awaitTop<ViewPagerWithList>(main).arguments!!.getString("INFO_THEME"))
        back(main)
        // Selects the tab at index 4 and waits for the Spotify child fragment to be resumed.
        home.requireView().findViewById<android.support.design.widget.TabLayout>(R.id.tab_layout).getTabAt(4)!!.select()
        StandIns.await("the Spotify page") { home.childFragmentManager.fragments.any { it is Spotify && it.isResumed } }
        // A resource of the page that fails to load leaves the page on show.
        val spotify = home.childFragmentManager.fragments.first { it is Spotify } as Spotify
        val web = spotify.webView!!
        // WebResourceRequest is an interface, so a dynamic proxy supplies one whose handler
        // returns false, which is what isForMainFrame then answers.
        val resource = java.lang.reflect.Proxy.newProxyInstance(WebResourceRequest::class.java.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> false } as WebResourceRequest
        web.webViewClient.onReceivedError(web, resource, object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "not found"
        })
        // After the error, the WebView must still be the first child of the container.
        assertEquals(web, spotify.requireView().findViewById<ViewGroup>(R.id.child_container).getChildAt(0))
    }

    @Test
    fun bottomBarOpensAndClosesMoreAndLogsInAndOut() {
        val main = StandIns.launchApp()
        home(main)
        // text_login flips between the login and logout strings as a user is stored or removed.
        val label = main.findViewById<TextView>(R.id.text_login)
        main.findViewById<View>(R.id.action_more_bigger).performClick()
        awaitTop<More>(main)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bt_login).visibility)
        assertEquals(main.getString(R.string.login), label.text.toString())
        main.findViewById<View>(R.id.bt_login).performClick()
        awaitTop<UserProfile>(main)
        back(main)
        // Storing Username and UserId and then calling updateTopBar gives a logged-in state
        // without going through UserProfile.
        App.instance.preferences.edit().putString("Username", "Ana").putInt("UserId", 7).apply()
        main.updateTopBar()
        assertEquals(main.getString(R.string.logout), label.text.toString())
        // A tap while logged in must log out: a toast, both keys removed and the label back to
        // login.
        main.findViewById<View>(R.id.bt_login).performClick()
        assertEquals(main.getString(R.string.logout_efetuado), ShadowToast.getTextOfLatestToast())
        assertFalse(App.instance.preferences.contains("Username") || App.instance.preferences.contains("UserId"))
        assertEquals(main.getString(R.string.login), label.text.toString())
        // Tapping the More button while More is on top must return to MainMenu and leave the back
        // stack empty.
        main.findViewById<View>(R.id.action_more_bigger).performClick()
        awaitTop<MainMenu>(main)
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun languageSwitchSyncsTheContentAgainInThatLanguage() {
        val main = StandIns.launchApp()
        home(main)
        val item = App.instance.database.getInfoItemsFiltered("category", NEWS_THEME, 1, "createdOn", false)[0]
        val original = App.instance.preferences.getString("LanguageOriginal", null)
        val before = main.getString(R.string.news_label)
        // Clicks the language button that differs from the stored Language; this must finish
        // MainActivity, and the LoadingScreen is built from the intent it started.
        main.findViewById<View>(if (App.instance.preferences.getString("Language", "") == "pt") R.id.bt_EN else R.id.bt_PT).performClick()
        assertTrue(main.isFinishing)
        val loading = Robolectric.buildActivity(LoadingScreen::class.java, shadowOf(main).nextStartedActivity).setup().get()
        StandIns.clickDialogButton(BUTTON_POSITIVE)
        val again = mainFrom(loading)
        home(again)
        // The label resource must now resolve to a different text that is on screen, the stored
        // news title must have changed, and LanguageOriginal must keep its earlier value.
        assertNotEquals(before, again.getString(R.string.news_label))
        assertTrue(StandIns.texts(again).contains(again.getString(R.string.news_label)))
        assertNotEquals(item.title, App.instance.database.infoDao.queryForId(item.id).title)
        assertEquals(original, App.instance.preferences.getString("LanguageOriginal", null))
    }

    @Test
    fun moreButtonsOpenTheirScreensAndTheExternalLinksTheBrowser() {
        val main = StandIns.launchApp()
        home(main)
        shadowOf(App.instance).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        main.findViewById<View>(R.id.action_more_bigger).performClick()
        val more = awaitTop<More>(main).requireView()
        // Each button must put its fragment class on top; the test opens it, waits for it, and
        // backs out to a resumed More before the next, so the More view found once is still the
        // one clicked.
        val screens = mapOf(R.id.bt_jogadores to ViewPagerWithList::class.java, R.id.bt_noticias to ViewPagerWithList::class.java,
                R.id.bt_mapa to Mapa::class.java, R.id.bt_torneio to TournamentScreen::class.java, R.id.bt_sponsors to DetailedList::class.java,
                R.id.bt_media to Media::class.java, R.id.bt_ordem to CalendarMain::class.java, R.id.bt_quadros to QuadroMain::class.java,
                R.id.bt_live to Live::class.java, R.id.bt_fancam to TakeAPhoto::class.java,
                R.id.notification_history to NotificationsHistory::class.java, R.id.twitter_bt to Twitter::class.java)
        for ((button, screen) in screens) {
            more.findViewById<View>(button).performClick()
            StandIns.await(screen.simpleName) { screen.isInstance(top(main)) }
            back(main)
            awaitTop<More>(main)
        }
        // These buttons must instead start ACTION_VIEW with the link stored under the named
        // preference.
        val links = mapOf(R.id.bt_bilhetes to "PARAMS_TICKETSLINK", R.id.bt_loja to "PARAMS_LOJALINK",
                R.id.facebook_bt to "PARAMS_FACEBOOKLINK", R.id.instagram_bt to "PARAMS_INSTAGRAMLINK")
        for ((button, link) in links) {
            more.findViewById<View>(button).performClick()
            assertBrowser(main, link)
        }
    }

    @Test
    fun houseBannersRotateByWeightAndTheirCountsReachTheServerAtTheNextLaunch() {
        val main = StandIns.launchApp()
        val home = home(main)
        val ads = App.instance.database.publicityDao
        // Opens the first news row so that an info detail screen is on top while the banner is
        // checked.
        home.childFragmentManager.fragments.first { it is News }.requireView().findViewById<ViewGroup>(R.id.child_container).getChildAt(0).performClick()
        awaitTop<InfoDetailFragment>(main)
        val banner = main.findViewById<View>(R.id.mainActivityBannerLayout)
        StandIns.await("the banner laid out") { banner.height > 0 }
        // The banner must begin at the bottom of main_container and end at the bottom of its
        // parent.
        assertEquals(listOf(banner.top, (banner.parent as View).height), listOf(main.findViewById<View>(R.id.main_container).bottom, banner.bottom))
        // Waits until row 502 has one print; by then row 501 must have two.
        StandIns.await("three turns of the banner", 30) { ads.queryForId(502).numberOfPrints == 1 }
        assertEquals(2, ads.queryForId(501).numberOfPrints)
        // Tapping the banner must open row 502's url.
        main.findViewById<View>(R.id.mainActivityBanner).performClick()
        assertEquals(ads.queryForId(502).url, shadowOf(main).nextStartedActivity.dataString)
        back(main)
        // Prints and clicks per row before the next launch; these become the totals expected on
        // the server.
        val counts = ads.queryForAll().associate { it.id to Pair(it.numberOfPrints, it.numberOfClicks) }
        assertEquals(1, counts[502]!!.second)
        // A new LoadingScreen must send the counts and reset rows 501 and 502 to zero; every row
        // except 503 must then match the snapshot on the server.
        Robolectric.buildActivity(LoadingScreen::class.java).setup()
        StandIns.await("the counts posted") { listOf(501, 502).all { ads.queryForId(it).numberOfPrints == 0 && ads.queryForId(it).numberOfClicks == 0 } }
        for ((id, count) in counts.filterKeys { it != 503 }) {
            val row = publicityOnTheServer(id)
            assertEquals(count, Pair(row.get("TOTAL_PRINTS").asInt, row.get("TOTAL_CLICKS").asInt))
        }
    }

    /**
     * Gives every loading test fresh app state and a Wi-Fi network reported as connected before
     * the screen is built and resumed.
     */
    private fun startLoading(): LoadingScreen {
        StandIns.freshApp()
        val manager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        return Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
    }

    private fun TextView.doOnTextChanged(action: (String) -> Unit) = addTextChangedListener(object : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = action(s.toString())
        override fun afterTextChanged(s: android.text.Editable) {}
    })

    /**
     * The latest dialog's message, or null when there is no dialog, it is not an AlertDialog, or
     * it has no message.
     */
    private fun message() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { shadowOf(it).message?.toString() }

    /** Waits out the loading screen (the interstitial closes itself) and shows the MainActivity it starts. */
    private fun mainFrom(loading: Activity): MainActivity {
        StandIns.await("MainActivity", 30) { shadowOf(loading).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent, so each call consumes the start it waited for.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(loading).nextStartedActivity).setup().get()
    }

    private fun top(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.main_container)

    private inline fun <reified T : Fragment> awaitTop(main: MainActivity): T {
        // The fragment must be of type T and resumed, so its view and arguments are ready when it
        // is returned.
        StandIns.await(T::class.java.simpleName) { top(main) is T && top(main)!!.isResumed }
        return top(main) as T
    }

    /** The home screen, once it has built its player slider again (a second after its view). */
    private fun home(main: MainActivity): MainMenu {
        val home = awaitTop<MainMenu>(main)
        StandIns.pause(1500)
        return home
    }

    private fun back(main: MainActivity) {
        main.onBackPressed()
        // A short pause so the back-stack change settles before the next lookup.
        StandIns.pause(100)
    }

    /** Taps the slide on show (the page the pager holds at its current position) and tells that position. */
    private fun tapSlide(slider: SliderLayout): Int {
        // Stops automatic paging so the page cannot change between the lookup and the click.
        slider.stopAutoCycle()
        val pager = slider.getChildAt(0) as ViewPager
        // A ViewPager's children are not in page order; the private position field of each child's
        // layout params gives its page, and the child whose position equals currentItem is the one
        // clicked.
        val position = ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }
        (0 until pager.childCount).map(pager::getChildAt).first { position.getInt(it.layoutParams) == pager.currentItem }.performClick()
        return slider.currentPosition
    }

    private fun assertBrowser(main: Activity, param: String) {
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(App.instance.preferences.getString(param, null), intent.dataString)
    }

    /** A publicity row as the stand-in lists it now. */
    private fun publicityOnTheServer(id: Int): JsonObject {
        // The port comes from the backoffice.port system property, 18080 when unset.
        val base = "http://localhost:${System.getProperty("backoffice.port", "18080")}/api/"
        // Gets a bearer token through a form-encoded password grant, then uses it for the listing
        // request.
        val auth = URL(base + "security/token").openConnection() as HttpURLConnection
        auth.requestMethod = "POST"
        auth.doOutput = true
        auth.outputStream.use { it.write("grant_type=password&username=u&password=p".toByteArray()) }
        val token = JsonParser().parse(auth.inputStream.reader()).asJsonObject.get("access_token").asString
        val rows = URL(base + "Publicity/GetUpdatesAndDeletes/22?date=2004-02-11T00:00:00&width=1080&page=0&records=100").openConnection()
        rows.setRequestProperty("Authorization", "Bearer $token")
        // Returns the first entry of the updates array whose ID matches; first throws
        // NoSuchElementException when none does.
        return JsonParser().parse(rows.getInputStream().reader()).asJsonObject.getAsJsonArray("updates")
                .map { it.asJsonObject }.first { it.get("ID").asInt == id }
    }
}
