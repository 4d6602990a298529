/*
 * Base activity that passes each incoming intent, first or new, to the WeChat provider registered
 * in SocialManager and then closes itself. With no WeChat provider registered, the intent is
 * ignored but the activity still finishes.
 */
package com.veltadex.library.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.veltadex.library.social.SocialProvider.Platform

abstract class WeChatEntryBase : Activity() {

    private val wxProvider = SocialManager.getProvider(Platform.WeChat) as? WeChatShare

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            wxProvider?.handleIntent(intent)
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        setIntent(newIntent)
        wxProvider?.handleIntent(newIntent)
        finish()
    }
}
