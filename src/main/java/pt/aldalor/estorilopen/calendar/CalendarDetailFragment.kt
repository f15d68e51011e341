/*
 * Shows one calendar entry in a detail screen built on DetailFragment. onCreateView reads an id
 * and theme from the arguments, loads the matching CalendarItem through the database DAO, and
 * passes it to the base class with setItem before calling setLayout. The setContent and
 * setBottomButtons overrides read it back with getItem as a CalendarItem.
 */
package pt.aldalor.estorilopen.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.lists.small_rows_list.DetailFragment

class CalendarDetailFragment : DetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Without a parent container no view is inflated.
        if (container == null) return null
        val rootView = inflater.inflate(R.layout.detail_view, container, false)

        try {
            // Missing arguments also yield no view; getInt gives 0 for an absent id.
            val args = arguments ?: return null
            val id = args.getInt("id")
            theme = args.getString("theme")

            item = App.instance.database.calendarDao.queryForId(id)
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        setLayout(rootView, activity!!)
        return rootView
    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)

        val item = item as CalendarItem

        //hide the date row
        val dateView = rootView.findViewById<View>(R.id.date)
        // Hiding the parent rather than the date view removes the whole date row.
        val vg = dateView.parent as View
        vg.visibility = View.GONE

        val title = rootView.findViewById<TextView>(R.id.title_main)
        title.text = item.title
        title.visibility = View.VISIBLE

        val likes = rootView.findViewById<TextView>(R.id.likes)
        likes.text = item.likes.toString()

        val timeFormat: SimpleDateFormat
        val currentLocale: Locale

        currentLocale = Locale.getDefault()
        timeFormat = SimpleDateFormat("HH:mm", currentLocale)
        val startDate = item.startDate
        // The start hour is stored text, while the end is formatted from milliseconds in the
        // device locale; startHour "10:00" with an end at 11:30 local time gives "10:00 - 11:30".
        val description = item.startHour+ " - " + timeFormat.format(Date(item.endTimeInMillis))

        val dateDescription = "$startDate, $description"

        if (dateDescription.isEmpty()) {
            rootView.findViewById<View>(R.id.date_description).visibility = View.GONE
        } else {
            val dateDescriptionView = rootView.findViewById<TextView>(R.id.date_description)
            dateDescriptionView.text = dateDescription
            dateDescriptionView.visibility = View.VISIBLE
        }


        val location = item.location
        // Location is shown only when non-null and non-empty; otherwise the view keeps its layout
        // visibility.
        if (!location.isNullOrEmpty()) {
            val locationView = rootView.findViewById<TextView>(R.id.location)
            locationView.text = location
            locationView.visibility = View.VISIBLE
        }
    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)
        val item = item as CalendarItem
        val videoLink = item.videoLink

        val buttonIcon: ImageView = v.findViewById<View>(R.id.video_button_icon) as ImageView
        val buttonLayout = v.findViewById<View>(R.id.video_button)
        // The `!!` throws if the fragment is not attached to an activity.
        Utils.startYoutubeWithFullscreenOption(activity!!, videoLink, buttonIcon, buttonLayout)

    }

}
