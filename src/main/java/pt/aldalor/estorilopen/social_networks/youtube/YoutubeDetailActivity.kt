/*
 * Activity that plays the YouTube video whose id arrives in the "videoId" intent extra, reusing
 * the layout of YoutubeDetail with its toolbar hidden. Unlike that fragment, it builds and
 * initializes a new player fragment on every onCreate, including after recreation, and keeps the
 * initialized player in youtubePlayer.
 */
package pt.aldalor.estorilopen.social_networks.youtube

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.YOUTUBE_DEV_KEY

class YoutubeDetailActivity : AppCompatActivity() {
    private var videoid: String? = null
    private var youtubePlayer: YouTubePlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fragment_youtube_detail)

        // With no extras, videoid stays null and the player initializes without cueing anything.
        if (intent.extras != null) {
            videoid = intent.extras!!.getString("videoId")
        }

        val toolbar = findViewById<View>(R.id.toolbar)
        // The layout is shared with YoutubeDetail, so its toolbar is hidden here.
        toolbar.visibility = View.GONE

        // replace, so a player restored with a recreated activity gives way to this one.
        val frag = YouTubePlayerSupportFragment.newInstance()
        supportFragmentManager.beginTransaction().replace(R.id.youtube_fragment, frag).commitAllowingStateLoss()
        frag.initialize(YOUTUBE_DEV_KEY, object : YouTubePlayer.OnInitializedListener {
            override fun onInitializationSuccess(provider: YouTubePlayer.Provider, youTubePlayer: YouTubePlayer, wasRestored: Boolean) {
                // A restored player already has its state, so it is not cued again.
                if (!wasRestored && videoid != null) {
                    this@YoutubeDetailActivity.youtubePlayer = youTubePlayer
                    // The custom-layout flag leaves fullscreen layout changes to the app; the
                    // fullscreen button stays visible here.
                    this@YoutubeDetailActivity.youtubePlayer!!.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT)
                    this@YoutubeDetailActivity.youtubePlayer!!.cueVideo(videoid)
                }
            }

            override fun onInitializationFailure(provider: YouTubePlayer.Provider, result: YouTubeInitializationResult) {
                this@YoutubeDetailActivity.youtubePlayer = null
            }
        })
    }


}
