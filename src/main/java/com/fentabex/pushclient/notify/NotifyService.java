/*
 * Keeps a count of incoming alerts per type and passes notification, photo, text and configuration
 * events on to one registered listener. The public request methods do no work themselves: each
 * posts a message with command type 90005 to the 'service.queue' MessageQueue, targeted at this
 * object, and the work happens when the queue calls invoke. Alerts posted through add are merged
 * into the notifications list of NotificationItem, one item per type id, and reach the listener as
 * USER_NOTIFY when finish is processed, or as USER_UPDATE after clear. Photo requests go out
 * through the content handler, whose reply comes back into invoke under command type 900001 and is
 * forwarded as raw bytes.
 */
package com.fentabex.pushclient.notify;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.handler.ContentHandler;
import com.fentabex.pushclient.push.PushItem;
import com.fentabex.pushclient.push.PushSummary;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.service.ServiceProvider;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.msmq.MessageQueue;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.FastMap;

public class NotifyService implements ServiceProvider, IDispatchable {
    /**
     * The single receiver of every USER_* event; it must be set through set_listener before clear,
     * finish, text, photo replies or update_configuration are handled, since invoke calls it with
     * no null check.
     */
    private IDispatchable listener;
    /**
     * Private command codes, used only as the command of messages this object posts to itself
     * under command type 90005.
     */
    public static final int PRV_IN_THREAD_NOTIFY = 81000;
    public static final int PRV_CLEAR_NOTIFICATION = 81001;
    public static final int PRV_FINISH_NOTIFICATION = 81002;
    public static final int PRV_IN_THREAD_NOTIFY_PHOTO = 81003;
    public static final int PRV_IN_THREAD_NOTIFY_TEXT = 81004;
    
    /**
     * Event codes sent to the listener's invoke with command type 90005;
     * USER_PHOTO_DOWNLOAD_FINISHED is instead the code passed to the content handler and matched
     * in invoke under command type 900001.
     */
    public static final int USER_NOTIFY = 801000;
    public static final int USER_UPDATE = 801001;
    public static final int USER_PHOTO = 801002;
    public static final int USER_NOTIFY_TEXT = 801003;
    public static final int USER_CONFIGURATION_CHANGED = 801004;
    public static final int USER_PHOTO_DOWNLOAD_FINISHED = 900020;
    
    
    /**
     * Holds one NotificationItem per type id, in the order the ids were first seen; invoke changes
     * it, update_configuration clears it, and get_list and the listener events hand it out by
     * reference.
     */
    private final FastList notifications = new FastList();
    /**
     * Read from configuration key 100, default 0; while it is 2, new alerts are dropped and finish
     * reports no list.
     */
    private int alerting_notification_type;
    /**
     * Type id of the most recently accepted alert, sent as int1 with USER_NOTIFY by finish.
     */
    private int last_notification_type;
    
    public NotifyService(){
        // Registers itself under 'service.notification' so other code can reach this instance
        // through ApplicationContext.
        ApplicationContext.setAttribute("service.notification", this);
    }
    
    public void set_listener(IDispatchable listener){
        this.listener = listener;
    }
    
    public void add(FastMap data){
        // The map is expected to carry the USER_TYPE, USER_OBJECT and USER_COUNT keys read in
        // invoke; nothing is checked until the message is processed.
        MessageQueue queue = (MessageQueue) ApplicationContext.getAttribute("service.queue");
        queue.postMessage(this, 90005, PRV_IN_THREAD_NOTIFY, 0, 0, data, null, null);
    }
    
    public void notify_photo(PushItem push_item){
        MessageQueue queue = (MessageQueue) ApplicationContext.getAttribute("service.queue");
        queue.postMessage(this, 90005, PRV_IN_THREAD_NOTIFY_PHOTO, 0, 0, push_item, null, null);
    }
    
    /**
     * dec_result travels in int1 and notify_text in obj1; invoke passes both to the listener
     * unchanged as USER_NOTIFY_TEXT.
     */
    public void notify_text(int dec_result, Object notify_text){
        MessageQueue queue = (MessageQueue) ApplicationContext.getAttribute("service.queue");
        queue.postMessage(this, 90005, PRV_IN_THREAD_NOTIFY_TEXT, dec_result, 0, notify_text, null, null);
    }
    
