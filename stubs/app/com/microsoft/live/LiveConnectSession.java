// Stand-in for the Windows Live sign-in service (a sign-in service is not rebuilt here): a
// session for the account the sign-in screen signed in with, with tokens made on the device.
package com.microsoft.live;

import java.util.Date;
import java.util.UUID;

public class LiveConnectSession {

	private final String account;
	private final String accessToken = UUID.randomUUID().toString();
	private final String refreshToken = UUID.randomUUID().toString();
	private final String authenticationToken = UUID.randomUUID().toString();
	private final Date expiresIn = new Date(System.currentTimeMillis() + 3600 * 1000L);

	public LiveConnectSession(String account) {
		this.account = account;
	}

	public String getAccount() {
		return account;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public Date getExpiresIn() {
		return expiresIn;
	}
}
