package com.fentabex.pushclient.xml;

import com.syvino.mobile.codec.Base64;
import com.syvino.mobile.lang.System2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Wraps an XmlPullParser with defaulted attribute reads and "read this element if it is the one
 * named, then move on" text reads.
 */
public class XmlParser {

	private final XmlPullParser parser;

	public XmlParser(XmlPullParser parser) {
		this.parser = parser;
	}

	public void setInput(InputStream in, String encoding) throws XmlPullParserException {
		parser.setInput(in, encoding);
	}

	public int next() throws XmlPullParserException, IOException {
		return parser.next();
	}

	public int nextTag() throws XmlPullParserException, IOException {
		return parser.nextTag();
	}

	public String nextText() throws XmlPullParserException, IOException {
		return parser.nextText();
	}

	public int getEventType() throws XmlPullParserException {
		return parser.getEventType();
	}

	public String getName() {
		return parser.getName();
	}

	public int getDepth() {
		return parser.getDepth();
	}

	public String getAttributeValue(String name, String def) {
		String value = parser.getAttributeValue(null, name);
		return value == null ? def : value;
	}

	public int getAttributeValue(String name, int def) {
		return System2.parseInt(parser.getAttributeValue(null, name), def);
	}

	/**
	 * The attribute decoded from Base64 as UTF-8 text; null when absent or not Base64.
	 */
	public String getAttributeValueBase64(String name) {
		String value = parser.getAttributeValue(null, name);
		return value == null ? null : decode(value);
	}

	/**
	 * The current element's text when it is the element named, after which the parser moves to the
	 * next tag; "" without moving otherwise.
	 */
	public String getText(String tag) throws XmlPullParserException, IOException {
		if (!requireStartTag(tag)) return "";
		String text = parser.nextText();
		parser.nextTag();
		return text;
	}

	public String getBase64Text(String tag) throws XmlPullParserException, IOException {
		String text = decode(getText(tag));
		return text == null ? "" : text;
	}

	public int getSize(String tag) throws XmlPullParserException, IOException {
		return System2.parseInt(getText(tag), 0);
	}

	public boolean requireStartTag(String tag) throws XmlPullParserException {
		return parser.getEventType() == XmlPullParser.START_TAG && tag.equals(parser.getName());
	}

	private static String decode(String value) {
		try {
			return System2.createString(Base64.decode(value), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}
}
