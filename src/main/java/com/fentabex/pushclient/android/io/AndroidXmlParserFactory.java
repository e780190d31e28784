/*
 * Produces XML pull parsers through the standard XmlPullParserFactory lookup, creating a new
 * factory and a new parser on every request.
 */
package com.fentabex.pushclient.android.io;

import com.fentabex.pushclient.util.IXmlParserFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AndroidXmlParserFactory extends IXmlParserFactory {
	protected XmlPullParser newInstance() throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		return factory.newPullParser();
	}
}
