/*
 * Shows a titled page inside a WebView, reading the title and URL from the arguments Bundle that
 * newInstance builds. A back button passes control to the activity's back handling.
 */
package com.veltadex.juvenile.ui.login

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.webkit.WebView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.BaseFragment

class PrivacyFragment : BaseFragment() {

    override fun getLayoutRes(): Int {
        return R.layout.fragment_privacy
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initViews() {
        // Without arguments, neither the title nor the page is set, but the back button is still
        // wired below.
        arguments?.let {
            // Missing keys fall back to an empty string, so title and url are never null here.
            val title = it.getString("title", "")
            val url = it.getString("url", "")

            requireView().findViewById<TextView>(R.id.title).text = title

            val wv = requireView().findViewById<WebView>(R.id.webView)
            wv.settings.javaScriptEnabled = true
            // A blank url leaves the WebView empty instead of loading anything.
            if (url.isNotBlank()) {
                wv.loadUrl(url)
            }
        }

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The keys "title" and "url" must match the ones read in initViews, or both values come
         * back empty.
         */
        fun newInstance(title: String, url: String) = PrivacyFragment().apply {
            arguments = Bundle().apply {
                putString("title", title)
                putString("url", url)
            }
        }
    }
}
