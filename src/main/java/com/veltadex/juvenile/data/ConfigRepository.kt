/*
 * Keeps one app-wide GlobalConfig in memory. getConfig returns the defaults (openRedeemProductList
 * false) until a fetchConfig subscription succeeds and replaces the stored value.
 */
package com.veltadex.juvenile.data

import com.veltadex.juvenile.client.ApiClient
import com.veltadex.juvenile.model.ScoreEntryStatus
import com.veltadex.juvenile.service.SettingService as SettingApi
import io.reactivex.Completable

object ConfigRepository {
    
    private var config = GlobalConfig()
    
    private fun configApi(): SettingApi {
        return ApiClient.getInstance().getApi(SettingApi::class.java)
    }
    
    fun getConfig(): GlobalConfig {
        return this.config
    }
    
    fun fetchConfig(): Completable {
        return configApi().getGlobalSetting(null)
                .doOnSuccess {
                    // The stored config changes only on success, so after a failed fetch getConfig
                    // keeps returning the previous value.
                    config = GlobalConfig.fromResponse(it)
                }
                .ignoreElement()
    }

    data class GlobalConfig(val openRedeemProductList: Boolean = false) {
        companion object {
            fun fromResponse(item: ScoreEntryStatus): GlobalConfig {
                // A null canEnterMyScore becomes false, the same as the default.
                return GlobalConfig(item.canEnterMyScore ?: false)
            }
        }
    }
}
