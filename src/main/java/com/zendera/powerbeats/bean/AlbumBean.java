/*
 * Album record with id, title, image URL and a has_next value. Title and image URL can be read
 * back, while id and has_next only have setters here.
 */
package com.zendera.powerbeats.bean;

public class AlbumBean {

	private String album_id;
	private String album_title;
	private String album_image_url;
	private String has_next;

	public void setAlbum_id(String album_id) {
		this.album_id = album_id;
	}

	public String getAlbum_title() {
		return album_title;
	}

	public void setAlbum_title(String album_title) {
		this.album_title = album_title;
	}

	public String getAlbum_image_url() {
		return album_image_url;
	}

	public void setAlbum_image_url(String album_image_url) {
		this.album_image_url = album_image_url;
	}

	public void setHas_next(String has_next) {
		this.has_next = has_next;
	}
}
