/*
 * Holds nine string fields: album id, banner id, order, id, image URL, hide flag, start and update
 * times, and title. Only album id, image URL and title have getters. The other six can be set but
 * not read through this class, so values put there stay inside the object.
 */
package com.zendera.powerbeats.bean;

public class RadioMainOneBean {

	private String album_id;
	private String banner_id;
	private String data_order;
	private String id;
	private String image_url;
	private String is_hide;
	private String started_at;
	private String title;
	private String updated_at;

	public String getAlbum_id() {
		return album_id;
	}

	public void setAlbum_id(String album_id) {
		this.album_id = album_id;
	}

	public void setBanner_id(String banner_id) {
		this.banner_id = banner_id;
	}

	public void setData_order(String data_order) {
		this.data_order = data_order;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public void setIs_hide(String is_hide) {
		this.is_hide = is_hide;
	}

	public void setStarted_at(String started_at) {
		this.started_at = started_at;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}
}
