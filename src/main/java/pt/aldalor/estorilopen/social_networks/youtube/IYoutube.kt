package pt.aldalor.estorilopen.social_networks.youtube

/** Receives a page of a channel's videos fetched by FetchVideos. */
interface IYoutube {
    fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean)
}
