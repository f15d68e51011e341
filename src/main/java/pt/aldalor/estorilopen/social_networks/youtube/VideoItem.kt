package pt.aldalor.estorilopen.social_networks.youtube

import java.io.Serializable

/** One video of a channel, as FetchVideos reads it. */
class VideoItem(
    var idVideo: String? = null,
    var name: String? = null,
    var description: String? = null,
    var date: String? = null,
    var thumbnail: String? = null
) : Serializable
