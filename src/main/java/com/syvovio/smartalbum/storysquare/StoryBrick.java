/*
 * One unit of a story body. data holds text or an image path/URL, depending on type. contentAlign
 * holds an android Gravity value for horizontal placement and is serialized under the format key.
 */
package com.syvovio.smartalbum.storysquare;

import android.annotation.SuppressLint;
import android.view.Gravity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * RtlHardcoded is suppressed because the align constants use LEFT and RIGHT rather than START and
 * END, so alignment does not mirror in right-to-left layouts.
 */
@SuppressLint("RtlHardcoded")
public class StoryBrick implements Serializable {
    private static final long serialVersionUID = -4352049936397515703L;

    /**
     * Type codes that match the 0 and 1 passed by StoryActivity. Any other int is accepted but
     * matches neither code.
     */
    public static final int TEXT_BRICK = 0;
    public static final int IMAGE_BRICK = 1;

    public static final int ALIGN_LEFT = Gravity.LEFT;
    public static final int ALIGN_CENTER = Gravity.CENTER_HORIZONTAL;
    public static final int ALIGN_RIGHT = Gravity.RIGHT;

    private String data;
    /**
     * A brick built with the no-argument constructor is left-aligned text with null data.
     */
    private int type = TEXT_BRICK;
    @JSONField(name = "format")
    private int contentAlign = ALIGN_LEFT;

    public StoryBrick() {
        super();
    }

    public StoryBrick(String data, int type) {
        super();
        this.data = data;
        this.type = type;
    }

    public StoryBrick(String data, int type, int contentAlign) {
        super();
        this.data = data;
        this.type = type;
        this.contentAlign = contentAlign;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getContentAlign() {
        return contentAlign;
    }

    public void setContentAlign(int contentAlign) {
        this.contentAlign = contentAlign;
    }
}
