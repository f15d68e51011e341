/*
 * The notifications this device received, as the back office lists them for the stored push token
 * (NotificationCode). A tap reports the notification read and opens what it points to by handing
 * MainActivity the same extras a notification tap carries: type 1 is an info of the theme named
 * by the notification, type 2 a calendar event; other types open nothing.
 */
package pt.aldalor.estorilopen.notifications

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SimpleAdapter

import pt.aldalor.backend.services.APIInterface.NotificationObj
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

class NotificationsHistory : ListFragment() {

    private var notifications = listOf<NotificationObj>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.notifications_history, container, false)
        Utils.navigationBar(rootView, arguments!!.getString("INFO_THEME")!!, activity!!)

        App.instance.backOffice.getNotificationHistory(Listener { response ->
            if (isAdded && response is List<*>) {
                notifications = response.filterIsInstance<NotificationObj>()
                listAdapter = SimpleAdapter(activity, notifications.map { mapOf("title" to it.title, "body" to it.body) },
                        android.R.layout.simple_list_item_2, arrayOf("title", "body"), intArrayOf(android.R.id.text1, android.R.id.text2))
            }
        })
        return rootView
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        val notification = notifications[position]
        App.instance.backOffice.postNotificationReadReport(intArrayOf(notification.notificationId))

        val intent = Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        when (notification.type) {
            1 -> startActivity(intent.putExtra("Notification_InfoId", notification.contentID ?: -1)
                    .putExtra("Notification_Category", notification.theme))
            2 -> startActivity(intent.putExtra("Notification_CalendarId", notification.contentID ?: -1))
        }
    }
}
