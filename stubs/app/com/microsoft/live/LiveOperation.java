// Stand-in for the Windows Live sign-in service: the answer of one call.
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {

	private final String path;
	JSONObject result;

	LiveOperation(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public JSONObject getResult() {
		return result;
	}
}
