/*
 * Builds a live tab for one court: it either loads a stored stream address into a WebView or shows
 * a placeholder image whose click gives a toast, then lists today's calendar events held at that
 * court. Events come from the app database, are kept only if they begin on the current calendar
 * day, and then only if their trimmed location matches the court. Each remaining event with a
 * round and two known players becomes an inflated row appended to the container. If no event
 * matches, a no-content view fills the container instead.
 */
package pt.aldalor.estorilopen.live

import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import android.widget.LinearLayout
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.requireView

class LiveCourtCourt3 : Fragment() {

    private var preferences: SharedPreferences? = null

    /**
     * Events beginning on today's date; both lists are cleared before each fill, so a re-created
     * view starts from empty lists.
     */
    private var itemsOfDay: MutableList<CalendarItem> = ArrayList()
    /**
     * The subset of today's events whose location is this court; these are the events the rows are
     * built from.
     */
    private val itemsNew = ArrayList<CalendarItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.live_tabs_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clears the row container so that it holds only the rows added in this pass.
        requireView().child_container_live.removeAllViews()

        preferences = App.instance.preferences

        // A missing key returns the default empty string, so only a non-empty stored value reaches
        // the web branch.
        if (preferences!!.getString("PARAMS_COURTN\u00ba3", "") != "") {
            view.image_area.visibility = View.INVISIBLE
            view.web_area.visibility = View.VISIBLE
            view.web_area.loadUrl(preferences!!.getString("PARAMS_COURTN\u00ba3", ""))
        } else {
            view.image_area.visibility = View.VISIBLE
            view.web_area.visibility = View.INVISIBLE
            view.video_area.setOnClickListener {
                Toast.makeText(activity, this.getString(R.string.available_soon), Toast.LENGTH_SHORT).show()
            }
        }

        val loc = Locale.getDefault()
        // The quoted h is a literal, so a start of 14:05 formats as 14h05.
        val dfHours = SimpleDateFormat("HH'h'mm", loc)

        val items = App.instance.database.getCurrentCalendarEvents(-1L, false)
        val c = Calendar.getInstance()
        // Both calendars use the default time zone, so "today" means the device's local date.
        val now = Calendar.getInstance()

        itemsOfDay.clear()
        for (item in items) {
            c.timeInMillis = item.beginTimeInMillis
            val year = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)
            // Refreshed on every pass; after the loop it still holds the last refreshed time, and
            // the live check below reads that value.
            now.timeInMillis = System.currentTimeMillis()
            val thisYear = now.get(Calendar.YEAR)
            val thisMonth = now.get(Calendar.MONTH)
            val thisDay = now.get(Calendar.DAY_OF_MONTH)
            // Year, month and day are compared separately, so an event at 23:59 today matches but
            // one at 00:01 tomorrow does not.
            if (year == thisYear && month == thisMonth && day == thisDay) {
                itemsOfDay.add(item)
            }
        }

        itemsNew.clear()
        for (item in itemsOfDay) {
            if (item.location != null) {
                // Trimming lets a stored location with stray leading or trailing spaces still
                // match; null locations were excluded on the line above.
                if (item.location.trim() == "Court N\u00ba3") {
                    itemsNew.add(item)
                }
            }
        }

        if (itemsNew.isEmpty()) {
            val viewEmpty = layoutInflater.inflate(R.layout.layout_no_content_available, null)
            val act = requireActivity()
            Utils.setContentWithLeftSpace(act, viewEmpty)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            viewEmpty.layoutParams = params
            requireView().child_container_live.addView(viewEmpty)
        } else {
            var counter = 0
            var needsLiveCalendar = true

            for (data in itemsNew) {
                // The counter rises before any skip checks, so a skipped first event still counts;
                // the next row shown then gets the schedule prefix.
                counter++
                val round = Utils.getRound(data.id)
                if (round.isEmpty()) {
                    continue
                }

                // Only the first entry of the round is used for the players.
                val roundItem = round[0]
                if (roundItem.participant1_id == null || roundItem.participant2_id == null) {
                    continue
                }

                val p1 = Utils.getPlayer(roundItem.participant1_id.toInt())
                val p2 = Utils.getPlayer(roundItem.participant2_id.toInt())
                if (p1 == null || p2 == null) {
                    continue
                }

                val row = layoutInflater.inflate(R.layout.listview_item_live, null)
                // Rows start in the accent style; the branch below either keeps it for the live
                // match or switches to the white style.
                row.border.setBackgroundColor(resources.getColor(R.color.colorAccent))
                row.time.setTextColor(resources.getColor(R.color.white))
                row.player_1.setTextColor(resources.getColor(R.color.white))
                row.player_2.setTextColor(resources.getColor(R.color.white))

                // The first match that started less than 2.5 hours ago is shown as the live one
                if (data.beginTimeInMillis < now.timeInMillis && (data.beginTimeInMillis + 150 * 60 * 1000) > now.timeInMillis && needsLiveCalendar) {
                    // Only the first match within the window fills the top labels; clearing the
                    // flag gives any later match in the window the white style. With 150 * 60 *
                    // 1000 = 9,000,000 ms, a match starting at 14h00 counts as live until 16h30.
                    view.player_1_top.text = Utils.shortName(p1.name).toString()
                    view.player_2_top.text = Utils.shortName(p2.name).toString()
                    row.border.setBackgroundColor(resources.getColor(R.color.colorAccent))
                    row.time.setTextColor(resources.getColor(R.color.white))
                    row.player_1.setTextColor(resources.getColor(R.color.white))
                    row.player_2.setTextColor(resources.getColor(R.color.white))
                    needsLiveCalendar = false
                } else {
                    row.border.setBackgroundColor(resources.getColor(R.color.white))
                    row.time.setTextColor(resources.getColor(R.color.colorAccent))
                    row.player_1.setTextColor(resources.getColor(R.color.black))
                    row.player_2.setTextColor(resources.getColor(R.color.black))
                }

                if (counter > 1) {
                    // Rows after the first read like the schedule label followed by a time such as
                    // 16h30; the first row shows the bare time.
                    row.time.text = this.getString(R.string.schedule) + " " + dfHours.format(Date(data.beginTimeInMillis))
                } else {
                    row.time.text = dfHours.format(Date(data.beginTimeInMillis))
                }

                // Each player line reads as the shortened name followed by the country in
                // brackets.
                row.player_1.text = Utils.shortName(p1.name).toString() + " (" + p1.country + ")"
                row.player_2.text = Utils.shortName(p2.name).toString() + " (" + p2.country + ")"
                requireView().child_container_live.addView(row)
            }
        }
    }
}

// The views of live_tabs_container and listview_item_live that this screen uses.
private val View.child_container_live: LinearLayout get() = findViewById(R.id.child_container_live)
/**
 * Each accessor runs findViewById on whichever view it is called on, each time it is read, so the
 * row accessors resolve inside an inflated row and the screen accessors inside the fragment's
 * view.
 */
private val View.image_area: View get() = findViewById(R.id.image_area)
private val View.web_area: WebView get() = findViewById(R.id.web_area)
private val View.video_area: View get() = findViewById(R.id.video_area)
private val View.player_1_top: TextView get() = findViewById(R.id.player_1_top)
private val View.player_2_top: TextView get() = findViewById(R.id.player_2_top)
private val View.border: View get() = findViewById(R.id.border)
private val View.time: TextView get() = findViewById(R.id.time)
private val View.player_1: TextView get() = findViewById(R.id.player_1)
private val View.player_2: TextView get() = findViewById(R.id.player_2)
