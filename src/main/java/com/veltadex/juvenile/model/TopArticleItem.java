/*
 * Read-only item with its own id, an image and a type string, and a reference to another object
 * given as obj_type, obj_id and a nested ObjectData.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class TopArticleItem {
    @SerializedName("id") private Integer id;
    @SerializedName("obj_data") private ObjectData objData;
    /**
     * obj_id is a String while id is an Integer, so the two cannot be compared without conversion.
     */
    @SerializedName("obj_id") private String objId;
    @SerializedName("obj_type") private String objType;
    @SerializedName("top_article_image") private String topArticleImage;
    @SerializedName("top_article_type") private String topArticleType;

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
