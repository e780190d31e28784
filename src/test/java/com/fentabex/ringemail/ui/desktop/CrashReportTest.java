package com.fentabex.ringemail.ui.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;
import com.fentabex.ringemail.ui.laac.CustomExceptionHandler;
import com.fentabex.ringemail.ui.laac.Tracer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

/** An uncaught exception is reported to the crash server before the process ends; a log line goes down by GET. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void anUncaughtExceptionsReportReachesTheServer() throws Exception {
		StandInServers servers = AppHost.servers();
		AppHost host = new AppHost();
		SignInTest.signInNewUser(host, "crasher@example.com");
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CustomExceptionHandler);

		CustomExceptionHandler.putMessage("---- Entering Folder Activity ----");
		IllegalStateException boom = new IllegalStateException("boom");
		handler.uncaughtException(Thread.currentThread(), boom);
		assertEquals(1, servers.crashReports.size());
		Map<String, Object> report = servers.crashReports.get(0);
		assertEquals("RingEmail-WL", report.get("appkey"));
		assertEquals("1.00.98", report.get("version"));
		assertTrue(((String) report.get("stacktrace")).startsWith("java.lang.IllegalStateException: boom"));
		assertTrue(((String) report.get("message")).contains("Entering Folder Activity"));
		assertEquals(boom, AppHost.uncaught.get(0));

		Tracer.logDownToServer("no answer through HTTP");
		assertEquals("no answer through HTTP", servers.logs.get(0));
	}
}
