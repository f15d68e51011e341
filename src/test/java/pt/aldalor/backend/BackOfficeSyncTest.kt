package pt.aldalor.backend

import android.app.Application
import android.os.Parcel
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.aldalor.StandIns
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.BuildConfig
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/** The sync the loading screen runs, through BackOffice and DBHelper joined as the app joins them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackOfficeSyncTest {
    private lateinit var backend: Backend
    private lateinit var backOffice: BackOffice
    private lateinit var db: DBHelper
    /**
     * This is the theme list from the build; sync issues two calls per theme.
     */
    private val themes = BuildConfig.THEMES_ARRAY_NOT_PARSED

    @Before
    fun setUp() {
        StandIns.restartServer()
        // The singleton must be forgotten before Backend is built, so that the new Backend opens
        // its own database rather than the previous test's.
        StandIns.forgetDatabase()
        backend = Backend(RuntimeEnvironment.getApplication())
        backOffice = BackOffice(backend)
        db = backend.database
    }

    @After
    fun tearDown() = StandIns.tearDown()

    /** Asks for a token as the screens do; returns the listener's answer. */
    private fun token(): Any {
        var token: Any? = null
        // A null answer is replaced by "none" so that the wait below, which polls for non-null,
        // also ends on success.
        backOffice.getToken(Listener { token = it ?: "none" })
        StandIns.await("token") { token != null }
        return token!!
    }

    /** The calls of LoadingScreen.performBackOfficeRequests/performUpdates; returns every listener answer. */
    private fun sync(): List<Any?> {
        val answers = mutableListOf<Any?>()
        token()
        // The list is touched only under its own lock, both here and in the wait condition.
        val listener = Listener<Any> { synchronized(answers) { answers.add(it) } }
        backOffice.getPublicity(listener, 0, 100)
        for (theme in themes) {
            backOffice.getSubcategories(listener, theme, 0, 100)
            backOffice.getInfos(listener, theme, 0, 100)
        }
        backOffice.getCalendar(listener, 0, 100, true)
        backOffice.getInterestPoints(listener, 0, 100)
        backOffice.getParamsItem(listener)
        // Expect one answer per theme for subcategories and one for infos, plus publicity,
        // calendar, interest points and params; for example, 10 themes give 24 answers.
        StandIns.await("sync") { synchronized(answers) { answers.size } == themes.size * 2 + 4 }
        // The listener answers do not prove the rows are written, because BackOffice hands its
        // writes to background threads.
        StandIns.awaitBackground()
        return answers
    }

    @Test
    fun firstSyncFillsTheDatabase() {
        assertTrue(sync().all { it == null })
        for (theme in themes) {
            val infos = db.getInfoItemsFiltered("category", theme, DBHelper.NO_LIMIT, "orderValue", true)
            assertTrue("infos of $theme", infos.isNotEmpty())
        }
        // Subcategories are looked up by the accent-stripped theme name, here for the tenth theme.
        assertTrue(db.getSubcategoryDaoThemeFiltered(BackOffice.stripAccents(BuildConfig.THEMES_ARRAY_NOT_PARSED[9])).isNotEmpty())
        assertTrue(db.imageInfoDao.countOf() > 0)
        assertTrue(db.calendarDao.countOf() > 0)
        assertTrue(db.trialDao.countOf() > 0)
        assertTrue(db.countryDao.countOf() > 0)
        assertTrue(db.participantDao.countOf() > 0)
        // More than one distinct round_depth means rounds of several depths were stored.
        assertTrue("rounds of several depths", db.roundDao.queryForAll().map { it.round_depth }.toSet().size > 1)
        assertTrue(db.interestPointsDao.countOf() > 0)
        assertTrue(db.publicityDao.countOf() > 0)
        assertNotEquals("", backend.preferences.getString("PARAMS_TWITTERID", ""))
    }

    @Test
    fun secondSyncSendsTheWatermarkAndAppliesDeletes() {
        sync()
        // This is the calendar watermark saved by the first sync, which the second sync must
        // replace.
        val watermark = backend.preferences.getString("LastCalendarUpdate", null)
        val news = db.getInfoItemsFiltered("category", themes[0], DBHelper.NO_LIMIT, "orderValue", true)
        val gone = news.first()
        val event = db.calendarDao.queryForAll().first()
        StandIns.admin("delete?entity=info&id=${gone.id}")
        StandIns.admin("delete?entity=calendar&id=${event.id}")

        assertTrue(sync().all { it == null })
        assertNull(db.infoDao.queryForId(gone.id))
        assertNull(db.calendarDao.queryForId(event.id))
        // The second sync must remove exactly the deleted info, leaving one fewer in the first
        // theme.
        assertEquals(news.size - 1, db.getInfoItemsFiltered("category", themes[0], DBHelper.NO_LIMIT, "orderValue", true).size)
        assertNotEquals(watermark, backend.preferences.getString("LastCalendarUpdate", null))
    }

    @Test
    fun failedCallReachesTheListener() {
        StandIns.stopServer()
        var answer: Any? = null
        var answered = false
        backOffice.getInfos(Listener { answer = it; answered = true }, themes[0], 0, 100)
        StandIns.await("failure") { answered }
        // A failed call answers "error" and must leave no LastInfo preference for that theme.
        assertEquals("error", answer)
        assertFalse(backend.preferences.contains("LastInfo" + BackOffice.stripAccents(themes[0])))
    }

    @Test
    fun rejectedTokenRequestAnswersOnceAndAsksNoMore() {
        StandIns.stopServer()
        val requests = AtomicInteger()
        // The stub binds the port of the build's back-office URL and answers 401 with no body to
        // every request.
        val port = java.net.URL(BuildConfig.BACKOFFICE_URL).port
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { requests.incrementAndGet(); it.sendResponseHeaders(401, -1); it.close() }
        server.start()
        try {
            assertFalse(token() is Int)
            // After half a second of looper time, exactly one request must have arrived, so the
            // rejected token request is not repeated.
            StandIns.pause(500)
            assertEquals(1, requests.get())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun highlightsOfAnotherTagAndRoundsPastAFullPageAreFetched() {
        token()
        val answers = mutableListOf<Any?>()
        val listener = Listener<Any> { answers.add(it) }
        backOffice.getHighlights(listener, "main", 0, 100)
        StandIns.await("highlights of a tag") { answers.size == 1 }
        backOffice.getHighlights(listener, null, 0, 100)
        // A page size of 3 is used for rounds; all three depths must still be stored.
        backOffice.getRounds(listener, 0, 3)
        StandIns.await("highlights and rounds") { answers.size == 3 }
        StandIns.awaitBackground()
        assertEquals(listOf(null, null, null), answers)
        assertNotNull(db.infoDao.queryForId(101))
        assertEquals(setOf("1", "2", "3"), db.roundDao.queryForAll().map { it.round_depth }.toSet())
    }

    @Test
    fun storedItemsSortLikeAndShowAsTheyShould() {
        fun <T> item(type: Class<T>, json: String): T = Gson().fromJson(json, type)
        db.infoDao.create(item(InfoItem::class.java, """{"ID":1,"HIGHLIGHTED":true}"""))
        db.infoDao.create(item(InfoItem::class.java, """{"ID":2,"HIGHLIGHTED":true,"CREATED_ON":"2019-04-28T10:00:00"}"""))
        // The highlight with a creation date must come before the one without.
        assertEquals(listOf(2, 1), db.getHighlights(-1).map { it.id })

        db.likeItem(item(CalendarItem::class.java, """{"ID":2}"""), 7)
        // A like on calendar item 2 must not count as a like on info item 2 with the same id.
        assertFalse(db.userLikesItem(db.infoDao.queryForId(2), 7))
        // Two loads of the same row must be equal and hash alike, and equals(null) must be false.
        assertEquals(1, hashSetOf(db.infoDao.queryForId(2), db.infoDao.queryForId(2)).size)
        assertFalse(db.infoDao.queryForId(2).equals(null))

        val today = SimpleDateFormat("yyyy-MM-dd'T'00:00:00", Locale.getDefault()).format(Date())
        // A publicity whose END_DATE is today at midnight must still be returned as active.
        db.publicityDao.create(item(Publicity::class.java, """{"ID":9,"TYPE":1,"ACTIVE":true,"END_DATE":"$today"}"""))
        assertEquals(listOf(9), db.queryForActivePublicityWithType(1, -1L).map { it.id })

        val parcel = Parcel.obtain()
        item(SubCategoryItem::class.java, """{"ID":4,"TITLE":"Singles","LINK":"l","DESCRIPTION":"d","ORDER_VALUE":2}""").writeToParcel(parcel, 0)
        // The parcel is read back from position 0, and the copy must carry the same fields.
        parcel.setDataPosition(0)
        val copy = SubCategoryItem.CREATOR.createFromParcel(parcel)
        assertEquals(listOf<Any?>(4, "Singles", "l", "d", 2), listOf(copy.id, copy.title, copy.link, copy.description, copy.orderValue))
        val match = Parcel.obtain().apply { item(CalendarItem::class.java, """{"ID":5,"TITLE":"Final"}""").writeToParcel(this, 0); setDataPosition(0) }
        assertEquals(listOf<Any?>(5, "Final"), CalendarItem.CREATOR.createFromParcel(match).let { listOf(it.id, it.title) })
    }
}
