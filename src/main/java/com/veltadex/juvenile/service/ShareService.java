package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.ActionResult;

import a.b.p;
import d.c.i;
import d.c.o;
import d.c.s;

/**
 * 文章分享服务。
 */
public interface ShareService {

    /**
     * Sends no body; the article ID is a Long in the path.
     */
    @o(a = "article/{article_id}/share")
    p<ActionResult> postShareArticle(@i(a = "Authorization") String authorization,
                                                    @s(a = "article_id") Long articleId);

}
