/*
 * Callback for starting a redeem by product id, with a direct-buy flag and an optional product.
 */
package com.veltadex.juvenile.ui.redeem

import com.veltadex.juvenile.ui.model.RedeemProduct

interface RedeemProductHandler {

    fun redeemProduct(id: Int, isDirectBuy: Boolean, product: RedeemProduct? = null)

}
