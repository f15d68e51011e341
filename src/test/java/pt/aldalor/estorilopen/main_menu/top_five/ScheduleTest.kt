/*
 * Exercises the Schedule tab of the main menu: its six rows, the add-to-calendar toggle on the
 * first event, the event detail, and the last row, which opens the order of play. Calendar writes
 * go to PhoneCalendar, registered for the calendar authority before launch. Calendar permissions
 * are granted after launch but before the button is tapped.
 */
package pt.aldalor.estorilopen.main_menu.top_five

import android.Manifest
import android.provider.CalendarContract
import android.support.design.widget.TabLayout
import android.view.View
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.aldalor.StandIns
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.calendar.CalendarDetailFragment
import pt.aldalor.estorilopen.calendar.CalendarMain
import pt.aldalor.estorilopen.calendar.MoreMenu
import pt.aldalor.estorilopen.main_menu.MainMenu
import stubs.calendar.PhoneCalendar

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    @After
    fun tearDown() = StandIns.tearDown()

    @Test
    fun firstEventsToThePhonesCalendarTheirDetailAndSeeMore() {
        // Registered before launch so that every query and insert on CalendarContract.AUTHORITY
        // during the test reaches PhoneCalendar.
        Robolectric.setupContentProvider(PhoneCalendar::class.java, CalendarContract.AUTHORITY)
        val main = StandIns.launchApp()
        shadowOf(main.application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val home = main.supportFragmentManager.fragments.first { it is MainMenu }
        // Tab index 3 holds the Schedule page. Its view exists only once the tab is selected,
        // which is why the next line waits for it.
        home.view!!.findViewById<TabLayout>(R.id.tab_layout).getTabAt(3)!!.select()
        StandIns.await("the schedule page") { home.childFragmentManager.fragments.any { it is Schedule && it.view != null } }
        val rows = home.childFragmentManager.fragments.first { it is Schedule }.view!!.findViewById<ViewGroup>(R.id.child_container)
        assertEquals(6, rows.childCount)
        assertEquals(listOf("Qualificação", "Court Cascais"), StandIns.texts(rows.getChildAt(0)).take(2))

        // Reads every event title in cursor order. moveToNext before each getString moves the
        // cursor from before the first row onto row i.
        fun phoneEvents() = main.contentResolver.query(CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events.TITLE), null, null, null)!!
            .use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        val button = rows.getChildAt(0).findViewById<View>(R.id.addToGoogleCalendar)
        button.performClick()
        assertEquals(listOf("Qualificação"), phoneEvents())
        // A second tap removes the event again, so the button toggles: first one title, then an
        // empty list.
        button.performClick()
        assertEquals(emptyList<String>(), phoneEvents())

        rows.getChildAt(0).performClick()
        StandIns.await("the event's detail") { MoreMenu.top(main) is CalendarDetailFragment }
        // Back returns to the main menu so that rows is attached again when the sixth row is
        // tapped.
        main.onBackPressed()
        rows.getChildAt(5).performClick()
        StandIns.await("the order of play") { main.supportFragmentManager.fragments.any { it is CalendarMain } }
    }
}
