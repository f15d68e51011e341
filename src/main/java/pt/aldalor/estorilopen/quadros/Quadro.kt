/*
 * Shows a list of tournament rounds (RoundItem) as bracket rows inside a ListFragment. A companion
 * factory stores the rounds list and labels. onCreateView wraps that list, or the one restored
 * from the saved Bundle, in OrderAdapter, then hides the layout's toolbar and disables its swipe
 * container. OrderAdapter.getView fills each row: it sets connector lines from the round depth,
 * the last-round flag and the row's parity, splits set scores, and looks up each participant
 * through Utils.getPlayer to show a name, prefix and winner marker. When the calendar permission
 * request is refused, a toast is shown and the app settings screen is opened.
 */
package pt.aldalor.estorilopen.quadros

import android.annotation.SuppressLint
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
import android.widget.TextView
import android.widget.Toast
import pt.aldalor.backend.database.tables.RoundItem
import pt.aldalor.backend.database.tables.classification.Participant
import pt.aldalor.estorilopen.CALENDAR_PERMISSIONS
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

/**
 * Build this fragment through newInstance. The no-argument constructor leaves rounds null, and on
 * a first creation onCreateView needs that list.
 */
class Quadro : ListFragment() {
    private var theme: String? = null
    var trialName: String? = null
    /**
     * Set by newInstance and replaced from the "ITEMS" Bundle entry after recreation. The adapter
     * receives this same ArrayList reference, not a copy.
     */
    private var rounds: ArrayList<RoundItem>? = null
    /**
     * Captured from activity in onCreateView and used as the adapter's context for inflating rows
     * and resolving colours.
     */
    private var hostActivity: Activity? = null
    /**
     * Default hex colour. Only the four-argument newInstance replaces it.
     */
    private var cor: String = "#2E3092"
    var count = 0

