/*
 * Holds a title and a list of SearchChild entries for one search group; both constructors leave
 * the list non-null, but setChilds stores whatever it is given, including null.
 */
package com.zendera.powerbeats.lyuck.test;

import java.util.ArrayList;
import java.util.List;

public class SearchGroup {
	
	private String title;
	private List<SearchChild> childs;
	
	public SearchGroup(){
		this.childs = new ArrayList<SearchChild>();
	}
	
	public SearchGroup(String title, List<SearchChild> childs){
		this.title = title;
		this.childs = childs == null ? new ArrayList<SearchChild>() : childs;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<SearchChild> getChilds() {
		return childs;
	}

	public void setChilds(List<SearchChild> childs) {
		this.childs = childs;
	}
	
}
