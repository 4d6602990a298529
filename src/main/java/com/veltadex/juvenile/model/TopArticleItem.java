package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

public class TopArticleItem {
    @c_2(a="id") private Integer id;
    /**
     * objData may be null, because nothing in this class creates it.
     */
    @c_2(a="obj_data") private ObjectData objData;
    /**
     * objId is a String while id is an Integer. They are separate fields.
     */
    @c_2(a="obj_id") private String objId;
    @c_2(a="obj_type") private String objType;
    @c_2(a="top_article_image") private String topArticleImage;
    @c_2(a="top_article_type") private String topArticleType;

    public Integer getId() {
        return id;
    }

    public ObjectData getObjData() {
        return objData;
    }

    public String getObjId() {
        return objId;
    }

    public String getObjType() {
        return objType;
    }

    public String getTopArticleImage() {
        return topArticleImage;
    }

    public String getTopArticleType() {
        return topArticleType;
    }
}
