/*
 * Receives a link intent and copies its URI query parameters into a JSON object that always
 * carries a url entry. It hands that object to PushManager.sendPassThrough and then closes at
 * once. This happens both on first launch and when a new link arrives through onNewIntent.
 */
package com.veltadex.juvenile.ui.navigator

import android.content.Intent
import android.os.Bundle

import com.google.gson.JsonObject
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.notification.PushManager
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.ui.base.BaseActivity

class PushNavigatorActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_navigator)
        forwardLink()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Without setIntent, forwardLink would read the intent that first launched the
        // activity.
        setIntent(intent)
        forwardLink()
    }

    private fun forwardLink() {
        val uri = intent.data
        if (uri == null) {
            // With no data there is nothing to route, so the activity closes without forwarding
            // anything.
            AppLogger.error(this, "invalid intent $intent")
            finish()
            return
        }
        val map = JsonObject()
        // For a repeated parameter name, getQueryParameter gives only its first value. For
        // example, ?url=x&name=Cats yields {"url":"x","name":"Cats"}.
        uri.queryParameterNames.forEach {
            map.addProperty(it, uri.getQueryParameter(it))
        }
        // A plain link (e.g. .../article/<id>) is itself the page to open.
        if (!map.has("url")) map.addProperty("url", uri.buildUpon().clearQuery().build().toString())
        AppLogger.debug(this, "data $map")
        PushManager.sendPassThrough(this, map)
        finish()
    }

}
