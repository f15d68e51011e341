/*
 * Shows the comment list for one info item or one calendar item, lets the signed-in user post and
 * delete their own comments, and reloads the list after each change. onCreateView reads the item
 * kind and id from the arguments, installs an empty OrderAdapter and starts the first load through
 * performUpdates. Every backend call answers through a Listener, and its callback returns early
 * once the fragment is no longer added. Loads land in updateView, which fills the adapter. Posting
 * and deleting only report success, so each success triggers a fresh performUpdates.
 */
package pt.aldalor.estorilopen.items_ratings

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.util.ArrayList

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen._libraries.SwipeRefreshCustom

class ItemComments : ListFragment() {
    /**
     * Taken from the "INFO_THEME" argument and passed to Utils.navigationBar.
     */
    private var theme: String? = null
    lateinit var swipe: SwipeRefreshCustom
    var activity: MainActivity? = null
    /**
     * Holds "InfoId" or "CalendarId" depending on isInfoType; every fetch, post and delete sends
     * it.
     */
    var itemID: Int? = null
    /**
     * Chooses between the info-comment and calendar-comment backend calls in every method that
     * talks to the backend.
     */
    var isInfoType: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, mainContainer: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container, no view is built and swipe stays uninitialised.
        if (mainContainer == null) return null

        val view = inflater.inflate(R.layout.listview_default_comment, mainContainer, false)

        activity = getActivity() as MainActivity
        swipe = view.findViewById(R.id.swipe_container)
        theme = arguments!!.getString("INFO_THEME")
        isInfoType = arguments!!.getBoolean("IsInfoType")
        itemID = if (isInfoType) arguments!!.getInt("InfoId") else arguments!!.getInt("CalendarId")
        Utils.navigationBar(view, theme!!, activity!!)

        // -1 is the default when no "UserId" is stored, and the rest of the class treats it as
        // having no session.
        val userId = App.instance.preferences.getInt("UserId", -1)

        // Starts with an empty list so the ListView has an adapter before the first response
        // arrives; updateView later swaps in the data.
        listAdapter = OrderAdapter(activity!!, ArrayList<Any>(), userId)

        swipeRefresh(swipe, userId)
        performUpdates(userId, true)
        setPersonDetails(view, userId)


