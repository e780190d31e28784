/*
 * Saves acquired ad data into two record stores and reads it back for display. The constructor
 * stores the instance under CONTEXT_NAME; get_ads posts USER_GET_ADS to the app service queue and
 * get_image posts USER_GET_IMAGE to the worker loop, and invoke handles both. USER_ADS_ACQUIRED
 * clears the image store, decodes each Base64 image into it, replaces the body with the new record
 * id, saves the map as record 1 and notifies the service with MSG_ADS_ACQUIRED. Every branch makes
 * a fresh store and closes it in finally.
 */
package com.fentabex.pushclient.push.ads1_0;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.push.ads.AdsLocator;
import com.fentabex.pushclient.service.PushClientService;
import com.syvino.mobile.codec.Base64;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.msmq.MessageLoop;
import com.syvino.mobile.rms.IRecordStore;
import com.syvino.mobile.rms.LocatorException;
import com.syvino.mobile.util.DataMap;

public class AdsLocator_1_0 implements AdsLocator {
	private final static String STORE_NAME = "ads_locator";
	private final static String STORE_IMAGE = "ads_image";
	
	public AdsLocator_1_0(){
		ApplicationContext.setAttribute(CONTEXT_NAME, this);
	}
	
	public void get_ads(AdsContainerInfo info){
		PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
		service.getQueue().postMessage(this, 900001, USER_GET_ADS, 0, 0, info, null, null);
	}
	
	public void get_image(long id, IDispatchable callback, int msgid){
		MessageLoop loop = (MessageLoop) System2.getAttribute("context.worker");
		// The id is cast to int to fit the message's first integer slot; the caller's reply
		// message id rides in the second.
		loop.getQueue().postMessage(this, 900001, USER_GET_IMAGE, (int) id, msgid, callback, null, null);
	}
	
	public int invoke(int msgid, int integer, int integer2, int integer3,
			Object object, Object object2, Object object3) {
		switch(msgid){
		case 900001:
			switch(integer){
			case USER_ADS_ACQUIRED:
				DataMap ads_info = (DataMap) object;
				IRecordStore store = createRecordStore();
				try {
					// Dropping the whole image store first keeps old images from piling up; a
					// LocatorException here is ignored so a missing store does not stop the
					// update.
					store.move(STORE_IMAGE);
					store.remove();
				} catch (LocatorException e) {
				} finally {store.close();}
				
				try {
					store.move(STORE_IMAGE);
					int total = ads_info.get(1000, 0);
					for(int i=0;i<total;i++){
						// Ad i owns keys from i*100+100: the flag at +0, the link at +3 and the
						// image at +5, e.g. ad 2 uses 300, 303 and 305; only a flag of 1 stores an
						// image.
						if(ads_info.get(i * 100 + 100, 0) == 1){
							String body = ads_info.get(i * 100 + 100 + 5, null);
							try {
								byte[] pic = Base64.decode(body);
								long id = store.save(-1L, pic, 0, pic.length);
								// The Base64 body is replaced by its record id, or by -1 if
								// decoding or saving fails, so the saved map holds ids, not image
								// data.
								ads_info.set(i * 100 + 100 + 5, id);
							} catch(Exception ex){
								ads_info.set(i * 100 + 100 + 5, -1L);
							}
						}
					}
				} catch (LocatorException e) {
					e.printStackTrace();
				} finally {store.close();}

				store = createRecordStore();
				try {
					store.move(STORE_NAME);
					// An empty store gets a new record; otherwise record 1 is overwritten, so one
					// map is kept.
					store.save(store.size() == 0 ? -1 : 1, ads_info);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {store.close();}
				
				PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
				service.invoke(900002, MSG_ADS_ACQUIRED, 0, 0, null, null, null);
				break;
			case USER_GET_ADS:
				AdsContainerInfo _ads = (AdsContainerInfo) object;
				store = createRecordStore();
				DataMap lds = null;
				try {
					store.move(STORE_NAME);
					if(store.size() != 0){
						lds = new DataMap();
						store.open(1L, lds);
					}
				} catch(Exception e){
					e.printStackTrace();
				} finally {
					store.close();
				}
				if(lds != null){
					// Missing keys fall back to foreground 0x00FF0000, interval 30 and zero ads.
					_ads.foreground = lds.get(4, 0x00FF0000); 
					_ads.interval = lds.get(2, 30);
					_ads.count = lds.get(1000, 0);
					_ads.ads = new AdsInfo[_ads.count];
					for(int i=0;i<_ads.count;i++){
						_ads.ads[i] = new AdsInfo();
						_ads.ads[i].url = lds.get(i * 100 + 100 + 3, "");
						_ads.ads[i].image_id = lds.get(i * 100 + 100 + 5, -1L);
					}
				} else {
					// With nothing stored, ads is still set, to an empty array.
					_ads.ads = new AdsInfo[0];
				}
				break;
			case USER_GET_IMAGE:
				IDispatchable callback = (IDispatchable) object;
				ByteBuffer buffer = new ByteBuffer();
				int id = integer2;
				store = createRecordStore();
				try {
					store.move(STORE_IMAGE);
					buffer.set(store.open(id));
				} catch(LocatorException e){
					e.printStackTrace();
					// After a failed read the buffer is emptied, and the callback below is still
					// invoked with it.
					buffer.reset();
				} finally {
					store.close();
				}
				// The reply uses the caller's message id as its type and passes back the record
				// id.
				callback.invoke(900001, integer3, id, 0, buffer, null, null);
				break;
			}	
		}
		return 0;
	}
	
	/**
	 * The store class is named by the "recordstore.common" property, and each call builds a new
	 * instance.
	 */
	protected IRecordStore createRecordStore() {
		return (IRecordStore) System2.newInstance(ApplicationContext.getProperty("recordstore.common", ""));
	}
}
