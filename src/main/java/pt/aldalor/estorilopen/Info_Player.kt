/*
 * Shows one participant's information: a web view is filled from the participant, and when the
 * participant has player data, each line of that data becomes a styled text row below it.
 * newInstance stores the participant in the arguments bundle, and onViewCreated reads it back
 * through the participant getter, so the fragment must be created with newInstance before it is
 * shown.
 */
package pt.aldalor.estorilopen

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import pt.aldalor.backend.database.tables.classification.Participant

/**
 * Holds one participant's details. The participant lives in the arguments bundle set by
 * newInstance, so a fragment the system rebuilds keeps it.
 */
class Info_Player : Fragment() {

    /**
     * Read from the arguments on every access, and null when no arguments bundle was set.
     */
    private val participant: Participant?
        get() = arguments?.getParcelable("participant")

    private fun setParticipant(participant: Participant) {
        // Replaces the whole arguments bundle with a new one that holds only the participant.
        arguments = Bundle().apply { putParcelable("participant", participant) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.player_tabs_info_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val player_info = view.findViewById<WebView>(R.id.text_top)
        // The participant is required here, because the double-bang throws when it is absent. When
        // player data is null or empty, only the web view is shown.
        if (participant!!.playerdata.isNullOrEmpty()) {
            Utils.setWebviewParticipant(player_info!!, participant!!)
        } else {
            Utils.setWebviewParticipant(player_info!!, participant!!)

            // One row per line of the player data
            participant?.playerdata?.split("\n")?.forEachIndexed { i, it ->
                val textview = TextView(requireActivity())
                textview.text = it
                // Each row fills the parent's width and height as given, with 25 dp of padding on
                // the left and right and 5 dp on the top and bottom.
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                textview.setPadding(
                    Utils.dpToPx(25, requireActivity()),
                    Utils.dpToPx(5, requireActivity()),
                    Utils.dpToPx(25, requireActivity()),
                    Utils.dpToPx(5, requireActivity())
                )
                textview.layoutParams = lp
                textview.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
                textview.gravity = Gravity.CENTER_VERTICAL
                textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                // The typeface is loaded from the assets again for every row.
                textview.typeface = Typeface.createFromAsset(
                    requireActivity().assets,
                    FONT_PATH
                )
                textview.setTextColor(resources.getColor(R.color.greyishbrown))

                // Alternate row background
                if (i % 2 == 0)
                    // Only even indexes get white, so for the data "a\nb\nc" rows a and c are
                    // white and b keeps its default background.
                    textview.setBackgroundColor(Color.WHITE)

                // Rows are appended to the container in line order, after any views it already
                // holds.
                view.findViewById<LinearLayout>(R.id.container).addView(textview)
            }
        }
    }

    companion object {

        fun newInstance(participant: Participant): Fragment {
            val fragment = Info_Player()
            fragment.setParticipant(participant)
            return fragment
        }
    }
}
