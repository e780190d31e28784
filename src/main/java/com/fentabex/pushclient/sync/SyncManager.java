/*
 * Runs sync tasks one at a time by routing requests through the shared "service.queue"
 * MessageQueue back into invoke. Callers queue a task with add_sync_task and trigger work with
 * start_sync. invoke then sorts the pending list, hands the first task to its handler and holds it
 * in running. running stays set until a matching finish message or a 900002 notice clears it. The
 * tasks list and the running field are the state that all of these message branches share.
 */
package com.fentabex.pushclient.sync;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.service.ServiceProvider;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.msmq.MessageQueue;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;

public class SyncManager implements ServiceProvider, IDispatchable {

	public static final int USER_ADD_TASK = 5100;
	public static final int USER_FINISH_TASK = 5101;
	public static final int USER_START_SYNC = 5200;
	
	FastList tasks = new FastList();
	SyncTask running;
	
	/**
	 * Registers this instance in ApplicationContext under the given name.
	 */
	public SyncManager(String name) {
		ApplicationContext.setAttribute(name, this);
	}
	
	public int add_sync_task(SyncTask task) {
		MessageQueue queue=(MessageQueue)ApplicationContext.getAttribute("service.queue");
		
		// The USER_ADD_TASK branch of invoke returns 0 when a task with the same id and direction
		// is already queued, and 1 otherwise, including when that task is already running.
		return queue.syncMessage(this, 90005, USER_ADD_TASK, 0, 0, task, null, null); 
	}

	public void add_outbound_sync_task(SyncTask task) {
		
	}
	
	public void start_sync() {
		MessageQueue queue=(MessageQueue)ApplicationContext.getAttribute("service.queue");
		
		queue.postMessage(this, 90005, USER_START_SYNC, 0, 0, null, null, null); 
	
	}
	
	public void update_configuration(DataMap map) {
		
	}
	
	public long service_idle(long timestamp) {
		return 0;
	}
	
	public void install(PushClientService service) {
		service.add_listener(this);
	}

	public int invoke(int msg_id, int wparam, int lparam, int arg,
					Object p1, Object p2, Object p3) {
		switch(msg_id) {
		case 90005:
			switch(wparam) {
			case USER_ADD_TASK:
			{
				
				SyncTask new_task=(SyncTask)p1;
				// do not add if task is already in the list
				
				if( running != null && running.id == new_task.id && running.direction == new_task.direction) return 1;
				
				for(int i=0; i<tasks.size(); i++) {
					SyncTask task=(SyncTask)tasks.elementAt(i);					
					if( task.id == new_task.id && task.direction == new_task.direction ) return 0;
				}
								
				tasks.addElement(p1);
				return 1;
			}				
			case USER_FINISH_TASK:
			{
				// task is finished
				SyncTask task=(SyncTask)p1;
				// Clears running only when id and direction match the finished task, so finishing
				// a task other than the running one leaves running set.
				if( running != null && running.id == task.id && running.direction == task.direction ) running=null;
				// Starts the next task by calling invoke directly rather than posting a message;
				// START_SYNC does nothing while running is still set.
				if( tasks.size() > 0 ) invoke(msg_id, USER_START_SYNC, 0, 0, null, null, null);
			}
			break;				
			case USER_START_SYNC:
			{
				if( tasks.size() > 0 && running == null ) {
					// run sync
					tasks.sort();
					SyncTask task=(SyncTask)tasks.firstElement();
					// Setting manager lets SyncTask.finish post USER_FINISH_TASK back to this
					// manager.
					task.manager=this;
					running=task;
					tasks.removeElementAt(0);
					
					if( task.direction == SyncTask.INBOUND )
					task.handler.make_inbound_sync(task);
					else
					task.handler.make_outbound_sync(task);
				}
				break;
			}
			}
		
			break;
		case 900002:
			
			switch( wparam )
			{
				case 10008:
					// Drops the running task without notifying its handler and leaves queued tasks
					// in place.
					running=null;
					break;
				
				case 10009:
				{
					// service is failed...
					// distribute fail notice to handlers
					
					for(int i=0; i<tasks.size(); i++) {
						SyncTask task=(SyncTask)tasks.elementAt(i);
						
						if( task.direction == SyncTask.INBOUND ) { 
							task.handler.cancel_inbound_sync(task);
						} else {
							task.handler.cancel_outbound_sync(task);
						}
					}
					
					if(running!=null) {
						if( running.direction == SyncTask.INBOUND ) { 
							running.handler.cancel_inbound_sync(running);
						} else {
							running.handler.cancel_outbound_sync(running);
						}
					}
					
					// Runs after the cancel calls, so a later start_sync finds nothing to run.
					tasks.removeAllElements();
					running=null;
					
				}
				break;
			}

		
		}

		
		return 0;
	}

}
