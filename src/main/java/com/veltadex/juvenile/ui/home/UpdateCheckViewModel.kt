package com.veltadex.juvenile.ui.home

import android.app.Application
import androidx.lifecycle.o
import com.veltadex.juvenile.client.ApiClient
import com.veltadex.juvenile.service.FollowUpdateService
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.RxAndroidViewModel
import com.veltadex.juvenile.core.api.disposeWithAndroidViewModel
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.ui.PreferenceKey
import com.veltadex.juvenile.ui.base.getDefaultPrefs
import org.b.a.e_2
import org.b.a.f
import org.b.a.n

class UpdateCheckViewModel(application: Application) : RxAndroidViewModel(application) {

  private val resultLiveData = o<ApiResponse<Boolean>>()

  /**
   * Stays null when nothing is stored or parsing fails. It is then passed as null to
   * getFollowUpdates.
   */
  private var alertTimestamp: String? = null

  init {
    val lastCheckTimeStr = application.getDefaultPrefs()
        .getString(PreferenceKey.NOTIFICATION_SWITCH_ALERT_TIMESTAMP.name, null)
    if (lastCheckTimeStr != null) {
      try {
        alertTimestamp = f.a(lastCheckTimeStr).l()
            .b(n.d).toString()
      } catch (e: Exception) {}
    }
  }

  fun getUpdateResult(): o<ApiResponse<Boolean>> {
    return resultLiveData
  }

  fun checkForUpdate() {
    // A call made while the status is Loading returns early, so requests never overlap.
    if (resultLiveData.a()?.status == ApiResponse.ResponseStatus.Loading) {
      return
    }

    // alertTimestamp is replaced only on success; after an error, the next check reuses the
    // previous value. The subscription is disposed with this view model.
    disposeWithAndroidViewModel(subscribeSingle(ApiClient.getInstance()
        .getService(FollowUpdateService::class.java)
        .getFollowUpdates(null, this.alertTimestamp)
        .a { resultLiveData.a(ApiResponse.loading()) },
        onSuccess = {
          this.alertTimestamp = e_2.a().toString()
          resultLiveData.a(ApiResponse.success(it.isUpdate))
        },
        onError = {
          resultLiveData.a(ApiResponse.error(it))
        }
    ), this)
  }
}
