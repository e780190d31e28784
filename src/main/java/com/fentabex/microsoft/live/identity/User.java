package com.fentabex.microsoft.live.identity;

import org.json.JSONObject;

/**
 * The signed-in user as the Live "me" answer describes them.
 */
public class User {

	private final JSONObject me;

	public User(JSONObject me) {
		this.me = me;
	}

	public String getAccount() {
		JSONObject emails = me.optJSONObject("emails");
		return emails == null ? "" : emails.optString("account");
	}

	public String getLocale() {
		return me.optString("locale");
	}

	public String getFirstName() {
		return me.optString("first_name");
	}

	public String getLastName() {
		return me.optString("last_name");
	}

	public String getGender() {
		return me.optString("gender");
	}

	public String getBirthDay() {
		return me.optString("birth_day");
	}

	public String getBirthMonth() {
		return me.optString("birth_month");
	}

	public String getBirthYear() {
		return me.optString("birth_year");
	}

	public String toString() {
		return me.optString("id") + " " + getAccount();
	}
}
