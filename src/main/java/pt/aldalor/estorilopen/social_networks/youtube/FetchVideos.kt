package pt.aldalor.estorilopen.social_networks.youtube

/** FetchVideos: not written yet. */
class FetchVideos(val callback: IYoutube, val activity: android.app.Activity?, val channelId: String?, val isChannel: Boolean, val max: Int = 20) : android.os.AsyncTask<Void, Void, Void?>() {
    override fun doInBackground(vararg params: Void?): Void? = null
}
