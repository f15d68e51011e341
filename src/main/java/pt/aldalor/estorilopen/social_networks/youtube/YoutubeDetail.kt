/*
 * Shows one YouTube video inside this fragment by nesting a YouTubePlayerSupportFragment in its
 * layout and cueing the id passed in the arguments. On first creation it reads the arguments,
 * optionally sets up the navigation bar for a theme, adds the player fragment and initializes it
 * with the developer key. The player arrives asynchronously through the listener, which stores it
 * in youtubePlayer.
 */
package pt.aldalor.estorilopen.social_networks.youtube

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.YOUTUBE_DEV_KEY

class YoutubeDetail : Fragment() {
    /**
     * Comes from the "VIDEOID" argument; while null the player still initializes but nothing is
     * cued.
     */
    private var videoid: String? = null

    private var youtubePlayer: YouTubePlayer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_youtube_detail, container, false)

        // Only on first creation; after recreation the child fragment manager restores the nested
        // player fragment, so adding here again would put a second one in the container.
        if(savedInstanceState == null) {
            if(arguments != null) {
                videoid = arguments!!.getString("VIDEOID")
                if (arguments!!.getString("INFO_THEME") != null) {
                    val theme = arguments!!.getString("INFO_THEME")!!
                    Utils.navigationBar(view, theme, activity!!)
                }
            }
            val frag = YouTubePlayerSupportFragment.newInstance()
            childFragmentManager.beginTransaction().add(R.id.youtube_fragment, frag).commitAllowingStateLoss()
            frag.initialize(YOUTUBE_DEV_KEY, object : YouTubePlayer.OnInitializedListener {
                override fun onInitializationSuccess(provider: YouTubePlayer.Provider, youTubePlayer: YouTubePlayer, wasRestored: Boolean) {
                    // wasRestored means the player already holds its earlier state, so cueing
                    // again would reset it.
                    if (!wasRestored && videoid != null) {
                        this@YoutubeDetail.youtubePlayer = youTubePlayer
                        this@YoutubeDetail.youtubePlayer!!.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT)
                        // The fullscreen button is hidden here, unlike in YoutubeDetailActivity.
                        this@YoutubeDetail.youtubePlayer!!.setShowFullscreenButton(false)
                        // cueVideo loads the video without starting playback.
                        this@YoutubeDetail.youtubePlayer!!.cueVideo(videoid)
                    }
                }

                override fun onInitializationFailure(provider: YouTubePlayer.Provider, result: YouTubeInitializationResult) {
                    this@YoutubeDetail.youtubePlayer = null
                }
            })
        }

        return view
    }
}
