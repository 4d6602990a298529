/*
 * Bridges the app's share and OAuth2 login requests to the WeChat Open SDK. share and authorize
 * check the request and that the WeChat package is present, then send an SDK request through the
 * api. That api is built and registered with the app id at construction. Results arrive later:
 * host code hands the returning Intent to handleIntent, the SDK calls onResp, and onResp routes
 * share responses to the stored ShareResultListener and auth responses to the stored AuthCallback.
 * Those two fields link the sending and receiving halves, so each new call replaces the earlier
 * listener or callback.
 */
package com.veltadex.library.social

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import com.veltadex.library.social.SocialProvider.Ability
import com.veltadex.library.social.SocialProvider.Platform.ShareTarget
import com.veltadex.library.social.oauth2.AuthCallback
import com.veltadex.library.social.oauth2.AuthRequester
import com.veltadex.library.social.oauth2.OAuth2Code
import com.veltadex.library.social.share.ContentUrl
import com.veltadex.library.social.share.ShareContent
import com.veltadex.library.social.share.ShareHandler
import com.veltadex.library.social.share.ShareResultListener
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WeChatShare(context: Context, config: SocialProvider.Config)
    : SocialProvider(context, config), AuthRequester, ShareHandler, IWXAPIEventHandler {

    /**
     * Created and registered with config.appId once per instance; share and authorize both send
     * their requests through it.
     */
    private val api: IWXAPI = WXAPIFactory.createWXAPI(context, config.appId, true).apply { registerApp(config.appId) }
    /**
     * Looked up on first use by share or authorize, then cached for the life of this object.
     */
    private val isWechatInstalled by lazy { isWechatPackageInstalled(context) }
    private var resultListener: ShareResultListener? = null
    private var authCallback: AuthCallback? = null

    companion object

    fun supportedTargets() = listOf(ShareTarget.Session, ShareTarget.Timeline)

    override fun getAbilities() = listOf(Ability.Share, Ability.Auth)

    override fun share(target: ShareTarget, content: ShareContent, resultListener: ShareResultListener): Boolean {
        // Stored before validation, so onResp reports to the listener of the most recent share
        // call.
        this.resultListener = resultListener
        if (target !in supportedTargets()) {
            resultListener.onResult(Result(Result.ResultCode.Error, resources.getString(R.string.lib_social_error_target_not_supported, target.name)))
            return false
        }

        if (!isWechatInstalled) {
            resultListener.onResult(Result(Result.ResultCode.Error, resources.getString(R.string.lib_social_error_wechat_not_installed)))
            return false
        }

        // Description falls back to primaryText: with secondaryText null and primaryText "Hi",
        // both title and description are "Hi".
        val msg = WXMediaMessage().apply {
            title = content.primaryText
            description = content.secondaryText ?: content.primaryText
            (content.content as? ContentUrl)?.let { cu ->
                mediaObject = WXWebpageObject().apply {
                    webpageUrl = cu.url
                }
                // A thumbnail is attached only to link shares. Above 32 KiB (32,768 bytes) it
                // is scaled to 256x256, which ignores the aspect ratio.
                content.thumbnail?.let {
                    if (it.byteCount > 32 * 1024) {
                        setThumbImage(Bitmap.createScaledBitmap(it, 256, 256, true))
                    } else {
                        setThumbImage(it)
                    }
                }
            }
        }
        // Any content other than ContentUrl, including null, is sent as plain text of primaryText,
        // with no thumbnail.
        if (msg.mediaObject == null) {
            msg.mediaObject = WXTextObject(content.primaryText)
        }

        api.sendReq(SendMessageToWX.Req().also {
            // The transaction id is "share" followed by the current epoch milliseconds.
            it.transaction = "share${System.currentTimeMillis()}"
            it.message = msg
            it.scene = sceneOf(target)
        })

        return true
    }

    override fun authorize(callback: AuthCallback) {
        if (!isWechatInstalled) {
            callback.onResult(Result(Result.ResultCode.Error, resources.getString(R.string.lib_social_error_wechat_not_installed)))
            return
        }

        api.sendReq(SendAuth.Req().apply {
            scope = "snsapi_userinfo"
        })

        // Saved after the request is sent; onResp delivers the result once handleIntent receives
        // the reply.
        authCallback = callback
    }

    override fun onResp(resp: BaseResp?) {
        if (resp is SendMessageToWX.Resp) {
            // SDK error codes map to Cancel, Ok or Error, and Error carries errCode and errStr in
            // its message.
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_USER_CANCEL -> resultListener?.onResult(Result(Result.ResultCode.Cancel))
                BaseResp.ErrCode.ERR_OK -> resultListener?.onResult(Result(Result.ResultCode.Ok))
                else -> resultListener?.onResult(Result(Result.ResultCode.Error, "error code ${resp.errCode}: ${resp.errStr}"))
            }
        } else if (resp is SendAuth.Resp) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_USER_CANCEL -> authCallback?.onResult(Result(Result.ResultCode.Cancel))
                // On success the SDK's authorization code is wrapped in OAuth2Code for the caller.
                BaseResp.ErrCode.ERR_OK -> authCallback?.onResult(Result(Result.ResultCode.Ok), OAuth2Code(resp.code))
                else -> authCallback?.onResult(Result(Result.ResultCode.Error, "error code ${resp.errCode}: ${resp.errStr}"))
            }
            // Cleared after every auth response, whereas resultListener stays set after a share
            // response.
            authCallback = null
        }
    }

    override fun onReq(req: BaseReq?) {
    }

    /**
     * Host code passes the returning Intent here, and the SDK then dispatches to onReq or onResp
     * on this object.
     */
    fun handleIntent(intent: Intent?) = api.handleIntent(intent, this)

    // maps a share target to the WeChat scene id
    private fun sceneOf(target: ShareTarget) = when (target) {
        ShareTarget.Session -> SendMessageToWX.Req.WXSceneSession
        ShareTarget.Timeline -> SendMessageToWX.Req.WXSceneTimeline
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that case maps
     * to false.
     */
    private fun isWechatPackageInstalled(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo("com.tencent.mm", 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }
}
