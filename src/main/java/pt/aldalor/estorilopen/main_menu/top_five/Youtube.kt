/*
 * Shows up to five videos for the channel ID stored in preferences, as a compact block inside a
 * larger screen. Loading begins in onViewCreated, where FetchVideos is started with this fragment
 * as its IYoutube callback. Its result arrives in postExecuteMethod, which rebuilds
 * child_container: either a single no-content view, or one row per video followed by a "see more"
 * row. Tapping a row opens YoutubeDetailActivity for that video. Tapping "see more" starts a
 * second fetch with its own callback, which opens the full YouTube list fragment through
 * MainActivity.
 */
package pt.aldalor.estorilopen.main_menu.top_five

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import java.sql.SQLException

import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.social_networks.youtube.FetchVideos
import pt.aldalor.estorilopen.social_networks.youtube.IYoutube
import pt.aldalor.estorilopen.social_networks.youtube.VideoItem
import pt.aldalor.estorilopen.social_networks.youtube.YoutubeDetailActivity
import pt.aldalor.estorilopen.requireView

class Youtube : Fragment(), IYoutube {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.top_five_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the preference is missing, the channel ID passed is "". The trailing 5 limits this
        // fetch to the top-five count.
        FetchVideos(this, activity, App.instance.preferences.getString("PARAMS_YOUTUBECHANNELID", ""), true, 5).execute()
    }

    override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean) {
        // The fetch finishes asynchronously, so the fragment may already be detached by then.
        // requireView and layoutInflater are only used while it is still added.
        if (isAdded) {
            // The container is cleared before filling, so a repeated callback replaces the rows
            // rather than adding to them.
            requireView().findViewById<LinearLayout>(R.id.child_container).removeAllViews()

            if (videos.isEmpty()) {
                val noContent = layoutInflater.inflate(R.layout.layout_no_content_available, null)
                Utils.setContentWithLeftSpace(activity!!, noContent)
                // MATCH_PARENT makes the placeholder fill the container instead of wrapping its
                // content.
                noContent.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                requireView().findViewById<LinearLayout>(R.id.child_container).addView(noContent)
            } else {
                for (index in videos.indices) {
                    val youtubeView = layoutInflater.inflate(R.layout.row_youtube, null)
                    val item = videos[index]

                    try {
                        val options = RequestOptions()
                                .priority(Priority.HIGH)
                                .placeholder(R.drawable.image_not_found)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerCrop()

                        val url = "https://img.youtube.com/vi/" + item.idVideo + "/mqdefault.jpg"

                        Glide.with(this).load(url).apply(options).listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                // The fallback goes into the same ImageView with the same options,
                                // posted because Glide refuses a new load inside its own callback.
                                // Returning false leaves the target update for the failed request
                                // to Glide.
                                youtubeView.post { Glide.with(this@Youtube).load(item.thumbnail).apply(options).into(youtubeView.findViewById<ImageView>(R.id.thumbnail)) }

                                return false
                            }

                            // Returning false lets Glide put the loaded drawable into the
                            // ImageView itself.
                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                return false
                            }
                        }).into(youtubeView.findViewById<ImageView>(R.id.thumbnail))
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    youtubeView.findViewById<TextView>(R.id.title).text = item.name
                    youtubeView.findViewById<TextView>(R.id.subtitle).text = item.description
                    youtubeView.findViewById<TextView>(R.id.date).text = item.date

                    // The detail screen receives only the video ID, under the "videoId" extra.
                    youtubeView.setOnClickListener {
                        val intent = Intent(activity, YoutubeDetailActivity::class.java)
                        intent.putExtra("videoId", item.idVideo)
                        activity!!.startActivity(intent)
                    }

                    requireView().findViewById<LinearLayout>(R.id.child_container).addView(youtubeView)
                }

                // The "see more" row is inflated after every video row and added last, so it
                // always ends the list.
                val seeMore = layoutInflater.inflate(R.layout.layout_see_more, null)

                seeMore.setOnClickListener {
                    // Without a connection no fetch starts and only a short toast is shown.
                    if (Utils.isOnline(activity!!)) {
                        // Unlike the first fetch, this call passes no count. The callback is a
                        // separate object, so the results do not go to this fragment's
                        // postExecuteMethod.
                        FetchVideos(object : IYoutube {
                            override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean) {
                                // A page left meanwhile (its tab destroyed) opens nothing.
                                if (activity == null) return
                                val args = Bundle()
                                // The fetched list, the YouTube title string and the isChannel
                                // flag travel to the full list fragment as arguments.
                                args.putSerializable("VIDEOS", videos)
                                args.putString("INFO_THEME", getString(R.string.youtube))
                                args.putBoolean("IS_CHANNEL", isChannel)
                                // The token key is left out entirely when there is no next page,
                                // so the receiver only finds it when more pages exist.
                                if (nextPageToken != null) {
                                    args.putString("NEXT_PAGE_TOKEN", nextPageToken)
                                }

                                // The full name is needed because this class is also called
                                // Youtube.
                                val youtube = pt.aldalor.estorilopen.social_networks.youtube.Youtube()
                                youtube.arguments = args

                                (activity as MainActivity).performTransaction(youtube)
                            }
                        }, activity, App.instance.preferences.getString("PARAMS_YOUTUBECHANNELID", ""), true).execute()
                    } else
                        Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                }

                requireView().findViewById<LinearLayout>(R.id.child_container).addView(seeMore)
            }
        }
    }
}
