/*
 * Holds one month's photo groups as parallel lists, where the same position in days, indexs and
 * thumbnails describes one group.
 */
package com.syvovio.smartalbum.imagecache;

import java.util.ArrayList;
import java.util.List;

public class MonthGroup  {
    public String month;
    
    public List<String> days ;
    public List<Integer> indexs;  // 每组Group 的第一张图片索引
    public List<String> thumbnails; // 每组Group 的缩略图

    public MonthGroup() {
        days = new ArrayList<String>();
        indexs = new ArrayList<Integer>();
        thumbnails = new ArrayList<String>();
    }
}
