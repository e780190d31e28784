/*
 * Runs every data operation for numbered categories through a shared message queue, so the work
 * happens inside invoke when the queue dispatches it. The public request methods only post, send
 * or sync a message with status 900001 and a USER_* code. The category goes in arg1, a flag or
 * location in arg2 and payloads in o1/o2. invoke unpacks each message and drives the DataLocator,
 * which loads lists, stores items and keeps change lists. Most mutating handlers bracket their
 * work with locator.add_ref and locator.release on the category and commit before releasing. The
 * constructor needs the "service.queue" and "app.serv" context attributes to be set first, and it
 * registers this instance under CONTEXT.
 */
package com.fentabex.pushclient.data;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.service.ServiceProvider;
import com.syvino.mobile.lang.ApplicationException;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.msmq.Message;
import com.syvino.mobile.msmq.MessageQueue;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.FastMap;
import com.syvino.mobile.util.Persistable2;

import java.io.IOException;

import l.Log;

public class DataService implements ServiceProvider, IDispatchable{

	public static final String CONTEXT = "service.data";
	public static final int USER_LIST = 50002;
	public static final int USER_LIST_CHANGES = 40001;
	public static final int USER_GET_ITEM_DIRECT = 40002;
	public static final int USER_ADD_ITEM = 51001;
	public static final int USER_GET_ITEM = 51002;
	public static final int USER_DELETE_ITEM = 51003;
	public static final int USER_UPDATE_SUMMARY = 51004;
	public static final int USER_UPDATE_ITEM = 51005;
	public static final int USER_MOVE_ITEM = 51006;
	public static final int USER_MOVE_ITEMS = 51007;
	public static final int USER_DELETE_ITEMS = 51008;
	public static final int USER_UPDATE_BOTH = 51009;
	public static final int USER_ADD_ITEMS = 52001;
	public static final int USER_ADD_ITEM_FINISHED = 61008;
	public static final int USER_ADD_REF = 70003;
	public static final int USER_RELEASE = 70002;
	public static final int USER_REMOVE_CHANGES = 40003;
	public static final int USER_DELETE_ALL = 71008;
	/**
	 * Category-to-DataProcessor table, filled by install(int, DataProcessor) with the category as
	 * the key.
	 */
	public FastMap processors;
	public DataLocator locator = new DataLocator();
	protected MessageQueue queue;
	
	public DataService() {
	    locator.init(this);
		processors = new FastMap();
		// Every request method posts to this queue, so the queue must be registered in
		// ApplicationContext before any DataService is built.
		queue = (MessageQueue)ApplicationContext.getAttribute("service.queue");
		ApplicationContext.setAttribute(CONTEXT, this);
		
		// The "app.serv" attribute must hold a PushClientService; install(this) hands this
		// instance to it as a ServiceProvider.
		PushClientService service = (PushClientService)ApplicationContext.getAttribute("app.serv");
		service.install(this);	
	}
	
	public void install(int category, DataProcessor dp){
		processors.set(category, dp);
	}
	
	/**
	 * Asynchronous; dispatch travels as o1 and the USER_LIST handler passes it to locator.load, so
	 * results reach the caller through that dispatchable rather than a return value.
	 */
	public void load(int category, IDispatchable dispatch){
		queue.postMessage(this, 900001, USER_LIST, category, 0, dispatch, null, null);
	}
	
	public void add_ref(int category) {
		queue.postMessage(this, 900001, USER_ADD_REF, category, 0, null, null, null);

	}
	
	public void release(int category) {
		queue.postMessage(this, 900001, USER_RELEASE, category, 0, null, null, null);
	}
	
	/**
	 * arg2 = 1 makes the USER_ADD_REF and USER_RELEASE handlers count references on the category's
	 * changes list instead of its data list, which uses arg2 = 0.
	 */
	public void add_ref_changes(int category) {
		queue.postMessage(this, 900001, USER_ADD_REF, category, 1, null, null, null);

	}
	
	public void release_changes(int category) {
		queue.postMessage(this, 900001, USER_RELEASE, category, 1, null, null, null);
	}
	
