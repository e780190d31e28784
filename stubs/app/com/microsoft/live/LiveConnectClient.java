// Stand-in for the Windows Live sign-in service (a sign-in service is not rebuilt here): answers
// "me" with the signed-in account's profile (id, names from the address, locale, e-mails).
package com.microsoft.live;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveConnectClient {

	private final LiveConnectSession session;

	public LiveConnectClient(LiveConnectSession session) {
		this.session = session;
	}

	public LiveConnectSession getSession() {
		return session;
	}

	public void getAsync(String path, LiveOperationListener listener) {
		LiveOperation operation = new LiveOperation(path);
		try {
			if (!"me".equals(path)) throw new LiveOperationException("unknown path " + path);
			String account = session.getAccount();
			String[] names = account.substring(0, account.indexOf('@')).split("[._]", 2);
			JSONObject me = new JSONObject();
			me.put("id", Integer.toHexString(account.hashCode()));
			me.put("first_name", capitalize(names[0]));
			me.put("last_name", names.length > 1 ? capitalize(names[1]) : "");
			me.put("locale", "en_US");
			me.put("emails", new JSONObject().put("account", account).put("preferred", account));
			operation.result = me;
		} catch (JSONException | LiveOperationException | RuntimeException e) {
			listener.onError(e instanceof LiveOperationException ? (LiveOperationException) e
					: new LiveOperationException(String.valueOf(e.getMessage())), operation);
			return;
		}
		listener.onComplete(operation);
	}

	private static String capitalize(String name) {
		return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
