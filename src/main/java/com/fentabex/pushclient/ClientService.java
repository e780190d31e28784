package com.fentabex.pushclient;

import com.syvino.mobile.lang.Dispatchables;
import com.syvino.mobile.lang.IDispatchable;

/**
 * this is for dispatchables
 *
 */
public class ClientService implements IDispatchable {
	/**
	 * notification services
	 */
	public Dispatchables dispatchables=new Dispatchables();
	
	/**
	 * constructor
	 */
	public ClientService()
	{
		// Registering in the constructor makes the newest instance the one found under
		// SERVICE_DISPATCHER.
		ApplicationContext.setAttribute(CNames.SERVICE_DISPATCHER, this);
	}

	/**
	 * forwards event 900002 to the registered dispatchables, ignores the rest
	 */
	@Override
	public int invoke(int evt, int p1, int p2, int p3, Object o1, Object o2, Object o3) {
		switch(evt)
		{
			case 900002:
			{
				// Only event 900002 is forwarded; every other event is dropped and all calls
				// return 0 regardless of listener results.
				dispatchables.invoke(900002, p1, p2, p3, o1, o2, o3);
				break;
			}
		}
		return 0;
	}
}
