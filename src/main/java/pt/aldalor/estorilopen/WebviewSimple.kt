package pt.aldalor.estorilopen

/** WebviewSimple: not written yet. */
class WebviewSimple : android.support.v4.app.Fragment() {
    companion object {
        fun newInstance(title: String, url: String?): WebviewSimple = WebviewSimple()
    }
}
