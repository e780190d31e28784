// Stand-in for the billing service (billing is not rebuilt here): it answers unpaid (0) for every
// user; only a test's own call to setPurchasedTime records a purchase.
package com.fentabex.ringemail.billing;

import java.util.HashMap;
import java.util.Map;

public class PurchaseHelper {

	private static final Map<String, Long> PURCHASES = new HashMap<String, Long>();

	/**
	 * When the user bought the ad-free version, in milliseconds; 0 when never.
	 */
	public static synchronized long getPurchasedTimeFromServer(String user) {
		Long time = PURCHASES.get(user);
		return time == null ? 0 : time;
	}

	public static synchronized void setPurchasedTime(String user, long time) {
		PURCHASES.put(user, time);
	}
}
