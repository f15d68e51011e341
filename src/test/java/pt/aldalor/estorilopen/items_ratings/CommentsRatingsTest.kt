/*
 * Tests comments and ratings on info and calendar detail screens reached as from a notification.
 * open starts MainActivity with an item id and a category extra, waits for the detail fragment and
 * clicks a report-bar button. latestDialog, stars and serverRatings then read the compose dialog,
 * the star row and the server's own answer. Users sign in through signIn before the screens that
 * need one are opened. Each action is followed by StandIns.await, since backOffice answers come
 * back through listeners.
 */
package pt.aldalor.estorilopen.items_ratings

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.StandIns
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.calendar.CalendarDetailFragment
import pt.aldalor.estorilopen.lists.openFromNotification
import pt.aldalor.estorilopen.lists.rowTexts
import pt.aldalor.estorilopen.lists.rows
import pt.aldalor.estorilopen.lists.shown
import pt.aldalor.estorilopen.lists.signIn
import pt.aldalor.estorilopen.lists.small_rows_list.DetailFragment
import pt.aldalor.estorilopen.lists.small_rows_list.InfoDetailFragment

/** Opens the item's detail from a notification, then its comments or ratings from the report bar. */
inline fun <reified T : DetailFragment> open(extra: String, id: Int, button: Int): MainActivity {
    // Every call passes the same category extra; only the id extra decides which info or calendar
    // item opens.
    val main = openFromNotification(Intent().putExtra(extra, id).putExtra("Notification_Category", "Notícias"))
    // shown waits until a T is on top with a view. The button then opens that item's comments or
    // ratings screen.
    main.shown<T>().view!!.findViewById<View>(button).performClick()
    return main
}

/**
 * The cast fails the test if the latest dialog is not a support AlertDialog.
 */
fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

/**
 * Counts the full stars. Each of the five stars in the top list is found by its tag, "1" to "5",
 * and scores 1 when its drawable came from star_full, so a rating of 4 shows as 4.
 */
fun stars(ratings: ItemRatings) = (1..5).map {
    val star = ratings.view!!.findViewById<View>(R.id.toplist).findViewWithTag<ImageView>(it.toString())
    if (shadowOf(star.drawable).createdFromResId == R.drawable.star_full) 1 else 0
}.sum()

/**
 * Asks the server directly rather than reading the screen. info picks the info ratings call;
 * otherwise the agenda call is used.
 */
fun serverRatings(info: Boolean, id: Int): Map<Int, Int> {
    var answer: Any? = null
    // The listener only stores the answer, and the await below polls until it is set.
    val listener = Listener<Any> { answer = it }
    if (info) App.instance.backOffice.getRatingsInfo(listener, id) else App.instance.backOffice.getRatingsAgenda(listener, id)
    StandIns.await("the ratings") { answer != null }
    // Maps each user_id to its rating. If two entries share a user_id, associate keeps the last
    // one.
    return (answer as List<*>).map { it as APIInterface.Rating }.associate { it.user_id to it.rating }
}

/** Comments and ratings of info and calendar items, as a signed-in user or not. */
@RunWith(RobolectricTestRunner::class)
class CommentsRatingsTest {
    @After
    fun tearDown() = StandIns.tearDown()

    @Test
    fun commentsAreReadPostedAfterFiveCharactersAndDeletedByTheirAuthor() {
        StandIns.launchApp()
        signIn("ana.ribeiro@example.pt", "Ténis2024")
        // The calendar item comes first, and its comments are only checked to have loaded.
        var main = open<CalendarDetailFragment>("Notification_CalendarId", 203, R.id.comment_button_top)
        StandIns.await("the event's comments") { "Grande ambiente no court central." in main.shown<ItemComments>().listView.rowTexts() }

        main = open<InfoDetailFragment>("Notification_InfoId", 101, R.id.comment_button_top)
        val comments = main.shown<ItemComments>()
        StandIns.await("the comments") { comments.listView.rowTexts().containsAll(listOf("Miguel Santos", "Que tie-break no segundo set!")) }
        comments.view!!.findViewById<View>(R.id.go_to_new_comment).performClick()
        val compose = latestDialog()
        val edit = compose.findViewById<EditText>(R.id.comment_edittext)!!
        // Four characters leave the send button disabled; the twelve-character text below enables
        // it.
        edit.setText("Top!")
        assertFalse(compose.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        edit.setText("Grande jogo!")
        assertTrue(compose.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        compose.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIns.await("the new comment") { "Grande jogo!" in comments.listView.rowTexts() }
        // The new comment shows next to the awaiting-approval text.
        assertTrue(main.getString(R.string.waiting_for_approval) in comments.listView.rowTexts())

        // The user's own row is found by its text. Its remove button asks for confirmation in a
        // dialog before anything is deleted.
        val mine = comments.listView.rows().first { "Grande jogo!" in StandIns.texts(it) }
        mine.findViewById<View>(R.id.remove_bt).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIns.await("the comment deleted") { "Grande jogo!" !in comments.listView.rowTexts() }
        // Only the deleted comment goes; the other user's comment stays.
        assertTrue("Que tie-break no segundo set!" in comments.listView.rowTexts())
    }

    @Test
    fun ratingsShowOthersAndTheSignedInUserGivesOrChangesTheirStars() {
        StandIns.launchApp()
        var main = open<InfoDetailFragment>("Notification_InfoId", 101, R.id.rating_button_top)
        var ratings = main.shown<ItemRatings>()
        StandIns.await("the ratings") { ratings.listView.rowTexts().containsAll(listOf("Ana Ribeiro", "Miguel Santos")) }
        // Without a signed-in user, tapping the stars brings up the login-needed dialog instead of
        // rating.
        ratings.view!!.findViewById<View>(R.id.toplist).performClick()
        assertEquals(main.getString(R.string.login_needed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        signIn("miguel.santos@example.pt", "Raquete#887")
        main = open<InfoDetailFragment>("Notification_InfoId", 101, R.id.rating_button_top)
        ratings = main.shown<ItemRatings>()
        // Once signed in, the star row shows the user's own rating of 4, and the list below leaves
        // out that user's row.
        StandIns.await("the user's own rating") { stars(ratings) == 4 }
        val others = ratings.listView.rowTexts()
        assertTrue("Ana Ribeiro" in others && "Miguel Santos" !in others)
        val top = ratings.view!!.findViewById<View>(R.id.toplist)
        top.performClick()
        // Tapping star 2 changes the rating. The check waits for the server's value, then expects
        // the screen to match.
        top.findViewWithTag<View>("2").performClick()
        StandIns.await("the rating changed") { serverRatings(true, 101)[887] == 2 }
        assertEquals(2, stars(ratings))

        // Tapping the same star again is refused: an error toast shows and the server keeps 2.
        top.findViewWithTag<View>("2").performClick()
        StandIns.await("the refused clear") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.error_message) }
        assertEquals(2, serverRatings(true, 101)[887])

        // Calendar items go through the agenda ratings call, hence serverRatings(false, 203).
        main = open<CalendarDetailFragment>("Notification_CalendarId", 203, R.id.rating_button_top)
        ratings = main.shown<ItemRatings>()
        StandIns.await("the event's ratings") { "Ana Ribeiro" in ratings.listView.rowTexts() }
        ratings.view!!.findViewById<View>(R.id.toplist).performClick()
        ratings.view!!.findViewById<View>(R.id.toplist).findViewWithTag<View>("5").performClick()
        StandIns.await("the event rated") { serverRatings(false, 203)[887] == 5 }
    }
}
