/*
 * Carries the playable address of one part, read from a link attribute.
 */
package com.fenlavan.entity;

/**
 * 节目的一个分段
 */
public class PlayList {

	// 视频地址
	String link;

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

}