    /**
     * Fields set by newInstance are lost when the system recreates the fragment, so the list is
     * saved here and read back in onCreateView; without it, rounds!! there would throw after
     * a restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList("ITEMS", rounds)
        super.onSaveInstanceState(outState)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no parent container, no view is inflated and no adapter is set.
        container ?: return null
        val mainView = inflater.inflate(R.layout.listview_default , container, false)
        hostActivity = activity
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState. The restored list takes
            // the place of any list set by newInstance.
            rounds = savedInstanceState.getParcelableArrayList("ITEMS")
        }
        // Requires rounds to be set either by newInstance or by the saved state; otherwise
        // the !! throws.
        listAdapter = OrderAdapter(hostActivity!!, rounds!!)

        // The shared listview_default layout carries a toolbar and a swipe-to-refresh container.
        // Hiding the toolbar and disabling the swipe container leaves only the list active here.
        val disableToolbar = mainView.findViewById<View>(R.id.toolbar)
        disableToolbar.visibility = View.GONE

        val disableRefresh = mainView.findViewById<View>(R.id.swipe_container)
        disableRefresh.isEnabled = false

        return mainView
    }

    /**
     * Only the CALENDAR_PERMISSIONS request code is handled, and other codes are ignored. When the
     * grant check fails, the user is sent to the app details screen so the permission can be
     * granted by hand.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == CALENDAR_PERMISSIONS) {
            if (!Utils.checkGrantedPermissions(grantResults)) {
                Toast.makeText(activity, getString(R.string.storage_permission), Toast.LENGTH_LONG).show()
                Utils.startInstalledAppDetailsActivity(activity)
            }
        }
    }

    /**
     * Adapter over the given rounds. Row i shows rounds[i], and the row count follows the list
     * size each time it is asked.
     */
    inner class OrderAdapter(private val context: Context, private val rounds: ArrayList<RoundItem>) : BaseAdapter() {
        override fun getCount(): Int {
            return this.rounds.size
        }

        override fun getItem(position: Int): RoundItem {
            return this.rounds[position]
        }

        /**
         * The id is just the position, so ids change whenever the list contents shift.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        @SuppressLint("ViewHolder")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled, which is why most steps below set both the shown and the hidden
            // state rather than only one of them.
            var viewResult = convertView
            if (viewResult == null) {
                viewResult = (this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                        .inflate(R.layout.quadros_listview_item, parent, false)
            }
            var p1: Participant? = null
            var p2: Participant? = null
            val current = this.rounds[position]
            // This view is hidden only when the list holds exactly one round.
            if (this.rounds.size == 1) viewResult!!.findViewById<View>(R.id.view_right).visibility = View.INVISIBLE

            // round_depth is compared as the string "1". The same test below picks "BYE" over
            // "TBD" for a missing participant.
            if(current.round_depth == "1"){
                viewResult!!.findViewById<View>(R.id.view_left).visibility = View.INVISIBLE
            } else {
                viewResult!!.findViewById<View>(R.id.view_left).visibility = View.VISIBLE
            }

            // The last round hides all three lines. Otherwise parity decides: even positions (0,
            // 2, 4) show traco_baixo and traco_connect, and odd positions (1, 3, 5) show only
            // traco_cima. For example, position 4 is even, so its traco_cima is hidden, and rows
            // 0/1, 2/3 and so on get complementary line sets.
            if (current.isLastRound) {
                viewResult!!.findViewById<View>(R.id.traco_baixo).visibility = View.INVISIBLE
                viewResult.findViewById<View>(R.id.traco_connect).visibility = View.INVISIBLE
                viewResult.findViewById<View>(R.id.traco_cima).visibility = View.INVISIBLE
            } else {
                if (position % 2 == 0) {
                    viewResult!!.findViewById<View>(R.id.traco_cima).visibility = View.INVISIBLE
                    viewResult.findViewById<View>(R.id.traco_baixo).visibility = View.VISIBLE
                    viewResult.findViewById<View>(R.id.traco_connect).visibility = View.VISIBLE
                } else {
                    viewResult!!.findViewById<View>(R.id.traco_cima).visibility = View.VISIBLE
                    viewResult.findViewById<View>(R.id.traco_baixo).visibility = View.INVISIBLE
                    viewResult.findViewById<View>(R.id.traco_connect).visibility = View.INVISIBLE
                }
            }



            val player1Calendar = viewResult!!.findViewById<View>(R.id.player1_calendar) as TextView
            val player2Calendar = viewResult.findViewById<View>(R.id.player2_calendar) as TextView


            // Scores may carry a tie-break value after "^"
            if (current.score1_player1 != null && current.score2_player1 != null && current.score3_player1 != null && current.score1_player2 != null && current.score2_player2 != null && current.score3_player2 != null) {
                // A value such as "7^5" is split into "7" for the set score and "5" for the raised
                // tie-break text. A value with no "^" is shown whole, and the raised text is
                // cleared.
                val p1s1 = current.score1_player1.split("^")
                val p1s2 = current.score2_player1.split("^")
                val p1s3 = current.score3_player1.split("^")
                val p2s1 = current.score1_player2.split("^")
                val p2s2 = current.score2_player2.split("^")
                val p2s3 = current.score3_player2.split("^")

                val player1set1txt= viewResult.findViewById<View>(R.id.p1_s1) as TextView
                val player1set1texthigh= viewResult.findViewById<View>(R.id.p1_s1_high) as TextView
                // Only the first two parts are used, so "7^5^3" shows "7" with raised "5". The
                // same pattern repeats for each of the six score fields below.
                if(p1s1.size > 1) {
                    player1set1txt.text = p1s1[0]
                    player1set1texthigh.text = p1s1[1]
                } else {
                    player1set1txt.text = current.score1_player1
                    player1set1texthigh.text = ""
                }

                val player1set2txt= viewResult.findViewById<View>(R.id.p1_s2) as TextView
                val player1set2texthigh= viewResult.findViewById<View>(R.id.p1_s2_high) as TextView
                if(p1s2.size > 1) {
                    player1set2txt.text = p1s2[0]
                    player1set2texthigh.text = p1s2[1]
                } else {
                    player1set2txt.text = current.score2_player1
                    player1set2texthigh.text = ""
                }

                val player1set3txt= viewResult.findViewById<View>(R.id.p1_s3) as TextView
                val player1set3texthigh= viewResult.findViewById<View>(R.id.p1_s3_high) as TextView
                if(p1s3.size > 1) {
                    player1set3txt.text = p1s3[0]
                    player1set3texthigh.text = p1s3[1]
                }else {
                    player1set3txt.text = current.score3_player1
                    player1set3texthigh.text = ""
                }

                val player2set1txt= viewResult.findViewById<View>(R.id.p2_s1) as TextView
                val player2set1texthigh= viewResult.findViewById<View>(R.id.p2_s1_high) as TextView
                if(p2s1.size > 1) {
                    player2set1txt.text = p2s1[0]
                    player2set1texthigh.text = p2s1[1]
                } else {
                    player2set1txt.text = current.score1_player2
                    player2set1texthigh.text = ""
                }

                val player2set2txt= viewResult.findViewById<View>(R.id.p2_s2) as TextView
                val player2set2texthigh= viewResult.findViewById<View>(R.id.p2_s2_high) as TextView
                if(p2s2.size > 1) {
                    player2set2txt.text = p2s2[0]
                    player2set2texthigh.text = p2s2[1]
                } else {
                    player2set2txt.text = current.score2_player2
                    player2set2texthigh.text = ""
                }

                val player2set3txt= viewResult.findViewById<View>(R.id.p2_s3) as TextView
                val player2set3texthigh= viewResult.findViewById<View>(R.id.p2_s3_high) as TextView
                if(p2s3.size > 1) {
                    player2set3txt.text = p2s3[0]
                    player2set3texthigh.text = p2s3[1]
                }else {
                    player2set3txt.text = current.score3_player2
                    player2set3texthigh.text = ""
                }
            } else {
                // Reached when any one of the six scores is null. All twelve score fields are then
                // blanked, even if some scores exist, so a recycled row never keeps an earlier
                // match's score.
                for (id in intArrayOf(R.id.p1_s1, R.id.p1_s1_high, R.id.p1_s2, R.id.p1_s2_high, R.id.p1_s3, R.id.p1_s3_high,
                        R.id.p2_s1, R.id.p2_s1_high, R.id.p2_s2, R.id.p2_s2_high, R.id.p2_s3, R.id.p2_s3_high))
                    (viewResult.findViewById<View>(id) as TextView).text = ""
            }

            val player1Pref: TextView = viewResult.findViewById<View>(R.id.player1_prefix) as TextView
            val player2Pref: TextView = viewResult.findViewById<View>(R.id.player2_prefix) as TextView

            // A participant matching winner gets the accent colour. The winner image appears only
            // when the other participant is also present, so a winner against an empty slot is
            // coloured but unmarked.
            if (current.participant1_id != null) {
                p1 = Utils.getPlayer(current.participant1_id.toInt())
                if (current.participant1_id == current.winner) {
                    player1Calendar.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                    if(current.participant2_id != null ) viewResult.findViewById<ImageView>(R.id.p1_winner).visibility = View.VISIBLE
                    else viewResult.findViewById<ImageView>(R.id.p1_winner).visibility = View.INVISIBLE
                } else {
                    player1Calendar.setTextColor(ContextCompat.getColor(context, R.color.black))
                    viewResult.findViewById<ImageView>(R.id.p1_winner).visibility = View.INVISIBLE
                }
            } else {
                // With no participant, depth "1" shows "BYE" and any other depth shows "TBD". p1
                // stays null, so the prefix is cleared below.
                if(current.round_depth == "1") {
                    player1Calendar.text = "BYE"
                } else {
                    player1Calendar.text = "TBD"
                }
                player1Calendar.setTextColor(ContextCompat.getColor(context, R.color.black))
                viewResult.findViewById<ImageView>(R.id.p1_winner).visibility = View.INVISIBLE
            }

            // option5 fills the prefix view. A dorsal other than 1 appends the country, so name
            // "X" with country "Y" shows as "X (Y)". A dorsal of 1 shows the name alone.
            if (p1 != null) {
                player1Pref.text = p1.option5
                if (p1.dorsal != 1) {
                    player1Calendar.text = p1.name + " (" + p1.country + ")"
                } else {
                    player1Calendar.text = p1.name
                }
            } else player1Pref.text = ""

            // Mirrors the player 1 steps with the two participants swapped, including the rule
            // that the winner image needs participant 1 to be present.
            if (current.participant2_id != null) {
                p2 = Utils.getPlayer(current.participant2_id.toInt())
                if (current.participant2_id == current.winner) {
                    player2Calendar.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                    if(current.participant1_id != null ) viewResult.findViewById<ImageView>(R.id.p2_winner).visibility = View.VISIBLE
                    else viewResult.findViewById<ImageView>(R.id.p2_winner).visibility = View.INVISIBLE
                } else {
                    player2Calendar.setTextColor(ContextCompat.getColor(context, R.color.black))
                    viewResult.findViewById<ImageView>(R.id.p2_winner).visibility = View.INVISIBLE
                }
            } else {
                if(current.round_depth == "1") {
                    player2Calendar.text = "BYE"
                } else {
                    player2Calendar.text = "TBD"
                }
                player2Calendar.setTextColor(ContextCompat.getColor(context, R.color.black))
                viewResult.findViewById<ImageView>(R.id.p2_winner).visibility = View.INVISIBLE
            }

            if (p2 != null) {
                player2Pref.text = p2.option5
                if (p2.dorsal != 1) {
                    player2Calendar.text = p2.name + " (" + p2.country + ")"
                } else {
                    player2Calendar.text = p2.name
                }
            } else player2Pref.text = ""
            return viewResult
        }
    }

   /**
    * Two factories, because constructor arguments would be lost when the system recreates the
    * fragment. Both set fields directly on a new instance before it is attached.
    */
   companion object {
        /**
         * Leaves cor at its default colour and sets theme to an empty string.
         */
        fun newInstance(rounds: ArrayList<RoundItem>, trialName: String?): Quadro {
            val quadro = Quadro()
            // The caller's list is stored by reference, so changes the caller makes to it later
            // are visible to the adapter.
            quadro.rounds = rounds
            quadro.theme = ""
            quadro.trialName = trialName
            return quadro
        }

        /**
         * Same as the two-argument form, except that theme comes from the caller and color
         * replaces the default cor.
         */
        fun newInstance(rounds: ArrayList<RoundItem>, trialName: String?, theme: String?, color: String): Quadro {
            val quadro = Quadro()
            quadro.rounds = rounds
            quadro.trialName = trialName
            quadro.theme = theme
            quadro.cor = color
            return quadro
        }
    }
}
