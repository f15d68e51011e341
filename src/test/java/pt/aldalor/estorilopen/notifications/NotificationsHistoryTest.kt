/*
 * Opens the notification history from More, checks its titles, and taps one. It then feeds the
 * resulting intent back to MainActivity and waits until the back office reports that notification
 * as read for this device. readOnServer queries the back office over HTTP, using the device code
 * and bearer token stored in the app's preferences, and keeps only the IDs flagged READ.
 */
package pt.aldalor.estorilopen.notifications

import android.content.Intent
import android.view.View
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import pt.aldalor.StandIns
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.BuildConfig
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.estorilopen.main_menu.More
import java.net.URL

/** The notification history opened from More: this device's notifications, and a tap on one. */
@RunWith(RobolectricTestRunner::class)
class NotificationsHistoryTest {
    @After
    fun tearDown() = StandIns.tearDown()

    /** The ids the stand-in has had read reports for from this device. */
    private fun readOnServer(): List<Int> {
        val prefs = App.instance.preferences
        // Both the device code and the token come from the app's preferences, so the query depends
        // on what launch stored there; an absent value becomes an empty string.
        val url = BuildConfig.BACKOFFICE_URL + "Notifications/NotificationHistory/22?device_token=" + prefs.getString("NotificationCode", "")
        val connection = URL(url).openConnection()
        connection.setRequestProperty("Authorization", "Bearer " + prefs.getString("MY_TOKEN", ""))
        // Each array element is an object with READ and ID fields; only the read ones are kept, in
        // the server's order.
        return JsonParser().parse(connection.getInputStream().reader().readText()).asJsonArray.map { it.asJsonObject }
            .filter { it["READ"].asBoolean }.map { it["ID"].asInt }
    }

    @Test
    fun listsThisDevicesNotificationsAndOpensOne() {
        val main = StandIns.launchApp()
        val container = { main.supportFragmentManager.findFragmentById(R.id.main_container) }
        main.findViewById<View>(R.id.action_more_bigger).performClick()
        StandIns.await("More") { container() is More }
        container()!!.view!!.findViewById<View>(R.id.notification_history).performClick()
        StandIns.await("the history") { (container() as? NotificationsHistory)?.listAdapter != null }
        val history = container() as NotificationsHistory
        // Each adapter item is a map, and its "title" entry gives the row text.
        val titles = (0 until history.listAdapter!!.count).map { (history.listAdapter!!.getItem(it) as Map<*, *>)["title"] }
        assertEquals(listOf("Marques em campo", "Meias-finais definidas"), titles)

        // Position 1 is the second notification, whose info id is expected to be 101.
        history.listView.performItemClick(null, 1, 1)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(101, intent.getIntExtra("Notification_InfoId", -1))
        // onNewIntent is protected, so ReflectionHelpers calls it with the started intent, as a
        // tap on the notification would.
        ReflectionHelpers.callInstanceMethod<Any>(main, "onNewIntent", ClassParameter.from(Intent::class.java, intent))
        StandIns.await("the news item") { (container() as? InfoDetailFragment)?.arguments?.getInt("id") == 101 }
        // Polled because the read report arrives after the detail opens. listOf(1) means exactly
        // one notification, with ID 1, is read.
        StandIns.await("the read report") { readOnServer() == listOf(1) }
    }
}
