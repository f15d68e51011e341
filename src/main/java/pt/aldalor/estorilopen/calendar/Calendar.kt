/*
 * Shows a list of scheduled matches in a list fragment. Each row pairs a CalendarItem with the
 * first round that Utils.getRound returns for its id, and shows the trial title, start time,
 * location, per-set scores, both players and the winner marker. The row background comes from the
 * item's tag. A newInstance overload stores the items through setArrayList before the fragment is
 * attached, onCreateView wraps that list (or the copy restored under "ITEMS") in OrderAdapter, and
 * onSaveInstanceState writes the same list back so a recreated fragment can rebuild its adapter.
 * When a CALENDAR_PERMISSIONS request is denied, the user is sent to the app details screen.
 */
package pt.aldalor.estorilopen.calendar

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.classification.Participant
import pt.aldalor.estorilopen.CALENDAR_PERMISSIONS
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

class Calendar : ListFragment() {

    /**
     * Holds the item list that setArrayList, onSaveInstanceState and onCreateView share. It stays
     * null until newInstance sets it or saved state restores it, and onCreateView dereferences it
     * with !!, so the fragment must be built through newInstance or restored from state.
     */
    private var listCalendar: ArrayList<CalendarItem>? = null

    // Clears the start hour of items that repeat the previous item's start hour
    private fun setArrayList(myAgenda: ArrayList<CalendarItem>) {
        // The caller's list is stored by reference, so the start hours blanked below also change
        // the caller's CalendarItem objects.
        listCalendar = myAgenda

        // Lists with zero or one item are stored unchanged.
        if (myAgenda.size > 1) {
            // The variable last only moves when a different hour appears, so a whole run is
            // blanked after its first item: hours 10:00, 10:00, 10:00, 11:00 become 10:00, "", "",
            // 11:00.
            var last = myAgenda[0].startHour
            for (ii in 1..myAgenda.size - 1) {
                val item = myAgenda[ii]
                if (item.startHour == last) {
                    item.setStartHour("")
                } else {
                    last = item.startHour
                }
            }
        }
    }

    /**
     * Set by both newInstance overloads.
     */
    var date: String? = null

    private var theme: String? = null
    /**
     * The default colour is kept by the two-argument newInstance and replaced by the four-argument
     * one.
     */
    private var cor = "#2E3092"


    /**
     * Captured in onCreateView and later passed to Utils.getColor by the adapter's getView.
     */
    private var activity: Activity? = null

