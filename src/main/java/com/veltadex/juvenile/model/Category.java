/*
 * Gson model of a category with name, description, weight, a choose-all flag and the authors it
 * lists as AuthorSummary entries. Each field is null when its key is absent.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Category {

    @SerializedName("description")
    private String description;

    @SerializedName("name")
    private String name;

    /**
     * Carried as sent, and no ordering by it happens in this class.
     */
    @SerializedName("weight")
    private Integer weight;

    @SerializedName("id")
    private Integer id;

    @SerializedName("is_choose_all")
    private Boolean isChooseAll;

    /**
     * Null, not empty, when the payload omits "authors".
     */
    @SerializedName("authors")
    private List<AuthorSummary> authors;

    public List<AuthorSummary> getAuthors() {
        return authors;
    }

    public String getDescription() {
        return description;
    }

    public Integer getId() {
        return id;
    }

    public Boolean getIsChooseAll() {
        return isChooseAll;
    }

    public String getName() {
        return name;
    }

    public Integer getWeight() {
        return weight;
    }
}
