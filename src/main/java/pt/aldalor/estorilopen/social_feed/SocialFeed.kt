/*
 * The social feed: the back office's posts, newest first, fetched PAGE_SIZE at a time as the list
 * is scrolled to its end. Each row shows the author, the text, the photo, the likes and the number
 * of comments. Liking, commenting and writing a post need a signed-in user; the author of a post
 * can also edit or delete it. Every change is followed by a reload of the first page.
 */
package pt.aldalor.estorilopen.social_feed

import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.google.gson.JsonObject

import pt.aldalor.backend.services.APIInterface.FeedElement
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

class SocialFeed : Fragment() {

    /**
     * Sent with each request as the page size. A page that returns fewer posts than this marks the
     * end of the feed.
     */
    private val PAGE_SIZE = 10
    private val posts = mutableListOf<FeedElement>()
    /**
     * Index of the last page appended to posts; page 0 is the newest.
     */
    private var page = 0
    /**
     * Set while a request is out, so the scroll listener does not ask for the next page again.
     */
    private var loading = false
    private var lastPage = false
    private val adapter = PostsAdapter()
    /**
     * Shared by like, comment, edit and delete. Whatever the back office answers, the first page
     * is reloaded, but only while the fragment is still added.
     */
    private val reload = Listener<Any> { if (isAdded) load(0) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.social_feed, container, false)
        Utils.navigationBar(rootView, getString(R.string.social_feed), activity!!)

