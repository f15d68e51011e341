package pt.aldalor.estorilopen.social_networks

/** Twitter: not written yet. */
class Twitter : android.support.v4.app.Fragment() {
    companion object {
        fun newInstance(screenName: String, isDefault: Boolean): Twitter = Twitter()
    }
}
