/*
 * Fills the main-menu schedule preview with calendar items from the local database. Each row has a
 * button that adds the event to, or removes it from, the device calendar through the
 * CalendarContract provider. An item's calendarEventId links the two: non-zero means a device
 * event was created for it. The id is reset to 0 and saved through calendarDao when that event is
 * deleted, or when it can no longer be found while the row is built. New events go to the calendar
 * chosen by getPrimaryCalendarId from the device's com.google account calendars.
 */
package pt.aldalor.estorilopen.main_menu.top_five

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.sql.SQLException
import java.util.TimeZone

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.main_menu.MAX_ELEMENTS

class Schedule : Fragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?{
        return inflater.inflate(R.layout.top_five_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cleared first so rows do not pile up if this runs again on the same view.
        view.findViewById<LinearLayout>(R.id.child_container).removeAllViews()

        var child: View

        val filteredList = App.instance.database.getCurrentCalendarEvents(MAX_ELEMENTS, true)

        if (filteredList.isEmpty()) { //If list doesn't contain items
            child = layoutInflater.inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace((activity as Activity), child)

            child.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            view.findViewById<LinearLayout>(R.id.child_container).addView(child)
        } else {
            for (i in 0..filteredList.size - 1) {

                val item = filteredList[i]

                child = layoutInflater.inflate(R.layout.listview_item_calendar, null)

                try {
                    Utils.fillImageView(this, child.findViewById(R.id.image), item, false, false, false) //Fill calendar item Image
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
                val title = child.findViewById<TextView>(R.id.title)
                title.text = item.title

                val location = child.findViewById<TextView>(R.id.subtitle)
                location.text = item.location

                val time = child.findViewById<TextView>(R.id.date)
                time.text = item.formatedDate

                child.setOnClickListener {
                    Utils.startDetailFragment(activity as MainActivity, item, getString(R.string.calendar_label))
                }

                // Wired per row, so each calendar button acts on its own item and keeps its own
                // icon state.
                setCreateEventOnClick(child.findViewById(R.id.addToGoogleCalendar), item)

                view.findViewById<LinearLayout>(R.id.child_container).addView(child)
            }
            child = layoutInflater.inflate(R.layout.layout_see_more, null)
            child.setOnClickListener {
                (activity as MainActivity).goToCalendar() // GOTO Schedule
            }
            view.findViewById<LinearLayout>(R.id.child_container).addView(child)
        }
    }

    /**
     * Before wiring the click, this checks the stored link against the device calendar. If the
     * item has a non-zero calendarEventId but no instance with its title exists between its begin
     * and end times, the id is cleared and saved, so the next click adds an event instead of
     * deleting one. The !! calls mean an item with a non-zero id must have both times and a title
     * set.
     */
    private fun setCreateEventOnClick(calendar: ImageView, item: CalendarItem) {
        val beginTime = item.beginTimeInMillis
        val endTime = item.endTimeInMillis
        if(item.calendarEventId != 0) { //Check if event exists in calendar
            if (checkIfEventExistsInCalendar(beginTime!!, endTime!!, item.title!!))
                calendar.setImageResource(R.drawable.calendar)
            else {
                calendar.setImageResource(R.drawable.ic_calendar_main)
                item.calendarEventId = 0
                try {
                    App.instance.database.calendarDao.createOrUpdate(item) //Create or update item in database
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            }
        }
        calendar.setOnClickListener { //Event on click listener
            // Nothing happens on a click until Utils.checkCalendarPermissions returns true.
            if (Utils.checkCalendarPermissions(this@Schedule)) {
                addToCalendarClick(item, calendar)
            }
        }
    }

    /**
     * Works as a toggle driven by calendarEventId. A non-zero id deletes that event by id; only if
     * a row was actually removed does it clear the id, reset the icon, show a toast and save. A
     * zero id builds and inserts a new event, then stores the id it returns.
     */
    private fun addToCalendarClick(calendarItem: CalendarItem, view: ImageView) {
        val cr = activity!!.contentResolver

        if (calendarItem.calendarEventId != 0) {
            val deleteUri: Uri?
            deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, calendarItem.calendarEventId!!.toLong())
            val rows = cr.delete(deleteUri, null, null)
            // When no row is deleted, the item keeps its id and the icon still shows the event as
            // added.
            if (rows > 0) {
                calendarItem.calendarEventId = 0
                Toast.makeText(activity, getString(R.string.deleted_calendar_event), Toast.LENGTH_SHORT).show()
                view.setImageResource(R.drawable.ic_calendar_main)
                try {
                    App.instance.database.calendarDao.createOrUpdate(calendarItem) //Create or update item in database
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            }

        } else {
            val values = ContentValues()

            values.put(Events.DTSTART, calendarItem.beginTimeInMillis)
            values.put(Events.DTEND, calendarItem.endTimeInMillis)
            values.put(Events.TITLE, calendarItem.title)
            values.put(Events.DESCRIPTION, calendarItem.description)

            if (calendarItem.location != null)
                values.put(Events.EVENT_LOCATION, calendarItem.location)

            // getPrimaryCalendarId returns 0 when no calendar matches or the query fails, and that
            // 0 is written as CALENDAR_ID as it is.
            values.put(Events.CALENDAR_ID, getPrimaryCalendarId(queryingCalendar()))
            val timeZone = TimeZone.getDefault()
            values.put(Events.EVENT_TIMEZONE, timeZone.id)

            // The insert needs WRITE_CALENDAR; without it the click returns here with no event
            // created and no toast shown.
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            val uri = cr.insert(Events.CONTENT_URI, values)
            // The new event id is the last path segment of the returned URI; for example, a URI
            // ending in /events/42 gives 42, which is then stored as an Int.
            val eventID = java.lang.Long.parseLong(uri!!.lastPathSegment)

            if (eventID != 0L) {
                calendarItem.calendarEventId = eventID.toInt()
                Toast.makeText(activity, getString(R.string.created_calendar_event), Toast.LENGTH_SHORT).show()
                view.setImageResource(R.drawable.calendar)
                try {
                    App.instance.database.calendarDao.createOrUpdate(calendarItem) //Create or update item in database
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            }
        }
    }


    /**
     * Returns the _ID of the first row whose IS_PRIMARY (index 4) is "1". A row with IS_PRIMARY
     * null also matches when ACCOUNT_NAME (index 1) equals OWNER_ACCOUNT (index 3). For example, a
     * row (7, "A", "Main", "A", null) returns 7. A null cursor, a failed read or no match gives 0.
     * The cursor is closed in every case. The indexes follow the projection order in
     * queryingCalendar, so the two must change together.
     */
    private fun getPrimaryCalendarId(cur: Cursor?): Long {
        try {
            if (cur == null)
                throw NullPointerException()
            while (cur.moveToNext()) {
                if (cur.getString(4) != null && cur.getString(4) == "1") {
                    return cur.getLong(0)
                }
                if (cur.getString(4) == null && cur.getString(1) == cur.getString(3))
                    return cur.getLong(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cur?.close()
        }

        return 0
    }

    /**
     * Queries the Calendars table for rows whose ACCOUNT_TYPE is com.google. It returns the cursor
     * unread with the column order that getPrimaryCalendarId reads by index. The caller owns the
     * cursor and must close it.
     */
    private fun queryingCalendar(): Cursor? {
        val cr = activity!!.contentResolver

        val calendars = Calendars.CONTENT_URI
        val accountManager = AccountManager.get(activity)
        val accountsList = accountManager.getAccountsByType("com.google")
        val sourceNames = arrayOfNulls<String>(accountsList.size)
        for (i in sourceNames.indices) {
            Log.w("Calendar", "AccountManager : " + accountsList[i].name)

            sourceNames[i] = accountsList[i].name
        }

        val selectionAccountType = arrayOf<String>("com.google")

        val EVENT_PROJECTION = arrayOf(Calendars._ID, Calendars.ACCOUNT_NAME, Calendars.CALENDAR_DISPLAY_NAME, Calendars.OWNER_ACCOUNT, Calendars.IS_PRIMARY // 4
        )

        var cursor: Cursor? = null

        if (calendars != null)
            cursor = cr.query(calendars, EVENT_PROJECTION, "((" + Calendars.ACCOUNT_TYPE + " = ?))", selectionAccountType, null)
        else
            throw NullPointerException()

        return cursor
    }

    /**
     * Uses Instances.query with the title as search text over the start to end window; any
     * returned row counts as the event already existing. use closes the cursor once the count is
     * read.
     */
    private fun checkIfEventExistsInCalendar(start: Long, end: Long, title: String): Boolean {
        val projection = arrayOf<String>(Instances._ID, Instances.BEGIN, Instances.END, Instances.EVENT_ID)
        val cur = Instances.query(activity!!.contentResolver, projection, start, end, title) //Check if given calendar event already exists

        return cur.use { it.count > 0 } //If it is already in the calendar
    }
}
