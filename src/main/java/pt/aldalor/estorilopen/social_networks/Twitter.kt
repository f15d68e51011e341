/*
 * Shows a Twitter account's tweets in a list backed by a TimelineDelegate, built from a user
 * timeline that loads 10 tweets per request. The delegate's items are the adapter's own list, so
 * refresh and next change it in place, and done only has to notify the adapter and stop the swipe
 * spinner. Pull-to-refresh and end-of-list scrolling both go through load, whose loading flag
 * keeps one request out at a time, and hasOlder, set from each result, stops requests for older
 * pages. Instances come from newInstance, whose arguments onCreate and onCreateView both require.
 */
package pt.aldalor.estorilopen.social_networks

import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Toast
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.CompactTweetView
import com.twitter.sdk.android.tweetui.TimelineResult
import com.twitter.sdk.android.tweetui.UserTimeline
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen._libraries.SwipeRefreshCustom
import pt.aldalor.estorilopen.main_menu.top_five.twitter.TimelineDelegate

/**
 * An account's timeline, newest first: pulling down reloads the newest tweets, scrolling to the end
 * loads older ones until a page comes back empty or fails.
 */
class Twitter : ListFragment() {
    /**
     * Created in onCreate, before any view exists, so the delegate and its items outlive the view
     * and a rebuilt view reuses the tweets already loaded.
     */
    private lateinit var delegate: TimelineDelegate
    private lateinit var swipe: SwipeRefreshCustom
    private var loading = false
    private var hasOlder = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate = TimelineDelegate(UserTimeline.Builder().screenName(arguments!!.getString(SCREEN_NAME)).maxItemsPerRequest(PAGE).build())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.listview_default, container, false)
        if (arguments!!.getBoolean(NAVIGATION_BAR)) {
            Utils.navigationBar(view, "@" + arguments!!.getString(SCREEN_NAME), activity!!)
        } else {
            view.findViewById<View>(R.id.toolbar).visibility = View.GONE
        }
        swipe = view.findViewById(R.id.swipe_container)
        swipe.setOnRefreshListener { load(true) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter wraps delegate.items, the same list the delegate fills. Each row is built as
        // a new CompactTweetView in the light tweet style, so the layout id passed here is 0.
        listAdapter = object : ArrayAdapter<Tweet>(activity!!, 0, delegate.items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                    CompactTweetView(context, getItem(position), R.style.tw__TweetLightStyle)
        }
        swipe.setMyScrollableView(listView)
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                // At the end of the list, older tweets are requested while hasOlder holds. load
                // itself drops the call while another request is out, which covers the repeated
                // onScroll calls of one fling.
                if (total > 0 && first + visible >= total && hasOlder) load(false)
            }
        })
        // Loads only when the delegate holds nothing, so returning to a rebuilt view keeps the
        // tweets it already had.
        if (delegate.items.isEmpty()) load(true)
    }

    private fun load(newest: Boolean) {
        if (loading) return
        loading = true
        val callback = object : Callback<TimelineResult<Tweet>>() {
            // A refresh always leaves hasOlder true. An older page sets it from whether any tweet
            // came back, so an empty page stops further scrolling loads.
            override fun success(result: Result<TimelineResult<Tweet>>) = done(newest || result.data.items.isNotEmpty())

            // A failure clears hasOlder, so older pages stop until a pull-to-refresh succeeds. The
            // toast is shown only while the fragment is attached.
            override fun failure(exception: TwitterException) {
                if (isAdded) Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                done(false)
            }
        }
        if (newest) delegate.refresh(callback) else delegate.next(callback)
    }

    /**
     * Runs for success and failure alike. The flags are reset even after the fragment is gone;
     * only the view work waits on isAdded.
     */
    private fun done(more: Boolean) {
        loading = false
        hasOlder = more
        if (isAdded) {
            swipe.isRefreshing = false
            (listAdapter as ArrayAdapter<*>).notifyDataSetChanged()
        }
    }

    companion object {
        private const val SCREEN_NAME = "SCREEN_NAME"
        private const val NAVIGATION_BAR = "NAVIGATION_BAR"
        private const val PAGE = 10

        /** withNavigationBar shows the screen's own navigation bar, titled with the account. */
        fun newInstance(screenName: String, withNavigationBar: Boolean): Twitter = Twitter().apply {
            arguments = Bundle().apply {
                putString(SCREEN_NAME, screenName)
                putBoolean(NAVIGATION_BAR, withNavigationBar)
            }
        }
    }
}
