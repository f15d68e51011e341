package pt.aldalor.estorilopen

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.aldalor.StandIns

/** The program as a new user meets it: first launch through the loading screen to the home screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After
    fun tearDown() = StandIns.stopServer()

    @Test
    fun firstLaunchSyncsAndShowsTheHomeScreen() {
        val main = StandIns.launchApp()
        StandIns.await("the home screen") { main.supportFragmentManager.fragments.isNotEmpty() }
        val shown = StandIns.texts(main)
        println(shown)
        assertTrue(shown.isNotEmpty())
    }
}
