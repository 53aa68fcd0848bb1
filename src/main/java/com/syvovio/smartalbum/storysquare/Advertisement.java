/*
 * Serializable holder for one advertisement entry; fastjson fills it through the annotated
 * setters, mapping the JSON keys id, adImage_url and ad_url onto id, cover and url.
 */
package com.syvovio.smartalbum.storysquare;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class Advertisement implements Serializable {

	private static final long serialVersionUID = -7657994399785189435L;

	private int id;
	// 广告图片
	private String cover;
	// 广告Url
	private String url;

	public int getId() {
		return id;
	}

	@JSONField(name = "id")
	public void setId(int id) {
		this.id = id;
	}

	public String getCover() {
		return cover;
	}

	@JSONField(name = "adImage_url")
	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getUrl() {
		return url;
	}

	@JSONField(name = "ad_url")
	public void setUrl(String url) {
		this.url = url;
	}


}
