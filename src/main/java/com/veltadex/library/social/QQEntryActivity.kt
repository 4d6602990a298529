/*
 * Hosts one QQ share request. QQProvider starts it with an intent that carries a request id, a
 * parameter bundle and a target name, and startShare reads those extras and calls shareToQQ or
 * shareToQzone on the provider's Tencent instance. The listener reports Ok, Cancel or Error back
 * through deliverResult under the same id and then closes the activity. onActivityResult forwards
 * the result to the Tencent instance so the listener can fire, and it finishes in any case.
 * onNewIntent swaps in the new intent before starting again, so the new extras are the ones read.
 */
package com.veltadex.library.social

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.veltadex.library.social.Result.ResultCode
import com.veltadex.library.social.SocialProvider.Platform
import com.veltadex.library.social.SocialProvider.Platform.ShareTarget
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

class QQEntryActivity : Activity() {
    companion object Factory {

        /**
         * 创建启动指定 [QQEntryActivity] 用的 Intent
         *
         * @param shareId 用作请求标识
         * @param shareContent 待分享内容
         * @param target 分享目标
         */
        fun createIntent(context: Context, shareId: Int, shareContent: Bundle, target: ShareTarget): Intent {
            return Intent(context, QQEntryActivity::class.java).apply {
                putExtra("share_id", shareId)
                putExtra("share_content", shareContent)
                putExtra("share_target", target.name)
            }
        }
    }

    /**
     * This is looked up when the activity is constructed, so SocialManager.init must already have
     * registered QQ. Otherwise it is null, every safe call below is skipped and no result reaches
     * any listener.
     */
    private val provider = SocialManager.getProvider(Platform.QQ) as? QQProvider

    //是否已经调用了分享方法
    private var shareStarted = false

    /**
     * -1 matches the getIntExtra default used when the extra is missing.
     */
    private var shareId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            startShare()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        startShare()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        provider?.tencent?.onActivityResult(requestCode, resultCode, data)
        finish()
    }

    override fun onResume() {
        super.onResume()
        if (shareStarted) {
        }
    }

    private fun startShare() {
        shareId = intent.getIntExtra("share_id", -1)
        // createIntent stores the target as its enum name, so valueOf restores it. A missing extra
        // throws here, and onCreate catches that.
        val shareTarget = ShareTarget.valueOf(intent.getStringExtra("share_target")!!)
        val shareContent = intent.getBundleExtra("share_content")
        val responseListener = object : IUiListener {
            override fun onComplete(result: Any?) {
                provider?.deliverResult(shareId, ResultCode.Ok)
                finish()
            }

            override fun onCancel() {
                provider?.deliverResult(shareId, ResultCode.Cancel)
                finish()
            }

            override fun onError(error: UiError?) {
                provider?.deliverResult(shareId, ResultCode.Error, error?.errorMessage)
                finish()
            }
        }
        when (shareTarget) {
            ShareTarget.Session -> {
                provider?.tencent?.shareToQQ(this, shareContent, responseListener)
                shareStarted = true
            }
            ShareTarget.Timeline -> {
                provider?.tencent?.shareToQzone(this, shareContent, responseListener)
                shareStarted = true
            }
        }
    }
}
