/*
 * Moves contact, calendar, task, note and group items between the local data service and a server
 * over the push stream, in both directions. Inbound sync runs as follows: notify_new_syncid or a
 * server "ssu" element queues tasks on the "sync.manager.low" manager, and make_inbound_sync
 * registers an approved request that send turns into a profile packet. The server's "siu" answer
 * is parsed into DataItems, handed to DataService.notify, and its syncid is stored. Outbound sync
 * runs as follows: synchronize_to_server queues a task, send writes up to 10 queued changes as a
 * "ciu" packet, and the server's "ciu" answer removes the accepted changes before the next batch.
 * A task's id indexes the parallel arrays PIM_NAMES, PIM_TASK_ID and PIM_PRIORITY, and
 * data-service references taken when a task is added are released when it finishes or is
 * cancelled.
 */
package com.fentabex.pushclient.sync.pim;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.data.ChangeToken;
import com.fentabex.pushclient.data.ChangesList;
import com.fentabex.pushclient.data.DataItem;
import com.fentabex.pushclient.data.DataList;
import com.fentabex.pushclient.data.DataProcessor;
import com.fentabex.pushclient.data.DataService;
import com.fentabex.pushclient.packet.PacketHelpers;
import com.fentabex.pushclient.pim.PIMDataProcessor;
import com.fentabex.pushclient.pim.PIMGroup;
import com.fentabex.pushclient.pim.PIMGroupListItem;
import com.fentabex.pushclient.pim.PIMLocator;
import com.fentabex.pushclient.request.Request;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.service.RequestHandler;
import com.fentabex.pushclient.sync.SyncHandler;
import com.fentabex.pushclient.sync.SyncManager;
import com.fentabex.pushclient.sync.SyncTask;
import com.fentabex.pushclient.xml.XmlParser;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.msmq.MessageQueue;
import com.syvino.mobile.rms.LocatorException;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.FastMap;
import com.syvino.mobile.util.UUID;

import java.io.IOException;

