/*
 * Shows the page whose address is stored under "PARAMS_SPOTIFYLINK" in a TouchyWebView placed
 * inside the child_container of the top_five_container layout. If the device is offline, or the
 * page itself fails to load, a "no content" layout is shown instead. The listener given to
 * newInstance is kept in a field and passed to the web view when onViewCreated builds it. The
 * fragment owns that web view: onPause and onResume pause and resume it along with its timers, and
 * onDestroy destroys it and drops the reference. Every lifecycle method therefore checks the
 * reference for null first.
 */
package pt.aldalor.estorilopen.main_menu.top_five

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen._libraries.TouchyWebView

class Spotify : Fragment() {

    /**
     * Null until onViewCreated builds a web view, and set back to null after a failed main-frame
     * load or in onDestroy.
     */
    var webView: TouchyWebView? = null
    /**
     * Set only through newInstance, so a fragment created any other way passes null to the web
     * view.
     */
    private var viewPagerListener: TouchyWebView.ViewPagerListener? = null

    private fun setListener(viewPagerListener: TouchyWebView.ViewPagerListener) {
        this.viewPagerListener = viewPagerListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.top_five_container, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A web view still in the container from an earlier view creation is destroyed before the
        // container is cleared, so each branch below starts from an empty container.
        val webview = this.view!!.findViewById<LinearLayout>(R.id.child_container).findViewById<View>(R.id.webview) as TouchyWebView?
        webview?.destroy()

        this.view!!.findViewById<LinearLayout>(R.id.child_container).removeAllViews()
        val activity = activity

        // Connectivity is checked once, when the view is created, and that picks which layout is
        // shown; coming online later does not load the page.
        if (Utils.isOnline(activity!!) == false) {
            val noContent = layoutInflater.inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace(activity, noContent)
            noContent.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)
            this.view!!.findViewById<LinearLayout>(R.id.child_container).addView(noContent)
        } else {

            val spotifyLink = App.instance.preferences.getString("PARAMS_SPOTIFYLINK", null)
            webView = layoutInflater.inflate(R.layout.layout_webview, null) as TouchyWebView
            val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)

            Utils.setContentWithLeftSpace(activity, webView!!)
            webView!!.setListener(viewPagerListener)
            webView!!.layoutParams = params
            // JavaScript and DOM storage are on for the loaded page, and wide viewport with
            // overview mode zooms the page out to fit its width on screen.
            webView!!.settings.javaScriptEnabled = true
            webView!!.settings.domStorageEnabled = true
            webView!!.webChromeClient = WebChromeClient()

            webView!!.webViewClient = WebViewClient()
            webView!!.isVerticalScrollBarEnabled = true
            webView!!.settings.loadWithOverviewMode = true
            webView!!.settings.useWideViewPort = true

            // This client replaces the plain WebViewClient set a few lines above, so only this one
            // receives the page callbacks.
            webView!!.webViewClient = object : WebViewClient() {
                // On a load error of the page itself (not of one of its resources) the content is
                // replaced by the "no content" layout
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    if (!request.isForMainFrame) return
                    this@Spotify.view!!.findViewById<LinearLayout>(R.id.child_container).removeAllViews()
                    // Destroying and nulling the field here makes onPause, onResume and onDestroy
                    // skip the web view from then on.
                    webView?.destroy()
                    webView = null
                    val noContent = layoutInflater.inflate(R.layout.layout_no_content_available, null)
                    Utils.setContentWithLeftSpace(activity, noContent)
                    noContent.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT)
                    this@Spotify.view!!.findViewById<LinearLayout>(R.id.child_container).addView(noContent)
                }

                override fun onPageFinished(view: WebView, url: String) {
                }
            }

            webView!!.loadUrl(spotifyLink)
            this.view!!.findViewById<LinearLayout>(R.id.child_container).addView(webView)
        }
    }

    override fun onPause() {
        if (webView != null) {
            webView!!.onPause()
            // pauseTimers acts on all WebViews in the process, not just this one, and it is undone
            // only by the resumeTimers call in onResume.
            webView!!.pauseTimers()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (webView != null) {
            // This runs after super.onResume, the reverse of onPause, which pauses before calling
            // super.
            webView!!.resumeTimers()
            webView!!.onResume()
        }
    }

    override fun onDestroy() {
        if (webView != null) {
            webView!!.destroy()
        }
        // Nulled even when already null, so a stale reference never reaches a later lifecycle
        // call.
        webView = null
        super.onDestroy()
    }

    companion object {
        /**
         * The only place the listener is set; the fragment is returned as a plain Fragment.
         */
        fun newInstance( viewPagerListener: TouchyWebView.ViewPagerListener ) : Fragment {
            val spotifyFragment = Spotify()
            spotifyFragment.setListener( viewPagerListener )
            return spotifyFragment
        }
    }

}
