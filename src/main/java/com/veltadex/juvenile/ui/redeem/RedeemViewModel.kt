/*
 * Runs the address load and the redeem request against ExchangeRepository and publishes each one
 * as an ApiResponse in its own LiveData. Both calls post loading on subscribe and then success or
 * error. Results are observed on the main thread, so the callbacks set LiveData.value directly.
 */
package com.veltadex.juvenile.ui.redeem

import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.RxViewModel
import com.veltadex.juvenile.core.api.disposeWithViewModel
import com.veltadex.juvenile.core.api.subscribeCompletable
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.data.ExchangeRepository
import com.veltadex.juvenile.ui.model.DeliveryAddress
import io.reactivex.android.schedulers.AndroidSchedulers

class RedeemViewModel : RxViewModel() {

    /**
     * Holds the result of the address load; DeliveryAddressFragment uses only its data.
     */
    val addressResult = MutableLiveData<ApiResponse<DeliveryAddress>>()
    /**
     * Holds the redeem state; the fragment drives its loading view, error display and closing from
     * this.
     */
    val redeemResult = MutableLiveData<ApiResponse<Boolean>>()

    fun loadAddress() {
        ExchangeRepository.getUserAddresses()
            .doOnSubscribe { addressResult.value = ApiResponse.loading() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSingle({
                addressResult.value = ApiResponse.success(it)
            }, {
                addressResult.value = ApiResponse.error(it)
            })
            .disposeWithViewModel(this)
    }

    fun redeemProduct(productId: Int, address: DeliveryAddress) {
        ExchangeRepository.redeemItem(productId, address)
            .doOnSubscribe {
                redeemResult.value = ApiResponse.loading()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeCompletable({
                // The redeem call yields no value, so success is reported as true.
                redeemResult.value = ApiResponse.success(true)
            }, {
                redeemResult.value = ApiResponse.error(it)
            })
            .disposeWithViewModel(this)
    }

}
