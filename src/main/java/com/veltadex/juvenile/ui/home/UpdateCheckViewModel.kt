/*
 * Asks the server whether followed content has updates since alertTimestamp and publishes Loading,
 * success or error through resultLiveData. The constructor seeds the timestamp from a stored date
 * preference. Each successful check moves it to the current instant, so the next call only asks
 * about newer updates. Subscriptions are disposed together with the view model.
 */
package com.veltadex.juvenile.ui.home

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.client.ApiClient
import com.veltadex.juvenile.service.FollowUpdateService
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.RxAndroidViewModel
import com.veltadex.juvenile.core.api.disposeWithAndroidViewModel
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.ui.PreferenceKey
import com.veltadex.juvenile.ui.base.getDefaultPrefs
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneOffset

class UpdateCheckViewModel(application: Application) : RxAndroidViewModel(application) {

  private val resultLiveData = MutableLiveData<ApiResponse<Boolean>>()

  /**
   * This ISO-8601 string is passed as the second argument of getFollowUpdates; it stays null when
   * no date is stored or the stored text fails to parse.
   */
  private var alertTimestamp: String? = null

  init {
    val lastCheckTimeStr = application.getDefaultPrefs()
        .getString(PreferenceKey.NOTIFICATION_SWITCH_ALERT_TIMESTAMP.name, null)
    if (lastCheckTimeStr != null) {
      try {
        // A stored yyyy-MM-dd date becomes midnight UTC of that day with its offset, in the form
        // YYYY-MM-DDT00:00Z. Any parse failure is swallowed and the timestamp stays null.
        alertTimestamp = LocalDate.parse(lastCheckTimeStr).atStartOfDay()
            .atOffset(ZoneOffset.UTC).toString()
      } catch (e: Exception) {}
    }
  }

  fun getUpdateResult(): MutableLiveData<ApiResponse<Boolean>> {
    return resultLiveData
  }

  fun checkForUpdate() {
    // A call made while a request is still loading returns at once, so only one request runs at a
    // time.
    if (resultLiveData.value?.status == ApiResponse.ResponseStatus.Loading) {
      return
    }

    // doOnSubscribe posts Loading before the request runs, which the guard above relies on.
    // postValue is used because it works from any thread.
    disposeWithAndroidViewModel(subscribeSingle(ApiClient.getInstance()
        .getService(FollowUpdateService::class.java)
        .getFollowUpdates(null, this.alertTimestamp)
        .doOnSubscribe { resultLiveData.postValue(ApiResponse.loading()) },
        onSuccess = {
          this.alertTimestamp = Instant.now().toString()
          resultLiveData.postValue(ApiResponse.success(it.isUpdate))
        },
        onError = {
          resultLiveData.postValue(ApiResponse.error(it))
        }
    ), this)
  }
}
