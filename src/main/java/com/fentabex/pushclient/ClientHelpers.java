/*
 * Resets the client's stored data by looking up six shared services by name in the
 * ApplicationContext attribute table and telling each to delete or reset its contents, one after
 * another in a fixed order. If any name has no registered object, the call throws at that point
 * and the services after it keep their data.
 */
package com.fentabex.pushclient;

import com.fentabex.pushclient.data.DataService;
import com.fentabex.pushclient.locator.RecipientLocator;
import com.fentabex.pushclient.pim.PIMLocator;
import com.fentabex.pushclient.push.PushItemService;
import com.fentabex.pushclient.vas.callsms.CallSMSService;
import com.fentabex.pushclient.vas.points.AccountPointService;

public class ClientHelpers {

	/**
	 * wipes out all customer data or resets everything
	 */
	public static void erase_profile()
	{
		PushItemService service = (PushItemService)ApplicationContext.getAttribute(CNames.SERVICE_PUSH);
		service.delete_all();
		
		PIMLocator locator_pim = (PIMLocator)ApplicationContext.getAttribute("locator.pim");
		locator_pim.delete_all();
		
		
		RecipientLocator locator = (RecipientLocator)ApplicationContext.getAttribute("locator.recipient");
		locator.delete_all();
		
		DataService ds = (DataService)ApplicationContext.getAttribute(CNames.SERVICE_DATA);
		ds.delete_all();
		
		// Three of these keys are literal strings rather than CNames constants.
		AccountPointService aps=(AccountPointService)ApplicationContext.getAttribute("handler.account_point");
		aps.reset();		
		
		CallSMSService s = (CallSMSService)ApplicationContext.getAttribute("handler.callsms");
		s.clear();
	}
}
