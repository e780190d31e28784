package com.fentabex.pushclient.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

/** XmlParser's moves as the packet handlers make them. */
public class XmlParserTest {

	private static XmlParser parse(String xml) throws Exception {
		XmlParser parser = new XmlParser(new KXmlParser());
		parser.setInput(new ByteArrayInputStream(xml.getBytes("ISO-8859-1")), "ISO-8859-1");
		parser.next();
		return parser;
	}

	@Test
	public void readsALoginAnswerAsLoginHandlerDoes() throws Exception {
		XmlParser parser = parse("<login><r sid=\"S1\" code=\"1\" msg=\"V2VsY29tZQ==\" mea=\"7\" pc=\"5=1\">"
				+ "<murl dyn=\"1\">http://h/m</murl><fu sl=\"4\">http://h/u</fu></r></login>");
		parser.nextTag();
		assertEquals("S1", parser.getAttributeValue("sid", "0"));
		assertEquals("Welcome", parser.getAttributeValueBase64("msg"));
		assertNull(parser.getAttributeValueBase64("b64"));
		assertEquals(7, parser.getAttributeValue("mea", 5));
		assertEquals(5, parser.getAttributeValue("mua", 5));
		assertEquals(-1, parser.getAttributeValue("pc", -1));
		parser.nextTag();
		StringBuilder urls = new StringBuilder();
		while (parser.getEventType() == XmlPullParser.START_TAG) {
			urls.append(parser.getName()).append(parser.getAttributeValue("dyn", 0))
				.append(parser.getAttributeValue("sl", 0)).append('=').append(parser.nextText()).append(';');
			parser.nextTag();
		}
		assertEquals("murl10=http://h/m;fu04=http://h/u;", urls.toString());
		assertEquals("r", parser.getName());
	}

	@Test
	public void namedTextReadsMoveOnOnlyWhenTheElementMatches() throws Exception {
		XmlParser parser = parse("<item><id>A1</id><sender>Qm9i</sender><size>12</size><end/></item>");
		parser.nextTag();
		assertTrue(parser.requireStartTag("id"));
		assertEquals("", parser.getText("capt"));
		assertEquals("A1", parser.getText("id"));
		assertEquals(0, parser.getSize("id"));
		assertEquals("Bob", parser.getBase64Text("sender"));
		assertEquals(12, parser.getSize("size"));
		assertFalse(parser.requireStartTag("size"));
		assertTrue(parser.requireStartTag("end"));
	}
}