        return view
    }

    private fun swipeRefresh(swipe: SwipeRefreshCustom, userId: Int) {
        // Offline, the refresh is cancelled with a toast. Online, the token call runs first, and
        // its result decides whether to reload now or let an update prompt take over.
        swipe.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            if (Utils.isOnline(activity!!)) {

                App.instance.backOffice.getToken(object : Listener<Any> {
                    override fun onResponse(`object`: Any?) {
                        if (!isAdded) return  // fragment has been detached, so don't do anything
                        // A non-Int or null answer carries no version to check, so the else branch
                        // reloads as usual.
                        if (!(`object` == null || `object` !is Int)) {
                            val version = `object`
                            // When showUpdateDialog returns false, the list reloads at once. When
                            // it returns true, the spinner is stopped and the dialog's button
                            // callback runs the reload instead.
                            if (!Utils.showUpdateDialog(
                                    version,
                                    this@ItemComments.activity!!,
                                    { _, _ -> performUpdates(userId, true) },
                                    view!!.findViewById<TextView>(R.id.update_available)
                                )
                            ) {
                                performUpdates(userId, true)
                            } else {
                                swipe.isRefreshing = false
                            }
                        } else {
                            performUpdates(userId, true)
                        }
                    }
                })

            } else {
                Toast.makeText(this@ItemComments.activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipe.isRefreshing = false
            }
        })
    }

    /**
     * Fills the header with the session user's name and picture, tints the new-comment controls,
     * and attaches one shared click handler that either asks for login or opens the compose
     * dialog.
     */
    private fun setPersonDetails(view: View, userId: Int) {
        val goToNewComment = view.findViewById<TextView>(R.id.go_to_new_comment)
        val newCommentImage = view.findViewById<ImageView>(R.id.comment_image)

        val newCommentListener = View.OnClickListener {
            if (userId == -1) {
                Utils.showLoginNeededDialog(this@ItemComments)
            } else {
                val newCommentView = layoutInflater.inflate(R.layout.layout_comment_view, null)

                val commentEdit = newCommentView.findViewById<EditText>(R.id.comment_edittext)
                val charactersCount = newCommentView.findViewById<TextView>(R.id.caracteres_count)

                // The positive button gets an empty handler here because its real listener is set
                // after show().
                val commentDialog = AlertDialog.Builder(activity!!)
                    .setView(newCommentView)
                    .setPositiveButton(getString(R.string.send)
                    ) { _, _ -> }
                    .setNegativeButton(getString(R.string.cancelar), null)
                    .create()

                commentDialog.show()

                // The button exists only after show(). Replacing its click listener keeps the
                // dialog open until the post succeeds, and the button starts disabled until the
                // text watcher enables it.
                val sendButton = commentDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                sendButton.isEnabled = false
                sendButton.setOnClickListener {
                    // The text is trimmed before posting, as for the enable rule below, while the
                    // counter uses the untrimmed length.
                    val comment = commentEdit.text.toString()
                    val commentTrim = comment.trim()

                    val loadingBar = ProgressDialog(activity)
                    loadingBar.isIndeterminate = true
                    // Not cancelable, so the user cannot dismiss it while the post is in flight.
                    loadingBar.setCancelable(false)
                    loadingBar.show()
                    loadingBar.setContentView(R.layout.wait)

                    if (isInfoType) {
                        App.instance.backOffice.postInfoComment(object : Listener<Any> {
                            override fun onResponse(`object`: Any?) {
                                if (!isAdded) return  // fragment has been detached, so don't do anything
                                loadingBar.dismiss()
                                // A null response means success here: the compose dialog closes
                                // and the list reloads from the top. Any other value shows a
                                // generic error and leaves the dialog open for another try.
                                if (`object` == null) {
                                    commentDialog.dismiss()
                                    performUpdates(userId, true)
                                } else Toast.makeText(activity, getText(R.string.error_message), Toast.LENGTH_SHORT).show()
                            }
                        }, userId, itemID!!, commentTrim)
                    } else {
                        App.instance.backOffice.postCalendarComment(object : Listener<Any> {
                            override fun onResponse(`object`: Any?) {
                                if (!isAdded) return  // fragment has been detached, so don't do anything
                                loadingBar.dismiss()
                                if (`object` == null) {
                                    commentDialog.dismiss()
                                    performUpdates(userId, true)
                                } else Toast.makeText(activity, getText(R.string.error_message), Toast.LENGTH_SHORT).show()
                            }
                        }, userId, itemID!!, commentTrim)
                    }
                }

                commentEdit.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // Example: typing "hi" gives 2, so Send stays disabled and the counter
                        // reads "2/250"; "hello" gives 5 and enables it, five spaces do not.
                        val currentChar = s?.length ?: 0
                        sendButton.isEnabled = (s?.trim()?.length ?: 0) >= 5
                        charactersCount.text = "$currentChar/250"
                    }

                    override fun afterTextChanged(s: Editable?) {

                    }

                })
            }
        }

        // Both branches attach the same listener, so the listener itself decides between the login
        // prompt and the compose dialog; only the name, picture and tint differ.
        if (userId == -1) {
            val username = view.findViewById<TextView>(R.id.user_name)
            username.text = getString(R.string.no_session)

            fetchDefaultUserPicture(view.findViewById(R.id.user_image))

            val color = resources.getColor(R.color.greyishbrown)
            newCommentImage.clearColorFilter()
            newCommentImage.setColorFilter(color)
            goToNewComment.setTextColor(color)

            newCommentImage.setOnClickListener(newCommentListener)
            goToNewComment.setOnClickListener(newCommentListener)
        } else {
            // Falls back to an empty name when "Username" was never stored.
            val nickname = App.instance.preferences.getString("Username", "")

            val username = view.findViewById<TextView>(R.id.user_name)
            username.text = nickname

            fetchUserPicture(view.findViewById(R.id.user_image))

            val color = resources.getColor(R.color.colorAccent)
            newCommentImage.clearColorFilter()
            newCommentImage.setColorFilter(color)
            goToNewComment.setTextColor(color)

            newCommentImage.setOnClickListener(newCommentListener)
            goToNewComment.setOnClickListener(newCommentListener)
        }
    }

    /**
     * Shows a blocking spinner, then fetches the comments for itemID from the endpoint chosen by
     * isInfoType; both callbacks hand off to updateView. Cancelling the spinner backs out of the
     * screen rather than just hiding it.
     */
    fun performUpdates(userId: Int, goToTop: Boolean) {
        val progressLoad = ProgressDialog(activity)
        progressLoad.isIndeterminate = true
        progressLoad.setCancelable(true)
        progressLoad.setOnCancelListener { activity!!.onBackPressed() }
        progressLoad.show()
        progressLoad.setContentView(R.layout.wait)

        if (isInfoType) {
            App.instance.backOffice.getInfoComments(object : Listener<Any> {
                override fun onResponse(`object`: Any?) {
                    updateView(`object`, progressLoad, userId, goToTop)
                }
            }, itemID!!)
        } else {
            App.instance.backOffice.getCalendarComments(object : Listener<Any> {
                override fun onResponse(`object`: Any?) {
                    updateView(`object`, progressLoad, userId, goToTop)
                }
            }, itemID!!)
        }
    }

    /**
     * Finishes any load: it stops both the pull-to-refresh spinner and the dialog before looking
     * at the result, so neither spinner is left running on error.
     */
    private fun updateView(`object`: Any?, progressLoad: ProgressDialog, userId: Int, goToTop: Boolean) {
        if (!isAdded) return  // fragment has been detached, so don't do anything
        swipe.isRefreshing = false
        progressLoad.dismiss()
        // Only a List counts as success; null or any other type shows the error toast and keeps
        // the current rows.
        if (`object` == null || `object` !is List<*>) {
            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
            return
        }
        val items = `object`
        if (listAdapter != null && listAdapter is OrderAdapter) {
            (listAdapter as OrderAdapter).setData(items)
            (listAdapter as OrderAdapter).notifyDataSetChanged()
            // Posted so the jump to the first row runs after the ListView has laid out the new
            // data.
            if (goToTop) listView.post { listView.setSelectionAfterHeaderView() }
        } else {
            listAdapter = OrderAdapter(activity!!, items, userId)
        }
    }

    /**
     * listView is only available once the view exists, so the swipe layout is linked to it here
     * rather than in onCreateView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        swipe.setMyScrollableView(listView)
    }

    /**
     * Clears any tint left on the ImageView so the loaded photo shows in its own colours. Then it
     * loads the stored "ProfilePicture" address, cropped to a circle, with the template drawable
     * shown until it arrives.
     */
    private fun fetchUserPicture(userPhoto: ImageView?) {
        val iconImageURL = App.instance.preferences.getString("ProfilePicture", "")
        userPhoto!!.colorFilter = null
        userPhoto.setColorFilter(null)
        userPhoto.invalidate()
        Glide.with(this)
            .load(iconImageURL)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.login_template)
                    .circleCrop()
            )
            .into(userPhoto)
    }

    /**
     * Loads the same stored address with the same options as fetchUserPicture but does not touch
     * the view's colour filter.
     */
    private fun fetchDefaultUserPicture(userPhoto: ImageView?) {
        val iconImageURL = App.instance.preferences.getString("ProfilePicture", "")
        Glide.with(this)
            .load(iconImageURL)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.login_template)
                    .circleCrop()
            )
            .into(userPhoto!!)
    }


    /**
     * Inner class so that its rows can use the fragment's Glide scope, its activity and
     * deleteComment. userId marks which rows belong to the current user.
     */
    inner class OrderAdapter(private val context: Context, itemsAdaptor: List<*>, val userId: Int) : BaseAdapter() {
        private var items  = itemsAdaptor

        override fun getCount(): Int {
            return items.size
        }

        /**
         * Row ids are just positions, so ids change whenever the list is replaced.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItem(position: Int): Any? {
            return items[position]
        }

        /**
         * Swaps in a new list reference rather than copying items, then refreshes the rows.
         */
        fun setData(itemsAdaptor: List<*>) {
            items = itemsAdaptor
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when the ListView offers one, inflating only when none exists.
            var row = convertView

            if (row == null) {
                row = LayoutInflater.from(context).inflate(R.layout.itemcomments_list_item, parent, false)
            }

            // Assumes every element is an APIInterface.Comment; any other element type would make
            // the cast fail.
            val comment = getItem(position) as APIInterface.Comment

            Glide.with(this@ItemComments)
                .load(comment.picture)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.login_template)
                        .circleCrop()
                )
                .into(row!!.findViewById<ImageView>(R.id.user_image)!!)

            row.findViewById<TextView>(R.id.user_name).text = comment.name
            row.findViewById<TextView>(R.id.date).text = comment.createdOn
            row.findViewById<TextView>(R.id.comment).text = comment.text

            // An unapproved comment shows the "waiting" label only to its own author; every other
            // row hides it.
            if (!comment.approved && comment.user_id == userId) {
                row.findViewById<TextView>(R.id.waiting_for_approval).visibility = View.VISIBLE
            } else {
                row.findViewById<TextView>(R.id.waiting_for_approval).visibility = View.GONE
            }

            val buttonDelete = row.findViewById<ImageView>(R.id.remove_bt)

            // Only the author's own comments get a delete button, and deletion asks for
            // confirmation first.
            if (comment.user_id == userId) {
                buttonDelete.visibility = View.VISIBLE
                buttonDelete.setOnClickListener {
                    AlertDialog.Builder(activity!!)
                        .setTitle(R.string.delete_comment)
                        .setMessage(R.string.confirm_delete_comment)
                        .setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                deleteComment(comment.commentId, userId)
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show()
                }
            } else {
                buttonDelete.visibility = View.GONE
            }

            return row
        }
    }

    /**
     * Same spinner pattern as performUpdates, then calls the info or calendar delete endpoint with
     * the comment id and user id. A null response means success and reloads without jumping to the
     * top, so the user keeps their scroll position; any other value shows the error toast.
     */
    fun deleteComment(commentId: Int, userId: Int) {
        val progressLoad = ProgressDialog(activity)
        progressLoad.isIndeterminate = true
        progressLoad.setCancelable(true)
        progressLoad.setOnCancelListener { activity!!.onBackPressed() }
        progressLoad.show()
        progressLoad.setContentView(R.layout.wait)

        if (isInfoType) {
            App.instance.backOffice.deleteInfoComment(object : Listener<Any> {
                override fun onResponse(`object`: Any?) {
                    if (!isAdded) return  // fragment has been detached, so don't do anything
                    progressLoad.dismiss()
                    if (`object` == null) {
                        performUpdates(userId, false)
                    } else
                        Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }, commentId, userId)
        } else {
            App.instance.backOffice.deleteCalendarComment(object : Listener<Any> {
                override fun onResponse(`object`: Any?) {
                    if (!isAdded) return  // fragment has been detached, so don't do anything
                    progressLoad.dismiss()
                    if (`object` == null) {
                        performUpdates(userId, false)
                    } else
                        Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }, commentId, userId)
        }

    }
}
