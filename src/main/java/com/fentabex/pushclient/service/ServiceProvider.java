/*
 * Contract for plug-ins that PushClientService configures, installs and polls for their next wake
 * time.
 */
package com.fentabex.pushclient.service;

import com.syvino.mobile.util.DataMap;

public interface ServiceProvider {
	public void update_configuration(DataMap config);
	public void install(PushClientService service);
	public long service_idle(long current_milliseconds);
}
