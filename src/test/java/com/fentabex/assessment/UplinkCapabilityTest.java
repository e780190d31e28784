package com.fentabex.assessment;

import static org.junit.Assert.assertEquals;

import com.fentabex.pushclient.android.io.AndroidSocketFactory;
import com.syvino.mobile.io.ISocketFactory;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** The uplink test, started and run as its user would: it connects to the given address and reads the connection. */
public class UplinkCapabilityTest {

	@Test
	public void aRunTestConnectsAndFindsTheInputReadable() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			ISocketFactory.setFactory(new AndroidSocketFactory());
			UplinkCapability test = new UplinkCapability();
			test.setConnectionString(server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
			test.invoke(900001, 0x000A, 0, 0, null, null, null);
			test.invoke(900001, 0x0064, UplinkCapability.TEST_CASE_SYSTEM_IO_CAPABILITY_FORCE_CLOSE_IO, 0, null, null, null);
			server.accept().close();
			for (long end = System.currentTimeMillis() + 10000; DeviceCapability.SYSTEM_IO_CAPABILITY_AVAILABLE == 0 && System.currentTimeMillis() < end; ) Thread.sleep(20);
			assertEquals(1, DeviceCapability.SYSTEM_IO_CAPABILITY_AVAILABLE);
			test.invoke(900001, 0x000B, 0, 0, null, null, null);
		}
	}
}
