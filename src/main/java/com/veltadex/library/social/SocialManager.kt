/*
 * Keeps one provider per platform in a process-wide map filled by init. It hands out providers by
 * platform, optionally narrowed to the share or auth role. init must run before QQEntryActivity or
 * WeChatEntryBase is created, because they read this map when constructed.
 */
package com.veltadex.library.social

import android.content.Context
import com.veltadex.library.social.SocialProvider.Ability
import com.veltadex.library.social.SocialProvider.Config
import com.veltadex.library.social.SocialProvider.Platform
import com.veltadex.library.social.oauth2.AuthRequester as OAuth2Provider
import com.veltadex.library.social.share.ShareHandler as ShareProvider

/**
 * 跨平台社交服务管理者
 */
object SocialManager {

    private val providers: HashMap<Platform, SocialProvider> = hashMapOf()

    val shared: SocialManager
        get() = this

    fun init(context: Context, configs: Map<Platform, Config>) {
        configs.keys.forEach { platform ->
            val provider = when (platform) {
                // Only WeChat and QQ get a provider, so a Weibo config is skipped. Calling init
                // again replaces entries for the same platform and keeps the others.
                Platform.WeChat -> WeChatShare(context, configs.getValue(platform))
                Platform.QQ -> QQProvider(context, configs.getValue(platform))
                else -> null
            }
            provider?.let {
                providers[platform] = it
            }
        }
    }

    fun getProvider(platform: Platform): SocialProvider? {
        return providers[platform]
    }

    fun getShareProvider(platform: Platform): ShareProvider? {
        return providers[platform]?.run {
            // The cast happens only when the provider lists the ability; otherwise the result is
            // null.
            if (authorize(Ability.Share)) {
                this as ShareProvider
            } else null
        }
    }

    fun getAuthProvider(platform: Platform): OAuth2Provider? {
        return providers[platform]?.run {
            // For example, QQProvider lists only Share, so getAuthProvider(QQ) returns null.
            if (authorize(Ability.Auth)) {
                this as OAuth2Provider
            } else null
        }
    }

}
