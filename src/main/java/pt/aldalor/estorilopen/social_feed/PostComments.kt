/*
 * Shows a read-only list of a post's comments, taken from the "Comments" parcelable array in the
 * fragment arguments. onCreateView casts that array to FeedComment items and installs the nested
 * ListAdapter. The adapter inflates or reuses one social_feed_comment row per comment and fills it
 * from the item at that position.
 */
package pt.aldalor.estorilopen.social_feed

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.ListFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

class PostComments : ListFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.social_feed_post_comments, container, false)
        val navigationTitle = getString(R.string.comments)
        Utils.navigationBar(rootView, navigationTitle, activity!!)

        // Callers must pass a "Comments" array whose elements are FeedComment. Without that
        // argument, the non-null cast below throws.
        var commentParcelable: Array<Parcelable>? = arguments?.getParcelableArray("Comments")
        val comments = commentParcelable as Array<APIInterface.FeedComment>
        val commentsToShow = comments.toList()

        listAdapter = ListAdapter(commentsToShow, activity!!)
        return rootView
    }

    /**
     * Backs the list with a fixed list of comments, so using the position as the item id stays
     * consistent.
     */
    class ListAdapter(private val elements: List<APIInterface.FeedComment>, private val context: Context) : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycles convertView when the list offers one. This is why each text field is
            // overwritten on every call.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.social_feed_comment, parent, false)
            val item: APIInterface.FeedComment = getItem(position)

            view.findViewById<TextView>(R.id.comment_text).text = item.text
            // The user name gets a trailing colon, e.g. user_name "x" is shown as "x:".
            view.findViewById<TextView>(R.id.comment_username).text = item.user_name + ":"
            view.findViewById<TextView>(R.id.comment_date).text = item.created

            // Only load the user photo when it is set and not the default placeholder photo;
            // otherwise a recycled row drops the last comment's photo for the template
            if(item.user_photo != "" && item.user_photo != "https://media.example/filesevent/2036_photo.jpg") {
                Glide.with(context).load(item.user_photo).apply(RequestOptions().centerCrop()).into(view.findViewById<ImageView>(R.id.comment_userphoto))
            } else {
                Glide.with(context).clear(view.findViewById<ImageView>(R.id.comment_userphoto))
                view.findViewById<ImageView>(R.id.comment_userphoto).setImageResource(R.drawable.login_template)
            }

            return view
        }

        override fun getItem(position: Int): APIInterface.FeedComment {
            return elements[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return elements.size
        }
    }

}
