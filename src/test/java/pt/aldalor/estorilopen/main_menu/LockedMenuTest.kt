/*
 * Checks that, while locked, the order-of-play and draws buttons in More only toast "available
 * soon" and leave More on top. It then checks that lifting the draws lock on the server lets that
 * screen open.
 */
package pt.aldalor.estorilopen.main_menu

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import pt.aldalor.StandIns
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.calendar.MoreMenu
import pt.aldalor.estorilopen.quadros.QuadroMain

/** PARAMS_LOCKMENU2 locks the order of play and PARAMS_LOCKMENU1 the draws; each tap asks the server again. */
@RunWith(RobolectricTestRunner::class)
class LockedMenuTest {
    @After
    fun tearDown() = StandIns.tearDown()

    @Test
    fun lockedMenusAreAvailableSoonUntilTheServerLiftsTheLock() {
        val main = StandIns.launchApp()
        StandIns.admin("param?name=LOCKMENU1&value=true")
        StandIns.admin("param?name=LOCKMENU2&value=true")
        var synced = false
        // Fetches the parameters once so that both locks are in place locally before the taps;
        // await polls the flag that the listener sets.
        App.instance.backOffice.getParamsItem(Listener { synced = true })
        StandIns.await("the parameters") { synced }
        for (button in listOf(R.id.bt_ordem, R.id.bt_quadros)) {
            // Reset for each button so that shownToastCount counts only the toast from this tap.
            ShadowToast.reset()
            MoreMenu.tap(main, button)
            StandIns.await("the toast") { ShadowToast.shownToastCount() == 1 }
            assertEquals(main.getString(R.string.available_soon), ShadowToast.getTextOfLatestToast())
            assertTrue(MoreMenu.top(main) is More)
        }
        // No sync follows the unlock, so the draws screen opening right after shows that the tap
        // itself asks the server again.
        StandIns.admin("param?name=LOCKMENU1&value=false")
        MoreMenu.open<QuadroMain>(main, R.id.bt_quadros)
    }
}
