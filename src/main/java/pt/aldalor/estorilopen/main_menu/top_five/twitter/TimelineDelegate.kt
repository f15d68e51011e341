package pt.aldalor.estorilopen.main_menu.top_five.twitter

import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.tweetui.Timeline
import com.twitter.sdk.android.tweetui.TimelineResult

/** Loads pages of a timeline for a screen: refresh asks for the newest page. */
class TimelineDelegate<T>(private val timeline: Timeline<T>) {

    fun refresh(callback: Callback<TimelineResult<T>>) {
        timeline.next(null, callback)
    }
}
