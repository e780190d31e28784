/*
 * Keeps one folder's PushSummary items in a list with total and unread counters, stores them as a
 * series of DataMap records, and filters them off the caller's thread. filter posts message 90005
 * to the "service.queue" queue, and that message returns to invoke. invoke walks the items from
 * last to first, collects matches, may hand out one partial copy once 800 ms have passed, and then
 * delivers the full result to the listener. readObject rebuilds the list and recounts unread, and
 * when dispatch is set it reports MSG_LIST_CREATED to service.
 */
package com.fentabex.pushclient.push;

import com.fentabex.pushclient.ApplicationContext;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.msmq.Message;
import com.syvino.mobile.msmq.MessageQueue;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.Persistable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SummaryList implements IDispatchable, Persistable {
	public static final int MSG_LIST_CREATING = 1;
	public static final int MSG_TEMPORARY_LIST_CREATED = 2;
	public static final int MSG_LIST_CREATED = 3;
	public static final int MSG_LIST_REMOVED = 4;
	public static final int MSG_TEMPORARY_LIST_FILTERED = 5;
	public static final int MSG_LIST_FILTERED = 6;
	public static final int MSG_LIST_RESET = 7;
	public static final int MSG_LIST_UPDATED = 8;
	public static final int MSG_LIST_ADDED = 9;
	
	public static final int FILTER_KEYWORD = 1;
	public static final int FILTER_EMAIL_ACCOUNT = 2;
	public static final int FILTER_ATTACHMENT = 3;
	public static final int FILTER_UNREAD = 4;
	public static final int FILTER_RECIPIENT = 5;
	public static final int FILTER_SUBJECT = 6;
	
	public int folder;
	public int total;
	public int unread;
	public boolean dispatch;
	public PushItemService service;
	public FastList items = new FastList();
	public final Object LOCK = new Object();
	
	/**
	 * The filter type travels as the message type, the listener as the first object and the key as
	 * the second, so invoke receives them as msgtype, object and object2.
	 */
	public void filter(int filter, String key, IDispatchable listener){
		MessageQueue msgqueue = (MessageQueue) ApplicationContext.getAttribute("service.queue");
		msgqueue.postMessage(new Message(this, 90005, filter, 0, 0, listener, key, null));
	}
	
	/**
	 * Unread counts items whose state_read is 0; a full sort runs only when the new item's sent is
	 * earlier than the last element's, e.g. last 500 and new 400 sorts, new 600 just appends.
	 */
	public void add(PushSummary m){
		if(m.state_read == 0) unread ++;
		// Read before the append, so size plus one equals the new size.
		total = items.size() + 1;
		boolean sort = items.size() != 0 ? ((PushSummary) items.lastElement()).sent > m.sent : false;
		items.addElement(m);
		if(sort){
			sort();
		}
	}
	
	public PushSummary elementAt(int index){
		return (PushSummary) items.elementAt(index);
	}
	
	public int remove(PushSummary m){
		return remove(m, false);
	}
	
	/**
	 * The counters change before the lookup; the return value is m's former index, or -1 when m is
	 * not in the list.
	 */
	public int remove(PushSummary m, boolean notify){
		if(m.state_read == 0) unread --;
		total = items.size() - 1; 
		int id = items.indexOf(m);
		if(id != -1){
			items.removeElementAt(id);
		}
		return id;
	}
	
	public int size(){
		return items.size();
	}
	
	public void sort(){
		items.rsort();
	}
	
	public void reset(){
		items.clear();
		total = unread = 0;
	}

	public void readObject(DataInputStream inputstream) throws IOException {
		DataMap map = new DataMap();
		unread = 0;
		total = inputstream.readInt();
		FastList list = new FastList();
		// setSize is needed so setElementAt can fill any slot, since records are placed from the
		// end backwards.
		list.ensureCapacity(total);
		list.setSize(total);
		for(int i=0;i<total;i++){
			map.clear();
			map.readObject(inputstream);
			PushSummary ms = new PushSummary();
			ms.readObject(map);
			// Record i goes to slot total-1-i, reversing the stream order that writeObject
			// produced by writing from the last element down.
			list.setElementAt(ms, total - 1 - i);
			if(ms.state_read == 0) unread++;
		}
		items = list;
		items.rsort();
		if(dispatch){
			service.invoke(900002, MSG_LIST_CREATED, folder, 0, this, null, null);
		}
	}
	
	/**
	 * Sorting first fixes the stored order; because records are written last-to-first,
	 * readObject's reversal restores the sorted order.
	 */
	public void writeObject(DataOutputStream outputstream)throws IOException {
		int size = items.size();
		outputstream.writeInt(size);
		DataMap map = new DataMap();
		items.rsort();
		for(int i=0;i<size;i++){
			map.clear();
			PushSummary ms = (PushSummary) items.elementAt(size - 1 - i);
			ms.writeObject(map);
			map.writeObject(outputstream);
		}
	}
	
	public int invoke(int msgid, int msgtype, int integer, int integer2,
			Object object, Object object2, Object object3) {
		int ret = 0;
		switch(msgid){
		case 90005:
			String key = (String)object2;
			// Lowercasing the key once makes every comparison against the lowercased fields
			// case-insensitive.
			if(key != null) key = key.trim().toLowerCase();
			
			// A subject key keeps only the text after its last colon, so "Re: Hello" becomes
			// "hello".
			if(msgtype == FILTER_SUBJECT) {
				int id = key.lastIndexOf(':');
				if(id != -1){
					key = key.substring(id + 1).trim();
				}
			}
			
			FastList list = new FastList();
			long now = System.currentTimeMillis();
			IDispatchable callback = (IDispatchable) object;
			// This local copy is cleared after the first partial delivery, so at most one partial
			// list goes out.
			IDispatchable dispatch = callback;
			int count = items.size();
			// Walking from the end means matches are collected in reverse list order.
			for(int i = count - 1; i >= 0;i--){
				// after 800 ms, hand out the partial result once
				if(dispatch != null){
					if(System.currentTimeMillis() - now >= 800){					
						FastList lst2 = new FastList(list.size());
						lst2.append(list.getArray(), 0, list.size());
						// The copy ends with an extra null element, which sets the partial list
						// apart from the final one.
						lst2.addElement(null);
						callback.invoke(900002, MSG_TEMPORARY_LIST_FILTERED, msgtype, 0, lst2, key, null);
						dispatch = null;
					}
				}
				PushSummary summary = (PushSummary) items.elementAt(i);
				boolean filter = false;
				switch(msgtype){
				case FILTER_KEYWORD:
					filter = summary.subject.toLowerCase().indexOf(key) != -1
					|| summary.email.toLowerCase().indexOf(key) != -1
					|| summary.from.toLowerCase().indexOf(key) != -1;
					break;
				case FILTER_UNREAD:
					filter = summary.state_read == 0;
					break;
				case FILTER_EMAIL_ACCOUNT:
					filter = summary.account.toLowerCase().equals(key);
					break;
				case FILTER_ATTACHMENT:
					filter = summary.state_attachment == 1;
					break;
				case FILTER_RECIPIENT:
					filter = summary.email.toLowerCase().indexOf(key) != -1
					|| summary.from.toLowerCase().indexOf(key) != -1;
					break;
				case FILTER_SUBJECT:
					System.out.println("subject : " + summary.subject.toLowerCase());
					System.out.println("key : " + key);
					String subject = summary.subject.toLowerCase();
					int n;
					// The key must end the subject. For "re: fwd: hello" and "hello", n is 9, the
					// last colon before it is at 7, the scan stops at the space at 8, and 8 + 1
					// equals 9, so it matches; "xhello" has no colon and fails.
					if((n = subject.indexOf(key)) != -1 && n + key.length() == subject.length()){
						if(n == 0){
							filter = true;
						} else {
							// the key must directly follow a "prefix: " marker
							int colon;
							if((colon = subject.lastIndexOf(':', n)) != -1){
								while(colon < n && subject.charAt(colon) != ' '){
									colon++;
								}
								if(colon + 1 == n){
									filter = true;
								}
							}
						}
					}
					break;
				}
				if(filter) 
					list.addElement(summary);
			}
			// The complete list always goes to the same callback, whether or not a partial one was
			// sent.
			callback.invoke(900002, MSG_LIST_FILTERED, msgtype, 0, list, key, null);
			break;
		}
		return ret;
	}
}