        val list = rootView.findViewById<ListView>(R.id.feed_list)
        list.adapter = adapter
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}

            override fun onScroll(view: AbsListView?, first: Int, visible: Int, total: Int) {
                // Fires when the last row is visible. For example, with 10 posts, first 6 and 4
                // visible rows give 10 >= 10, so page 1 is loaded. total > 0 skips the empty list,
                // and the two flags stop repeated requests or requests past the end.
                if (total > 0 && first + visible >= total && !loading && !lastPage) load(page + 1)
            }
        })

        rootView.findViewById<View>(R.id.new_post).setOnClickListener {
            // Writing a post needs a signed-in user; otherwise signedIn shows the login dialog and
            // nothing opens.
            if (signedIn()) (activity as MainActivity).performTransaction(NewPost())
        }
        return rootView
    }

    /**
     * Also called by MainActivity when this screen is back on top, so a post just written shows.
     */
    override fun onResume() {
        super.onResume()
        // onResume also runs when the screen is first shown, so this call makes the initial load,
        // and the list stays empty until the answer arrives.
        load(0)
    }

    /**
     * -1 is what is read when no UserId is stored, and the code treats it as signed out.
     */
    private fun userId() = App.instance.preferences.getInt("UserId", -1)

    private fun signedIn(): Boolean {
        // Only a signed-out user sees the login dialog; callers act on the returned Boolean.
        if (userId() == -1) Utils.showLoginNeededDialog(this)
        return userId() != -1
    }

    /**
     * Responses that are not a list, or that arrive after the fragment is detached, are dropped.
     * Page 0 replaces the list and later pages are appended. For example, a response of 7 posts is
     * under PAGE_SIZE 10, so lastPage becomes true and scrolling asks for no more.
     */
    private fun load(pageToLoad: Int) {
        loading = true
        App.instance.backOffice.getFeedPosts(Listener { response ->
            if (isAdded && response is List<*>) {
                if (pageToLoad == 0) posts.clear()
                posts.addAll(response.filterIsInstance<FeedElement>())
                page = pageToLoad
                lastPage = response.size < PAGE_SIZE
                loading = false
                adapter.notifyDataSetChanged()
            }
        }, pageToLoad, PAGE_SIZE)
    }

    private fun like(post: FeedElement) {
        if (!signedIn()) return
        // The post's liked flag chooses between dislike and like, so one icon toggles. The new
        // state shows once reload brings back the first page.
        if (post.liked) App.instance.backOffice.dislikePost(post.post_id, userId(), reload)
        else App.instance.backOffice.likePost(post.post_id, userId(), reload)
    }

    private fun comment(post: FeedElement) {
        // The sign-in check comes first, so a signed-out user gets the login dialog instead of an
        // empty comment dialog.
        if (signedIn()) askText(getString(R.string.write_comment), "") {
            App.instance.backOffice.commentPost(post.post_id, userId(), it, reload)
        }
    }

    /**
     * Reached only from the edit button, which rows show only to the post's author. The new text
     * goes into a JSON body under "text".
     */
    private fun edit(post: FeedElement) {
        askText(getString(R.string.edit_post), post.text) {
            val body = JsonObject()
            body.addProperty("text", it)
            App.instance.backOffice.editPost(post.post_id, userId(), body, reload)
        }
    }

    /**
     * The post is deleted only after the positive button; the negative button just closes the
     * dialog.
     */
    private fun delete(post: FeedElement) {
        AlertDialog.Builder(activity)
                .setMessage(getString(R.string.confirm_delete_post))
                .setNegativeButton(getString(R.string.nao), null)
                .setPositiveButton(getString(R.string.sim)) { _, _ ->
                    App.instance.backOffice.deletePost(post.post_id, userId(), reload)
                }.show()
    }

    /**
     * The post's comments travel as a parcelable array, so PostComments shows what this row
     * already held and no request is made here.
     */
    private fun openComments(post: FeedElement) {
        val args = Bundle()
        args.putParcelableArray("Comments", post.comments.toTypedArray())
        val comments = PostComments()
        comments.arguments = args
        (activity as MainActivity).performTransaction(comments)
    }

    /** A dialog with a text field; blank texts are not sent. */
    private fun askText(title: String, text: String?, send: (String) -> Unit) {
        val input = EditText(activity)
        // When editing, the field is prefilled with the current post text; the comment dialog
        // passes an empty string.
        input.setText(text)
        AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setNegativeButton(getString(R.string.cancelar), null)
                .setPositiveButton(getString(R.string.send)) { _, _ ->
                    if (input.text.isNotBlank()) send(input.text.toString())
                }.show()
    }

    inner class PostsAdapter : BaseAdapter() {
        /**
         * Reads posts live, so notifyDataSetChanged after a load shows the new list.
         */
        override fun getCount() = posts.size

        override fun getItem(position: Int) = posts[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.social_feed_post, parent, false)
            val post = getItem(position)

            view.findViewById<TextView>(R.id.post_user_name).text = post.user_name
            view.findViewById<TextView>(R.id.post_date).text = post.date
            view.findViewById<TextView>(R.id.post_text).text = post.text
            view.findViewById<TextView>(R.id.post_likes).text = post.likes.toString()
            Utils.fillImageViewRatting(this@SocialFeed, view.findViewById(R.id.post_user_photo), post.user_photo, false, true, true)
            Utils.fillImageViewRatting(this@SocialFeed, view.findViewById(R.id.post_photo), post.photo, false, true, false)

            val likeIcon = view.findViewById<ImageView>(R.id.post_like)
            // Shows a filled heart for a post the user liked and an outline otherwise.
            likeIcon.setImageResource(if (post.liked) R.drawable.baseline_favorite_24px else R.drawable.baseline_favorite_border_24px)
            likeIcon.setOnClickListener { like(post) }

            val comments = view.findViewById<TextView>(R.id.post_comments)
            // The count comes from the comments carried by the post, formatted into the
            // comments_count string.
            comments.text = getString(R.string.comments_count, post.comments.size)
            comments.setOnClickListener { openComments(post) }
            view.findViewById<View>(R.id.post_comment).setOnClickListener { comment(post) }

            // Every row sets both visibilities again, so a recycled row never keeps the edit or
            // delete buttons of another author's post.
            val own = if (post.user_id == userId()) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.post_edit).visibility = own
            view.findViewById<View>(R.id.post_edit).setOnClickListener { edit(post) }
            view.findViewById<View>(R.id.post_delete).visibility = own
            view.findViewById<View>(R.id.post_delete).setOnClickListener { delete(post) }
            return view
        }
    }
}
