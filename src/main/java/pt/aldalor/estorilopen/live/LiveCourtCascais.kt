/*
 * Fills the Court Cascais live page with a stream area at the top and today's matches on that
 * court below it. onViewCreated reads a stream URL from the shared preferences and either loads it
 * in a WebView or shows a placeholder image. It then keeps the calendar events that begin on
 * today's date at location "Court Cascais". For each event whose round has two known players, it
 * inflates one row into the child container. The first match that began within the last 150
 * minutes counts as live: its players go into the top bar and its row keeps the accent colours,
 * while other rows turn white.
 */
package pt.aldalor.estorilopen.live

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.SharedPreferences
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

class LiveCourtCascais : Fragment() {

    /**
     * Set from App.instance in onViewCreated; the lookups there assume it is non-null after that.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Events whose start falls on today's year, month and day; cleared and refilled on each
     * onViewCreated.
     */
    private var itemsOfDay: MutableList<CalendarItem> = mutableListOf()
    /**
     * The part of itemsOfDay located at "Court Cascais", kept in the database's order; the row
     * loop walks this list.
     */
    private val itemsNew: MutableList<CalendarItem> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.live_tabs_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts from an empty container before any rows or the empty-state view are added.
        getView()!!.findViewById<LinearLayout>(R.id.child_container_live).removeAllViews()

        preferences = App.instance.preferences

        view.findViewById<WebView>(R.id.web_area)!!.settings.javaScriptEnabled = true
        view.findViewById<WebView>(R.id.web_area)!!.settings.loadsImagesAutomatically = true

        // A non-empty PARAMS_COURTCASCAIS value is loaded as the stream URL in the WebView. An
        // empty value, or a missing key through the "" default, shows the image instead, and
        // tapping the video area then only shows an "available soon" toast.
        if (!preferences!!.getString("PARAMS_COURTCASCAIS", "")?.equals("")!!) {
            view.findViewById<ImageView>(R.id.image_area)!!.visibility = View.INVISIBLE
            view.findViewById<WebView>(R.id.web_area)!!.visibility = View.VISIBLE
            view.findViewById<WebView>(R.id.web_area)!!.loadUrl(preferences!!.getString("PARAMS_COURTCASCAIS", ""))
        } else {
            view.findViewById<ImageView>(R.id.image_area)!!.visibility = View.VISIBLE
            view.findViewById<WebView>(R.id.web_area)!!.visibility = View.INVISIBLE
            view.findViewById<LinearLayout>(R.id.video_area)!!.setOnClickListener {
                Toast.makeText(activity, getString(R.string.available_soon), Toast.LENGTH_SHORT).show()
            }
        }


        // Formats start times as hour, a literal h, then minutes, so 14:30 becomes "14h30".
        val df = SimpleDateFormat("HH'h'mm", Locale.getDefault())

        val calendarItems = App.instance.database.getCurrentCalendarEvents(-1L, false)

        val calCurrent = Calendar.getInstance()
        val calNow = Calendar.getInstance()

        itemsOfDay.clear()
        for (initialItem in calendarItems) {
            calCurrent.timeInMillis = initialItem.beginTimeInMillis
            // calNow is reset to the current time on each pass and later serves as "now" for the
            // live check.
            calNow.timeInMillis = System.currentTimeMillis()
            // Comparing year, month and day separately keeps only events starting on today's date
            // in the device time zone; an event at 23:59 yesterday is dropped.
            if (calCurrent.get(Calendar.YEAR) != calNow.get(Calendar.YEAR)) continue
            if (calCurrent.get(Calendar.MONTH) != calNow.get(Calendar.MONTH)) continue
            if (calCurrent.get(Calendar.DAY_OF_MONTH) != calNow.get(Calendar.DAY_OF_MONTH)) continue
            itemsOfDay.add(initialItem)
        }

        itemsNew.clear()
        itemsOfDay.forEach {
            // The match is exact and case-sensitive, so a location such as "court cascais" is left
            // out.
            if(it.location != null && it.location.equals("Court Cascais"))
                itemsNew.add(it)
        }

