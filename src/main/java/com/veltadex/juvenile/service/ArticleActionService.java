package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.ActionResult;

import a.b.p;
import d.c.i;
import d.c.o;
import d.c.s;

/**
 * 文章行为操作服务（点赞、收藏）。
 */
public interface ArticleActionService {

    /**
     * The action travels as the {act} path segment, not in a body; postCollect works the same way.
     */
    @o(a = "article/{article_id}/support/{act}")
    p<ActionResult> postSupport(@i(a = "Authorization") String authorization,
                                               @s(a = "article_id") Long articleId,
                                               @s(a = "act") String act);

    @o(a = "article/{article_id}/collect/{act}")
    p<ActionResult> postCollect(@i(a = "Authorization") String authorization,
                                               @s(a = "article_id") Long articleId,
                                               @s(a = "act") String act);


}
