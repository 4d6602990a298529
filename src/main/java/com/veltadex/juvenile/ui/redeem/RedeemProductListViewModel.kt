/*
 * Loads redeemable products page by page through ExchangeRepository.ActivityPager and publishes
 * each state to products as an ApiResponse. loadProducts resets to page one and also refreshes the
 * current user. loadMoreProducts advances only when the pager reports another page. Each
 * successful load posts a copy of every activity the pager holds, and all subscriptions are
 * disposed with the view model.
 */
package com.veltadex.juvenile.ui.redeem

import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.RxViewModel
import com.veltadex.juvenile.core.api.disposeWithViewModel
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.data.ExchangeRepository
import com.veltadex.juvenile.data.UserRepository
import com.veltadex.juvenile.ui.model.RedeemProduct

class RedeemProductListViewModel : RxViewModel() {
    val products = MutableLiveData<ApiResponse<List<RedeemProduct>>>()
    private val pagination = ExchangeRepository.ActivityPager()

    fun loadProducts() {
        // The result and error are discarded; only the refresh's side effect matters here.
        UserRepository.refreshSelf()
                .subscribeSingle(EmptyUserConsumer, EmptyErrorConsumer) disposeWithViewModel this
        pagination.jumpTo(1)
                .doOnSubscribe { products.postValue(ApiResponse.loading()) }
                .subscribeSingle(
                        {
                            products.postValue(ApiResponse.success(pagination.getActivities().toList()))
                        },
                        {
                            products.postValue(ApiResponse.error(it))
                        }
                ) disposeWithViewModel this
    }

    fun loadMoreProducts() {
        // With no further page, nothing is posted, so the list and refresh state stay as they are.
        if (pagination.hasNextPage()) {
            pagination.next()
                    .doOnSubscribe { products.postValue(ApiResponse.loading()) }
                    .subscribeSingle(
                            {
                                products.postValue(ApiResponse.success(pagination.getActivities().toList()))
                            },
                            {
                                products.postValue(ApiResponse.error(it))
                            }
                    ) disposeWithViewModel this
        }
    }
}
