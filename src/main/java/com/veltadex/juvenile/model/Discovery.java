/*
 * Gson model of the discovery screen, holding a banner list and two named image boards for top
 * authors and top articles. Each is null when its key is absent.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Discovery {

    @SerializedName("discovery_banners")
    private List<Banner> discoveryBanners;
    @SerializedName("top_author_board")
    private NamedImage topAuthorBoard;
    @SerializedName("top_article_board")
    private NamedImage topArticleBoard;

    public List<Banner> getDiscoveryBanners() {
        return discoveryBanners;
    }

    public NamedImage getTopArticleBoard() {
        return topArticleBoard;
    }

    public NamedImage getTopAuthorBoard() {
        return topAuthorBoard;
    }
}
