package pt.aldalor.estorilopen

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import java.sql.SQLException

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener

/** Shows the downloaded bitmap, hides the progress bar if any, and keeps a copy in imageDir whose path is stored in the Image row. */
class SaveAndShowImageTarget private constructor(
    private val imageView: ImageView,
    private val loading: ProgressBar?,
    private val image: Image,
    private val context: Context
) : SimpleTarget<Bitmap>() {

    constructor(imageView: ImageView, activity: Activity, image: Image) : this(imageView, null, image, activity)

    constructor(imageView: ImageView, loading: ProgressBar, image: Image) : this(imageView, loading, image, loading.context)

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        imageView.setImageBitmap(resource)
        loading?.visibility = View.GONE
        // Same file name as BackOffice gives the row (imageDir/image_<id>.<extension of the link>).
        image.path = Utils.saveToInternalStorage(context, resource, image.id.toString(), image.sourceLink.substringAfterLast('.'))
        try {
            App.instance.database.imageDao.createOrUpdate(image)
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        imageView.setImageDrawable(errorDrawable)
        loading?.visibility = View.GONE
    }
}

/** Shows the loaded drawable and hides the progress bar. */
class ShowImageTarget(private val imageView: ImageView, private val loading: ProgressBar) : SimpleTarget<Drawable>() {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        imageView.setImageDrawable(resource)
        loading.visibility = View.GONE
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        imageView.setImageDrawable(errorDrawable)
        loading.visibility = View.GONE
    }
}

/** Ok button of Utils.showDialog: flag -1 only closes the dialog, any other flag also goes back from the activity. */
class ShowDialogClick(private val flag: Int, private val activity: Activity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        if (flag != -1) activity.onBackPressed()
    }
}

/** Counts the three answers of Utils.performBackOfficeRequests and then answers listener once: null if all succeeded, else the first failure. */
class BackOfficeListener(private val listener: Listener<Any?>) : Listener<Any> {
    private var failure: Any? = null

    override fun onResponse(response: Any?) {
        if (response != null && Utils.success.getAndSet(false)) failure = response
        if (Utils.receivedResponses.incrementAndGet() == 3) {
            // Reset for the next refresh before telling the caller.
            Utils.receivedResponses.set(0)
            Utils.success.set(true)
            listener.onResponse(failure)
        }
    }
}

/** Calendar step of Utils.performBackOfficeRequestsRounds: on success syncs the rounds, on failure answers listener with it. */
class CalendarThenRoundsListener(private val listener: Listener<Any?>) : Listener<Any> {

    override fun onResponse(response: Any?) {
        if (response == null) App.instance.backOffice.getRounds(RoundsListener(listener), BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        else listener.onResponse(response)
    }
}

/** Rounds step of Utils.performBackOfficeRequestsRounds: passes the rounds answer (null on success) to listener. */
class RoundsListener(private val listener: Listener<Any?>) : Listener<Any> {

    override fun onResponse(response: Any?) {
        listener.onResponse(response)
    }
}

/** Answer to Utils.likeItem's like: stores it and shows the new count, or restores the empty heart and tells the user. */
class ItemLikeListener(
    private val likesNum: TextView?,
    private val item: InfoItem,
    private val userId: Int,
    private val fragment: Fragment,
    private val likeIcon: ImageView
) : Listener<Any> {

    override fun onResponse(response: Any?) {
        applyLikeAnswer(response, item, userId, true, likesNum, likeIcon, fragment)
    }
}

/** Answer to Utils.likeItem's dislike: removes the like and shows the new count, or restores the full heart. */
class ItemDislikeListener(
    private val likesNum: TextView?,
    private val item: InfoItem,
    private val userId: Int,
    private val likeIcon: ImageView
) : Listener<Any> {

    override fun onResponse(response: Any?) {
        applyLikeAnswer(response, item, userId, false, likesNum, likeIcon, null)
    }
}

/** Answer to Utils.likeAgenda's like: stores it and shows the new count, or restores the empty heart and tells the user. */
class AgendaLikeListener(
    private val likesNum: TextView?,
    private val item: CalendarItem,
    private val userId: Int,
    private val fragment: Fragment,
    private val likeIcon: ImageView
) : Listener<Any> {

    override fun onResponse(response: Any?) {
        applyLikeAnswer(response, item, userId, true, likesNum, likeIcon, fragment)
    }
}

/** Answer to Utils.likeAgenda's dislike: removes the like and shows the new count, or restores the full heart. */
class AgendaDislikeListener(
    private val likesNum: TextView?,
    private val item: CalendarItem,
    private val userId: Int,
    private val likeIcon: ImageView
) : Listener<Any> {

    override fun onResponse(response: Any?) {
        applyLikeAnswer(response, item, userId, false, likesNum, likeIcon, null)
    }
}

/** Shared by the like listeners: BackOffice fails with a String (error body or "error") and succeeds with the server's Int. */
private fun applyLikeAnswer(response: Any?, item: Item, userId: Int, like: Boolean, likesNum: TextView?, likeIcon: ImageView, fragment: Fragment?) {
    if (response is String) {
        likeIcon.setImageResource(if (like) R.drawable.baseline_favorite_border_24px else R.drawable.baseline_favorite_24px)
        if (fragment != null && fragment.isAdded)
            Toast.makeText(fragment.activity, fragment.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
        return
    }
    val database = App.instance.database
    if (like) database.likeItem(item, userId) else database.dislikeItem(item, userId)
    val change = if (like) 1 else -1
    val likes = when (item) {
        is InfoItem -> { item.likes = maxOf(0, item.likes + change); item.likes }
        is CalendarItem -> { item.likes = maxOf(0, item.likes + change); item.likes }
        else -> return
    }
    database.updateItem(item)
    likesNum?.text = likes.toString()
}

/** Hides the view once Utils.slideUp's animation ends. */
class SlideUpAnimationListener(private val view: View) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        view.visibility = View.GONE
    }
}

/** Sets the view's height to the space left below the bars (the same sum as Utils.getLeftSpace). */
class SetContentWithLeftSpaceRunnable(
    private val windowHeight: Int,
    private val bottomBarHeight: Int,
    private val sliderHeight: Int,
    private val tabHeight: Int,
    private val statusBarHeight: Int,
    private val view: View
) : Runnable {

    override fun run() {
        val height = windowHeight - bottomBarHeight - sliderHeight - tabHeight - statusBarHeight
        val params = view.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        params.height = height
        view.layoutParams = params
    }
}

/** Opens the store at STORE_LINK (default: this package's market page) from the application context. */
class PostUpdate : Runnable {

    override fun run() {
        val app = App.instance
        val link = app.preferences.getString("STORE_LINK", "market://details?id=" + app.packageName)
        app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** Answer to BackOffice.checkApiConnection: runs postUpdate if the server answered, else says there is no internet; dismisses the dialog. */
class PostUpdateCallback(private val dialog: DialogInterface, private val postUpdate: PostUpdate) : Listener<Any> {

    override fun onResponse(response: Any?) {
        dialog.dismiss()
        if (response == "error")
            Toast.makeText(App.instance, App.instance.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        else
            postUpdate.run()
    }
}
