/*
 * Immutable group entry from a search.
 */
package com.zendera.powerbeats.lyuck.test;

// 搜索结果中的一个群 (附近的群带距离; 已加入的群无距离, distance = -1)
public class SearchChild {

	private String id;
	private String name;
	private String desc;
	private double distance;
	private String pic;

	public SearchChild(String id, String name, String desc, double distance, String pic) {
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.distance = distance;
		this.pic = pic;
	}

	/**
	 * Takes pic before desc, the reverse of the main constructor, and forwards them in swapped
	 * order with distance -1.0.
	 */
	public SearchChild(String id, String name, String pic, String desc) {
		this(id, name, desc, -1.0, pic);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public double getDistance() {
		return distance;
	}

	public String getPic() {
		return pic;
	}
}
