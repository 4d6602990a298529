/*
 * Hosts a WebView that loads the url passed in the fragment arguments, with JavaScript and DOM
 * storage turned on. Links that do not start with http are taken out of the WebView: any web_code
 * query parameter is stored through EventRepository, and the link is handed to another app as an
 * intent. When the target page finishes loading, the account token, user id and invite code are
 * written into the page's localStorage. Back presses step through the WebView history before
 * leaving the fragment. On any resume after the first, if EventRepository reports a clipboard
 * event, the clipboard text becomes the new invite code, the clipboard is cleared and the WebView
 * is set up and loaded again.
 */
package com.veltadex.juvenile.ui.web

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.veltadex.juvenile.AppResources
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.data.EventRepository
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.setVisible
import org.json.JSONObject

class BrowserFragment : BaseFragment() {

    companion object Factory {
        /**
         * The url, optional invite code and entrance name all travel in the arguments Bundle.
         * clip_data is left out when codeData is null, so onPageFinished then injects an empty
         * string.
         */
        fun newInstance(url: String, codeData: String?, from: String): BrowserFragment {
            val fragment = BrowserFragment()
            val args = Bundle()
            args.putString("url", url)
            codeData?.let { args.putString("clip_data", it) }
            args.putString("from", from)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutRes(): Int =
        R.layout.fragment_browser

    /**
     * Lets onResume skip the clipboard check on the resume that directly follows initViews.
     */
    private var firstResume = true

    override fun initViews() {
        firstResume = true

        requireView().findViewById<TextView>(AppResources.ViewIds.title).setText(R.string.app_name)
        requireView().findViewById<ImageView>(AppResources.ViewIds.back).setOnClickListener { activity?.onBackPressed() }

        initWebView()
        // The entrance event is sent only when a from argument exists. It fires only from
        // initViews, so the invite_code value that readClipboardInvite later stores is never
        // reported here.
        context?.run {
            (arguments?.getString("from", null))?.let {
                AnalyticsManager.getOrCreate(this).dispatchEvent(
                        "click_invite_h5_entrance",
                        listOf("entrance_type" to it)
                )
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        val webView = requireView().findViewById<WebView>(AppResources.ViewIds.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                AppLogger.debug("EventBrowser", "loading url $url")
                // A null url, or one not starting with http, is consumed here and never loaded in
                // the WebView. Because https also starts with http, returning false lets the
                // WebView load both http and https urls itself.
                if (url == null || !url.startsWith("http")) {
                    //extract token from url query;
                    try {
                        // A null url is parsed as an empty string. Exceptions are swallowed so
                        // that a malformed url still reaches the intent step below.
                        val uri = Uri.parse(url ?: "")
                        uri.getQueryParameter("web_code")?.let {
                            EventRepository.setToken(it)
                        }
                    } catch (e: Exception) {
                    }

                    //handle other uri.
                    val intent = if (url?.startsWith("mqqwpa://") == true) {
                        Intent(Intent.ACTION_SENDTO, Uri.parse("imto://qq/"))
                    } else {
                        Intent(Intent.ACTION_VIEW, Uri.parse(url ?: ""))
                    }

                    // resolveActivity returns null when no installed app handles the intent. In
                    // that case nothing is started, but the url is still consumed by returning
                    // true.
                    intent.resolveActivity(context!!.packageManager).also {
                        AppLogger.debug("EventBrowser", "$url found with handle target $it")
                        if (it != null && view != null) {
                            view.context?.startActivity(intent)
                        }
                    }
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                AppLogger.debug("EventBrowser", "loading page $url started")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                AppLogger.debug("EventBrowser", "loading page $url finished")

                // Only the page whose url exactly equals the one loaded from the arguments gets
                // the injection. A redirect to a different url, or any later navigation, skips it.
                if (url == targetUrl) {
                    val code = arguments?.getString("clip_data", null) ?: ""

                    // JSONObject.quote turns the invite code into a quoted, escaped JavaScript
                    // string literal. The token and user id are placed inside the quotes as they
                    // are.
                    val tokenData = """
                    localStorage.setItem("app_token", "${AccountRepository.token}");
                    localStorage.setItem("app_uid", "${AccountRepository.userId}");
                    localStorage.setItem("app_invite_code", ${JSONObject.quote(code)});
                """.trimIndent()


                    AppLogger.debug("EventBrowser", "eval js")
                    view?.evaluateJavascript(tokenData) {
                        AppLogger.debug("EventBrowser", "eval result $it")
                    }
                }

            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                AppLogger.debug(
                        "EventBrowser",
                        "${consoleMessage?.sourceId()},${consoleMessage?.lineNumber()}:${consoleMessage?.message()}"
                )
                // Returning true marks each console message as handled, so it goes only to
                // AppLogger.
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                val progressBar = this@BrowserFragment.view?.findViewById<ProgressBar>(AppResources.ViewIds.progressBar)
                progressBar?.apply {
                    // The bar is hidden at 0 and at 100, so it is visible only while a load is in
                    // progress.
                    setVisible(newProgress != 0 && newProgress != 100)

                    max = 100
                    progress = newProgress
                }
            }
        }

            // targetUrl must be set before loadUrl so that onPageFinished has the value to compare
            // against. Without a url argument no page loads at all.
            arguments?.getString("url", null)?.let {
                targetUrl = it
                webView.loadUrl(targetUrl)
            }
    }

    private var targetUrl: String = ""

    /**
     * Tells BaseFragment that back is handled here whenever the WebView has history to return to.
     */
    override fun isBackHandled(): Boolean {
        return requireView().findViewById<WebView>(AppResources.ViewIds.webView).canGoBack()
    }

    override fun onBackPressedCustom() {
        val webView = requireView().findViewById<WebView>(AppResources.ViewIds.webView)
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressedCustom()
        }
    }

    override fun onResume() {
        super.onResume()
        // The first resume comes right after initViews has already loaded the page, so only later
        // resumes check the clipboard.
        if (!firstResume) {
            //checkout readClipboard event and update fragment args/
            readClipboardInvite()
        } else {
            firstResume = false
        }
        context?.let {
            // Paired with onPageEnd in onPause under the same page name.
            AnalyticsManager.getOrCreate(it).onPageStart("内部H5网页")
        }
    }

    override fun onPause() {
        super.onPause()
        context?.let {
            AnalyticsManager.getOrCreate(it).onPageEnd("内部H5网页")
        }
    }

    private fun readClipboardInvite() {
        context?.let {
            if (EventRepository.hasClipboardEvent(it)) {
                val clipboardManager = it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // An arguments Bundle is created if none exists, so the new code and entrance name
                // are in place when initWebView reads them.
                val clipData: String = clipboardManager.text.toString()
                (arguments ?: Bundle().also { b -> arguments = b }).also { b ->
                    b.putString("clip_data", clipData)
                    b.putString("from", "invite_code")
                }
                //clean last one.
                ClipData.newPlainText("", "").also { cleanData ->
                    clipboardManager.setPrimaryClip(cleanData)
                }
                // Clearing the clipboard above keeps the same code from being picked up on the
                // next resume. initWebView then reloads the url from the arguments, and
                // onPageFinished injects the new clip_data.
                initWebView()
            }
        }

    }

}
