/*
 * Base for per-platform providers. It holds the config and the context's resources, and each
 * subclass declares its abilities, which authorize checks by list membership. SocialManager calls
 * authorize before casting a provider to a share or auth role.
 */
package com.veltadex.library.social

import android.content.Context
import android.content.res.Resources

/**
 * 跨平台社交服务提供者
 */
abstract class SocialProvider {
    /**
     * 社交平台类型
     */
    enum class Platform {
        WeChat, QQ, Weibo;

        enum class ShareTarget {
            Session, Timeline
        }
    }

    /**
     * SDK 权能
     */
    enum class Ability {
        Share, Auth
    }

    /**
     * 服务配置
     */
    data class Config(
            val appId: String,
            val secretId: String? = null,
            val debug: Boolean = false
    )

    private val config: Config
    protected val resources: Resources

    constructor(context: Context, config: Config) {
        this.config = config
        // Only the Resources are kept from the context; QQProvider reads its error strings from
        // them.
        this.resources = context.resources
    }

    /**
     * 获取能力列表
     */
    abstract fun getAbilities(): List<Ability>

    /**
     * 是否授权指定的能力
     */
    fun authorize(ability: Ability) = ability in getAbilities()
}