        // With no matching event, a full-size no-content layout fills the container instead of
        // rows.
        if(itemsNew.isEmpty()) {

            val noData = layoutInflater.inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace(activity!!, noData)
            noData.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

            getView()!!.findViewById<LinearLayout>(R.id.child_container_live).addView(noData)

        } else {

            var item: CalendarItem
            var item_index = 0
            var firstLive = true

            while (item_index < itemsNew.size) {

                // item_index is incremented here, so from this point on it counts from 1 for the
                // first event.
                item = itemsNew[item_index++]

                // Only the first round returned for the event is used; an event with no round, a
                // missing participant id or an unknown player produces no row.
                val round = Utils.getRound(item.id)
                if (round.isNotEmpty()) {
                    val round_model = round[0]
                    if (round_model.participant1_id != null && round_model.participant2_id != null) {

                        // Participant ids are strings parsed as integers, so a non-numeric id
                        // throws NumberFormatException.
                        val player1 = Utils.getPlayer(Integer.parseInt(round_model.participant1_id))
                        val player2 = Utils.getPlayer(Integer.parseInt(round_model.participant2_id))

                        if (player1 != null && player2 != null) {
                            val childView = layoutInflater.inflate(R.layout.listview_item_live, null)

                            (childView.findViewById<LinearLayout>(R.id.field_background)).setBackgroundColor(resources.getColor(R.color.colorAccent))
                            (childView.findViewById<TextView>(R.id.time)).setTextColor(resources.getColor(R.color.white))
                            (childView.findViewById<TextView>(R.id.player_1)).setTextColor(resources.getColor(R.color.white))
                            (childView.findViewById<TextView>(R.id.player_2)).setTextColor(resources.getColor(R.color.white))

                            // 150*60*1000 = 9,000,000 ms, so a match counts as live from its start
                            // until 150 minutes later; one starting at 14h00 is live until 16h30.
                            // firstLive limits this to the first such match in list order.
                            if(item.beginTimeInMillis < calNow.timeInMillis && (item.beginTimeInMillis + 150*60*1000) > calNow.timeInMillis && firstLive){

                                // Once this flag is cleared, later matches inside the window get
                                // the white styling below.
                                firstLive = false

                                (view.findViewById<TextView>(R.id.player_1_top)).text = Utils.shortName(player1.getName()).toString()
                                (view.findViewById<TextView>(R.id.player_2_top)).text = Utils.shortName(player2.getName()).toString()

                                (childView.findViewById<LinearLayout>(R.id.field_background)).setBackgroundColor(resources.getColor(R.color.colorAccent))
                                (childView.findViewById<TextView>(R.id.time)).setTextColor(resources.getColor(R.color.white))
                                (childView.findViewById<TextView>(R.id.player_1)).setTextColor(resources.getColor(R.color.white))
                                (childView.findViewById<TextView>(R.id.player_2)).setTextColor(resources.getColor(R.color.white))
                            } else {
                                (childView.findViewById<LinearLayout>(R.id.field_background)).setBackgroundColor(resources.getColor(R.color.white))
                                (childView.findViewById<TextView>(R.id.time)).setTextColor(resources.getColor(R.color.colorAccent))
                                (childView.findViewById<TextView>(R.id.player_1)).setTextColor(resources.getColor(R.color.black))
                                (childView.findViewById<TextView>(R.id.player_2)).setTextColor(resources.getColor(R.color.black))
                            }

                            // Events after the first in itemsNew get the schedule label before
                            // their time because item_index is 2 or more; the first event (index
                            // 1) shows the time alone.
                            if(item_index > 1)
                                (childView.findViewById<TextView>(R.id.time)).text = getString(R.string.schedule) + " " + df.format(Date(item.beginTimeInMillis))
                            else
                                (childView.findViewById<TextView>(R.id.time)).text = df.format(Date(item.beginTimeInMillis))

                            (childView.findViewById<TextView>(R.id.player_1)).text = Utils.shortName(player1.getName()).toString() + " (" + player1.getCountry() + ")"
                            (childView.findViewById<TextView>(R.id.player_2)).text = Utils.shortName(player2.getName()).toString() + " (" + player2.getCountry() + ")"

                            // Rows are appended in itemsNew order beneath the stream area.
                            getView()!!.findViewById<LinearLayout>(R.id.child_container_live).addView(childView)
                        }
                    }
                }
            }
        }
    }
}
