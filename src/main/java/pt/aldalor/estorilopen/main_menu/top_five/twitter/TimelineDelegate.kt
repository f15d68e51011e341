package pt.aldalor.estorilopen.main_menu.top_five.twitter

import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.Timeline
import com.twitter.sdk.android.tweetui.TimelineResult

/**
 * Loads pages of a timeline for a screen into items, newest first: refresh replaces them with the
 * newest page, next appends the page of tweets older than the last one loaded.
 */
class TimelineDelegate(private val timeline: Timeline<Tweet>) {
    val items = ArrayList<Tweet>()

    fun refresh(callback: Callback<TimelineResult<Tweet>>) = load(null, callback)

    /** max_id is inclusive, so the page starts just below the oldest tweet held. */
    fun next(callback: Callback<TimelineResult<Tweet>>) = load(items.lastOrNull()?.let { it.id - 1 }, callback)

    private fun load(maxId: Long?, callback: Callback<TimelineResult<Tweet>>) {
        timeline.next(maxId, object : Callback<TimelineResult<Tweet>>() {
            override fun success(result: Result<TimelineResult<Tweet>>) {
                if (maxId == null) items.clear()
                items.addAll(result.data.items)
                callback.success(result)
            }

            override fun failure(exception: TwitterException) = callback.failure(exception)
        })
    }
}
