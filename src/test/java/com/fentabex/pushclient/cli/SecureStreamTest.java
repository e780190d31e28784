package com.fentabex.pushclient.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentabex.pushclient.cli.io.InputStreamWithCounter2;
import com.fentabex.pushclient.cli.io.SecureBlockInputStream2;
import com.fentabex.pushclient.cli.io.SecureBlockOutputStream;
import com.fentabex.pushclient.cli.secure.DiffieHellmanKeyExchange;
import com.fentabex.pushclient.xml.KXmlParser;
import com.fentabex.pushclient.xml.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.bouncycastle.crypto2.KeyParameter;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

/** The handshake's key agreement and the encrypted block framing both ways. */
public class SecureStreamTest {

	private static KeyParameter[] agree() {
		DiffieHellmanKeyExchange client = new DiffieHellmanKeyExchange("alice@example.com");
		DiffieHellmanKeyExchange server = new DiffieHellmanKeyExchange("alice@example.com");
		String[] a = client.init();
		String[] b = server.init();
		return new KeyParameter[] { client.makeSecret(b[0], b[1], b[2]), server.makeSecret(a[0], a[1], a[2]) };
	}

	@Test
	public void clientAndServerAgreeOnTheKeyAndAPacketComesBackWhole() throws Exception {
		KeyParameter[] keys = agree();
		assertEquals(16, keys[0].getKey().length);
		assertTrue(Arrays.equals(keys[0].getKey(), keys[1].getKey()));

		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		String packet = "<up sid=\"7\"><alert type=\"mail\"><set push=\"1\" max=\"10\"/></alert></up>";
		new SecureBlockOutputStream(new Uplink(1), wire, null, keys[0]).write(packet.getBytes("UTF-8"));
		String line = wire.toString("UTF-8");
		assertTrue(line, line.startsWith("<x>") && line.endsWith("</x> \n"));

		// the server's side of the same key reads the block back
		String block = line.substring(3, line.length() - 6) + "\n";
		assertEquals(packet, readAll(block, keys[1]));
	}

	@Test
	public void aServerBlockLineTurnsBackIntoTheXmlThroughTheLineReader() throws Exception {
		KeyParameter[] keys = agree();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		String xml = "<pushmsg><item type=\"mail\"/></pushmsg>";
		new SecureBlockOutputStream(new Uplink(1), wire, null, keys[1]).write(xml.getBytes("ISO-8859-1"));
		String line = wire.toString("UTF-8");
		String block = line.substring(3, line.length() - 6) + "\n";

		Uplink uplink = new Uplink(2);
		SecureBlockInputStream2 in = new SecureBlockInputStream2(uplink,
				new InputStreamWithCounter2(new ByteArrayInputStream((block + block).getBytes("ISO-8859-1")), uplink), null, keys[0]);
		XmlParser parser = new XmlParser(new KXmlParser());
		parser.setInput(in, "ISO-8859-1");
		for (int i = 0; i < 2; i++) {
			assertEquals(XmlPullParser.START_TAG, parser.nextTag());
			assertEquals("pushmsg", parser.getName());
			assertEquals(1, parser.getDepth());
			parser.nextTag();
			assertEquals("mail", parser.getAttributeValue("type", ""));
			parser.nextTag();
			parser.nextTag();
		}
		assertEquals(xml.length() * 2, uplink.xml_in_count);
	}

	private static String readAll(String block, KeyParameter key) throws Exception {
		Uplink uplink = new Uplink(3);
		SecureBlockInputStream2 in = new SecureBlockInputStream2(uplink, new ByteArrayInputStream(block.getBytes("ISO-8859-1")), null, key);
		byte[] buffer = new byte[4096];
		int n = in.read(buffer, 0, buffer.length);
		return new String(buffer, 0, n, "UTF-8");
	}
}