	public ChangesList load_changes(int category) {
		Message msg = new Message(this, 900001, USER_LIST_CHANGES, category, 0, null, null, null);
		// The USER_LIST_CHANGES handler stores the loaded ChangesList into the current message's
		// o1, which is read back here once sendMessage returns.
		queue.sendMessage(msg);
		return (ChangesList)msg.o1;
	}
	
	public void remove_changes(int category, FastList items) {
		// Each element's hashCode is used as the key to delete from the changes list, so elements
		// must hash like the unique_id each token was stored under.
		queue.postMessage(this, 900001, USER_REMOVE_CHANGES, category, 0, items, null, null);
	}

	
	public void add(int category, Persistable2 items, DataItem new_item){
		queue.postMessage(this, 900001, USER_ADD_ITEM, category, 0, new_item, items, null);
	}
	
	public void add(int category, DataItem new_item){
		// new_item must carry the keys the handler reads as event type (990099001) and uid
		// (990099002); the event type selects add, update or delete.
		queue.postMessage(this, 900001, USER_ADD_ITEM, category, 0, new_item, null, null);
	}
	
	//list of DataItem
	public void notify(int category, FastList items){
		// The whole list is handled as one batch, with a single onCommit, commit and event 10201
		// at the end.
		queue.postMessage(this, 900001, USER_ADD_ITEMS, category, 0, items, null, null);
	}
	
	public void finish(int category){
		queue.postMessage(this, 900001, USER_ADD_ITEM_FINISHED, category, 0, null, null, null);
	}
	
	public void get(int category, DataSummary summary, DataItem item){
		// Unlike the posting methods, the getters use syncMessage; the handler fills item through
		// locator.get.
		queue.syncMessage(this, 900001, USER_GET_ITEM, category, 0, summary, item, null);
	}
	
	public void get(int category, int location, DataItem item){
		// The location rides in arg2 and item in o2; o1 stays null.
		queue.syncMessage(this, 900001, USER_GET_ITEM_DIRECT, category, location, null, item, null);
	}
	
	public void update(int category, DataSummary summary){
		queue.syncMessage(this, 900001, USER_UPDATE_SUMMARY, category, 0, summary, null, null);
	}
	
	public void update(int category, DataItem item) {
		queue.syncMessage(this, 900001, USER_UPDATE_ITEM, category, 0, item, null, null);
	}
	
	public void update(int category, DataSummary summary, DataItem item) {
		queue.syncMessage(this, 900001, USER_UPDATE_BOTH, category, 0, summary, item, null);
	}

	public void delete(int category, DataSummary items){
		queue.syncMessage(this, 900001, USER_DELETE_ITEM, category, 0, items, null, null);
	}
	
	public void delete(int category, FastList items){
		queue.syncMessage(this, 900001, USER_DELETE_ITEMS, category, 0, items, null, null);
	}
	
	public void delete_all() {
		// Category and arg2 are 0 because the handler ignores them and clears the whole locator.
		queue.syncMessage(this, 900001, USER_DELETE_ALL, 0, 0, null, null, null);
	}
	
	@Override
	public void update_configuration(DataMap configuration) {
		
	}
	
	@Override
	public void install(PushClientService service) {
		
	}
	
	@Override
	public long service_idle(long timed) {
		return Long.MAX_VALUE;
	}
	
