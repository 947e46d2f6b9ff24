/*
 * Builds the channel list from m elements and supplies parse, the SAX driver that all three list
 * parsers share. parse feeds the stream to a new platform SAX parser, which calls the handler's
 * startElement. The caller's list fills as elements arrive, so a document that breaks midway
 * leaves the earlier entries in it.
 */
package com.fenlavan.utils;

import android.util.Log;

import com.fenlavan.entity.TVEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析频道列表 &lt;m label="…" list_src="…"/&gt;
 */
public class XmlSAXParser extends DefaultHandler {

	private ArrayList<TVEntity> tvEntities = new ArrayList<TVEntity>();

	/**
	 * 无法解析时返回null；数据流为null时抛出IllegalArgumentException
	 */
	public ArrayList<TVEntity> parser(InputStream in) {
		return parse(in, this) ? tvEntities : null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("m".equals(qName)) {
			TVEntity entity = new TVEntity();
			entity.setLabel(attributes.getValue("label"));
			entity.setList_src(attributes.getValue("list_src"));
			tvEntities.add(entity);
		}
	}

	static boolean parse(InputStream in, DefaultHandler handler) {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
			return true;
		} catch (SAXException | IOException | ParserConfigurationException e) {
			Log.e("XmlSAXParser", e.toString());
			return false;
		}
	}

}
