/*
 * A fragment that wraps one WebView. newInstance stores the title and URL in the arguments, and
 * onCreateView reads them back to title the navigation bar and load the page. The lifecycle
 * callbacks pass resume, pause and destroy on to that same WebView, so it pauses while hidden and
 * is released with the fragment.
 */
package pt.aldalor.estorilopen

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the page at the "URL" argument, under a navigation bar titled with "INFO_THEME".
 * MainActivity also passes its resume, pause and destroy calls on to this fragment.
 */
class WebviewSimple : Fragment() {

    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.webview_simple, container, false)
        // A missing title argument gives an empty title; activity!! throws if the fragment is not
        // attached.
        Utils.navigationBar(rootView, arguments?.getString("INFO_THEME") ?: "", activity!!)

        webView = rootView.findViewById(R.id.webview)
        webView!!.settings.javaScriptEnabled = true
        webView!!.settings.loadWithOverviewMode = true
        webView!!.settings.useWideViewPort = true
        // A plain WebViewClient keeps link taps inside this WebView instead of handing them to
        // another app.
        webView!!.webViewClient = WebViewClient()
        // A missing URL argument loads an empty string.
        webView!!.loadUrl(arguments?.getString("URL") ?: "")
        return rootView
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        webView?.destroy()
        // destroy releases the page, and clearing the field makes the safe calls in onResume and
        // onPause do nothing on the destroyed view.
        webView = null
        super.onDestroy()
    }

    companion object {
        /**
         * url may be null, in which case onCreateView loads an empty string.
         */
        fun newInstance(title: String, url: String?): WebviewSimple {
            val args = Bundle()
            args.putString("INFO_THEME", title)
            args.putString("URL", url)
            val fragment = WebviewSimple()
            fragment.arguments = args
            return fragment
        }
    }
}
