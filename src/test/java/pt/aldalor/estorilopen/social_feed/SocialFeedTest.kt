/*
 * Drives the social feed through the app's screens under Robolectric. Users sign in directly
 * through App.instance.backOffice, not through the login screen. Posts are found by building every
 * adapter row and matching its post_text. Everything that waits on the back office goes through
 * StandIns.await, and after each change of user the test calls onResume so the feed reloads for
 * that user. openFeed sets main, so it must run before writePost or any other step that reads
 * main.
 */
package pt.aldalor.estorilopen.social_feed

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Parcel
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf
import pt.aldalor.StandIns
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.lists.shown
import pt.aldalor.estorilopen.map.tapInMore
import pt.aldalor.estorilopen.user_profile.Steps

/** The feed as two signed-in users meet it from the More screen, and NewPost's refusals. */
@RunWith(RobolectricTestRunner::class)
class SocialFeedTest {
    private lateinit var main: MainActivity

    @After
    fun tearDown() = StandIns.tearDown()

    /**
     * Sends the credentials as a JSON object and blocks until the Listener runs; its argument is
     * not inspected, so reaching the callback is all that ends the wait.
     */
    private fun login(email: String, password: String) {
        var done = false
        val user = JsonObject()
        user.addProperty("email", email)
        user.addProperty("password", password)
        App.instance.backOffice.loginUser(Listener { done = true }, user)
        StandIns.await("login") { done }
    }

    private fun openFeed(): SocialFeed {
        main = StandIns.launchApp()
        main.tapInMore(R.id.bt_feed)
        return main.shown()
    }

    /** The row the feed's adapter gives the post with this text. */
    private fun row(feed: SocialFeed, text: String): View? {
        val list = feed.view!!.findViewById<ListView>(R.id.feed_list)
        // Builds each row with no convertView and returns the first whose post_text equals the
        // text, or null when none does, which the deletion wait relies on.
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .firstOrNull { it.findViewById<TextView>(R.id.post_text).text == text }
    }

    /**
     * Robolectric keeps the latest AlertDialog globally, so this is whichever dialog opened last,
     * including the comment box.
     */
    private fun lastDialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    private fun writePost(feed: SocialFeed, text: String): NewPost {
        feed.view!!.findViewById<View>(R.id.new_post).performClick()
        val newPost = main.shown<NewPost>()
        newPost.view!!.findViewById<EditText>(R.id.comment_text).setText(text)
        newPost.view!!.findViewById<View>(R.id.add_post).performClick()
        return newPost
    }

    @Test
    fun twoUsersPostLikeCommentAndDelete() {
        val text = "Que final fantástica!"
        val feed = openFeed()
        login("ana.ribeiro@example.pt", "Ténis2024")
        writePost(feed, text)
        // The post is looked for only once the feed is back on screen after NewPost.
        StandIns.await("Ana's post in the feed") { main.shown<SocialFeed>() == feed && row(feed, text) != null }

        login("miguel.santos@example.pt", "Raquete#887")
        // After the switch to Miguel the feed reloads, and the delete button of Ana's post must be
        // GONE for him.
        feed.onResume()
        StandIns.await("Miguel's feed") { row(feed, text)?.findViewById<View>(R.id.post_delete)?.visibility == View.GONE }
        row(feed, text)!!.findViewById<View>(R.id.post_like).performClick()
        StandIns.await("the like") { row(feed, text)!!.findViewById<TextView>(R.id.post_likes).text == "1" }
        row(feed, text)!!.findViewById<View>(R.id.post_comment).performClick()
        (lastDialog().view as EditText).setText("Parabéns!")
        StandIns.clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // The comments counter text must read exactly "Comentários (1)" once the comment is saved.
        StandIns.await("the comment") { row(feed, text)!!.findViewById<TextView>(R.id.post_comments).text == "Comentários (1)" }

        row(feed, text)!!.findViewById<View>(R.id.post_comments).performClick()
        val comments = main.shown<PostComments>()
        assertTrue(StandIns.texts(comments.listAdapter!!.getView(0, null, comments.listView)).contains("Parabéns!"))
        // A second comment with an empty user_photo checks that a row rebound from the first
        // comment shows login_template instead of keeping the earlier picture.
        val noPhoto = APIInterface.FeedComment().apply { user_photo = "" }
        val adapter = PostComments.ListAdapter(listOf(comments.listAdapter!!.getItem(0) as APIInterface.FeedComment, noPhoto), main)
        // Row 1 is bound into the view that was built for row 0.
        val recycled = adapter.getView(1, adapter.getView(0, null, comments.listView), comments.listView)
        assertEquals(R.drawable.login_template, shadowOf(recycled.findViewById<ImageView>(R.id.comment_userphoto).drawable).createdFromResId)
        // Writes the arguments to a Parcel and reads them back; the class loader is set so the
        // FeedComment array can be rebuilt and its text still reads "Parabéns!".
        val parcel = Parcel.obtain()
        comments.arguments!!.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = APIInterface::class.java.classLoader }
        assertEquals("Parabéns!", (copy.getParcelableArray("Comments")!![0] as APIInterface.FeedComment).text)
        main.onBackPressed()

