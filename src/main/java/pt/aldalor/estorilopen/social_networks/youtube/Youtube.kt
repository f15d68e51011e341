/*
 * Lists a channel's videos, starting from the first page passed in the arguments, and fetches
 * later pages with FetchVideos, which calls back into postExecuteMethod. videos backs the
 * ArrayAdapter directly, so each appended page shows after notifyDataSetChanged. nextPageToken and
 * loading decide whether scrolling to the end starts another fetch. The arguments are read in
 * onCreate, onCreateView, the scroll listener and the click handler, so they must be set before
 * the fragment is shown.
 */
package pt.aldalor.estorilopen.social_networks.youtube

import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

/**
 * A channel's videos, handed in with the first page (VIDEOS, INFO_THEME, IS_CHANNEL and, when there
 * are more, NEXT_PAGE_TOKEN). Scrolling to the end fetches the next page while the last one came with
 * a token. A row plays its video in YoutubeDetail.
 */
class Youtube : ListFragment(), IYoutube {
    /**
     * Filled once from the arguments in onCreate, then grown by each fetched page. List positions
     * index into it.
     */
    private val videos = ArrayList<VideoItem>()
    private var nextPageToken: String? = null
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        videos.addAll(arguments!!.getSerializable("VIDEOS") as ArrayList<VideoItem>)
        // A missing token means the first page was the only one, and scrolling never fetches.
        nextPageToken = arguments!!.getString("NEXT_PAGE_TOKEN")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.youtube_channel, container, false)
        Utils.navigationBar(view, arguments!!.getString("INFO_THEME")!!, activity!!)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listAdapter = object : ArrayAdapter<VideoItem>(activity!!, 0, videos) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Recycled rows are reused and every field is set again, including the thumbnail,
                // which Glide loads from the new URL.
                val row = convertView ?: layoutInflater.inflate(R.layout.row_youtube, parent, false)
                val item = getItem(position)!!
                Glide.with(this@Youtube).load(item.thumbnail).apply(RequestOptions().placeholder(R.drawable.image_not_found).centerCrop())
                        .into(row.findViewById<ImageView>(R.id.thumbnail))
                row.findViewById<TextView>(R.id.title).text = item.name
                row.findViewById<TextView>(R.id.subtitle).text = item.description
                row.findViewById<TextView>(R.id.date).text = item.date
                return row
            }
        }
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                // For example, with 10 rows and rows 7 to 9 visible, 7 + 3 >= 10 starts a fetch.
                // loading stays true until postExecuteMethod runs, so the repeated onScroll calls
                // at the end start no second request.
                if (total > 0 && first + visible >= total && nextPageToken != null && !loading) {
                    loading = true
                    // The channel id comes from the stored preferences, or an empty string when
                    // absent, and IS_CHANNEL is passed through for FetchVideos to hand back.
                    FetchVideos(this@Youtube, activity, App.instance.preferences.getString("PARAMS_YOUTUBECHANNELID", ""),
                            arguments!!.getBoolean("IS_CHANNEL"), pageToken = nextPageToken).execute()
                }
            }
        })
    }

    /**
     * A failed fetch arrives as an empty page with a null token, which clears nextPageToken and
     * stops further fetches.
     */
    override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean) {
        loading = false
        this.nextPageToken = nextPageToken
        this.videos.addAll(videos)
        (listAdapter as ArrayAdapter<*>).notifyDataSetChanged()
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        // The video id and the theme title go to YoutubeDetail. position indexes videos, the same
        // list the adapter shows.
        val detail = YoutubeDetail()
        detail.arguments = Bundle().apply {
            putString("VIDEOID", videos[position].idVideo)
            putString("INFO_THEME", arguments!!.getString("INFO_THEME"))
        }
        (activity as MainActivity).performTransaction(detail)
    }
}
