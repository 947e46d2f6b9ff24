/*
 * One programme in a channel's list for one day. The list parser stamps the channel id and date on
 * it, and the label and source address come from the XML.
 */
package com.fenlavan.entity;

/**
 * 频道某一天节目单中的一个节目
 */
public class TVEntityList {

	// 频道id
	String id;
	// 名称
	String label;
	// 节目播放列表地址
	String src;
	// 日期
	String date;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

}