	@Override
	public int invoke(int status, int msg, int arg1, int arg2, Object o1, Object o2, Object o3) {
		// Only status 900001 is handled; any other status falls through to default and returns 0.
		switch(status){
		
	  	case 900001:
	  		// A runtime failure in a handler jumps to the outer catch, so that handler's later
	  		// commit, release and fire_event calls do not run.
	  		try {
	  			switch(msg) {
	  			case USER_REMOVE_CHANGES:
	  				{
	  					int category = arg1;
	  					FastList delete_list = (FastList)o1;
	  					// Deletes every listed key from the loaded changes list, then
	  					// commit_changes persists the shrunken list once.
	  					ChangesList list = locator.load_changes(category);
	  					for(int i=0;i < delete_list.size();i++) {
	  						Persistable2 item = (Persistable2)delete_list.elementAt(i);
	  						list.items.delete(item.hashCode());
	  					}
	  					locator.commit_changes(category);
	  				}
	  				break;
	  			case USER_LIST_CHANGES:
	  				{
	  					int category = arg1;
	  					Message current_message = queue.getCurrentMessage();
	  					// Hands the result back to load_changes, which reads o1 off the same
	  					// Message object.
	  					current_message.o1 = locator.load_changes(category);
	  				}
	  				break;
	  			case USER_LIST:
	  				{
	  					int category = arg1;
	  					locator.load(category, (IDispatchable)o1);
	  				}
	  				break;
	  			case USER_ADD_REF:
	  				{
	  					int category = arg1;
	  					if (arg2 == 1) {
	  						locator.add_ref_changes(category);
	  					}
	  					else {
	  						locator.add_ref(category);
	  					}
	  				}
	  				break;
	  			case USER_RELEASE:
	  				{
	  					int category = arg1;
	  					if (arg2 == 1) {
	  						locator.release_changes(category);
	  					}
	  					else {
	  						locator.release(category);
	  					}
	  				}
	  				break;
	  			case USER_ADD_ITEM:
	  				{
	  					int category = arg1;
	  					// Pinned before loading and released at the end; IOException is caught
	  					// inside, so those paths still reach the commit, release and event below.
	  					locator.add_ref(category);
	  					DataList list = locator.load(category, null);
	  					DataSummary orignal = null;
	  					try {
		  					DataItem new_item = (DataItem)o1;
		  					// A missing event type reads as 0, which matches no case, so the item
		  					// is skipped but commit, release and event 10200 still run with
		  					// orignal null.
		  					int event_type = new_item.get(990099001, 0);
		  					// Used only in cases 2 and 3, where its hashCode is the key into
		  					// list.maps.
		  					Persistable2 uid = (Persistable2)new_item.get(990099002);
		  					switch(event_type) {
		  					// addition
		  					case 1:
		  						// The processor supplies an empty summary of the category's
		  						// subtype, which create fills from the incoming item and the list
		  						// id.
		  						orignal = list.processor.create(category);
		  						orignal.create(list.list_id, new_item);
		  						list.add(orignal);
		  						// The marker keys are stripped before the item is handed to
		  						// locator.add; without save_data the summary lives only in the
		  						// list.
		  						if (list.processor.save_data(category)) {
		  							new_item.delete(990099001);
		  							new_item.delete(990099002);
		  							locator.add(category, orignal, new_item);
		  						}
		  						//add to changes list
		  						if (list.processor.support_change_token(category)) {
		  							ChangesList changes_list = locator.load_changes(category);
		  							// The token type equals the event type (1 add, 2 update, 3
		  							// delete) and is keyed by the hash of unique_id, the same key
		  							// remove_changes deletes by.
		  							ChangeToken change_token = new ChangeToken(orignal.unique_id, 1, orignal.data_sid);
		  							list.processor.add(category, orignal, change_token);
		  							changes_list.items.set(change_token.unique_id.hashCode(), change_token);
		  							locator.commit_changes(category);
		  						}
		  						break;
		  					// update, or addition when no summary with this id exists
		  					case 2:
		  						{
			  						orignal = list.processor.create(category);
			  						orignal.create(list.list_id, new_item);
			  						boolean added_new = true;
			  						// An existing summary with the same uid turns this into an
			  						// in-place update; otherwise it falls back to an addition.
			  						DataSummary hit = (DataSummary) list.maps.get(uid.hashCode());
		  							if (hit != null) {
			  							added_new = false;
				  						// The existing data_sid is copied first so the DataMap
				  						// round trip below leaves hit's data_sid unchanged.
				  						orignal.data_sid = hit.data_sid;

				  						DataMap map = new DataMap();
				  						// Copies the fresh summary's persisted fields into hit
				  						// itself, so the list keeps holding the same summary
				  						// object.
				  						orignal.writeObject(map);
				  						hit.readObject(map);
		  								if (list.processor.save_data(category)) {
		  									new_item.set(65534, hit.data_sid);
			  								new_item.summary = orignal;
					  						//category, data_sid, item must have set appropriate data
			  								new_item.delete(990099001);
				  							new_item.delete(990099002);
			  								locator.update(category, new_item);
		  								}
						  					
			  						// This token block sits inside the hit branch, so an update
			  						// that falls back to an addition records no change token.
			  						if (list.processor.support_change_token(category)) {
			  							ChangesList changes_list = locator.load_changes(category);
			  							ChangeToken change_token = new ChangeToken(orignal.unique_id, 2, orignal.data_sid);
			  							list.processor.update(category, orignal, change_token);										
			  							changes_list.items.set(change_token.unique_id.hashCode(), change_token);
			  							locator.commit_changes(category);
			  						}		  								
			  					}
			  					if (added_new) {		  							
			  						list.add(orignal);
			  						if (list.processor.save_data(category)) {
					  					new_item.delete(990099001);
		  								new_item.delete(990099002);
			  							locator.add(category, orignal, new_item);
			  						}		  								
	  							}
		  						}
		  						break;
		  					// deletion
		  					case 3:
		  					{
		  						// delete data
		  						DataSummary hit = (DataSummary) list.maps.get(uid.hashCode());
	  							if (hit != null) {
	  									// The stored copy is removed before the list entry; the
	  									// token keeps hit's data_sid because hit is still in hand.
	  									if (list.processor.save_data(category)) {
	  										locator.remove(category, hit);
	  									}
		  							list.remove(hit);
			  						if (list.processor.support_change_token(category)) {
			  							ChangesList changes_list = locator.load_changes(category);
			  							ChangeToken change_token = new ChangeToken(hit.unique_id, 3, hit.data_sid);
			  							list.processor.delete(category, hit, change_token);										
			  							changes_list.items.set(change_token.unique_id.hashCode(), change_token);
			  							locator.commit_changes(category);
			  						}
	  							}
		  					}
		  					break;
		  					}							
	  					} catch ( IOException ex ){
		  					if (Log.is_trace("data.service")) {
		  						Log.trace("data.service", "add items exception : "+ex.getMessage()+" "+ex);
		  					}  		
	  					}
	  					// For a deletion orignal stays null, so event 10200 then carries null, as
	  					// it does for an unknown event type.
	  					locator.commit(category);
	  					locator.release(category);
	  					list.fire_event(10200, orignal);
	  				}
	  				break;
	  			case USER_GET_ITEM:
	  				{
	  					int category = arg1;
	  					DataSummary summary = (DataSummary)o1;
	  					DataItem item = (DataItem)o2;
	  					locator.get(category, summary, item);
	  				}
	  				break;
	  			case USER_GET_ITEM_DIRECT:
	  				{
	  					int category = arg1;
	  					int location = arg2;
	  					DataItem item = (DataItem)o2;
	  					locator.get(category, location, item);
	  				}
	  				break;
	  			case USER_DELETE_ITEM:
	  				{
	  					int category = arg1;
	  					DataSummary summary = (DataSummary)o1;
	  					locator.add_ref(category);
	  					DataList list = locator.load(category, null);
	  					if (list.processor.save_data(category)) {
	  						locator.remove(category, summary);
	  					}
	  					if (list.processor.support_change_token(category)) {
	  						ChangesList changes_list = locator.load_changes(category);
	  						// No lookup happens here, so the token carries -1L instead of a stored
	  						// data_sid.
	  						ChangeToken change_token = new ChangeToken(summary.unique_id, 3, -1L);
	  						list.processor.delete(category, summary, change_token);										
	  						changes_list.items.set(change_token.unique_id.hashCode(), change_token);
	  						locator.commit_changes(category);
	  					}
	  					list.remove(summary);
	  					locator.commit(category);
	  					locator.release(category);
	  					list.fire_event(10202, summary);
	  				}
	  				break;
	  			case USER_UPDATE_SUMMARY:
	  				{
	  					int category = arg1;
	  					DataSummary summary = (DataSummary)o1;
	  					locator.add_ref(category);
	  					// The summary is only passed along with event 10203; the handler writes
	  					// nothing into it.
	  					DataList list = locator.load(category, null);
	  					locator.commit(category);
	  					locator.release(category);
	  					list.fire_event(10203, summary);
	  				}
	  				break;
	  			case USER_UPDATE_ITEM:
	  				{
	  					int category = arg1;
	  					DataItem item = (DataItem)o1;
	  					locator.update(category, item);
	  				}
	  				break;
	  			case USER_UPDATE_BOTH:
	  				{
	  					int category = arg1;
	  					DataSummary old_sum = (DataSummary)o1;
	  					// The old summary's uid is forced onto new_sum, so the lookup and token
	  					// use the old id whatever the item holds.
	  					Persistable2 uid = old_sum.unique_id;
	  					DataItem item = (DataItem)o2;
	  					
	  					locator.add_ref(category);
	  					DataList list = locator.load(category, null);
	  					DataSummary new_sum = list.processor.create(category);
	  					new_sum.create(list.list_id, item);
	  					new_sum.unique_id = uid;
	  					DataSummary summary = (DataSummary) list.maps.get(uid.hashCode());
	  					
	  					// When no summary matches, nothing is stored, no token is made, and this
	  					// handler fires no event in either case.
	  					if (summary != null) {
	  						new_sum.data_sid = summary.data_sid;

	  						// A DataItem serves as the transfer map here; writeObject takes a
	  						// DataMap, so DataItem must be one.
	  						DataItem map = new DataItem();
	  						new_sum.writeObject(map);
	  						summary.readObject(map);
	  						item.set(65534, summary.data_sid);
	  						item.summary = new_sum;
  							item.delete(990099001);
  							item.delete(990099002);
	  						locator.update(category, item);
	  						
	  						if (list.processor.support_change_token(category)) {
	  							ChangesList changes_list = locator.load_changes(category);
	  							ChangeToken change_token = new ChangeToken(new_sum.unique_id, 2, new_sum.data_sid);
	  							list.processor.update(category, new_sum, change_token);										
	  							changes_list.items.set(change_token.unique_id.hashCode(), change_token);
	  							locator.commit_changes(category);
	  						}
	  					}
	  					
	  					locator.commit(category);
	  					locator.release(category);
	  				}
	  				break;
	  			case USER_DELETE_ALL:
	  				{
	  					locator.clear();
	  				}
	  				break;
	  			case USER_DELETE_ITEMS:
	  				{
	  					FastList items = (FastList)o1;
	  					int category = arg1;
	  					locator.add_ref(category);
	  					DataList list = locator.load(category, null);
	  					// Identity test: when the caller passes the list's own items, per-element
	  					// removal is skipped and list.reset clears everything instead.
	  					boolean reset = items == list.items; 
	  					DataSummary summary = null;
	  					// After the loop summary holds the last element, or null for an empty
	  					// list, and that is what event 10201 carries.
	  					for(int i =0; i < items.size();i++) {
	  						summary = (DataSummary)items.elementAt(i);
	  						if (!reset) {
	  							list.remove(summary);
	  						}
	  					}
	  					if (reset) {
	  						// A reset drops the processor's data only when change tokens are
	  						// supported and save_data holds; commit_changes runs whenever tokens
	  						// are supported.
	  						if (list.processor.support_change_token(category)) {
	  							if (list.processor.save_data(category)) {
		  							list.processor.delete(category);
	  							}
	  	  						locator.commit_changes(category);
	  	  					}
	  						list.reset();
	  					}
	  					if (list.processor.save_data(category)) {
		  					locator.remove(category, items);
	  					}
	  					locator.commit(category);
	  					locator.release(category);
	  					list.fire_event(10201, summary);
	  				}
	  				break;
	  			case USER_ADD_ITEMS: 
	  				{
	  					FastList items = (FastList)o1;
	  					int category = arg1;
	  					locator.add_ref(category);
	  					DataList list = locator.load(category, null);
	  					DataSummary orignal = null;
	  					int total_add = 0;
	  					int total_update = 0;
	  					int total_delete = 0;
	  					// Each item has its own try, so an IOException skips just that item;
	  					// counters are bumped first, so a failing item is still counted.
	  					for(int i =0; i < items.size();i++) {
	  						try {
		  						DataItem new_item = (DataItem)items.elementAt(i);
		  						int event_type = new_item.get(990099001, 0);
		  						Object uid = new_item.get(990099002);

		  						switch(event_type) {
		  						// addition
		  						case 1:
		  							total_add++;
			  						orignal = list.processor.create(category);
			  						orignal.create(list.list_id, new_item);
			  						list.add(orignal);
			  						if (list.processor.save_data(category)) {
			  							new_item.delete(990099001);
			  							new_item.delete(990099002);
			  							locator.add(category, orignal, new_item);
			  						}
			  						break;
		  						// update, or addition when no summary with this id exists
		  						case 2:
			  						orignal = list.processor.create(category);
			  						orignal.create(list.list_id, new_item);
			  						DataSummary hit = null;
			  						boolean added_new = true;
			  						// Unlike USER_ADD_ITEM, the batch path records no change
			  						// tokens for any event type.
			  						if ( (hit = (DataSummary) list.maps.get(uid.hashCode())) != null) {
			  							added_new = false;
			  							total_update++;		  							
			  							orignal.data_sid = hit.data_sid;

				  						DataMap map = new DataMap();
				  						orignal.writeObject(map);
				  						hit.readObject(map);
		  								if (list.processor.save_data(category)) {
		  									new_item.set(65534, hit.data_sid);
			  								new_item.summary = orignal;
					  						//category, data_sid, item must have set appropriate data
			  								new_item.delete(990099001);
				  							new_item.delete(990099002);
			  								locator.update(category, new_item);
		  								}
						  					
		  							}
				  					if (added_new) {
				  						total_add++;
				  						list.add(orignal);
				  						if (list.processor.save_data(category)) {
				  							new_item.delete(990099001);
				  							new_item.delete(990099002);
				  							locator.add(category, orignal, new_item);
				  						}						
		  							}
			  						break;
		  						// deletion
		  						case 3:
		  							{
		  								// Counted even when no summary matches the uid, so
		  								// total_delete counts requests, not removals.
		  								total_delete++;
		  								DataSummary to_be_delete = (DataSummary) list.maps.get(uid.hashCode());
		  								if (to_be_delete != null) {
		  									if (list.processor.save_data(category)) {
		  										locator.remove(category, to_be_delete);
		  									}
		  									list.remove(to_be_delete);
		  								}
		  							}
		  							break;
		  						}
	  						} catch ( IOException ex ){
			  					if (Log.is_trace("data.service")) {
			  						Log.trace("data.service", "add items exception : "+ex.getMessage()+" "+ex);
			  					}  		 		  							
	  						}
	  					}
	  					if (Log.is_trace("data.service")) {
	  						// {4} is the list size after processing; e.g. 3 incoming items, two
	  						// additions and one matched deletion on a list of 10 give size=11.
	  						Log.trace("data.service", "data-server size={4}, incoming={0}, add={1}, update={2}, delete={3}", 
	  								new Object []
	  								              {
	  									String.valueOf(items.size()),
	  									String.valueOf(total_add),
	  									String.valueOf(total_update),
	  									String.valueOf(total_delete),
	  									String.valueOf(list.items.size())
	  								              });
	  					}
	  					// The processor sees the updated list before the locator commits and the
	  					// category is released.
	  					list.processor.onCommit(list, category);
	  					locator.commit(category);
	  					locator.release(category);
						list.fire_event(10201, null);
	  				}
	  		 	  	break;
	  			}
  			}	   		
	  		catch(Exception ex){
	  				ex.printStackTrace();
		  			if (Log.is_trace("data.service")) {
		  				Log.trace("data.service", "exception : "+ex.getMessage()+" "+ex);
		  			}
		  			// Rethrows the failure, so invoke returns 0 only after a normal dispatch.
		  			throw new ApplicationException(getClass(), ex);
			}
	  		break;
		default:
		}

		return 0;
	}
	
}
