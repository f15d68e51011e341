package pt.aldalor.estorilopen.social_networks.youtube

import android.annotation.SuppressLint
import android.app.Activity
import android.os.AsyncTask
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import pt.aldalor.estorilopen.BuildConfig
import pt.aldalor.estorilopen.YOUTUBE_DEV_KEY
import pt.aldalor.estorilopen.dayFormat
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Fetches one page (up to max videos, newest first) of a channel's videos from the YouTube Data API
 * and hands it to the callback on the main thread; pageToken asks for a later page. A failed request
 * hands over an empty page. Nothing is handed over once the activity is finishing.
 */
@SuppressLint("StaticFieldLeak")
class FetchVideos(
        private val callback: IYoutube,
        private val activity: Activity?,
        private val channelId: String?,
        private val isChannel: Boolean,
        private val max: Int = 10,
        private val pageToken: String? = null
) : AsyncTask<Void, Void, JsonObject?>() {

    override fun doInBackground(vararg params: Void?): JsonObject? = try {
        val url = BuildConfig.YOUTUBE_URL + "search?part=snippet&order=date&type=video&channelId=" + URLEncoder.encode(channelId ?: "", "UTF-8") +
                "&maxResults=" + max + (if (pageToken != null) "&pageToken=" + URLEncoder.encode(pageToken, "UTF-8") else "") + "&key=" + YOUTUBE_DEV_KEY
        URL(url).openStream().reader().use { Gson().fromJson(it, JsonObject::class.java) }
    } catch (e: Exception) {
        Log.e("FetchVideos", "Could not fetch the videos of $channelId", e)
        null
    }

    override fun onPostExecute(result: JsonObject?) {
        if (activity?.isFinishing == true) return
        val videos = ArrayList<VideoItem>()
        result?.getAsJsonArray("items")?.forEach {
            val snippet = it.asJsonObject.getAsJsonObject("snippet")
            videos.add(VideoItem(it.asJsonObject.getAsJsonObject("id").get("videoId").asString,
                    snippet.get("title").asString,
                    snippet.get("description").asString,
                    dayFormat.format(PUBLISHED.parse(snippet.get("publishedAt").asString)),
                    snippet.getAsJsonObject("thumbnails").getAsJsonObject("high").get("url").asString))
        }
        callback.postExecuteMethod(videos, result?.get("nextPageToken")?.asString, isChannel)
    }

    private companion object {
        val PUBLISHED = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
}
