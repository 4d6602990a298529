/*
 * Supplies one shared Qiniu UploadManager and fetches avatar upload tokens from the avatar
 * service.
 */
package com.veltadex.juvenile.data

import com.veltadex.juvenile.client.ApiClient
import com.veltadex.juvenile.model.AuthToken
import com.veltadex.juvenile.service.AvatarService
import com.qiniu.android.storage.UploadManager
import io.reactivex.Single

object UploadRepository {

    /**
     * Created on first access and reused for every later upload.
     */
    val uploadManager: UploadManager by lazy {
        UploadManager()
    }

    private val qiniuApi: AvatarService
        get() = ApiClient.getInstance()
            .getService(AvatarService::class.java)

    fun fetchAvatarUploadToken(): Single<AuthToken> = qiniuApi.getAvatarUploadToken(null)

}
