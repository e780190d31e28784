package com.fentabex.pushclient.vas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.data.DataList;
import com.fentabex.pushclient.data.DataService;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.vas.callsms.CallSMSHistorySummary;
import com.fentabex.pushclient.vas.callsms.CallSMSNumber;
import com.fentabex.pushclient.vas.callsms.CallSMSService;
import com.fentabex.pushclient.vas.points.AccountPointHistorySummary;
import com.fentabex.pushclient.vas.points.AccountPointService;
import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;
import com.syvino.mobile.lang.IDispatchable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;
import standin.StandInServers.Account;

/** The call/SMS and account points services, called as a signed-in caller would, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VasTest {

	private AppHost host;

	/** What the services answered: msg, n1, n2, n3, o1, o2. */
	private final List<Object[]> heard = new CopyOnWriteArrayList<Object[]>();

	private final IDispatchable caller = (msg, n1, n2, n3, o1, o2, o3) -> {
		heard.add(new Object[] { msg, n1, n2, n3, o1, o2 });
		return 0;
	};


	private Object[] answer(int msg) throws Exception {
		host.until(() -> heard.stream().anyMatch(h -> (Integer) h[0] == msg));
		return heard.stream().filter(h -> (Integer) h[0] == msg).findFirst().get();
	}

	/** The summaries of a history store, as a screen would load them. */
	private List<Object> history(int category) throws Exception {
		List<Object> loaded = new CopyOnWriteArrayList<Object>();
		boolean[] answered = new boolean[1];
		((DataService) ApplicationContext.getAttribute("service.data")).load(category, (msg, n1, n2, n3, o1, o2, o3) -> {
			if (n1 == 102 || n1 == 103) {
				loaded.addAll(((DataList) o1).items);
				answered[0] = true;
			}
			return 0;
		});
		host.until(() -> answered[0]);
		return loaded;
	}

	/** Whether a call or SMS history holds an entry with this charge, which only the server's history gives. */
	private boolean charged(int category, String charge) {
		try {
			for (Object entry : history(category)) if (charge.equals(((CallSMSHistorySummary) entry).charge)) return true;
		} catch (Throwable e) {
			// not loaded yet
		}
		return false;
	}

	@Test
	public void smsCallsAndPointsWorkAgainstTheServer() throws Exception {
		StandInServers servers = AppHost.servers();
		host = new AppHost();
		SignInTest.signInNewUser(host, "caller@example.com");
		Account me = servers.accounts.get("caller@example.com");
		Account friend = servers.register("friend@example.com");
		CallSMSService calls = (CallSMSService) ApplicationContext.getAttribute(CallSMSService.CONTEXT);
		// the SMS/call URL keeps its own dyn flag beside the direct-call one, so the session id goes on it
		PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
		assertTrue(service.get_url(1160).endsWith("/sc?u=" + me.id + "&asid=" + service.stream.session_info.id));
		CallSMSNumber from = new CallSMSNumber("Me", "+15550001", false);
		CallSMSNumber bob = new CallSMSNumber("Bob", "+15550002", false);

		calls.request_send_sms(caller, 1, 0, from, bob, "hello Bob");
		assertEquals(0, answer(1)[2]);
		calls.request_make_call(caller, 2, 0, from, bob, "CID", false);
		assertEquals(0, answer(2)[2]);
		calls.request_make_dcall(caller, 3, 0, "HK", "+85212345678", from, bob, "CID", false);
		assertEquals(1, answer(3)[2]);
		calls.request_send_sms(caller, 4, 0, from, new CallSMSNumber("Nobody", "not-a-number", false), "hi");
		assertEquals(2, answer(4)[2]);
		assertEquals("The destination not-a-number is not a phone number.", answer(4)[5]);
		calls.request_check_sms(caller, 8, 0, from, bob, "checking");
		assertEquals(0, answer(8)[2]);
		calls.request_subscribe_callforward(caller, 9, 0);
		assertEquals(0, answer(9)[2]);
		assertEquals(3, me.calls.size());

		// with no answer by HTTP the request goes again on the stream, and the failure is logged down
		servers.callHttpDown = true;
		calls.request_send_sms(caller, 10, 0, from, bob, "on the stream");
		assertEquals(0, answer(10)[2]);
		assertEquals("caller@example.com couldn't get response through HTTP.", servers.logs.get(0));
		servers.callHttpDown = false;

		// the SMS's delivery report brings its history from the server, with its charge
		host.until(() -> charged(6, "0.10"));
		calls.request_history_sync(null, 0, 0);
		host.until(() -> charged(5, "0.50"));

		AccountPointService points = (AccountPointService) ApplicationContext.getAttribute(AccountPointService.CONTEXT);
		points.request_point_update(caller, 5, 0);
		assertEquals(100, answer(5)[2]);
		points.request_ctr(caller, 6, 0, "T", "friend@example.com", "30", "gift");
		assertEquals(0, answer(6)[2]);
		assertEquals(70, answer(6)[3]);
		assertEquals(130, friend.points);
		points.request_ctr(caller, 7, 0, "T", "friend@example.com", "500", "too much");
		assertEquals("Not enough points.", answer(7)[4]);

		servers.vas.transfer(friend, me, 5, "thanks");
		host.until(() -> me.points == 75);
		assertEquals(2, friend.pointHistory.size());

		// a charge (no receiver) is taken off; the history shows it as a subscription charge (4), and the
		// transfers out (2) and in (3) as such
		points.request_ctr(caller, 11, 0, "C", "", "20", "monthly");
		assertEquals(55, answer(11)[3]);
		host.until(() -> {
			try {
				return history(4).size() == 3;
			} catch (Throwable e) {
				return false;
			}
		});
		java.util.Map<Integer, Integer> amounts = new java.util.TreeMap<Integer, Integer>();
		for (Object entry : history(4)) amounts.put(((AccountPointHistorySummary) entry).i_type, ((AccountPointHistorySummary) entry).p);
		assertEquals("{2=-30, 3=5, 4=-20}", amounts.toString());
	}
}
