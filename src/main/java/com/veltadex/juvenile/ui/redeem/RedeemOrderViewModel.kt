/*
 * Keeps the paged redeem order list for the screen and publishes each load as an ApiResponse on
 * result. refresh and loadMore drive one shared pager. On success, each publishes a copy of
 * whatever getExchanges() holds at that moment.
 */
package com.veltadex.juvenile.ui.redeem

import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.RxViewModel
import com.veltadex.juvenile.core.api.disposeWithViewModel
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.data.ExchangeRepository
import com.veltadex.juvenile.ui.model.RedeemOrder
import io.reactivex.android.schedulers.AndroidSchedulers

class RedeemOrderViewModel : RxViewModel() {

    val result = MutableLiveData<ApiResponse<List<RedeemOrder>>>()

    private val pagination = ExchangeRepository.ExchangePager()



    fun refresh() {
        // Resets the pager to page 1. Loading is published at subscription, the outcome arrives on
        // the main thread, and the subscription is disposed together with the view model.
        pagination.jumpTo(1)
            .doOnSubscribe { result.value = ApiResponse.loading() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSingle({
                result.value = ApiResponse.success(pagination.getExchanges().toList())
            }, {
                result.value = ApiResponse.error(it)
            })
            .disposeWithViewModel(this)

    }

    fun loadMore() {
        // With no next page this returns without publishing anything.
        if (pagination.hasNextPage()) {
            pagination.next()
                .doOnSubscribe { result.value = ApiResponse.loading() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSingle({
                    result.value = ApiResponse.success(pagination.getExchanges().toList())
                }, {
                    result.value = ApiResponse.error(it)
                })
                .disposeWithViewModel(this)
        }
    }
}
