/*
 * Keeps per-folder lists of push alert summaries, their stored items and per-folder inbox counts,
 * and reports changes to registered listeners. Most public methods wrap their arguments in a
 * message on the shared queue under qualifier 900001, and invoke does the work when that message
 * comes back, so the folder cache, inbox counts and pending update list are all changed inside one
 * dispatcher. Adding items skips duplicates, stores each item through the locator, cuts the folder
 * to its configured limit and raises a notification. Read, tag and delete actions become action
 * records. A timer flush hands these to the push message handler one at a time, and each
 * completion callback sends the next.
 */
package com.fentabex.pushclient.push;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.notify.NotifyService;
import com.fentabex.pushclient.push.ads.AdsLocator;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.service.ServiceProvider;
import com.syvino.mobile.lang.Dispatchables;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.msmq.Message;
import com.syvino.mobile.msmq.MessageQueue;
import com.syvino.mobile.rms.LocatorException;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.FastMap;
import com.syvino.mobile.util.TimeKeeper;

/**
 * Acts both as the service installed into PushClientService and as the target of its own queue
 * messages through invoke.
 */
public class PushItemService implements IDispatchable, ServiceProvider
	{
	public static final int USER_PUSHMSG_PHOTO=30001;
	public static final int USER_ITEM_ADDED=30002;
	private static final int USER_SEND_DELATED_UPDATES=12;
	
	public static final int USER_GET_AND_DELETE_ACTION_INFO=2001;

	public static final int USER_READMORE=5001;
	public static final int USER_NOTIFY_ADS=5000;
	public static final int USER_TRUNCATE=3000;

	public static final int SUMMARY_LOAD_IGNORE=0;
	public static final int SUMMARY_LOAD_WANT_TEMPORARY_LIST=1;
	public static final int SUMMARY_LOAD_WANT_DIRECT_LIST=2;

	/**
	 * Requests are posted, sent or synced on this queue with this object as target, and they
	 * arrive back in invoke.
	 */
	protected MessageQueue  queue;
	/**
	 * Cached summary list per folder index 0 to 7. Slots stay null until a handler loads them with
	 * locator.list, and several handlers reload a slot before they use it.
	 */
	protected SummaryList[] folders;
	/**
	 * Total and unread counts per folder. The handlers keep them in step and save them with
	 * commit_inbox.
	 */
	public Inbox inbox;
	private Dispatchables dispatchables;

	public PushItemLocator locator;

	/**
	 * Duplicate guards for folders 0 to 2 only. They hold hash codes of alert ids already added,
	 * and nothing in this class removes an entry.
	 */
	private AlertCheckList[] checks;

	/**
	 * Order matters here: the locator must be initialised before get_inbox. The queue and the
	 * "app.serv" service must already be in the application context, since both are used without
	 * null checks.
	 */
	public PushItemService()
		{
		locator=new PushItemLocator();
		locator.init(this);
		dispatchables=new Dispatchables();

		queue=(MessageQueue)ApplicationContext.getAttribute("service.queue");
		// Every limit starts at 0 until update_configuration runs, and the add handlers trim
		// folders against these values.
		max_items=new int[8];
		folders=new SummaryList[8];
		
		inbox=locator.get_inbox();

		ApplicationContext.setAttribute("service.push",this);

		PushClientService service=(PushClientService)ApplicationContext.getAttribute("app.serv");
		service.install(this);
		// Three lists, matching the type<=2 tests in the add handlers.
		checks=new AlertCheckList[3];
		for(int i=0;i<3;i++)
			{
			checks[i]=new AlertCheckList(0);
			}
		}

	public void install(PushClientService service)
		{
        }
	public void add_listener(IDispatchable disp)
		{
		dispatchables.add_dispatchable(disp);
		}
	public void remove_listener(IDispatchable disp)
		{
		dispatchables.remove_dispatchable(disp);
		}
	/**
	 * The pending update flush is driven by the TimeKeeper schedule in schedule_updates, not by
	 * this hook.
	 */
	public long service_idle(long time_now)
		{
		return Long.MAX_VALUE;
		}

	public static final int USER_DELETE_ALL=61009;
	public static final int USER_LIST=50002;
	private static final int PRV_CHECK_ITEM_EXISTENCE=1002;

	public static final int USER_ADD_ITEM=51001;
	public static final int USER_ADD_ITEMS=52001;
	public static final int USER_ADD_ITEM_FINISHED=61008;
	public static final int USER_GET_ITEM=51002;
	public static final int USER_DELETE_ITEM=51003;
	public static final int USER_UPDATE_SUMMARY=51004;
	public static final int USER_UPDATE_ITEM=51005;
	public static final int USER_MOVE_ITEM=51006;
	public static final int USER_MOVE_ITEMS=51007;
	public static final int USER_DELETE_ITEMS=51008;
	public static final int USER_FIND_SUMMARY=51009;

	/**
	 * True while a send chain runs. The send handler sets it, the callback clears it once nothing
	 * is pending, and while it is set schedule_updates does nothing.
	 */
	private boolean sending_updates;
	/**
	 * Time of the next flush: 2000 ms ahead when scheduled, and Long.MAX_VALUE when a flush finds
	 * nothing to send.
	 */
	private long timestamp_update;
	/**
	 * Pending action records as last loaded by locator.list_updates. The get-and-delete handler
	 * and the send callback use this shared list without reloading it.
	 */
	FastList updates;

	public void notify(FastMap item)
		{
		// Handled by USER_NOTIFY_ADS, which passes the map on to the ads locator.
		queue.postMessage(this,900001,USER_NOTIFY_ADS,0,0,item,null,null);
		}
	public boolean exists(int folder,String alert_id)
		{
		return queue.sendMessage(new Message(this,90005,PRV_CHECK_ITEM_EXISTENCE,folder,0,alert_id,null,null))==0;
		}
	public void load(int type)
		{
		// The list is loaded in the handler, so folders[type] is set only once the queue
		// dispatches USER_LIST.
		queue.postMessage(this,900001,USER_LIST,type,0,dispatchables,null,null);
		}
	public void load_on_demand(int type)
		{
		// Posts the same USER_LIST request as load.
		queue.postMessage(this,900001,USER_LIST,type,0,dispatchables,null,null);
		}
	public void add(int type,PushSummary summary,PushItem item)
		{
		// The summary travels as object_arg2, so the handler uses it instead of building one. The
		// folder comes from the item's field 1002, not from type.
		queue.postMessage(this,900001,USER_ADD_ITEM,type,0,item,summary,null);
		}
	public void notify(int type,PushItem item)
		{
		// No summary is passed, so the handler creates one from the item.
		queue.postMessage(this,900001,USER_ADD_ITEM,type,0,item,null,null);
		}
	public void notify(int type,FastList list)
		{
		// The whole batch goes into folder type and is announced with a single notification.
		queue.postMessage(this,900001,USER_ADD_ITEMS,type,0,list,null,null);
		}
	public void finish(int type)
		{
		// Goes through the same queue as the add requests; its handler only calls finish on the
		// notification service.
		queue.postMessage(this,900001,USER_ADD_ITEM_FINISHED,type,0,null,null,null);
		}
	public PushSummary find(int type,String id)
		{
		Message message=new Message(this,900001,USER_FIND_SUMMARY,type,0,id,null,null);
		queue.sendMessage(message);
		// The answer is read from o1 of this same message, which the USER_FIND_SUMMARY handler
		// sets through queue.getCurrentMessage. It is null when no summary in folder type has that
		// id.
		return (PushSummary)message.o1;
		}
	public void get(PushSummary summary,PushItem item)
		{
		if(summary==null)
			{
			System.out.println("PushItemService.get is null");
			}
		// The locator fills item from summary in the handler. A null summary is only logged here
		// and is still sent on.
		queue.syncMessage(this,900001,USER_GET_ITEM,0,0,summary,item,null);
		}
	public void update(PushSummary summary)
		{
		// Read state -1 with tag 0 changes neither state nor updates, so the handler only commits
		// and tells listeners with code 8.
		queue.postMessage(this,900001,USER_UPDATE_SUMMARY,-1,0,summary,null,null);
		}
	public void update(PushSummary summary,int read_state)
		{
		// Counts change and action 1 or 2 is queued only when read_state differs from the current
		// state.
		queue.postMessage(this,900001,USER_UPDATE_SUMMARY,read_state,0,summary,null,null);
		}
	public void tag(PushSummary summary,int tag)
		{
		// A nonzero tag is queued as the action code through add_updates, while -1 leaves the read
		// state alone.
		queue.postMessage(this,900001,USER_UPDATE_SUMMARY,-1,tag,summary,null,null);
		}
	public void update(PushItem item)
		{
		queue.postMessage(this,900001,USER_UPDATE_ITEM,0,0,item,null,null); 
		}
	public void move(PushSummary summary,int new_folder)
		{
		// The handler reloads only the target folder and removes from the cached source list, so
		// folders[summary.type] must already be loaded.
		queue.syncMessage(this,900001,USER_MOVE_ITEM,new_folder,0,summary,null,null);
		}
	public void move(int folder1,int folder2)
		{
		// Passing the cached items list object itself is what lets the handler treat this as a
		// whole-folder move.
		queue.syncMessage(this,900001,USER_MOVE_ITEMS,folder1,folder2,folders[folder1].items,null,null);
		}
	public void move(int folder1,FastList selections,int folder2)
		{
		// Any other list object makes the handler move the selections one by one, adjusting unread
		// counts and both cached lists.
		queue.syncMessage(this,900001,USER_MOVE_ITEMS,folder1,folder2,selections,null,null);
		}
	public void delete(PushSummary summary)
		{
		queue.postMessage(this,900001,USER_DELETE_ITEM,0,0,summary,null,null);
		}
	public void delete(int folder)
		{
		// Needs folders[folder] loaded. Passing its items list object is what makes the handler
		// clear the whole folder.
		queue.postMessage(this,900001,USER_DELETE_ITEMS,folder,0,folders[folder].items,null,null);
		}
	public void delete(int folder,FastList populations)
		{
		queue.postMessage(this,900001,USER_DELETE_ITEMS,folder,0,populations,null,null);
		}
	public void delete_all()
		{
		// Only the locator store is cleared. The cached folders, inbox counts and check lists are
		// left as they are.
		queue.syncMessage(this,900001,USER_DELETE_ALL,0,0,null,null,null);
		}

	/**
	 * Item limit per folder, read from config keys 400 to 407.
	 */
	private int[] max_items;

	private static final int PRV_READY_TO_SEND_NEXT_UPDATE=1003;

	public void trim(int folder_id,int limit)
		{
		queue.syncMessage(this,900001,USER_TRUNCATE,folder_id,limit,null,null,null);
		}
	public int send_updates()
		{
		// Calls invoke directly instead of going through the queue. The first pending record is
		// handed to the message handler on the caller's thread, and the number of records loaded
		// is returned.
		return invoke(900001,USER_SEND_DELATED_UPDATES,0,0,null,null,null);
		}
		
	public void read_more(PushItem item)
		{	
		queue.syncMessage(this,90005,USER_READMORE,0,0,item,null,null);
		}
	public void update_configuration(DataMap config)
		{	
		for(int i=0;i<8;i++)	
			{
			// A missing key gives 100; for example, key 402 set to 50 limits folder 2 to 50
			// entries.
			this.max_items[i]=config.get(400+i,100);
			}
		}
	/**
	 * Compares inbox totals, not the cached lists, with the limits. While the limits are still 0,
	 * any non-empty folder counts as over.
	 */
	public boolean is_folder_limit_exceeded()
		{	
		for(int i=0;i<8;i++)	
			{
			if(inbox.total[i]>this.max_items[i])
				{
				return true;
				}
			}
		return false;
		}
	public void truncate_limit()
		{
		for(int i=0;i<8;i++)
			{
			if(inbox.total[i]>this.max_items[i])
				{
				// trim is a sync message per folder, so the folders are cut one after another.
				trim(i,this.max_items[i]);
				}
			}
		}
	PushItem createItem()
		{
        return locator.createItem();
        }
	/**
	 * Records one action on a summary in the pending update list, merging it into the last record
	 * when possible, then saves the list and arranges a flush.
	 */
	private void add_updates(PushSummary summary,int action) throws LocatorException
		{
		PushActionInfo info=null;
		updates=locator.list_updates();
		if(updates.size()>0)
			{
			info=(PushActionInfo)updates.lastElement();
			}
			
		// A new record starts when there is none yet, or when the folder or action differs, or
		// when the last record is already being sent. A record being sent never gains further ids.
		if(
			info==null ||
			info.type!=summary.type || 
			info.action!=action ||
			info.sending)
			{
        	info=locator.createActionInfo();
        	info.type=summary.type;
        	updates.addElement(info);
			}
			
		info.action=action;
		// Each call appends one comma-led id. For example, deleting ids a and b in folder 0 in a
		// row appends ",a" and then ",b" to the same record.
		info.ids=info.ids+","+summary.alert_id;
				
		// Saved before scheduling, so the later flush loads the new id.
		locator.commit_updates();

        schedule_updates();
        }
	/**
	 * Schedules a flush of the pending updates about 2 seconds later unless a send chain is
	 * already running.
	 */
	private void schedule_updates()
		{
        // While a send chain runs no timer is set; the chain itself carries on through the
        // callback until updates is empty.
        if(!sending_updates)
			{
			timestamp_update=System.currentTimeMillis()+2000;
			TimeKeeper tk=(TimeKeeper)System2.getAttribute("time-keeper");
			// If the existing schedule cannot be moved, the id is cleared here and a new schedule is
			// added below, so exactly one schedule stays active.
			if(tk_id!=-1&&!tk.updateSchedule(tk_id,timestamp_update))tk_id=-1;
			if(tk_id==-1)tk_id=tk.addSchedule(timestamp_update,this,0,queue,null);
			}	
        }
	/**
	 * Id of the active TimeKeeper schedule, or -1 when there is none. It is reset after the
	 * scheduled flush, so the next call adds a fresh schedule.
	 */
	public int tk_id=-1;
	/**
	 * Single dispatcher for queue messages, direct calls and callbacks. 900001 carries user
	 * requests, 90005 private checks and send callbacks, 90007 the scheduled flush, and 900002
	 * events relayed to listeners. A LocatorException ends the current handler early and is only
	 * printed, so counter changes made before it stay in memory.
	 */
	public int invoke(int qualifier,int code,int int_arg1,int int_arg2,Object object_arg1,Object object_arg2,Object object_arg3)
		{
		int ret_code=0;
		try{
		switch(qualifier)
			{
			case 900001:
				switch(code)
					{
					case USER_SEND_DELATED_UPDATES:
						updates=locator.list_updates();
						if(updates.size()>0)
							{
							// Only the first record is sent now. Marking it sending stops
							// add_updates from adding ids to it, and the callback later removes it
							// by instance_id and sends the next one.
							locator.reset_updates();
							PushActionInfo info=(PushActionInfo)updates.firstElement();
							info.sending=true;

							PushActionInfo info2=new PushActionInfo();
							info2.copy(info);

							sending_updates=true;
							PushMessageHandler pmh=(PushMessageHandler)ApplicationContext.getAttribute("handler.pm");
							pmh.update_csu(this,90005,PRV_READY_TO_SEND_NEXT_UPDATE,info);
							}
						else
							{
							timestamp_update=Long.MAX_VALUE;
							}
						// Returns the number of records loaded, which is 0 when there was nothing
						// to send.
						ret_code=updates.size();
						break;

					case USER_NOTIFY_ADS:
						AdsLocator adsLocator=(AdsLocator)ApplicationContext.getAttribute("ads.locator");
						// Ads are handled only when an ads locator is registered. The listeners
						// are handed over as object_arg2 in place of the caller's value.
						if(adsLocator !=null)	
							{
							adsLocator.invoke(
								900001,50100,
								int_arg1,int_arg2,object_arg1,dispatchables,object_arg3);
							}			
						break;
					case USER_LIST:
						folders[int_arg1]=locator.list(int_arg1);
						break;
					case USER_ADD_ITEM:
							{
							PushItem item=(PushItem)object_arg1;
							// Photo items go straight to the notification service and are neither
							// stored nor counted.
							if("photo".equals(item.get(1001,"")))
								{
								NotifyService nft_service=(NotifyService)ApplicationContext.getAttribute("service.notification");
								nft_service.notify_photo(item);
								break;
								}

							int type=item.get(1002,0);
							// The folder comes from the item's field 1002, not from int_arg1.
							// Values outside 0 to 7 drop the item without any notice.
							if(type<0||type>=folders.length||type>=max_items.length)
								{
								break;
								}

							PushSummary summary=null;
							if(object_arg2!=null)
								{
								summary=(PushSummary)object_arg2;
								}
							else
								{
								summary=locator.createSummary();
								summary.create(item);
								}

							// only the first three folders keep a duplicate check list
							if(type<=2)
								{
								// Duplicates are matched by String.hashCode of the alert id, so
								// two different ids with equal hashes also count as duplicates. A
								// skipped item changes nothing.
								if(checks[type].contains(summary.alert_id.hashCode()))
									{
									break;
									}
								checks[type].add(summary.alert_id.hashCode());
								}
							
							// The list is reloaded before adding, so the trim below works on the
							// stored contents.
							folders[type]= locator.list(type);
							folders[type].add(summary);
							
							locator.add(summary,item);
							// Counts rise before trimming. The trim loop lowers unread for each
							// removed entry, and the total drops by removed.size() after the loop.
							if(summary.state_read == 0)inbox.unread[summary.type]++;
							inbox.total[summary.type]++;

							// Entries are cut from the front of the list until its size is within
							// the limit; a limit of 100 with 101 entries removes one. The loop
							// reuses summary, which is why added keeps the new one.
							int total=max_items[type];
							PushSummary added=summary;
							FastList removed=new FastList();

							for(FastList.Itr itordel=folders[type].items.iterate();itordel.hasNext();)
								{
								if(folders[type].items.size()<=total)
									{
									break;
									}
								summary=(PushSummary)itordel.next();
								folders[summary.type].total--;
								if (summary.state_read == 0)
									{
									folders[summary.type].unread--;
									inbox.unread[summary.type]--;
									}
								removed.addElement(summary);
								itordel.remove();
								}

							if(removed.size()>0)
						 		{
								locator.remove(removed);
					    		}
							
							locator.commit(type);
							inbox.total[type]-=removed.size();
							locator.commit_inbox();
							summary=added;
							// Listeners get code 9 with the folder list and the new summary.
							dispatchables.invoke(
								900002,
								9,
								type,0,folders[type],summary,null);

							// The notification map holds the kind "alert" at key 2 and the summary
							// at key 1.
							FastMap alert_details=new FastMap();
							alert_details.set(2,"alert".intern());	
							alert_details.set(1,summary);	

							NotifyService nft_service=(NotifyService)ApplicationContext.getAttribute("service.notification");
							nft_service.add(alert_details);
							}
						break;
					case USER_ADD_ITEM_FINISHED:
						NotifyService nft_service=(NotifyService)ApplicationContext.getAttribute("service.notification");
						nft_service.finish();
						break;
					case USER_ADD_ITEMS:
							{
							FastList newitems=(FastList)object_arg1;
				 		    FastList visibles=new FastList();
							PushSummary summary=null;

							// Unlike the single-item case, the folder here is int_arg1.
							int type=int_arg1;
							if(type<0||type>=folders.length||type>=max_items.length)
								{
								break;
								}
							folders[type]= locator.list(type);

				 		   	for(int i=0;i<newitems.size();i++)
				 		    	{
				 		    	PushItem item=(PushItem)newitems.elementAt(i);

								// The duplicate key here is the item's field 1007, not a summary's
								// alert_id.
								String alert_id=item.gets(1007);

								if(type<=2)
									{
									if(checks[type].contains(alert_id.hashCode()))
										{
										continue;
										}
									checks[type].add(alert_id.hashCode());
									}

				 		    	visibles.addElement(item);

				 		    	summary=locator.createSummary();
				 		    	summary.create(item);
								folders[type].add(summary);
								
								locator.add(summary,item);
								inbox.total[summary.type]++;
								// Every new item counts as unread here, whatever its read state.
								inbox.unread[summary.type]++;
				 		    	}

							int total=max_items[type];
							// Sorting comes before trimming, so the list's sort order decides
							// which entries are cut.
							folders[type].sort();
							// added is the summary of the last non-duplicate item, or null when
							// every item was a duplicate.
							PushSummary added=summary;

							FastList removed=new FastList();

							for(FastList.Itr itordel=folders[type].items.iterate();itordel.hasNext();)
								{
								if(folders[type].items.size()<=total)
									{
									break;
									}
								summary=(PushSummary)itordel.next();
								folders[summary.type].total--;
								if (summary.state_read == 0)
									{
									folders[summary.type].unread--;
									inbox.unread[summary.type]--;
									}
								removed.addElement(summary);
								itordel.remove();
								}

							if(removed.size()>0)
						 		{
								locator.remove(removed);
					    		}
							
							locator.commit(type);
							inbox.total[type]-=removed.size();
							locator.commit_inbox();
							summary=added;
							dispatchables.invoke(
								900002,
								9,
								type,0,folders[type],null,null);


							FastMap alert_details=new FastMap();
							alert_details.set(2,"alert".intern());	
							// A single new item is announced by its summary. Otherwise key 1 holds
							// the folder and key 3 the count as strings; three items into folder 0
							// give "0" and "3". When every item was a duplicate, the count is "0"
							// and the notification is still added.
							if(visibles.size()==1)									
								{
								alert_details.set(1,summary);											
								}
							else
								{
								alert_details.set(1,String.valueOf(type));											
								alert_details.set(3,String.valueOf(visibles.size()));											
								}

							NotifyService nft_service2=(NotifyService)ApplicationContext.getAttribute("service.notification");
							nft_service2.add(alert_details);
							}
						break;
					case USER_GET_ITEM:
							{
							PushSummary summary=(PushSummary)object_arg1;
							PushItem item=(PushItem)object_arg2;
							locator.get(summary,item);
							break;
							}
					case USER_DELETE_ITEM:
							{
							PushSummary current=(PushSummary)object_arg1;
							locator.remove(current);
							// The cached list must be loaded. The index it returns goes to
							// listeners with code 4.
							int index=folders[current.type].remove(current);
							inbox.total[current.type]--;
							
							if(current.state_read==0)
								{
								inbox.unread[current.type]--;
								}
							locator.commit(current.type);
							locator.commit_inbox();

							// Queued as action 3, which merges into the last record when that is
							// an unsent deletion record for the same folder.
							add_updates(current,3);
							dispatchables.invoke(900002,4,current.type,index,current,null,null);
							}
						break;
					case USER_UPDATE_SUMMARY:
							{
							PushSummary current=(PushSummary)object_arg1;                                                                           
							// With -1 or an unchanged state, int_arg2 is recorded as an action
							// only when it is nonzero.
							if(int_arg1==-1||int_arg1==current.state_read)
								{
								if(int_arg2!=0)
									{
									add_updates(current,int_arg2);
									}
								}
							else
								{
								// The new state is stored as a byte. 1 lowers the unread counts
								// with action 1; any other value raises them with action 2. For
								// example, update(summary,1) on an unread summary gives state 1,
								// unread one lower and action 1 queued.
								int_arg1=current.state_read=(byte)int_arg1;
								int actiontype;

								if(current.state_read==1)
									{
									folders[current.type].unread--;
									inbox.unread[current.type]--;
									actiontype=1;
									}
								else
									{
									folders[current.type].unread++;
					        		inbox.unread[current.type]++;
									actiontype=2;
									}
	
								add_updates(current,actiontype);
								}
								
							locator.commit(current.type);
							locator.commit_inbox();
							// The index is looked up in the cached folder list and sent with code
							// 8.
							dispatchables.invoke(900002,8,current.type,folders[current.type].items.indexOf(object_arg1),current,null,null);
							}
						break;
					case USER_UPDATE_ITEM:
							{
							PushItem current=(PushItem)object_arg1;
							locator.update(current);
							}
						break;
					case USER_MOVE_ITEM:
							{
							int newfolder=int_arg1;
							PushSummary current=(PushSummary)object_arg1;
							int oldfolder=current.type;

							//inbox move
							folders[newfolder]= locator.list(newfolder);
							// The stored summary moves first, then the cached lists. Only the
							// target list is reloaded, so the source list must already be cached.
							locator.move_summary(current,newfolder);
							int index=folders[oldfolder].remove(current);
							folders[newfolder].add(current);
							
							if(current.state_read==0)
								{
								inbox.unread[current.type]--;
								}
							if(current.state_read==0)
								{
								inbox.unread[newfolder]++;
								}
							locator.commit(oldfolder);
							locator.commit(newfolder);
							locator.commit_inbox();
							
							// Listeners get code 4 for the source folder, the same event as a
							// deletion.
							dispatchables.invoke(900002,4,oldfolder,index,current,null,null);
							}
						
						break;
					case USER_MOVE_ITEMS:
							{
				 		    int folder1=int_arg1;
				 		    int folder2=int_arg2;
				 		    FastList populations=(FastList)object_arg1;

							folders[folder1]=locator.list(folder1);
							folders[folder2]=locator.list(folder2);
							// Detected by object identity with the list just reloaded, so it holds
							// only when locator.list returns the same list object that
							// move(int,int) passed.
							boolean full_transfer=populations ==folders[folder1].items;
				 		    for(int i=0;i<populations.size();i++) 
				 		    	{
								PushSummary current=(PushSummary)populations.elementAt(i);
   						    	locator.move_summary(current,folder2);
								//inbox move

								if(!full_transfer)
									{
									if(current.state_read==0)
										{
										inbox.unread[current.type]--;
										}
   						    		    				       			
							        if(current.state_read==0)
										{
		    						    inbox.unread[folder2]++;
										}

									folders[folder2].add(current);
									folders[folder1].remove(current);
									}
								System2.yield();
				  		    	}
							System2.yield();
			   		    	if(full_transfer)
   		    		    		{
   		    		    		// A whole-folder move is one locator call after the per-summary
   		    		    		// moves. In this case the cached lists and unread counts are not
   		    		    		// touched.
   		    		    		locator.move_folder(folder1,folder2);
   		    		    		}
							locator.commit(folder1);
							locator.commit(folder2);
							locator.commit_inbox();
							// Code 7 tells listeners that folder1 changed as a whole.
							dispatchables.invoke(900002,7,folder1,0,null,null,null);   		
				 		    }
						break;
					case USER_DELETE_ITEMS:
							{
							FastList populations=(FastList)object_arg1;
							
				 		    	int type=int_arg1;
				 		    
				 		    // A record of its own is always appended here, unlike add_updates,
				 		    // which may merge. schedule_updates runs before the record is added,
				 		    // but the flush only happens later from the timer.
				 		    PushActionInfo ai=new PushActionInfo();

				 		    ai.action=3;
				 		    ai.type=type;
				 		    schedule_updates();
							updates=locator.list_updates();
							updates.addElement(ai);
				 		    
				 		    // Identity with the cached list, not equal contents, decides a full
				 		    // clear, and that list is not reloaded first.
				 		    boolean full_transfer=populations==folders[type].items;
				
				 		    for(int i=0;i<populations.size();i++) 
				 		    	{
								PushSummary current=(PushSummary)populations.elementAt(i);
							//add id to action info
			 	            ai.ids=ai.ids+","+current.alert_id;
			   		        if(!full_transfer)
			   		        	{
		  		    	        folders[type].remove(current);
		  		    	        inbox.total[current.type]--;
		  		    	        if(current.state_read==0)
									{
			    						inbox.unread[current.type]--;
									}
								System2.yield();
			   		    	    }
				  		    	}
								System2.yield();

					    	// The record with all ids is saved before the store is changed.
					    	locator.commit_updates();

		   		    		if(full_transfer)
   		    		    		{
								// A full clear resets unread and total for the folder and removes
								// it from the store in one call.
								folders[type].unread=0;
        						inbox.total[type]=0;
        						inbox.unread[type]=0;

   		    		    		locator.remove(type);
   		    		    		}
					    	else
		   		    	    	locator.remove(populations);
							locator.commit(type);
							locator.commit_inbox();

							dispatchables.invoke(900002,7,type,0,null,null,null);   		
				 		    }
						break;
					case USER_GET_AND_DELETE_ACTION_INFO:
						PushActionInfo ai=(PushActionInfo)object_arg1; 

						// Removes the record with the same instance_id from the list as last
						// loaded, then copies the first remaining record into ai for the caller.
						// When none remains, ai keeps its values.
						for (int i=0;i<updates.size();i++)
							{
							PushActionInfo ai2=(PushActionInfo)updates.elementAt(i);

							if(ai.instance_id==ai2.instance_id)
								{
								updates.removeElementAt(i);
								break;
								}
							}
						System2.yield();
						if(updates.size()>0)
							{
							PushActionInfo ai2=(PushActionInfo)updates.elementAt(0);
							ai.copy(ai2);
							}
						locator.commit_updates();
						break;
					
					case USER_FIND_SUMMARY:
						{
						String search_item=(String)object_arg1;
						int type=int_arg1;
						
						folders[type]=locator.list(type);
						
						// Linear search by exact alert_id. A hit is stored in the current
						// message's o1 and the handler returns at once.
						for(int i=0;i<folders[type].items.size();i++)
							{
							PushSummary save=(PushSummary)folders[type].items.elementAt(i);
							if(save.alert_id.equals(search_item))
								{								
								queue.getCurrentMessage().o1=save;
								return 0;
								}
							}
						queue.getCurrentMessage().o1=null;

							break;
							}
					case USER_TRUNCATE:
						{
						int type=int_arg1;
						int total=int_arg2;
						FastList removed=new FastList();
						folders[type]=locator.list(type);

						// Same front-first cut as the add handlers, except that inbox.total is
						// lowered for each removed entry here.
						for(FastList.Itr itordel=folders[type].items.iterate();itordel.hasNext();)
							{
							if(folders[type].items.size()<=total)
								{
								break;
								}
							PushSummary summary=(PushSummary)itordel.next();
							folders[summary.type].total--;
							inbox.total[summary.type]--;
							if(summary.state_read==0)
								{
								folders[summary.type].unread--;
        							inbox.unread[summary.type]--;
								}
							removed.addElement(summary);
							itordel.remove();
							}

		      			System2.yield();
						locator.remove(removed);
						locator.commit(type);
						locator.commit_inbox();

						// The cached list is reloaded after trimming.
						folders[type]=locator.list(type);
						break;
						}
					case USER_DELETE_ALL:
						locator.remove_all();
						break;
					}
					break;
			case 90005:
				switch(code)
					{
					case PRV_CHECK_ITEM_EXISTENCE:
						ret_code=1;
						break;
					case PRV_READY_TO_SEND_NEXT_UPDATE:
						// The completed record arrives as object_arg2 and is dropped from updates
						// by instance_id. If more remain, the first is marked sending, copied into
						// the same object and sent, so each completion starts the next send.
						PushActionInfo ai2=(PushActionInfo)object_arg2; 

						for (int i=0;i<updates.size();i++)
							{
							PushActionInfo ai=(PushActionInfo)updates.elementAt(i);
							if(ai2.instance_id==ai.instance_id)
								{
								updates.removeElementAt(i);
								break;
								}
							}
						if(updates.size()>0)
							{
							PushActionInfo info=(PushActionInfo)updates.elementAt(0);
							info.sending=true;

							ai2.copy(info);

							PushMessageHandler pmh=(PushMessageHandler)ApplicationContext.getAttribute("handler.pm");
							pmh.update_csu(this,90005,PRV_READY_TO_SEND_NEXT_UPDATE,ai2);
							}
						else
							{
							// With nothing left the chain ends, and schedule_updates may set a
							// timer again.
							sending_updates=false;
							}

						locator.commit_updates();
						break;
					}
				break;
			case 90007:
				// scheduled by add_updates: flush the pending updates
				send_updates();
				// The schedule has fired, so the next schedule_updates adds a new one instead of
				// moving this one.
				tk_id=-1;
				break;
			case 900002:	
				// Events under 900002 are relayed to every listener, and their result is returned.
				ret_code=dispatchables.invoke(qualifier,code,int_arg1,int_arg2,object_arg1,object_arg2,object_arg3);
				break;
			}
		} catch(LocatorException le){le.printStackTrace();}
		return ret_code;
		}
	}
