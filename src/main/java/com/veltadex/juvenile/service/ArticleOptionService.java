package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.ActionResult;
import com.veltadex.juvenile.model.VoteRequest;

import a.b.p;
import d.c.a_2;
import d.c.i;
import d.c.o;

public interface ArticleOptionService {

    /**
     * A device-level vote with the option carried in the body, unlike
     * InteractiveService.postChooseOption.
     */
    @o(a = "device/choose/article/option")
    p<ActionResult> postChooseArticleOption(@i(a = "Authorization") String authorization,
                                                               @a_2 VoteRequest request);
    
}
