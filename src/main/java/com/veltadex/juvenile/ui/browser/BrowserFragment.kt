/*
 * Shows one web page in a WebView, with the title and address passed as arguments by newInstance.
 * initViews reads them, enables JavaScript and loads the address. When the fragment is top-level
 * in the task's root activity, onBackPressedCustom opens the main screen and finishes the current
 * activity.
 */
package com.veltadex.juvenile.ui.browser

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.veltadex.juvenile.MainActivity
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_browser.*

class BrowserFragment : BaseFragment() {

    override fun getLayoutRes(): Int = R.layout.fragment_browser

    companion object {
        fun newInstance(
            title: String,
            url: String
        ): BrowserFragment = BrowserFragment().apply {
            arguments = Bundle().apply {
                putString("title", title)
                putString("url", url)
            }
        }
    }
    
    override fun initViews() {
        val args = arguments
        // With no arguments the WebView is neither set up nor loaded, and only the back listener
        // is attached.
        if (args != null) {
            val title = args.getString("title", "")
            val url = args.getString("url", "")
            this.title.text = title
            setupWebView()
            if (!url.isBlank()) {
                webView.loadUrl(url)
            }
        }
        back.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    // True only for a fragment not nested in another whose activity is its task's root; a detached
    // fragment gives false.
    override fun isBackHandled(): Boolean =
        parentFragment == null && activity?.isTaskRoot ?: false

    override fun onBackPressedCustom() {
        if (isBackHandled()) {
            context?.run {
                startActivity(MainActivity.newMainIntent(this))
                activity?.finish()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.run {
            javaScriptEnabled = true
        }
        webView.webViewClient = BrowserWebViewClient()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class BrowserWebViewClient : WebViewClient() {
        /**
         * Addresses starting with "http", so http and https, return false and load inside this
         * WebView; other schemes get the default behaviour.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean =
            if (url?.startsWith("http") == true) {
                false
            } else super.shouldOverrideUrlLoading(view, url)

    }
}
