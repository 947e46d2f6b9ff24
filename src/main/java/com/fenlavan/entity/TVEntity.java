/*
 * Plain holder for a channel category: its label, list source and table id, all kept as strings.
 */
package com.fenlavan.entity;

/**
 * 直播频道大类
 * 
 * 
 */
public class TVEntity {

	// 名称
	String label;
	// 链接地址
	String list_src;
	// 表id
	String id;

	/**
	 * Holds tv_back's _id as text; LiveclsAdapter parses it as an integer.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getList_src() {
		return list_src;
	}

	public void setList_src(String list_src) {
		this.list_src = list_src;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
