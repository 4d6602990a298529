/*
 * Declares one Retrofit POST that exchanges a prize for the user whose uid is in the path. It
 * sends ExchangePrizeRequest as the JSON body with the Authorization header and returns a generic
 * ActionResult.
 */
package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.ActionResult;
import com.veltadex.juvenile.model.ExchangePrizeRequest;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PrizeService {

    /**
     * 兑换礼品。
     */
    @POST("user/{uid}/exchange_prize")
    Single<ActionResult> postExchangePrize(@Header("Authorization") String authorization,
                                                     @Path("uid") String uid,
                                                     @Body ExchangePrizeRequest request);

}
