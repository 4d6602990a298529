/*
 * Serves the prize exchange screens. It reads the user's shipping address, submits a prize
 * redemption to that address, and pages through the user's exchange history and the redeemable
 * prizes. Each user-scoped request passes AccountRepository.userId. Each pager keeps a growing
 * list in memory: jumping to page 1 clears it, and each successful load appends to it. The history
 * pages by a cursor taken from the createAt of the last stored record, while the prize list pages
 * by page number.
 */
package com.veltadex.juvenile.data

import com.veltadex.juvenile.client.ApiClient
import com.veltadex.juvenile.model.ExchangePrizeRequest
import com.veltadex.juvenile.model.ShippingAddressRequest
import com.veltadex.juvenile.service.ActivityService as ActivityApi
import com.veltadex.juvenile.service.PrizeService as FissionApi
import com.veltadex.juvenile.ui.model.DeliveryAddress
import com.veltadex.juvenile.ui.model.RedeemOrder
import com.veltadex.juvenile.ui.model.RedeemProduct
import io.reactivex.Completable
import io.reactivex.Single

object ExchangeRepository {

    private fun listApi(): ActivityApi {
        return ApiClient.getInstance().getService(ActivityApi::class.java)
    }

    private fun redeemApi(): FissionApi {
        return ApiClient.getInstance().getService(FissionApi::class.java)
    }

    fun getUserAddresses(): Single<DeliveryAddress> {
        return listApi().getReceiveAddress(null, AccountRepository.userId)
                .map { DeliveryAddress.fromItem(it) }
    }

    /**
     * Copies name, phone, province, city and address into the request, then drops the response
     * body, so callers see only success or error.
     */
    fun redeemItem(prizeId: Int, address: DeliveryAddress): Completable {
        return redeemApi().postExchangePrize(null, AccountRepository.userId,
                ExchangePrizeRequest().apply {
                    setPrizeId(prizeId)
                    setAddressInfo(ShippingAddressRequest().apply {
                        setName(address.name)
                        setPhoneNumber(address.phone)
                        setProvince(address.province)
                        setCity(address.city)
                        setAddress(address.address)
                    })
                }).ignoreElement()
    }

    class ExchangePager : RxDataSource<List<RedeemOrder>>() {
        private val exchanges = mutableListOf<RedeemOrder>()

        /**
         * Returns the live mutable list, not a copy, so it grows as more pages load.
         */
        fun getExchanges() = exchanges

        init {
            setLastPage(Int.MAX_VALUE)
        }

        override fun jumpTo(page: Int): Single<List<RedeemOrder>> {
            // Clearing turns a jump to page 1 into a refresh. loadItems reads its cursor from this
            // list, so an empty list sends a null createAt. The clear happens at call time, so a
            // failed refresh leaves the list empty.
            if (page == 1) {
                exchanges.clear()
            }
            return super.jumpTo(page)
        }

        override fun loadItems(page: Int): Single<List<RedeemOrder>> {
            // The page number is not sent. The request asks for 20 records after the createAt of
            // the last stored record, which is read when loadItems is called, not when the Single
            // is subscribed.
            return listApi().listExchangeRecords(
                    null,
                    AccountRepository.userId,
                    20,
                    exchanges.lastOrNull()?.createAt)
                    .map { result ->
                        if (result.isEmpty()) {
                            // An empty result marks this page as the last one.
                            setLastPage(page)
                        }
                        result.map { item -> RedeemOrder.fromItem(item) }
                    }
                    .doOnSuccess { exchanges.addAll(it) }
        }
    }

    class ActivityPager : RxDataSource<List<RedeemProduct>>() {
        private val activities = mutableListOf<RedeemProduct>()

        init {
            setLastPage(Int.MAX_VALUE)
        }

        fun getActivities() = activities

        override fun jumpTo(page: Int): Single<List<RedeemProduct>> {
            if (page == 1) {
                activities.clear()
            }
            return super.jumpTo(page)
        }

        override fun loadItems(page: Int): Single<List<RedeemProduct>> {
            // Asks for 20 prizes per page by page number, unlike the cursor used for the exchange
            // history.
            return listApi().listActivityPrizes(20, page, null)
                    .map { results ->
                        if (results.isEmpty()) {
                            setLastPage(page)
                        }
                        results.map { item -> RedeemProduct.fromItem(item) }
                    }
                    .doOnSuccess {
                        // Appends only on success; a failed page leaves the list unchanged.
                        activities.addAll(it)
                    }
        }
    }
}
