package pt.aldalor.backend

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.aldalor.StandIns
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.BuildConfig

/** The sync the loading screen runs, through BackOffice and DBHelper joined as the app joins them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackOfficeSyncTest {
    private lateinit var backend: Backend
    private lateinit var backOffice: BackOffice
    private lateinit var db: DBHelper
    private val themes = BuildConfig.THEMES_ARRAY_NOT_PARSED

    @Before
    fun setUp() {
        StandIns.restartServer()
        StandIns.forgetDatabase()
        backend = Backend(RuntimeEnvironment.getApplication())
        backOffice = BackOffice(backend)
        db = backend.database
    }

    @After
    fun tearDown() = StandIns.tearDown()

    /** The calls of LoadingScreen.performBackOfficeRequests/performUpdates; returns every listener answer. */
    private fun sync(): List<Any?> {
        val answers = mutableListOf<Any?>()
        var token: Any? = null
        backOffice.getToken(Listener { token = it ?: "none" })
        StandIns.await("token") { token != null }
        val listener = Listener<Any> { synchronized(answers) { answers.add(it) } }
        backOffice.getPublicity(listener, 0, 100)
        for (theme in themes) {
            backOffice.getSubcategories(listener, theme, 0, 100)
            backOffice.getInfos(listener, theme, 0, 100)
        }
        backOffice.getCalendar(listener, 0, 100, true)
        backOffice.getInterestPoints(listener, 0, 100)
        backOffice.getParamsItem(listener)
        StandIns.await("sync") { synchronized(answers) { answers.size } == themes.size * 2 + 4 }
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
        assertTrue(db.getSubcategoryDaoThemeFiltered(BackOffice.stripAccents(BuildConfig.THEMES_ARRAY_NOT_PARSED[9])).isNotEmpty())
        assertTrue(db.imageInfoDao.countOf() > 0)
        assertTrue(db.calendarDao.countOf() > 0)
        assertTrue(db.trialDao.countOf() > 0)
        assertTrue(db.countryDao.countOf() > 0)
        assertTrue(db.participantDao.countOf() > 0)
        assertTrue("rounds of several depths", db.roundDao.queryForAll().map { it.round_depth }.toSet().size > 1)
        assertTrue(db.interestPointsDao.countOf() > 0)
        assertTrue(db.publicityDao.countOf() > 0)
        assertNotEquals("", backend.preferences.getString("PARAMS_TWITTERID", ""))
    }

    @Test
    fun secondSyncSendsTheWatermarkAndAppliesDeletes() {
        sync()
        val watermark = backend.preferences.getString("LastCalendarUpdate", null)
        val news = db.getInfoItemsFiltered("category", themes[0], DBHelper.NO_LIMIT, "orderValue", true)
        val gone = news.first()
        val event = db.calendarDao.queryForAll().first()
        StandIns.admin("delete?entity=info&id=${gone.id}")
        StandIns.admin("delete?entity=calendar&id=${event.id}")

        assertTrue(sync().all { it == null })
        assertNull(db.infoDao.queryForId(gone.id))
        assertNull(db.calendarDao.queryForId(event.id))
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
        assertEquals("error", answer)
        assertFalse(backend.preferences.contains("LastInfo" + BackOffice.stripAccents(themes[0])))
    }
}
