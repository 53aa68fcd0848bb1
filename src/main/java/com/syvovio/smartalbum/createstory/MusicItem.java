/*
 * Serializable bean for one track of the music list: id, url, title and artist, plus two screen
 * flags.
 */
package com.syvovio.smartalbum.createstory;

import java.io.Serializable;

/**
 * 故事背景音乐
 * 
 * An item with an empty id is the "no music" entry of the music list.
 */
public class MusicItem implements Serializable {
	/**
	 * Fixed, so serialized copies still read back after fields change.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String url;
	private String title;
	private String artist;
	/**
	 * select and play are kept apart per item; nothing here limits them to one item at a time.
	 */
	private boolean select;
	private boolean play;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	public boolean isPlay() {
		return play;
	}

	public void setPlay(boolean play) {
		this.play = play;
	}
}
