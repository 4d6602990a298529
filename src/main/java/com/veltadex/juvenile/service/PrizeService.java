package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.ActionResult;
import com.veltadex.juvenile.model.ExchangePrizeRequest;

import a.b.p;
import d.c.a_2;
import d.c.i;
import d.c.o;
import d.c.s;

/**
 * Prize exchange for the user in {uid}; prizes and past exchanges are read through
 * ActivityService.
 */
public interface PrizeService {

    /**
     * 兑换礼品。
     */
    @o(a = "user/{uid}/exchange_prize")
    p<ActionResult> postExchangePrize(@i(a = "Authorization") String authorization,
                                                     @s(a = "uid") String uid,
                                                     @a_2 ExchangePrizeRequest request);

}