        login("ana.ribeiro@example.pt", "Ténis2024")
        // Signed in as Ana again, the reloaded feed must show the delete button on her post.
        feed.onResume()
        StandIns.await("Ana's delete button") { row(feed, text)?.findViewById<View>(R.id.post_delete)?.visibility == View.VISIBLE }
        row(feed, text)!!.findViewById<View>(R.id.post_delete).performClick()
        StandIns.clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        StandIns.await("the post gone") { row(feed, text) == null }
        // A post present before the test is still there, so only the chosen post was removed.
        assertTrue(row(feed, "Bilhetes para a final garantidos.") != null)
    }

    @Test
    fun signedOutShortAndFailingPosts() {
        val feed = openFeed()
        // Waits for the first load to finish before tapping, so the dialog checked next is the one
        // that tap opened.
        StandIns.await("the seed posts") { row(feed, "Bilhetes para a final garantidos.") != null }
        feed.view!!.findViewById<View>(R.id.new_post).performClick()
        // Signed out, tapping new_post shows a dialog with the login_needed message.
        assertEquals(main.getString(R.string.login_needed), lastDialog().message)

        login("ana.ribeiro@example.pt", "Ténis2024")
        val newPost = writePost(feed, "Olá")
        // "Olá" has three characters and is refused with the minimum_caracthers message.
        assertEquals(main.getString(R.string.minimum_caracthers), lastDialog().message)

        // A camera that answers with an intent gives the photo; a picked file that is no picture leaves it.
        Steps.installCamera(main)
        Steps.storePhoto()
        val chosen = newPost.view!!.findViewById<ImageView>(R.id.chosen_photo)
        // Choice 0 (camera) is answered with an empty intent, so the picture comes from the store
        // that storePhoto registered; choice 1 picks a text file. The drawable must be a
        // BitmapDrawable after both rounds.
        for ((choice, answer) in listOf(0 to Intent(), 1 to Intent().setData(Steps.notAPicture()))) {
            newPost.view!!.findViewById<View>(R.id.add_photo).performClick()
            lastDialog().clickOnItem(choice)
            // Hands the activity the dialog started a RESULT_OK answer carrying the prepared
            // intent.
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, answer)
            assertTrue(chosen.drawable is BitmapDrawable)
        }

        // With the server stopped, posting must end in an error_message dialog, and add_post must
        // be enabled afterwards.
        StandIns.stopServer()
        newPost.view!!.findViewById<EditText>(R.id.comment_text).setText("Alguém na bancada?")
        newPost.view!!.findViewById<View>(R.id.add_post).performClick()
        StandIns.await("the failure reported") { lastDialog().message == main.getString(R.string.error_message) }
        assertTrue(newPost.view!!.findViewById<View>(R.id.add_post).isEnabled)
    }
}