import l.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PIMSyncHandler extends SyncHandler {

    /**
     * Key under which the constructor registers this instance in ApplicationContext.
     */
    public static final String CONTEXT = "handler.sync.pim";
    
    /**
     * Each profile has a plain and an approved code; send switches on the plain code held in
     * request.type, and the approved code is given to the Request constructor and used as its
     * timeout_msg.
     */
    private static final int PROFILE_PIM_IN 		= 102;
    private static final int PROFILE_PIM_IN_APPROVED	= 101;
    private static final int PROFILE_PIM_OUT 		= 104;
    private static final int PROFILE_PIM_OUT_APPROVED	= 103;

    /**
     * Indexed by action code, where 1 is Add, 2 is Update and 3 is Del; position 0 is "", which
     * matches the 0 that inbound parsing gives an unknown act.
     */
    public static final String[] PIM_ACTIONS = {"","Add","Update","Del"};
    /**
     * These three arrays run in parallel and are indexed by task id 0..4; for example, task id 4
     * is named "group", uses data type 7 and has priority 104.
     */
    public static final String[] PIM_NAMES = new String[]{"contact","calendar","task","note","group"};
    public static final int[] PIM_TASK_ID = {0, 1, 2, 3, 7};
    public static final int[] PIM_PRIORITY = {100,101,102,103,104};
    /**
     * Positions must line up with PIM_ORIGIN_INDEX. Outbound sync finds the position whose
     * PIM_ORIGIN_INDEX equals the stored origin, and a missing origin parses as 0 and so sends "".
     */
    public static final String[] PIM_ORIGIN_LABEL  = {"",	"P",		"C",	"W",		"O",	    "E",	"G",     "L",          "H", "M",	         "Y"};
    // origin index stored for each label above, by position
    public static final byte[] PIM_ORIGIN_INDEX = {0,
	    											   1,
	    											   2,
	    											   3,
	    											   4,
	    											   5,
	    											   6,
	    											   7,
	    											   8,
	    											   9,
	    											  12,
    };
    
    /**
     * Sub-code posted with message 900001 once the last group batch has arrived; invoke handles
     * it.
     */
    public static final int USER_PROCESS_GROUP = 1011;
    
    /**
     * Holds the stored syncid for each data type and decides whether a new syncid needs an inbound
     * sync.
     */
    PIMLocator  locator = new PIMLocator();
    
	/**
	 * A single PIMDataProcessor serves data types 0, 1, 2, 3, 7 and 8; type 8 is later loaded as a
	 * list of PIMGroupListItem in invoke. The "service.data" attribute must already be set in
	 * ApplicationContext.
	 */
	public PIMSyncHandler() {
        DataProcessor processor = new PIMDataProcessor();
		DataService data_service = (DataService)ApplicationContext.getAttribute("service.data");
		data_service.install(0, processor);
		data_service.install(1, processor);
		data_service.install(2, processor);
		data_service.install(3, processor);
		data_service.install(7, processor);
		data_service.install(8, processor);
        ApplicationContext.setAttribute(CONTEXT,this);
	}
	
	/**
	 * syncids is indexed by task id, so it can have at most 5 entries, and null entries are
	 * skipped; one start_sync call follows the whole loop.
	 */
	public void notify_new_syncid(String[] syncids) {
		SyncManager manager = (SyncManager)ApplicationContext.getAttribute("sync.manager.low");
		
		for (int i=0;i<syncids.length;i++) {
			String syncid = syncids[i];
			if (syncid!=null) {
				// The locator compares the type's stored state against the new syncid; a false
				// result means the type needs no inbound task.
				boolean require_sync = locator.is_required_to_sync(PIM_TASK_ID[i], syncid);
				if (!require_sync) continue;
				
				SyncTask task = new SyncTask(this);
				task.direction = 1;
				task.id = i;
				task.priority = PIM_PRIORITY[i];

				// References are taken only when add_sync_task returns 1, so any other result
				// takes none; they are released when the inbound task finishes or is cancelled.
				if (manager.add_sync_task(task)==1) {
					DataService data_service = (DataService)ApplicationContext.getAttribute("service.data");
					data_service.add_ref(PIM_TASK_ID[task.id]);
					// groups also hold the contacts and the group member lists
					if (PIM_TASK_ID[task.id]==7) {
						data_service.add_ref(0);
						data_service.add_ref(8);
					}
				}
			}
		}
		
		// Called even when no task was added by the loop.
		manager.start_sync();
	}
	
	@Override
	public void install(PushClientService service) {
		// Registers the locator with the service and subscribes this handler as a listener.
		service.install(locator);
		service.add_listener(this);
	}

	@Override
	public void cancel_inbound_sync(SyncTask task) {
		DataService data_service = (DataService)ApplicationContext.getAttribute("service.data");
		data_service.release(PIM_TASK_ID[task.id]);
	}

	@Override
	public void cancel_outbound_sync(SyncTask task) {
		// Releases the change-list reference taken in synchronize_to_server.
		DataService data_service = (DataService)ApplicationContext.getAttribute("service.data");
		data_service.release_changes(PIM_TASK_ID[task.id]);
	}
	
	/**
	 * Also called again by the siu processing while the server reports more batches, so each batch
	 * gets a fresh request and request id.
	 */
	@Override
	public void make_inbound_sync(SyncTask task) {
		System.out.println("PIMSyncHandler.make_inbound_sync()");
		String syncid = locator.get_syncid(PIM_TASK_ID[task.id]);
		Request request = new Request(this,PROFILE_PIM_IN_APPROVED);
		request.type	= PROFILE_PIM_IN;
		request.timeout_msg		= PROFILE_PIM_IN_APPROVED;
		// The timeout is 120000 ms, which is two minutes; put_timeout runs after the timeout
		// fields are set.
		request.request_timeout = 120000;
		request.put_timeout();
		request.listener		= this;
		request.msg				= 90005;
		// params_o[0] carries the syncid that send writes into the packet, and user carries the
		// task, which the reply handler reads back.
		request.params_o		= new Object[]{syncid};
		request.user			= task;
		// Registering by request id lets handle find this request again when the matching reply
		// arrives.
		RequestHandler.set(request);
		request_approval(request);
	}
	
	/**
	 * id is a task index from 0 to 4, not a data type; direction 2 marks outbound, and no priority
	 * is set here.
	 */
	public void synchronize_to_server(int id) {
		System.out.println("PIMSyncHandler.synchronize_to_server()");
		SyncTask task = new SyncTask(this);
		task.direction = 2;
		task.id = id;

		SyncManager manager = (SyncManager)ApplicationContext.getAttribute("sync.manager.low");
		if (manager.add_sync_task(task)==1) {
			DataService data_service = (DataService)ApplicationContext.getAttribute("service.data");
			// Outbound tasks count references on the change list rather than on the data itself.
			data_service.add_ref_changes(PIM_TASK_ID[task.id]);
		}
		
		manager.start_sync();
	}
	
	@Override
	public void make_outbound_sync(SyncTask task) {
		System.out.println("PIMSyncHandler.make_outbound_sync()");
		// Only the syncid is captured here; the changes themselves are read later, when send
		// builds the packet.
		String syncid = locator.get_syncid(PIM_TASK_ID[task.id]);
		Request request = new Request(this,PROFILE_PIM_OUT_APPROVED);
		request.type	= PROFILE_PIM_OUT;
		request.timeout_msg		= PROFILE_PIM_OUT_APPROVED;
		request.request_timeout = 120000;
		request.put_timeout();
		request.listener		= this;
		request.msg				= 90005;
		request.params_o		= new Object[]{syncid};
		request.user			= task;
		RequestHandler.set(request);
		request_approval(request);
	}
	
	@Override
	public void send(Request request) {
		// Dispatches on the plain profile code; requests of any other type write nothing.
		switch (request.type) {
			case PROFILE_PIM_IN:
				SyncTask task = (SyncTask)request.user;
				stream.queuePacket(this.create_profile_inbound_pim_sync(request.request_id, task.id, (String)request.params_o[0]));
				break;
			case PROFILE_PIM_OUT:
				task = (SyncTask)request.user;
				stream.queuePacket(this.create_profile_outbound_pim_sync(request.request_id, task.id, (String)request.params_o[0]));
				break;
		}
	}
	
	@Override
	protected String[] getTags() {return new String[] {"siu","ciu","ssu"};}
	
	@Override
	public boolean handle(XmlParser parser) throws Exception {
		
		boolean result = true;
		String name = parser.getName();
		if ("siu".equals(name)) {
			String rid = parser.getAttributeValue("id","");
			System.out.println("rid = " + rid);
			Request request = RequestHandler.get(rid);
			if (request!=null) {
				RequestHandler.remove(rid);
				request.close();
				result = this.process_siu(parser, request);
			}
		}
		else 
		if ("ciu".equals(name)) {
			String rid = parser.getAttributeValue("id","");
			Request request = RequestHandler.get(rid);
			if (request!=null) {
				RequestHandler.remove(rid);
				request.close();
				result = this.process_ciu(parser, request);
			}
		}
		else
		if ("ssu".equals(name)) {
			this.process_ssu(parser);
		}
		
		return result;
	}
	
	/**
	 * Same queuing and reference counting as in notify_new_syncid, but without asking the locator
	 * first.
	 */
	private void add_task(SyncManager manager, int id) {
		SyncTask task = new SyncTask(this);
		task.direction 	= 1;
		task.id 		= id;
		task.priority 	= PIM_PRIORITY[id];
		if (manager.add_sync_task(task)==1) {
			DataService data_service = (DataService)ApplicationContext.getAttribute("service.data");
			data_service.add_ref(PIM_TASK_ID[task.id]);
			if (PIM_TASK_ID[task.id]==7) {
				data_service.add_ref(0);
				data_service.add_ref(8);
			}
		}
	}
	
	/**
	 * Maps the type attribute to a data type. "rss" returns at once, with no reply packet; an
	 * unknown type runs neither branch and is only acknowledged.
	 */
	private boolean process_siu(final XmlParser parser, final Request request) throws IOException, XmlPullParserException {
		SyncTask task = (SyncTask)request.user;
		
		boolean result = true;
		String type = parser.getAttributeValue("type","");
		String syncid = parser.getAttributeValue("syncid","");

		// Stays 0 for unrecognised types, but pim_common is false for them, so it is never used.
		int item_type = 0;
		boolean pim_common = true;
		
		if ("contact".equals(type))
			item_type = 0;
		else
		if ("calendar".equals(type))
			item_type = 1;
		else
		if ("task".equals(type))
			item_type = 2;
		else
		if ("note".equals(type))
			item_type = 3;
		else
		if ("group".equals(type)) {
			item_type = 7;
			pim_common = false;
		}
		else
		if ("rss".equals(type)) {
			return true;
		}
		else {
			pim_common = false;
		}
		
		if (pim_common) {
			this.process_siu_common(parser, task, syncid, item_type);
		}
		else
		if (item_type==7) {
			FastList items = new FastList();
			
			// A value of mr above 0 means the server holds further batches.
			int more_request = parser.getAttributeValue("mr", 0);
			parser.next();
			// Each group item is read as attributes followed by child elements; parser.next moves
			// past the item before the loop tests for the next start tag.
			while (parser.requireStartTag("item")) {
				DataItem item;
				
				String item_act = parser.getAttributeValue("act","");
				String item_id = parser.getAttributeValue("id","");
				String item_group = parser.getAttributeValueBase64("nm");

				int item_action = 0;
				// Any other act value leaves the action at 0.
				if ("Add".equals(item_act)) item_action = 1; else
				if ("Update".equals(item_act)) item_action = 2; else
				if ("Del".equals(item_act)) item_action = 3;
				
				parser.next();

				item = new DataItem();
				// Uses the same action and id keys as process_siu_common and create_group.
				item.set(990099001,item_action);
				item.set(990099002, item_id.intern());
				item.set(100014, item_group);
				// Deleted groups carry only their id and name.
				if (item_action!=3) {
					item.set(100011,    parser.getBase64Text("ni"));
					item.set(100012,    parser.getBase64Text("ea"));
					item.set(100013,    parser.getBase64Text("mn"));
					// read past the modification date, which is not stored
					parser.getText("md");
				}
				items.addElement(item);
				
				parser.next();
			}
			DataService data_service = (DataService)ApplicationContext.getAttribute("service.data");
			// Group items go to data type 7 under the syncid from this reply.
			data_service.notify(7, items);
			locator.set_syncid(7, syncid);
			
			// On the last batch the references are not released here; the posted
			// USER_PROCESS_GROUP message makes invoke release types 0, 7 and 8 after it has
			// reconciled the groups.
			if (more_request>0) {
				this.make_inbound_sync(task);
			}
			else {
				MessageQueue queue = (MessageQueue)ApplicationContext.getAttribute("service.queue");
				queue.postMessage(this,900001,USER_PROCESS_GROUP,0,0,null,null,null);
				task.finish();
			}
		}
		
		// The acknowledgement is queued after any follow-up request, so with mr above 0 the next
		// profile packet goes out first.
		ByteBuffer buffer = new ByteBuffer();
		buffer.write("<siu id=\"" + request.request_id + "\"/>");
		stream.queuePacket(buffer);
		
		return result;
	}
	
	/**
	 * Parses one batch of contact, calendar, task or note items, counts the actions for the trace
	 * log, notifies the data service and then either requests the next batch or finishes.
	 */
	private void process_siu_common(final XmlParser parser, final SyncTask task, final String syncid, final int item_type) throws IOException, XmlPullParserException {
		int more_request = parser.getAttributeValue("mr", 0);
		FastList items = new FastList();
		
		// counts of added, updated and deleted items
		int[] act = new int[3];
		
		parser.next();
		while (parser.requireStartTag("item")) {
			DataItem item;
			
			item = new DataItem();
			String item_act = parser.getAttributeValue("act","");
			String item_id = parser.getAttributeValue("id","");
			String item_tag = parser.getAttributeValue("tag","");

			int item_action = 0;
			if ("Add".equals(item_act)) { item_action = 1; act[0]++; } else 
			if ("Update".equals(item_act)) { item_action = 2; act[1]++; } else 
			if ("Del".equals(item_act)) { item_action = 3; act[2]++; }
			
			parser.next();

			// The id is kept both as a UUID object and as its string form under key 1.
			UUID uuid = UUID.create(item_id);

			item.set(990099001,item_action);
			item.set(990099002, uuid);
			item.set(1, uuid.toString());
			item.set(2, syncid);
			// Stores the origin index whose label equals the tag attribute; for example, "C" sits
			// at position 2 and stores 2, and a tag that matches no label leaves key 3 unset.
			for (int i=0;i<PIM_ORIGIN_LABEL.length;i++)
				if (PIM_ORIGIN_LABEL[i].equals(item_tag)) {
					item.set(3, PIM_ORIGIN_INDEX[i]);
					break;
				}
			
			// Key 4 is set to 1 on every inbound item.
			item.set(4, (byte) 1);
			// Items with action 3 carry no fields; they are handed to notify, which deletes them.
			if (item_action!=3) {
				// item_type 7 never reaches this switch, because groups take the other branch in
				// process_siu.
				switch (item_type) {
					case 0: item = this.create_origin_pim(item, item_type, parser);
										break;
					case 1 : item = this.create_origin_calendar(item, item_type, parser);
										break;
					case 2 : item = this.create_origin_task(item, item_type, parser);
										break;
					case 3 : item = this.create_origin_note(item, item_type, parser);
										break;
				}
			}
			items.addElement(item);
			
			parser.next();
		}
		
		// Formats the add, update and delete counts only when tracing is on for "handler".
		if (Log.is_trace("handler"))
			Log.trace("handler","siu finished add={0}, update={1}, delete={2}",String.valueOf(act[0]),String.valueOf(act[1]),String.valueOf(act[2]));
		System.out.println("task = " + task);
		DataService data_service = (DataService)ApplicationContext.getAttribute("service.data");
		// The data type comes from the task rather than from the packet's type attribute.
		data_service.notify(PIM_TASK_ID[task.id], items);
		locator.set_syncid(PIM_TASK_ID[task.id], syncid);
		
		if (more_request>0) {
			System.out.println("PIMSyncHandler.process_siu_common, make more inbound sync");
			this.make_inbound_sync(task);
		}
		else {
			System.out.println("PIMSyncHandler.process_siu_common, no more inbound sync");
			// Balances the add_ref taken when the task was queued.
			data_service.release(PIM_TASK_ID[task.id]);
			task.finish();
		}
	}
	
	/**
	 * Reads the child elements in a fixed order, so they must arrive in this order; "lm" is
	 * optional and is read only when it is the current element.
	 */
	private DataItem create_origin_pim(DataItem item, int item_type, XmlParser parser) throws IOException, XmlPullParserException {
		item.set(10000,               parser.getBase64Text("nm"));
		if ("lm".equals(parser.getName()))
			item.set(10001,        parser.getBase64Text("lm"));
		item.set(10002,            parser.getBase64Text("cm"));
		item.set(10003,            parser.getBase64Text("ea"));
		item.set(10004,          parser.getBase64Text("jt"));
		item.set(10005,           parser.getBase64Text("mn"));
		item.set(10006,parser.getBase64Text("hn"));
		item.set(10007,parser.getBase64Text("on"));
		item.set(10008,parser.getBase64Text("os"));
		item.set(10009,             parser.getBase64Text("fn"));
		item.set(10010,             parser.getBase64Text("oa"));
		item.set(10011,             parser.getBase64Text("ci"));
		item.set(10012,       parser.getBase64Text("sp"));
		item.set(10013,         parser.getBase64Text("zp"));
		item.set(10014,          parser.getBase64Text("cr"));
		item.set(10015,   parser.getBase64Text("wa")); 
		item.set(10016,       parser.getBase64Text("ia"));
		item.set(10017,              parser.getBase64Text("nt"));
		// Appending "000" multiplies the decimal text by 1000, and outbound divides by 1000 to
		// undo it; for example "12" is stored as "12000", and empty text becomes "000".
		item.set(10018,         parser.getText("db")+"000");
		item.set(10019,        parser.getText("an")+"000");
		item.set(10020,              parser.getBase64Text("oi"));
		item.set(10021,  parser.getText("md")+"000");
		return item;
	}
	
	private DataItem create_origin_calendar(DataItem item, int item_type, XmlParser parser) throws IOException, XmlPullParserException {
		item.set(20000,   parser.getBase64Text("sj"));
		item.set(20001,  parser.getBase64Text("lo"));
		item.set(20002,     parser.getText("sd")+"000");
		item.set(20003,       parser.getText("ed")+"000");
		item.set(20004,parser.getBase64Text("nt"));
		item.set(20005,parser.getText("er"));
		item.set(20006,  parser.getText("rm"));
		item.set(20007,  parser.getBase64Text("at"));
		item.set(20008,     parser.getBase64Text("oi"));
		// Key 20009 is always set to 0 for inbound calendar items.
		item.set(20009,0);
		return item;
	}
	
	private DataItem create_origin_task(DataItem item, int item_type, XmlParser parser) throws IOException, XmlPullParserException {
		item.set(30000,   parser.getBase64Text("sj"));
		item.set(30001,  parser.getText("sd")+"000");
		item.set(30002,  parser.getText("ed")+"000");
		item.set(30003,  parser.getText("pr"));
		item.set(30004,     parser.getText("st"));
		item.set(30005, parser.getText("cp"));
		item.set(30006,      parser.getBase64Text("nt"));
		item.set(30007,     parser.getBase64Text("oi"));
		return item;
	}
	
	private DataItem create_origin_note(DataItem item, int item_type, XmlParser parser) throws IOException, XmlPullParserException {
		item.set(40000,   parser.getBase64Text("sj"));
		item.set(40001,      parser.getBase64Text("bd"));
		String cd = parser.getText("cd");
		String md = parser.getText("md");
		// An empty modification time falls back to the creation time; for example, cd "5" with an
		// empty md stores "5000" under both keys.
		if ("".equals(md)) md = cd;
		item.set(40002, cd+"000");
		item.set(40003,md+"000");
		item.set(40004,     parser.getBase64Text("oi"));
		return item;
	}
	
	/**
	 * Collects the ids the server accepted, drops them from the change list, and then sends the
	 * next batch or ends the outbound task.
	 */
	private boolean process_ciu(final XmlParser parser, final Request request) throws IOException, XmlPullParserException {
		SyncTask task = (SyncTask)request.user;
		
		parser.getAttributeValue("syncid","");
		parser.next();
		
		FastList list = new FastList();
		boolean parsing = true;
		while (parsing) {
			if ("ciu".equals(parser.getName())) {
				parsing = false;
				continue;
			}
			else
			if ("item".equalsIgnoreCase(parser.getName()) && parser.getEventType()==XmlPullParser.START_TAG) {
				parser.getAttributeValue("type", "");
				int rc = parser.getAttributeValue("rc", 0);
				// nextText leaves the parser on the item end tag; after the continue, the next
				// pass sees that end tag, which is not a start tag, and advances with parser.next.
				String id = parser.nextText();
				UUID uuid = UUID.create(id);
				// A nonzero rc leaves that change in the change list.
				if (rc!=0) {
					continue;
				}
				list.addElement(uuid);
			}
			parser.next();
		}
		
		DataService data_service = (DataService)ApplicationContext.getAttribute("service.data");
		data_service.remove_changes(PIM_TASK_ID[task.id], list);
		
		// Reloaded after the removal, so the size counts only the changes still pending.
		ChangesList changes = data_service.load_changes(PIM_TASK_ID[task.id]);
		// Outbound packets carry at most 10 changes, so this loop sends further batches until the
		// change list is empty, or until a batch is refused whole: its changes stay queued for a
		// later sync.
		if (changes.items.size()>0 && list.size()>0)
			this.make_outbound_sync(task);
		else {
			// The locator is read from the "locator.pim" attribute rather than from the locator
			// field.
			PIMLocator locator = (PIMLocator)ApplicationContext.getAttribute("locator.pim");
			// Clearing the flag and releasing the change-list reference end the task.
			locator.set_outbound_sync_required(PIM_TASK_ID[task.id], false);
			data_service.release_changes(PIM_TASK_ID[task.id]);
			task.finish();
		}
		return true;
	}
	
	/**
	 * Handles an unrequested server notice by queuing an inbound task for each item type listed
	 * and then starting the manager once at the end.
	 */
	private void process_ssu(final XmlParser parser) throws IOException, XmlPullParserException {
		SyncManager manager = (SyncManager)ApplicationContext.getAttribute("sync.manager.low");

		parser.next();
		boolean parsing = true;
		while (parsing) {
			if ("ssu".equals(parser.getName())) {
				parsing = false;
				continue;
			}
			else
			if ("item".equals(parser.getName()) && parser.getEventType()==XmlPullParser.START_TAG) {
				// Groups use task index 4, which maps to data type 7; unknown types are ignored.
				String type = parser.getAttributeValue("type","");

				if ("contact".equals(type))
					add_task(manager, 0);
				else
				if ("calendar".equals(type))
					add_task(manager, 1);
				else
				if ("task".equals(type))
					add_task(manager, 2);
				else
				if ("note".equals(type))
					add_task(manager, 3);
				else
				if ("group".equals(type))
					add_task(manager, 4);
			}
			parser.next();
		}

		manager.start_sync();
	}
	
	/**
	 * type is a task index and selects the name from PIM_NAMES; the syncid is written as given.
	 */
	private ByteBuffer create_profile_inbound_pim_sync(String request_id, int type, String syncid) {
		ByteBuffer buffer = new ByteBuffer();
		
		buffer.write("<profile sid=\"").write(this.stream.session_info.id).write("\" id=\"").write(request_id).write("\">");
		buffer.write("<item type=\"").write(PIM_NAMES[type]).write("\" syncid=\"").write(syncid).write("\"/>");
		buffer.write("</profile>");
		
		return buffer;
	}
	
	private ByteBuffer create_profile_outbound_pim_sync(String request_id, int type, String syncid) {
		DataService data_service = (DataService)ApplicationContext.getAttribute("service.data");
		// The change list is read here, at send time; process_ciu later removes the accepted
		// entries from it.
		ChangesList list = data_service.load_changes(PIM_TASK_ID[type]);
		
		ByteBuffer buffer = new ByteBuffer();
		buffer.write("<ciu sid=\"").write(this.stream.session_info.id).write("\" id=\"").write(request_id).write("\" type=\"").write(PIM_NAMES[type]).write("\">");
		// at most 10 changes per packet
		int max = Math.min(list.items.size(),10);
		int i = 0;
		// i counts the items written and stops at max; for example, 23 pending changes that are
		// all accepted go out as 10, then 10, then 3 across three ciu round trips, in the map's
		// iteration order.
		for (FastMap.HashIterator itr=list.items.itr();itr.hasNext()&&i<max;i++) {
			ChangeToken token = (ChangeToken)itr.next().value;
			
			// A missing or unparsable origin gives 0; if the value is not found in
			// PIM_ORIGIN_INDEX, label stays 0 and the tag written is "".
			int origin = System2.parseInt(token.extra[0], 0);
			int label = 0;
			for (int k=0;k<PIM_ORIGIN_INDEX.length;k++)
				if (PIM_ORIGIN_INDEX[k]==origin) {
					label = k;
					break;
				}
			
			// token.state indexes PIM_ACTIONS, so it must lie between 0 and 3.
			buffer.write("<item act=\"").write(PIM_ACTIONS[token.state]).write("\" id=\"").write(String.valueOf(token.unique_id)).write("\" tag=\"").write(PIM_ORIGIN_LABEL[label]).write("\">");
			
			// Deleted items are written with attributes only and no child elements.
			if (token.state!=3) {
				DataItem item = new DataItem();
				System.out.println("token.store_id = " + token.store_id);
				// Loads the stored item by its store id, which is narrowed to int.
				data_service.get(PIM_TASK_ID[type], (int)token.store_id, item);

				switch (type) {
					case 0: //contact
						PacketHelpers.writeBase64(buffer, "nm", item.get(10000, ""));
						PacketHelpers.writeBase64(buffer, "lm", item.get(10001, ""));
						PacketHelpers.writeBase64(buffer, "cm", item.get(10002, ""));
						PacketHelpers.writeBase64(buffer, "ea", item.get(10003, ""));
						PacketHelpers.writeBase64(buffer, "jt", item.get(10004, ""));
						PacketHelpers.writeBase64(buffer, "mn", item.get(10005, ""));
						PacketHelpers.writeBase64(buffer, "hn", item.get(10006, ""));
						PacketHelpers.writeBase64(buffer, "on", item.get(10007, ""));
						PacketHelpers.writeBase64(buffer, "os", item.get(10008, ""));
						PacketHelpers.writeBase64(buffer, "fn", item.get(10009, ""));
						PacketHelpers.writeBase64(buffer, "oa", item.get(10010, ""));
						PacketHelpers.writeBase64(buffer, "ci", item.get(10011, ""));
						PacketHelpers.writeBase64(buffer, "sp", item.get(10012, ""));
						PacketHelpers.writeBase64(buffer, "zp", item.get(10013, ""));
						PacketHelpers.writeBase64(buffer, "cr", item.get(10014, "")); 
						PacketHelpers.writeBase64(buffer, "wa", item.get(10015, ""));
						PacketHelpers.writeBase64(buffer, "ia", item.get(10016, ""));
						PacketHelpers.writeBase64(buffer, "nt", item.get(10017, ""));
						// Stored times are divided by 1000 to undo the "000" that inbound parsing
						// appended; a missing value gives 0.
						PacketHelpers.writeText(buffer, "db", String.valueOf(item.get(10018, 0L)/1000L));
						PacketHelpers.writeText(buffer, "an", String.valueOf(item.get(10019, 0L)/1000L));
						PacketHelpers.writeText(buffer, "md", String.valueOf(item.get(10021, 0L)/1000L));
						PacketHelpers.writeBase64(buffer, "oi", item.get(10020, ""));
						break;
					case 1: //calendar
						PacketHelpers.writeBase64(buffer, "sj", item.get(20000, ""));
						PacketHelpers.writeBase64(buffer, "lo", item.get(20001, ""));
						PacketHelpers.writeText(buffer, "sd", String.valueOf(item.get(20002, 0L)/1000L));
						PacketHelpers.writeText(buffer, "ed", String.valueOf(item.get(20003, 0L)/1000L));
						PacketHelpers.writeBase64(buffer, "nt", item.get(20004, ""));
						PacketHelpers.writeText(buffer, "er", item.get(20005, ""));
						PacketHelpers.writeText(buffer, "rm", item.get(20006, ""));
						PacketHelpers.writeBase64(buffer, "at", item.get(20007, ""));
						PacketHelpers.writeBase64(buffer, "oi", item.get(20008, ""));
						break;
					case 2: //task
						PacketHelpers.writeBase64(buffer, "sj", item.get(30000, ""));
						PacketHelpers.writeText(buffer, "sd", String.valueOf(item.get(30001, 0L)/1000L));
						PacketHelpers.writeText(buffer, "ed", String.valueOf(item.get(30002, 0L)/1000L));
						PacketHelpers.writeText(buffer, "pr", item.get(30003, ""));
						PacketHelpers.writeText(buffer, "st", item.get(30004, ""));
						PacketHelpers.writeText(buffer, "cp", item.get(30005, ""));
						PacketHelpers.writeBase64(buffer, "nt", item.get(30006, ""));
						PacketHelpers.writeBase64(buffer, "oi", item.get(30007, ""));
						break;
					case 3: //note
						PacketHelpers.writeBase64(buffer, "sj", item.get(40000, ""));
						PacketHelpers.writeBase64(buffer, "bd", item.get(40001, ""));
						PacketHelpers.writeText(buffer, "cd", String.valueOf(item.get(40002, 0L)/1000L));
						PacketHelpers.writeText(buffer, "md", String.valueOf(item.get(40003, 0L)/1000L));
						PacketHelpers.writeBase64(buffer, "oi", item.get(40004, ""));
						break;
				}
			}
			buffer.write("</item>");
		}
		buffer.write("</ciu>");
		
		return buffer;
	}

	/**
	 * Handles the group-reconcile message and the new-syncid message; every other message goes to
	 * the superclass.
	 */
	@Override
	public int invoke(int msg, int sub, final int arg2, final int arg3, final Object obj1, final Object obj2, final Object obj3) {
		int result = 0;
		switch (msg) {
			case 900001:
				
				switch (sub) {
					case USER_PROCESS_GROUP:
						DataService data_service = (DataService)ApplicationContext.getAttribute("service.data");
						
						try {
							FastMap existing = new FastMap();
							// Type 8 holds the group list entries and type 7 the groups; both are
							// loaded before any change is built.
							DataList groupsList = data_service.locator.load(8, null);
							PIMGroupListItem[] item = new PIMGroupListItem[groupsList.items.size()];
							groupsList.items.copyInto(item);
							DataList groups = data_service.locator.load(7, null);
							for (int i=0;i<groups.items.size();i++) {
								PIMGroup g = (PIMGroup)groups.items.elementAt(i);
								// Names are keyed by hashCode, so a duplicate name is kept once,
								// and any names that share a hash code collapse to the first one
								// seen.
								if (existing.get(g.group.hashCode())==null) {
									existing.set(g.group.hashCode(),g.group);
								}
							}
							
							FastList group = new FastList();
							FastList contacts = new FastList();
							
							// groups known on both sides are updated
							FastMap.HashIterator itr = existing.itr();
							// The first pass marks each list entry that matches an existing name
							// by nulling its slot, so the deletion pass below skips it.
							DataItem data;
							while (itr.hasNext()) {
								FastMap.Entry entry = itr.next();
								String gname = (String)entry.value;
								for (int i=0;i<item.length;i++) {
									PIMGroupListItem gli = item[i];
									if (gli!=null&&gli.name.equals(gname)) {
										item[i] = null;
										data = this.create_group(gname,2);
										group.addElement(data);
										contacts.addElement(data.copy_into(new DataItem()));
										itr.remove();
									}
								}
							}
							// Names left after the first pass are also sent as updates, with
							// action 2.
							itr = existing.itr();
							while (itr.hasNext()) {
								FastMap.Entry entry = itr.next();
								String gname = (String)entry.value;
								data = this.create_group(gname,2);
								group.addElement(data);
								contacts.addElement(data.copy_into(new DataItem()));
								itr.remove();
							}
							
							// list entries without a matching group are deleted
							for (int i=0;i<item.length;i++) {
								// Any list entry still non-null had no matching group and is sent
								// with action 3.
								PIMGroupListItem gli = item[i];
								if (gli!=null) {
									data = this.create_group(gli.name,3);
									group.addElement(data);
									contacts.addElement(data.copy_into(new DataItem()));
								}
							}
							
							// contacts receives copies, so the two notify calls never share a
							// DataItem.
							data_service.notify(0, contacts);
							data_service.notify(8, group);
						}
						catch (LocatorException e) {
							e.printStackTrace();
						}
						
						// These releases run even after a LocatorException, which balances the
						// references taken for the group task on types 7, 0 and 8.
						data_service.release(0);
						data_service.release(7);
						data_service.release(8);
						break;
				}
				break;
			case 900002:
				switch (sub) {
					case 10006:
						DataMap service_info = (DataMap)ApplicationContext.getAttribute("service.info");
						// The array positions follow task index order, with the values taken from
						// keys 1200, 1201, 1204, 1203 and 1205 of the service info map.
						this.notify_new_syncid(new String[] 
			               {(String)service_info.delete(1200),
						    (String)service_info.delete(1201),
						    (String)service_info.delete(1204),
						    (String)service_info.delete(1203),
						    (String)service_info.delete(1205)});
						break;
				}
				break;
			default:
				result = super.invoke(msg, sub, arg2, arg3, obj1, obj2, obj3);
				break;
		}
		return result;
	}
	@Override
	public void notify_stream_state(int state) {
	}

	/**
	 * Builds a group DataItem keyed by a UUID made from the name; invoke passes action 2 or 3.
	 */
	public DataItem create_group(String name, int action) {
		UUID uuid = UUID.createFrom(name);
		DataItem group = new DataItem();
		// Key 3 is set to 1 and key 5 to 7 on every group item.
		group.set(3,     1);
		group.set(10000,    name);	              
		group.set(5, 7);
		group.set(990099001,  action);                                        
		group.set(990099002,uuid);
		group.set(1,           uuid.toString());
		return group;
	}
}
