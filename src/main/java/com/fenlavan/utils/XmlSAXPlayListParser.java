/*
 * Collects the link of each m element as one PlayList part, using the shared XmlSAXParser.parse.
 */
package com.fenlavan.utils;

import com.fenlavan.entity.PlayList;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析节目的分段列表 &lt;m link="…"/&gt;
 */
public class XmlSAXPlayListParser extends DefaultHandler {

	private ArrayList<PlayList> playLists = new ArrayList<PlayList>();

	/**
	 * 无法解析时返回空列表，不返回null
	 */
	public ArrayList<PlayList> parser(InputStream in) {
		// The null check comes first, so no IllegalArgumentException reaches the caller. Clearing
		// drops parts read before a failure, so a cut-off document gives an empty list rather than
		// a partial one.
		if (in == null || !XmlSAXParser.parse(in, this)) {
			playLists.clear();
		}
		return playLists;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("m".equals(qName)) {
			PlayList playList = new PlayList();
			playList.setLink(attributes.getValue("link"));
			playLists.add(playList);
		}
	}

}
