/*
 * Story category pairing an id with a display name. The @JSONField names sit on the setters, so
 * they map the id and plate_name keys when parsing.
 */
package com.syvovio.smartalbum.storysquare;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class StoryCategory implements Serializable {

    private static final long serialVersionUID = 5853941074250236531L;

    private String id;
    private String cateName;

    public StoryCategory() {
        super();
    }

    /**
     * Builds a category with only an id and leaves the name null.
     */
    public StoryCategory(String id) {
        super();
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @JSONField(name = "id")
    public void setId(String id) {
        this.id = id;
    }

    public String getCateName() {
        return cateName;
    }

    @JSONField(name = "plate_name")
    public void setCateName(String cateName) {
        this.cateName = cateName;
    }

}
