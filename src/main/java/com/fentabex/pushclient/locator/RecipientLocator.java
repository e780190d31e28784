/*
 * Keeps recent recipient lists by type, caches them in recent_list, and stores each as one record
 * of the pim_rcnt store, whose record number is the type. The public methods only queue messages
 * to target 900001 on the service queue, and invoke does the work when those messages are
 * delivered. As a result the cache changes only in the constructor and in invoke. Each record is
 * an int count followed by that many Persistable entries.
 */
package com.fentabex.pushclient.locator;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.struct.PhoneInfo;
import com.fentabex.pushclient.struct.RecipientInfo;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.msmq.MessageQueue;
import com.syvino.mobile.rms.IRecordStore;
import com.syvino.mobile.rms.LocatorException;
import com.syvino.mobile.rms.RecordStoreHelper;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.Persistable;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class RecipientLocator implements IDispatchable {
	public final static int RECENT_MAIL = 1;
	public final static int RECENT_PHONE = 2;
	/**
	 * Type values double as array and record indexes, so any new type must stay below the array
	 * length of 5 and the four records the store starts with.
	 */
	public final static int RECENT_GROUP = 4;

	/**
	 * Message codes that invoke handles under target 900001; only delete_all posts USER_CREATE.
	 */
	private final static int USER_CREATE = 10;
	private final static int USER_CLOSE = 11;
	private final static int USER_ADD_RECENT = 50;
	private final static int USER_GET_RECENT = 101;
	private final static int USER_SAVE_RECENT = 102;

	private final static String PIM_RCNT_STORE_NAME = "pim_rcnt";

	/**
	 * Cache per type. A null slot has not been loaded or was closed, and USER_GET_RECENT then
	 * reads that type from the store.
	 */
	private FastList[] recent_list;

	public RecipientLocator() {
		// The length is 5, so RECENT_GROUP is the highest index.
		recent_list = new FastList[RECENT_GROUP + 1];

		IRecordStore rs = null;
		try {
			rs = createRecordStore();
			rs.move(PIM_RCNT_STORE_NAME);
			// An empty store gets four zero records so that records 1 to 4 exist before any save or
			// openStream by type.
			if (rs.size() == 0) {
				rs.save(-1, RecordStoreHelper.ZERO());
				rs.save(-1, RecordStoreHelper.ZERO());
				rs.save(-1, RecordStoreHelper.ZERO());
				rs.save(-1, RecordStoreHelper.ZERO());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The store is closed even when move or save fails; errors are only printed.
			System2.close(rs);
		}
	}

	/**
	 * Merges list into the stored list for type, with new entries first. This call goes through
	 * syncMessage and gives no callback.
	 */
	public void add_recent(FastList list, int type) {
		MessageQueue mq = (MessageQueue) ApplicationContext.getAttribute("service.queue");
		mq.syncMessage(this, 900001, USER_ADD_RECENT, 0, 0, list, new Integer(type), null);
	}

	/**
	 * Loads the list if it is not cached, then calls target.invoke with msg, wparam, the type and
	 * the list, which is null if loading failed.
	 */
	public void get_recent(IDispatchable target, int msg, int wparam, int type) {
		MessageQueue mq = (MessageQueue) ApplicationContext.getAttribute("service.queue");
		mq.postMessage(this, 900001, USER_GET_RECENT, msg, wparam, target, new Integer(type), null);
	}

	/**
	 * Writes the cached list to its record, then calls target with msg and wparam even if writing
	 * failed. With no cached list, nothing is written.
	 */
	public void save_recent(IDispatchable target, int msg, int wparam, int type) {
		MessageQueue mq = (MessageQueue) ApplicationContext.getAttribute("service.queue");
		mq.postMessage(this, 900001, USER_SAVE_RECENT, msg, wparam, target, new Integer(type), null);
	}

	/**
	 * Drops the cache for type without saving, so the next get reads the store again.
	 */
	public void close(int type) {
		MessageQueue mq = (MessageQueue) ApplicationContext.getAttribute("service.queue");
		mq.postMessage(this, 900001, USER_CLOSE, 0, 0, null, new Integer(type), null);
	}

	@Override
	public int invoke(int to, int msg, int msg2, int wparam, Object data, Object data2, Object data3) {
		switch (to) {
		case 900001:
			switch (msg) {
			case USER_CLOSE: {
				Integer type = (Integer) data2;
				recent_list[type.intValue()] = null;
				break;
			}
			case USER_CREATE: {
				IRecordStore rs = null;
				try {
					rs = createRecordStore();
					rs.move(PIM_RCNT_STORE_NAME);
					if (rs.size() == 0) {
						rs.save(-1, RecordStoreHelper.ZERO());
						rs.save(-1, RecordStoreHelper.ZERO());
						rs.save(-1, RecordStoreHelper.ZERO());
						rs.save(-1, RecordStoreHelper.ZERO());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					System2.close(rs);
				}
				break;
			}
			case USER_ADD_RECENT: {
				FastList list = (FastList) data;
				Integer type = (Integer) data2;

				int itype = type.intValue();
				// New entries keep their order and lose duplicates, and PhoneInfo entries whose
				// number is blank after trim are dropped.
				FastList nlist = new FastList();
				for (int i = 0; i < list.size(); i++) {
					Object obj = list.elementAt(i);
					if (obj instanceof PhoneInfo) {
						PhoneInfo pi = (PhoneInfo) obj;
						if (!pi.phone.trim().equals("")) {
							if (nlist.indexOf(obj) == -1) {
								nlist.addElement(obj);
							}
						}
					} else {
						if (nlist.indexOf(obj) == -1) {
							nlist.addElement(obj);
						}
					}
				}

				// Makes sure recent_list[itype] is loaded; the null target means no callback.
				invoke(900001, USER_GET_RECENT, 0, 0, null, type, null);

				// Older entries follow if not already present: new [A, B, A] and cached [B, C]
				// give [A, B, C].
				for (int i = 0; i < recent_list[itype].size(); i++) {
					Object obj = recent_list[itype].elementAt(i);
					if (nlist.indexOf(obj) == -1) {
						nlist.addElement(obj);
					}
				}

				IRecordStore rs = null;
				try {
					rs = createRecordStore();
					rs.move(PIM_RCNT_STORE_NAME);
					ByteBuffer buffer = new ByteBuffer();
					DataOutputStream dos = new DataOutputStream(buffer);
					int size = nlist.size();
					dos.writeInt(size);
					for (int i = 0; i < size; i++) {
						((Persistable) (nlist.elementAt(i))).writeObject(dos);
					}
					rs.save(itype, buffer);
					// The cache is updated only after a successful save, and in place, so a list
					// handed out by an earlier get also sees the merge.
					recent_list[itype].removeAllElements();
					recent_list[itype].append(nlist);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					System2.close(rs);
				}
				break;
			}
			case USER_GET_RECENT: {
				System.out.println("RecipientLocator.invoke.USER_GET_RECENT");
				IRecordStore rs = null;
				int itype = ((Integer) data2).intValue();
				
				try {
					if (recent_list[itype] == null) {
						rs = createRecordStore();
						rs.move(PIM_RCNT_STORE_NAME);

						DataInputStream dis = rs.openStream(itype);
						int size = dis.readInt();
						// RECENT_MAIL records are read as RecipientInfo and all other types as
						// PhoneInfo, so a record must be read under the type it was written with.
						recent_list[itype] = new FastList(size);
						for (int i = 0; i < size; i++) {
							Persistable p;
							if (itype == RECENT_MAIL) {
								p = new RecipientInfo();
							} else {
								p = new PhoneInfo();
							}
							p.readObject(dis);
							recent_list[itype].addElement(p);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// This runs in finally, so the target is called even after a read error.
					IDispatchable target = (IDispatchable) data;

					if (target != null) {
						target.invoke(msg2, wparam, itype, 0, recent_list[itype], null, null);
					}
					System2.close(rs);
				}
				break;
			}
			case USER_SAVE_RECENT: {
				IRecordStore rs = null;
				int itype = ((Integer) data2).intValue();
				
				try {
					rs = createRecordStore();
					rs.move(PIM_RCNT_STORE_NAME);

					ByteBuffer buffer = new ByteBuffer();
					DataOutputStream dos = new DataOutputStream(buffer);
					int size = recent_list[itype].size();
					dos.writeInt(size);
					for (int i = 0; i < size; i++) {
						((Persistable) recent_list[itype].elementAt(i)).writeObject(dos);
					}
					rs.save(itype, buffer);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					IDispatchable target = (IDispatchable) data;
					if (target != null) {
						target.invoke(msg2, wparam, 0, 0, null, null, null);
					}
					System2.close(rs);
				}
				break;
			}
			}
			break;
		}
		return 0;
	}

	/**
	 * create instance of {@link IRecordStore}
	 */
	protected IRecordStore createRecordStore() {
		// The recordstore.common property names the store class, and subclasses may override this
		// method.
		return (IRecordStore) System2.newInstance(ApplicationContext.getProperty("recordstore.common", ""));
	}

	/**
	 * Removes the store on the calling thread, then posts USER_CREATE so the queue seeds the four
	 * records again.
	 */
	public void delete_all() {
		IRecordStore rs = createRecordStore();
		try {
			rs.move(PIM_RCNT_STORE_NAME);
			rs.remove();
			MessageQueue mq = (MessageQueue) ApplicationContext.getAttribute("service.queue");
			mq.postMessage(this, 900001, USER_CREATE, 0, 0, null, null, null);
		} catch (LocatorException le) {
		} finally {
			if (rs != null) {
				System2.close(rs);
			}
		}
	}
}
