/*
 * Boots the push client runtime on Android; the constructor runs onCreate once, which registers
 * platform adapters, global settings and service modules in a fixed sequence. It starts a worker
 * message loop, sets the socket and XML parser factories, points SqliteRecordStore at the app's
 * database file, and loads build.prop from the assets into a global attribute. It then builds a
 * PushClientService and adds its listeners and installed modules. Last, it publishes the
 * dispatcher that receives point-balance updates for the screens.
 */
package com.fentabex.pushclient.android.service;

import android.content.Context;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.ClientService;
import com.fentabex.pushclient.SystemSpace;
import com.fentabex.pushclient.UserSpace;
import com.fentabex.pushclient.android.db.SqliteRecordStore;
import com.fentabex.pushclient.android.entry.PushClientBinder;
import com.fentabex.pushclient.android.io.AndroidSocketFactory;
import com.fentabex.pushclient.build.BuildPropParser;
import com.fentabex.pushclient.data.DataService;
import com.fentabex.pushclient.file.FileLocator;
import com.fentabex.pushclient.handler.ContentHandler;
import com.fentabex.pushclient.locator.RecipientLocator;
import com.fentabex.pushclient.mail.handler.CCHandler;
import com.fentabex.pushclient.mailer.Mailer;
import com.fentabex.pushclient.mailer.SendMailHandler;
import com.fentabex.pushclient.notify.NotifyService;
import com.fentabex.pushclient.push.PushItemService;
import com.fentabex.pushclient.push.PushMessageHandler;
import com.fentabex.pushclient.push.ads1_0.AdsLocator_1_0;
import com.fentabex.pushclient.request.HttpRequestHandlerImpl;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.struct.ComposerInfo;
import com.fentabex.pushclient.sync.SyncManager;
import com.fentabex.pushclient.sync.pim.PIMSyncHandler;
import com.fentabex.pushclient.util.IXmlParserFactory;
import com.fentabex.pushclient.vas.callsms.CallSMSService;
import com.fentabex.pushclient.vas.points.AccountPointService;
import com.fentabex.pushclient.xml.KXmlParser;
import com.fentabex.ringemail.ui.email.LocalAttachmentSerializer;
import com.fentabex.ringemail.ui.laac.NotificationReceiver;
import com.fentabex.ringemail.ui.laac.UploadHandlerImpl;
import com.syvino.mobile.http.HttpLocator;
import com.syvino.mobile.io.ISocketFactory;
import com.syvino.mobile.lang.Dispatchables;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.msmq.MessageLoop;
import com.syvino.mobile.rms.LocatorException;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.TimeKeeper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AndroidPushClientService {
	private PushItemService pis_service;
	
	public AndroidPushClientService(Context cxt, PushClientBinder binder) {
		this.binder = binder;
		onCreate(cxt);
	}
	
    private void onCreate(final Context context) {
    	// MSMQ initialization
    	MessageLoop queue = new MessageLoop("worker");
    	queue.start(3600 * 1000);
		// The loop is kept as a global attribute under context.worker rather than in a field.
		System2.setAttribute("context.worker", queue);

        ISocketFactory.setFactory(new AndroidSocketFactory());
	    	
        // locate database path
    	File path = context.getDatabasePath("pushclient.db");
    	// Creates the database directory first, so that opening the file later does not fail on a
    	// missing folder.
    	path.getParentFile().mkdirs();
    	
      	// Set before any module is created, because the SqliteRecordStore constructor opens
      	// whatever file this names.
      	SqliteRecordStore.file = path;
      	
      	// month abbreviations
      	System2.setAttribute("months", new String[] {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"});

      	TimeKeeper.initializeClass();
      	// Each parse gets a new KXmlParser; this replaces AndroidXmlParserFactory, which is not
      	// registered here.
      	IXmlParserFactory.set_factory(new IXmlParserFactory() {
    		protected XmlPullParser newInstance() throws XmlPullParserException {
    			return new KXmlParser();
    		}
    	});
    	
    	// Both store kinds resolve to SqliteRecordStore by class name, so common and compressed
    	// stores alike live in SQLite tables.
    	ApplicationContext.setProperty("recordstore.common", SqliteRecordStore.class.getName());
    	ApplicationContext.setProperty("recordstore.compressed", SqliteRecordStore.class.getName());
    	
    	try {
			// AssetManager.open throws when the asset is missing, so a missing build.prop only
			// prints a stack trace and leaves the attribute unset.
			InputStream stream = context.getAssets().open("build.prop");
			if ( stream != null ) {
				DataMap map = BuildPropParser.parse(stream);
				System2.setAttribute("build.prop", map);
			}
			else System.err.println("build.prop stream is null");
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	
    	// Several objects in this method are created and not kept; only what their constructors do
    	// has any effect.
    	new HttpLocator();
    	Dispatchables ui_listeners = new Dispatchables();
    	
    	try {
    		// Created early so its receiver is set, but it is installed only after the two sync
    		// managers.
    		NotifyService ns = new NotifyService();
    		ns.set_listener(new NotificationReceiver(context));
    		
    		PushClientService service = new PushClientService(context);
    		service.init();
    		
    		new DataService();
    		service.add_listener(new ClientService());

    		UserSpace.initialize();
    	    SystemSpace.initialize();

    		ApplicationContext.setAttribute("fs.download", new FileLocator("download"));
    		ApplicationContext.setAttribute("locator.recipient", new RecipientLocator());

    		service.install(new SyncManager("sync.manager.high"));
    		service.install(new SyncManager("sync.manager.low"));
    		service.install(ns);
    		new PushItemService();
    		new AdsLocator_1_0();

    		new UploadHandlerImpl();
    		new HttpRequestHandlerImpl();
    		
    		
    		service.add_listener(new Mailer());
    		service.install(new CCHandler());
    		service.install(new ContentHandler());
    		service.install(new PushMessageHandler());
    		service.install(new SendMailHandler());
    		service.install(new PIMSyncHandler());
    		
    		AccountPointService points = new AccountPointService();
    		// the point balance's updates go to the screens' listeners
    		points.add_listener(ui_listeners);
    		service.install(points);
    		service.install(new CallSMSService());
		
    		ComposerInfo.set_attachment_serializer(new LocalAttachmentSerializer());
    	} 
    	catch (LocatorException e) {
    		e.printStackTrace();
    	}
		
    	// Published after setup, so screens get the same dispatcher that the point service was
    	// given.
    	ApplicationContext.setAttribute("android.dispatchables", ui_listeners);
    }
    
	public void destroy() {
	  
	}
	
	private PushClientBinder binder;
	
	private PushClientService service;
	
	boolean wl = true;
}
