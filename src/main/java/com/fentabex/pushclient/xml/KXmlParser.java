package com.fentabex.pushclient.xml;

/**
 * The pull parser the push client reads its streams with.
 */
public class KXmlParser extends org.kxml2.io.KXmlParser {

	public KXmlParser() {
		super();
	}
}