    /**
     * The list is stored under "ITEMS", the same key onCreateView reads back. The saved items
     * already carry the blanked start hours.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList("ITEMS", listCalendar)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // With no container, no view is built and no adapter is set.
        if (container == null) return null
        val view = inflater.inflate(R.layout.listview_default, container, false)

        activity = getActivity()

        // Restored items replace the list. setArrayList is not run again, so blank start hours
        // stay as they were saved.
        if (savedInstanceState != null)
            listCalendar = savedInstanceState
                .getParcelableArrayList("ITEMS")

        // Both !! throw if the fragment is not attached to an activity or has neither a
        // newInstance list nor saved state.
        listAdapter = OrderAdapter(activity!!, listCalendar!!)

        // The shared list layout's toolbar is hidden and its swipe-to-refresh is disabled, because
        // this list is static.
        view.findViewById<View>(R.id.toolbar).visibility = View.GONE
        view.findViewById<View>(R.id.swipe_container).isEnabled = false

        return view
    }

    /**
     * The adapter is declared inner so getView can call the fragment's getString and read its
     * activity field. Its own listCalendar parameter shadows the fragment's field.
     */
    inner class OrderAdapter(private val context: Context,
                             private val listCalendar: ArrayList<CalendarItem>) : BaseAdapter() {
        /**
         * The quoted h is a literal character, so 14:05 formats as "14h05".
         */
        private val sdfHours = SimpleDateFormat("HH'h'mm", Locale.getDefault())

        override fun getCount(): Int {
            // returns the number of items in the MyAgenda list
            return listCalendar.size
        }

        override fun getItem(position: Int): CalendarItem {
            // returns the object in a position on the list
            return listCalendar[position]
        }

        /**
         * The position serves as the row id, so ids are not stable across list changes.
         */
        override fun getItemId(position: Int): Long {
            // returns the Object id of same position
            return position.toLong()
        }

        /**
         * When Utils.getRound returns an empty list, only the row background below is set, and the
         * other views keep whatever the inflated or recycled view already held.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // Inflation happens only when the ListView offers no recycled row.
            if (convertView == null) {

                // Calendar item to add to the list view
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(R.layout.calendar_listview_item, parent, false)

            }
            // MyAgenda object in this position

            val current = getItem(position)
            // Get type of session
            val listRound = Utils.getRound(current.id)

            val player1 = convertView!!.findViewById<TextView>(R.id.player1_calendar)
            val player2 = convertView.findViewById<TextView>(R.id.player2_calendar)

            if (!listRound.isEmpty()) {
                // Only the first returned round is shown.
                val itemRound = listRound[0]
                val type = convertView.findViewById<TextView>(R.id.type_calendar)
                // trial_id is parsed as an Int, which throws NumberFormatException if the text is
                // not numeric. A null trial shows an empty type label.
                val trial = Utils.trialName(Integer.parseInt(
                    itemRound.trial_id!!))
                if (trial != null) {
                    type.text = trial.title
                } else {
                    type.text = ""
                }

                val time = convertView.findViewById<TextView>(R.id.time_calendar)
                // The schedule string is prefixed only when the previous item's trimmed location
                // equals this one's. For example, two rows at the same court give "14h05" and then
                // "<schedule> 15h30". The first row, and any row after a null location, shows the
                // bare time.
                if (position > 0) {
                    if (listCalendar[position - 1].location != null) {
                        if (listCalendar[position - 1].location.trim() == current
                                .location?.trim()) {
                            time.text = (getString(R.string.schedule)
                                + " "
                                + sdfHours.format(Date(current.beginTimeInMillis)))
                        } else {
                            time.text = sdfHours.format(Date(current.beginTimeInMillis))
                        }
                    } else {
                        time.text = sdfHours.format(Date(current.beginTimeInMillis))
                    }
                } else {
                    time.text = sdfHours.format(Date(current.beginTimeInMillis))
                }


                val location = convertView.findViewById<TextView>(R.id.location_calendar)
                // A null location shows as an empty label.
                location.text = (if (current.location != null)
                    current.location
                else
                    "")

                // Score views are filled only when all six set scores are present, and cleared
                // otherwise.
                if (itemRound.score1_player1 != null && itemRound.score2_player1 != null
                    && itemRound.score3_player1 != null && itemRound.score1_player2 != null
                    && itemRound.score2_player2 != null && itemRound.score3_player2 != null) {

                    // Kotlin's String.split with a String argument treats "^" literally, not as a
                    // regex, and a string without "^" yields one element.
                    val p1_s1 = itemRound.score1_player1!!.split("^")
                    val p1_s2 = itemRound.score2_player1!!.split("^")
                    val p1_s3 = itemRound.score3_player1!!.split("^")

                    val p2_s1 = itemRound.score1_player2!!.split("^")
                    val p2_s2 = itemRound.score2_player2!!.split("^")
                    val p2_s3 = itemRound.score3_player2!!.split("^")

                    val s1p1 = convertView.findViewById<TextView>(R.id.p1_s1)
                    val s1p1Us = convertView.findViewById<TextView>(R.id.p1_s1_high)

                    // A score such as "7^5" puts "7" in the main view and "5" in the raised view.
                    // Without a "^", the whole string goes to the main view and the raised view is
                    // cleared.
                    if (p1_s1.size > 1) {

                        // Only the first two parts are used, so "6^4^2" shows 6 and 4.
                        s1p1.text = p1_s1[0]
                        s1p1Us.text = p1_s1[1]
                    } else {
                        s1p1.text = itemRound.score1_player1
                        s1p1Us.text = ""
                    }

                    val s2p1 = convertView.findViewById<TextView>(R.id.p1_s2)
                    val s2p1Us = convertView.findViewById<TextView>(R.id.p1_s2_high)

                    if (p1_s2.size > 1) {

                        s2p1.text = p1_s2[0]
                        s2p1Us.text = p1_s2[1]
                    } else {
                        s2p1.text = itemRound.score2_player1
                        s2p1Us.text = ""
                    }

                    val s3p1 = convertView.findViewById<TextView>(R.id.p1_s3)
                    val s3p1Us = convertView.findViewById<TextView>(R.id.p1_s3_high)

                    if (p1_s3.size > 1) {
                        s3p1.text = p1_s3[0]
                        s3p1Us.text = p1_s3[1]
                    } else {
                        s3p1.text = itemRound.score3_player1
                        s3p1Us.text = ""
                    }

                    val s1p2 = convertView.findViewById<TextView>(R.id.p2_s1)
                    val s1p2Us = convertView.findViewById<TextView>(R.id.p2_s1_high)

                    if (p2_s1.size > 1) {

                        s1p2.text = p2_s1[0]
                        s1p2Us.text = p2_s1[1]
                    } else {
                        s1p2.text = itemRound.score1_player2
                        s1p2Us.text = ""
                    }

                    val s2p2 = convertView.findViewById<TextView>(R.id.p2_s2)
                    val s2p2Us = convertView.findViewById<TextView>(R.id.p2_s2_high)

                    if (p2_s2.size > 1) {

                        s2p2.text = p2_s2[0]
                        s2p2Us.text = p2_s2[1]
                    } else {
                        s2p2.text = itemRound.score2_player2
                        s2p2Us.text = ""
                    }

                    val s3p2 = convertView.findViewById<TextView>(R.id.p2_s3)
                    val s3p2Us = convertView.findViewById<TextView>(R.id.p2_s3_high)

                    if (p2_s3.size > 1) {

                        s3p2.text = p2_s3[0]
                        s3p2Us.text = p2_s3[1]
                    } else {
                        s3p2.text = itemRound.score3_player2
                        s3p2Us.text = ""
                    }

                } else {
                    // All twelve main and raised score views are cleared, so a recycled row never
                    // shows another match's scores.
                    for (id in intArrayOf(R.id.p1_s1, R.id.p1_s1_high, R.id.p1_s2, R.id.p1_s2_high, R.id.p1_s3, R.id.p1_s3_high,
                            R.id.p2_s1, R.id.p2_s1_high, R.id.p2_s2, R.id.p2_s2_high, R.id.p2_s3, R.id.p2_s3_high))
                        convertView.findViewById<TextView>(id).text = ""
                }

                // Stays null when participant1_id is missing. In that case the name below is left
                // as "TBD".
                var part: Participant? = null
                if (itemRound.participant1_id != null) {
                    part = Utils.getPlayer(Integer.parseInt(
                        itemRound.participant1_id!!))
                    // The ids and the winner are compared as values. The winner is coloured with
                    // the accent, but the trophy icon appears only when both participants exist,
                    // so a lone winner without an opponent gets no icon.
                    if (itemRound.participant1_id == itemRound.winner) {
                        player1.setTextColor(ContextCompat.getColor(context,
                            R.color.colorAccent))
                        if (itemRound.participant2_id != null) {
                            (convertView
                                .findViewById<View>(R.id.p1_winner) as ImageView).visibility = View.VISIBLE
                        } else {
                            (convertView
                                .findViewById<View>(R.id.p1_winner) as ImageView).visibility = View.INVISIBLE
                        }
                    } else {
                        player1.setTextColor(ContextCompat.getColor(context,
                            R.color.black))
                        (convertView
                            .findViewById<View>(R.id.p1_winner) as ImageView).visibility = View.INVISIBLE
                    }
                } else {
                    // An unknown first participant is shown as "TBD" in black with no winner icon.
                    player1.text = "TBD"
                    player1.setTextColor(ContextCompat.getColor(context,
                        R.color.black))
                    (convertView.findViewById<View>(R.id.p1_winner) as ImageView).visibility = View.INVISIBLE
                }
                // If Utils.getPlayer returns null, the text is not set here.
                if (part != null) {
                    // A dorsal of exactly 1 shows the bare name. Null or any other value appends
                    // the country, as in "Name (PT)".
                    if (part.dorsal == null || part.dorsal != 1) {
                        player1.text = part.name + " (" + part.country + ")"
                    } else {
                        player1.text = part.name
                    }
                }

                var part2: Participant? = null
                if (itemRound.participant2_id != null) {
                    part2 = Utils.getPlayer(Integer.parseInt(
                        itemRound.participant2_id!!))
                    // This mirrors player 1: the icon shows only when participant1_id is also
                    // present.
                    if (itemRound.participant2_id == itemRound.winner) {
                        player2.setTextColor(ContextCompat.getColor(context,
                            R.color.colorAccent))
                        if (itemRound.participant1_id != null) {
                            (convertView
                                .findViewById<View>(R.id.p2_winner) as ImageView).visibility = View.VISIBLE
                        } else {
                            (convertView
                                .findViewById<View>(R.id.p2_winner) as ImageView).visibility = View.INVISIBLE
                        }
                    } else {
                        player2.setTextColor(ContextCompat.getColor(context,
                            R.color.black))
                        (convertView
                            .findViewById<View>(R.id.p2_winner) as ImageView).visibility = View.INVISIBLE
                    }
                } else {
                    // An unknown second participant is shown as "TBD" in black with no winner
                    // icon.
                    player2.text = "TBD"
                    player2.setTextColor(ContextCompat.getColor(context,
                        R.color.black))
                    (convertView.findViewById<View>(R.id.p2_winner) as ImageView).visibility = View.INVISIBLE
                }

                if (part2 != null) {
                    // This uses the same dorsal rule as player 1.
                    if (part2.dorsal == null || part2.dorsal != 1) {
                        player2.text = part2.name + " (" + part2.country + ")"
                    } else {
                        player2.text = part2.name
                    }
                }
            }
            // The background is set on every path, including rows without a round.
            val row = convertView.findViewById<LinearLayout>(R.id.backrow)
            //set cor do ID na linha da Listview
            if (current.tag != null) {
                val tag = current.tag
                // The tag is turned into a colour by Utils.getColor, using the activity captured
                // in onCreateView.
                row.setBackgroundColor(Utils.getColor(tag!!, activity!!))
            } else {
                // The background is cleared so a recycled row does not keep another item's tag
                // colour.
                row.background = null
            }
            return convertView
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // Results for other request codes are ignored.
        if (requestCode == CALENDAR_PERMISSIONS) {
            // Received permission result for storage permission.
            if (!Utils.checkGrantedPermissions(grantResults)) {
                Toast
                    .makeText(getActivity(), getString(R.string.storage_permission),
                        Toast.LENGTH_LONG).show()
                // After the toast, the app's details screen is opened so the permission can be
                // granted by hand. getActivity()!! throws if the fragment is detached.
                Utils.startInstalledAppDetailsActivity(getActivity()!!)
            }
        }
    }

    companion object {


        /**
         * Sets theme to an empty string and leaves cor at its default.
         */
        fun newInstance(myAgenda: ArrayList<CalendarItem>,
                        date: String?): Calendar {
            val mCalendar = Calendar()
            mCalendar.setArrayList(myAgenda)
            mCalendar.theme = ""
            mCalendar.date = date
            return mCalendar
        }

        /**
         * Also stores the given theme and replaces cor with color.
         */
        fun newInstance(myAgenda: ArrayList<CalendarItem>, date: String?,
                        theme: String?, color: String): Calendar {
            val myCalendar = Calendar()
            myCalendar.setArrayList(myAgenda)
            myCalendar.date = date
            myCalendar.theme = theme
            myCalendar.cor = color
            return myCalendar
        }
    }
}
