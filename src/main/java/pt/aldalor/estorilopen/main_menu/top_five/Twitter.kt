/*
 * Shows recent tweets for a stored screen name as restyled compact tweet views, followed by a "see
 * more" row that opens the social-networks Twitter screen. onCreateView reads the screen name,
 * loads the font and colour, and then starts an asynchronous refresh through TimelineDelegate on a
 * timeline built with five items per request. The callback hands the items to setTweets, or an
 * empty list on failure, and setTweets rebuilds child_container from them. The font and colour are
 * set before the refresh starts, so they are ready when setTweets runs.
 */
package pt.aldalor.estorilopen.main_menu.top_five

import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.CompactTweetView
import com.twitter.sdk.android.tweetui.TimelineResult
import com.twitter.sdk.android.tweetui.UserTimeline

import java.util.ArrayList

import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.FONT_PATH
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.main_menu.top_five.twitter.TimelineDelegate

class Twitter: Fragment() {

    /**
     * Screen name used both for the timeline and for the "see more" screen; it stays empty when
     * the chosen preference is missing.
     */
    private var userHashTag = ""
    private lateinit var font: Typeface
    private var textColor: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate( R.layout.top_five_container, container, false )
        // With "TWITTER_DEFAULT" true or absent the name comes from "PARAMS_TWITTERID", otherwise
        // from "TWITTER_PLAYER".
        userHashTag = if (App.instance.preferences.getBoolean("TWITTER_DEFAULT", true)) {
            App.instance.preferences.getString("PARAMS_TWITTERID", "")
        } else {
            App.instance.preferences.getString("TWITTER_PLAYER", "")
        }

        font = Typeface.createFromAsset(activity!!.assets, FONT_PATH)
        textColor = activity!!.resources.getColor(R.color.purple)

        val timeline = UserTimeline.Builder().maxItemsPerRequest(5).screenName( userHashTag ).build()
        val delegate = TimelineDelegate( timeline )

        // A failed request shows the same "no content" layout as a timeline with no tweets.
        delegate.refresh(object : Callback<TimelineResult<Tweet>>() {
            override fun success( result: Result<TimelineResult<Tweet>> ) {
                setTweets( result.data.items )
            }

            override fun failure( exception: TwitterException ) {
                setTweets( ArrayList() )
            }
        })

        return view
    }

    private fun setTweets( tweets: List<Tweet> ) {
        // The callback can arrive after the fragment has left its activity, and the view, activity
        // and resources used below would then not be available.
        if ( isAdded == false ) { return }

        // Clearing first makes a repeated call replace the content instead of appending to it.
        view!!.findViewById<LinearLayout>(R.id.child_container).removeAllViews()
        val lastIndex = tweets.size - 1

        // With no tweets the "see more" row is left out, so the user cannot open the full screen
        // from this state.
        if ( tweets.isEmpty() ) {
            val noContent = layoutInflater
                                .inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace(activity!!, noContent)
            noContent.layoutParams = LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.MATCH_PARENT)
            view!!.findViewById<LinearLayout>(R.id.child_container).addView( noContent )
        } else {
            if ( lastIndex >= 0 ) {
                for (x in 0..lastIndex) {
                    val tweet = tweets[x]
                    // Each tweet gets its own view in the light style, and then its direct
                    // children are restyled: any TextView gets the app font, the purple colour and
                    // the normal row size.
                    val compactTweetView = CompactTweetView(context, tweet, R.style.tw__TweetLightStyle)

                    val childCount = compactTweetView.getChildCount()
                    for (i in 0 until childCount) {
                        val childAt = compactTweetView.getChildAt( i )
                        if ( childAt is TextView) {
                            childAt.typeface = this.font
                            childAt.setTextColor( this.textColor )
                            childAt.setTextSize( TypedValue.COMPLEX_UNIT_PX , resources.getDimension(R.dimen.row_text_normal) )
                        } else if ( childAt is LinearLayout ) {
                            val grandchildCount = childAt.getChildCount()

                            for (j in 0 until grandchildCount) {
                                val grandchild = childAt.getChildAt( j )

                                if ( grandchild is TextView) {
                                    grandchild.setTextColor( this.textColor )
                                    if ( j == 0 ) {
                                        grandchild.setTypeface(this.font, Typeface.BOLD )
                                        grandchild.setTextSize( TypedValue.COMPLEX_UNIT_PX , resources.getDimension(R.dimen.row_text_medium) )
                                    } else {
                                        grandchild.typeface = this.font
                                        grandchild.setTextSize( TypedValue.COMPLEX_UNIT_PX , resources.getDimension(R.dimen.row_text_normal) )
                                    }
                                }
                            }
                        }
                    }

                    view!!.findViewById<LinearLayout>(R.id.child_container).addView( compactTweetView )

                    if (x == lastIndex) { break }
                }
            }

            // Added after the last tweet view, so it always ends the list.
            val seeMore = layoutInflater.inflate(R.layout.layout_see_more_twitter, null)
            seeMore.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Connectivity is checked at click time, not when the list was built; when
                    // offline the click only shows a toast.
                    val network = Utils.isOnline( activity!! )
                    if(network){
                        // With an empty screen name the click does nothing; otherwise the host
                        // activity is cast to MainActivity to open the full Twitter fragment.
                        if(userHashTag.isNotEmpty()) {
                            (activity as MainActivity)
                                    .performTransaction(pt.aldalor.estorilopen.social_networks.Twitter.newInstance( userHashTag , true ))
                        }
                    } else {
                        Toast.makeText( activity , getString(R.string.need_internet) , Toast.LENGTH_SHORT ).show()
                    }
                }
            })

            view!!.findViewById<LinearLayout>(R.id.child_container).addView( seeMore )
        }
    }
}
