/*
 * Implements sharing to QQ chat (Session) and Qzone (Timeline) on a Tencent SDK instance created
 * from the config's app id. shareFragment takes the fragment's context and calls shareTo. shareTo
 * checks the target and that QQ is installed, builds a parameter bundle for the target, stores the
 * listener under a random request id and launches QQEntryActivity. That activity later calls
 * deliverResult with the same id, which hands the result to the stored listener once and then
 * drops it. A new share discards any listener still pending from an earlier one.
 */
package com.veltadex.library.social

import android.content.Context
import android.os.Bundle
import android.util.SparseArray
import androidx.fragment.app.Fragment
import com.veltadex.library.social.Result.ResultCode
import com.veltadex.library.social.SocialProvider.Ability
import com.veltadex.library.social.SocialProvider.Config
import com.veltadex.library.social.SocialProvider.Platform.ShareTarget
import com.veltadex.library.social.share.ContentUrl
import com.veltadex.library.social.share.ShareContent
import com.veltadex.library.social.share.ShareHandler as ShareProvider
import com.veltadex.library.social.share.ShareResultListener
import com.tencent.tauth.Tencent
import kotlin.random.Random

class QQProvider(context: Context, config: Config) : SocialProvider(context, config), ShareProvider {

    //负责与QQ通讯的实例
    val tencent: Tencent = Tencent.createInstance(config.appId, context)

    //暂存的悬而未决的分享回调监听
    private val pendingListeners = SparseArray<ShareResultListener>()

    override fun getAbilities(): List<Ability> = listOf(Ability.Share)

    fun getShareTargets(): List<ShareTarget> {
        return listOf(ShareTarget.Session, ShareTarget.Timeline)
    }

    override fun shareFragment(fragment: Fragment, target: ShareTarget, content: ShareContent, resultListener: ShareResultListener): Boolean {
        // A fragment with no attached context yields false without calling the listener.
        val context = fragment.context ?: return false
        return shareTo(context, target, content, resultListener)
    }

    /**
     * 向指定请求的监听传递分享结果
     */
    fun deliverResult(requestCode: Int, resultCode: ResultCode, message: String? = null) {
        // Ids that are unknown or already delivered are ignored, so a second callback for the same
        // request does nothing.
        val resultListener = pendingListeners[requestCode] ?: return
        resultListener.onResult(Result(resultCode, message))
        pendingListeners.remove(requestCode)
    }

    /**
     * 分享至QQ
     *
     * @param context   上下文
     * @param target    分享目标
     * @param content   分享内容
     * @param resultListener 分享结果侦听回调
     * @return 是否正常启动了分享
     */
    private fun shareTo(context: Context, target: ShareTarget, content: ShareContent, resultListener: ShareResultListener): Boolean {
        if (target !in getShareTargets()) {
            // Both failure checks report through the listener and also return false, so the caller
            // gets the error both ways.
            resultListener.onResult(Result(ResultCode.Error, resources.getString(R.string.lib_social_error_target_not_supported, target.name)))
            return false
        }
        if (!tencent.isQQInstalled(context)) {
            resultListener.onResult(Result(ResultCode.Error, resources.getString(R.string.lib_social_error_qq_not_installed)))
            return false
        }
        // This random id is the only link between QQEntryActivity's later callback and this
        // listener.
        val shareId = Random.nextInt()
        val params = when (target) {
            ShareTarget.Session -> buildSessionParams(content)
            ShareTarget.Timeline -> buildTimelineParams(content)
        }
        //只保留当前请求的监听
        pendingListeners.clear()
        pendingListeners.put(shareId, resultListener)

        context.startActivity(QQEntryActivity.createIntent(context, shareId, params, target))
        return true
    }

    private fun buildSessionParams(content: ShareContent): Bundle {
        return Bundle().apply {
            putInt("req_type", 1)
            putString("title", content.primaryText)
            content.secondaryText?.let {
                putString("summary", it)
            }
            content.thumbnailUrl?.let {
                putString("imageUrl", it)
            }
            // targetUrl is set only for ContentUrl content; other content kinds share only the
            // title, summary and image.
            if (content.content is ContentUrl) {
                putString("targetUrl", content.content.url)
            }
        }
    }

    private fun buildTimelineParams(content: ShareContent): Bundle {
        return Bundle().apply {
            putString("title", content.primaryText)
            content.secondaryText?.let {
                putString("summary", it)
            }
            content.thumbnailUrl?.let {
                // The Qzone bundle takes the image as a one-item list, while the Session bundle
                // takes a single string.
                putStringArrayList("imageUrl", arrayListOf(it))
            }
            if (content.content is ContentUrl) {
                putString("targetUrl", content.content.url)
            }
        }
    }

}
