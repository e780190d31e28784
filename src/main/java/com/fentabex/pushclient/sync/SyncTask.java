/*
 * Describes one sync unit that SyncManager runs: its handler, id, direction and priority. finish
 * posts USER_FINISH_TASK to the manager that was set when the task started.
 */
package com.fentabex.pushclient.sync;

import com.fentabex.pushclient.ApplicationContext;
import com.syvino.mobile.lang.Comparable2;
import com.syvino.mobile.msmq.MessageQueue;

public class SyncTask implements Comparable2 {
	
	public static final int INBOUND = 1;
	public static final int OUTBOUND = 2;
	
	public SyncHandler handler;
	public int id;
	public int priority;
	public SyncManager manager;
	public int type;
	public int direction;
	
	public SyncTask(SyncHandler handler) {
		this.handler=handler;
	}
	
	public void finish() {
		MessageQueue queue=(MessageQueue)ApplicationContext.getAttribute("service.queue");
		
		queue.postMessage(manager, 90005, SyncManager.USER_FINISH_TASK, 0, 0, this, null, null); 
	}

	public int compareTo(Object o) {
		SyncTask task = (SyncTask)o; 
		
		// When sorted ascending, higher priority comes first: priorities 5 against 3 give -1, and
		// 3 against 5 give 1.
		return (priority == task.priority)?0:( (priority <= task.priority )?1:-1);
	}
	
	public String toString() {
		return ""+id;
	}

}
