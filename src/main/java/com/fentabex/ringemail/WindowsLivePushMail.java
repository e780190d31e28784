package com.fentabex.ringemail;

import android.app.Application;

import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;

/**
 * The application: holds the Live client and session of the signed-in user for the login screens.
 */
public class WindowsLivePushMail extends Application {

	private LiveConnectClient connectClient;

	private LiveConnectSession session;

	public LiveConnectClient getConnectClient() {
		return connectClient;
	}

	public void setConnectClient(LiveConnectClient connectClient) {
		this.connectClient = connectClient;
	}

	public LiveConnectSession getSession() {
		return session;
	}

	public void setSession(LiveConnectSession session) {
		this.session = session;
	}
}
