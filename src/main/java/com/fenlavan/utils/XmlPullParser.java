/*
 * Scans an XML programme index for the first m element whose label attribute is the requested
 * date, and returns that element's list_src attribute. Returns null when nothing matches or the
 * XML cannot be read.
 */
package com.fenlavan.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The class name shadows org.xmlpull's XmlPullParser, which is why the library type and its
 * constants are written out in full.
 */
public class XmlPullParser {

	/**
	 * 根据时间取出节目单对应的list_src
	 * 
	 * @param inputStream
	 * @param date
	 * @return
	 */
	public String parser(InputStream inputStream, String date) {
		String url = null;
		try {

			// Both the requested date and each label are parsed with this pattern, so matching
			// compares calendar days, not text; a label with leading zeros equals one without.
			SimpleDateFormat df = new SimpleDateFormat("yyyy/M/d");// 设置日期格式

			// 由XmlPullParserFactory创建一个XmlPullParser实例
			org.xmlpull.v1.XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();

			// 设置输入流 并指明编码方式
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();

			while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
				try {
					switch (eventType) {
					// 判断当前事件是否为标签元素开始事件
					case org.xmlpull.v1.XmlPullParser.START_TAG:
						if ("m".equals(parser.getName())) {
							String time = parser.getAttributeValue(null, "label");
							System.out.println("time:" + time + " ----  date:" + date);

							Date date1 = df.parse(date);
							Date date2 = df.parse(time);
							if (date1.equals(date2)) {
								url = parser.getAttributeValue(null, "list_src");
								return url;
							}
						}
						break;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return url;
	}

}