    /**
     * index is compared with NotificationItem.id, so it is a type id, not a position in the list.
     */
    public void clear(int index){
        MessageQueue queue = (MessageQueue) ApplicationContext.getAttribute("service.queue");
        queue.postMessage(this, 90005, PRV_CLEAR_NOTIFICATION, index, 0, null, null, null);
    }
    
    public void finish(){
        MessageQueue queue = (MessageQueue) ApplicationContext.getAttribute("service.queue");
        queue.postMessage(this, 90005, PRV_FINISH_NOTIFICATION, 0, 0, null, null, null);
    }
    
    /**
     * Returns the live list, not a copy, so callers see later changes made by invoke and
     * update_configuration.
     */
    public FastList get_list(){
        return notifications;
    }
    
    /**
     * Handles this object's own queued commands (type 90005) and the content handler's photo reply
     * (type 900001); unknown types and commands fall through to return 0.
     */
    public int invoke(int command_type, int command, int int1, int int2, Object obj1, Object obj2, Object obj3) {
        switch(command_type){
            case 90005:
                switch(command){
                    case PRV_IN_THREAD_NOTIFY:
                        // In alerting mode 2 alerts are discarded outright, before the map is
                        // read.
                        if(alerting_notification_type == 2)
                            break;
                        FastMap data = (FastMap) obj1;
                        String alert = (String) data.get(NotifyConstants.USER_TYPE);
                        Object object = data.get(NotifyConstants.USER_OBJECT);
                        // The fallback -1 marks 'no count', and that selects the PushSummary path
                        // below.
                        int count = System2.parseInt((String) data.get(NotifyConstants.USER_COUNT), -1);
                        // Any type value other than 'alert' is ignored and no count changes.
                        if(!"alert".intern().equals(alert))
                            return 0;
                        
                        int type = 0;
                        
                        // With a count, USER_OBJECT holds the type id as a string; without one, it
                        // must be a PushSummary whose type is one of the three folder ids, and any
                        // other type drops the alert.
                        if(count != -1){
                            type = System2.parseInt((String) data.get(NotifyConstants.USER_OBJECT), -1);
                        } else {
                            PushSummary push_summary = (PushSummary) object;
                            if(push_summary.type != NotifyConstants.NOTIFICATION_TYPE_FOLDER_MAIL && push_summary.type != NotifyConstants.NOTIFICATION_TYPE_FOLDER_USR && push_summary.type != NotifyConstants.NOTIFICATION_TYPE_FOLDER_SYS )
                                break;
                            
                            type = push_summary.type;
                        }
                        
                        NotificationItem item = null;
                        
                        // Linear search for the item with this type id; at most one exists per id,
                        // because a new item is added only when this search finds none.
                        for(int i = 0; i < notifications.size(); i++){
                            NotificationItem candidate = (NotificationItem) notifications.elementAt(i);
                            
                            if( candidate.id == type){
                                item = candidate;
                                break;
                            }
                        }
                        
                        if(item == null){
                            item = new NotificationItem();
                            item.id = type;
                            notifications.addElement(item);
                        }
                        
                        // A missing count adds one and an explicit count is added in full; e.g. an
                        // item at 2 becomes 5 with count '3', or 3 with a PushSummary.
                        if(count < 0)
                            item.count++;
                        else
                            item.count += count;
                        
                        last_notification_type = type;
                        
                        // Only a lone pending alert keeps a preview: the first PushSummary of a
                        // type stores from and subject in users and alert_id as reference, and a
                        // second alert of that type (count 2) wipes both. Count-based adds carry a
                        // string, not a PushSummary, so they wipe them too, and type ids outside 0
                        // to 2, possible only on that path, leave them as they were.
                        switch(type){
                            case NotifyConstants.NOTIFICATION_TYPE_FOLDER_MAIL:
                            case NotifyConstants.NOTIFICATION_TYPE_FOLDER_USR:
                            case NotifyConstants.NOTIFICATION_TYPE_FOLDER_SYS:
                                if(item.count == 1 && object instanceof PushSummary){
                                    PushSummary push_summary = (PushSummary) object;
                                    item.users = new Object[]{push_summary.from, push_summary.subject};
                                    item.reference = push_summary.alert_id;
                                } else{
                                    item.users = null;
                                    item.reference = null;
                                }
                                break;
                        }
                        
                        break;
                    case PRV_CLEAR_NOTIFICATION:
                        // Removes the item whose id equals int1, then sends the remaining list to
                        // the listener as USER_UPDATE even when nothing matched.
                        for(int i = 0; i < notifications.size(); i++){
                            NotificationItem item1 = (NotificationItem) notifications.elementAt(i);
                            if(item1.id == int1)
                                notifications.removeElementAt(i);
                        }
                        listener.invoke(90005, USER_UPDATE, 0, 0, notifications, null, null);
                        break;
                    case PRV_FINISH_NOTIFICATION:
                        // In mode 2 the listener gets USER_NOTIFY with int1 0 and no list;
                        // otherwise int1 is the last accepted type and obj1 the live list.
                        if( alerting_notification_type == 2 )
                            listener.invoke(90005, USER_NOTIFY, 0, 0, null, null, null);
                        else
                            listener.invoke(90005, USER_NOTIFY, last_notification_type, 0, notifications, null, null);
                        break;
                    case PRV_IN_THREAD_NOTIFY_PHOTO:
                        // Copies the item's keys 5004 and 5005 into service-info keys 1140 and
                        // 1141 and saves them before the download is requested, so the stored
                        // values change even if no photo reply arrives.
                        PushItem push_item = (PushItem) obj1;
                        DataMap service_info = (DataMap) ApplicationContext.getAttribute("service.info");
                        push_item.get(1014, "");
                        String profile_url = push_item.get(5004, "");
                        String userinfo_url = push_item.get(5005, "");
                        System.out.println("service_info.get(CServiceInfo.EKEY_SERVICE_PROFILE, \"failed?\") = " + service_info.get(1140, "failed?"));
                        service_info.set(1140, profile_url);
                        service_info.set(1141, String.valueOf(userinfo_url));
                        PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
                        service.save_service_info();
                        System.out.println("Downloading new avatar");
                        // The photo is requested at the 'photo.size' property, '64x64' when unset,
                        // from the URL in item key 5003; the handler gets this object and codes
                        // 900001 and USER_PHOTO_DOWNLOAD_FINISHED, so its reply lands in the
                        // 900001 case below.
                        String photo_size = ApplicationContext.getProperty("photo.size", "64x64");
                        ContentHandler handler = (ContentHandler) ApplicationContext.getAttribute("handler.ch");
                        handler.request_cmr_photo(this, 900001, USER_PHOTO_DOWNLOAD_FINISHED, push_item.get(5003, ""), photo_size);
                        break;
                    case PRV_IN_THREAD_NOTIFY_TEXT:
                        listener.invoke(90005, USER_NOTIFY_TEXT, int1, int2, obj1, obj2, obj3);
                        break;
                    }
                break;
            case 900001:
                switch(command){
                    case USER_PHOTO_DOWNLOAD_FINISHED:
                        // Forwards the downloaded bytes unchanged to the listener as USER_PHOTO.
                        byte[] binaries = (byte[]) obj1;
                        listener.invoke(90005, USER_PHOTO, 0, 0, binaries, null, null);
                        break;
                }
                break;
        }
        
        return 0;
    }

    /**
     * Always returns 0, since this service does no idle-time work.
     */
    public long service_idle(long time) {
        return 0;
    }
    
    public void install(PushClientService service){
        
    }
    
    public void update_configuration(DataMap configuration){
        // The mode is stored before the listener is told and the list is cleared only afterwards,
        // so in mode 2 the listener can still see the old list through get_list during the event.
        alerting_notification_type = configuration.get(100, 0);
        listener.invoke(90005, USER_CONFIGURATION_CHANGED, 0, 0, configuration, null, null);
        
        if(alerting_notification_type == 2)
            notifications.clear();
    }
}
