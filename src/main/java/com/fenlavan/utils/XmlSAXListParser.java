/*
 * Collects one TVEntityList for each m element of a day's programme XML, stamping each with the id
 * and date given at construction. The shared XmlSAXParser.parse drives the SAX callbacks, and
 * parser hands back the collected list only when the whole document parsed.
 */
package com.fenlavan.utils;

import com.fenlavan.entity.TVEntityList;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析某频道某一天的节目单 &lt;m label="…" src="…"/&gt;
 */
public class XmlSAXListParser extends DefaultHandler {

	private String id;
	private String date;
	private ArrayList<TVEntityList> lists = new ArrayList<TVEntityList>();

	public XmlSAXListParser(String id, String date) {
		this.id = id;
		this.date = date;
	}

	/**
	 * 无法解析时返回null；数据流为null时抛出IllegalArgumentException
	 */
	public ArrayList<TVEntityList> parser(InputStream in) {
		return XmlSAXParser.parse(in, this) ? lists : null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("m".equals(qName)) {
			TVEntityList list = new TVEntityList();
			list.setId(id);
			list.setDate(date);
			// A missing attribute leaves the field null.
			list.setLabel(attributes.getValue("label"));
			list.setSrc(attributes.getValue("src"));
			lists.add(list);
		}
	}

}
