/*
 * Handles the "pushmsg" and "csu" elements that RequestHandler passes in, and builds the outgoing
 * preference, acknowledgement and csu packets on the shared stream. update_csu registers a pending
 * Request, which send later turns into a csu packet. When the server's csu reply arrives, handle
 * finds that request by its id attribute, closes it, posts one queue message per returned item and
 * then signals success. A pushmsg element is walked item by item. Ads items go straight to the
 * PushItemService as a DataMap, and already known items are skipped but still acknowledged. New
 * items are filled into numbered PushItem fields, acknowledged, and finally delivered in
 * per-folder batches.
 */
package com.fentabex.pushclient.push;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.packet.PacketBuilder;
import com.fentabex.pushclient.request.Request;
import com.fentabex.pushclient.request.RequestInteractor;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.service.RequestHandler;
import com.fentabex.pushclient.xml.XmlParser;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import l.Log;

/**
 * The numbered keys set on each PushItem are the same ones PushSummary.create later reads, such as
 * 1007 for the id, 1010 for the sent time and 2001 for the priority.
 */
public class PushMessageHandler extends RequestHandler
{
    /**
     * The only request type send acts on; a request of any other type queues nothing.
     */
    private static final int CSU           = 2;
    private static final int CSU_APPROVED  = 0x01; 
    private PushItemService service;
    
    /**
     * Registers this instance under handler.pm and looks up service.push once. That service must
     * already be registered, since process_pushmsg calls service.createItem for every item.
     */
    public PushMessageHandler()
    {
        ApplicationContext.setAttribute("handler.pm",this);
        service   = (PushItemService)ApplicationContext.getAttribute("service.push");  
    }
    
    /**
     * Builds an interactive csu request with a 120000 ms timeout and timeout_msg 1. The caller's
     * listener, msg and single param travel with the request so that process_csu can post results
     * back to them. Registering it with RequestHandler.set is what lets handle find it again by id
     * when the reply arrives.
     */
    public RequestInteractor update_csu(IDispatchable listener, int msg, int param, PushActionInfo info)
    {
        Request request = new Request(this,CSU_APPROVED);
        request.type            = CSU;
        request.timeout_msg     = 1;
        request.request_timeout = 120000;
        request.interactive();
        request.listener        = listener;
        request.msg             = msg;
        request.params          = new int[] {param};
        request.user            = info;
        RequestHandler.set(request);
        request_approval(request);
        return request.interactor;
    }
    
    /**
     * Queues one preference packet for this session, carrying a receive flag and a maximum count
     * for each of the mail, user and system kinds.
     */
    public void send_preference(boolean rcv_mail, int max_mail,boolean rcv_user, int max_user,boolean rcv_sys, int max_sys)
    {
        stream.queuePacket(PacketBuilder.create_up(stream.session_info.id, rcv_mail,max_mail,rcv_user,max_user,rcv_sys,max_sys));
    }
    
    /**
     * Acknowledges an item by its type (key 1001) and id (key 1007), each defaulting to an empty
     * string. It is called for every non-ads item, whether new or already known.
     */
    public void sendAck(PushItem alert)
    {        
        stream.queuePacket(PacketBuilder.createAck(stream.session_info.id, alert.get(1001,""),alert.get(1007,"")));
    }
    
    @Override
    public void send(Request request)
    {
        // The request's own request_id goes into the packet, and the server's reply is matched on
        // it through the id attribute in handle.
        switch(request.type)
        {
        case CSU:
            PushActionInfo action_info = (PushActionInfo)request.user;
            stream.queuePacket(PacketBuilder.create_csu(stream.session_info.id,request.request_id,action_info.action,action_info.type,action_info.ids));
            break;        
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    ///                     processing                                     ///
    ////////////////////////////////////////////////////////////////////////////   
    
    @Override
    public boolean handle(XmlParser parser) throws Exception
    {
    	boolean result = true;
        String name     = parser.getName();
        Request request = null;
        
        if("pushmsg".equals(name)) 
            result = process_pushmsg(parser);
        else 
        if("csu".equals(name))
        {
            // The reply's id attribute selects the pending request. An unknown id is ignored and
            // handle still returns true.
            String rid = parser.getAttributeValue("id","");
            request = RequestHandler.get(rid);
            if(request == null) return result;
            // Removing the request before its items are processed means a second reply with the
            // same id finds nothing and is dropped.
            RequestHandler.remove(rid);
            request.close();
            process_csu(parser,request);
        }
        
        // request is non-null only on the csu path, so success is signalled only after all csu
        // items are posted and never for pushmsg.
        if(request!=null) 
            request.notifySuccess();
        
        return result;
    }
    
    /**
     * Reads consecutive item elements. Each one posts a message on the application service's queue
     * carrying the listener, msg and first param saved by update_csu, the item's rc attribute (-1
     * when absent), its text of item ids, and the request's user info and id. The loop returns
     * true at the first tag not named item.
     */
    private boolean process_csu(XmlParser parser, Request request) throws Exception
    {
        parser.nextTag();
        while(true)
        {
            if(!"item".equals(parser.getName())) return true;
            int rc = parser.getAttributeValue("rc",-1);
            String item_ids = parser.nextText();
            parser.nextTag();
            PushActionInfo user = (PushActionInfo)request.user;
            PushClientService service = (PushClientService)ApplicationContext.getAttribute("app.serv");
            service.getQueue().postMessage(request.listener, request.msg, request.params[0], rc,0,item_ids,request.user,request.request_id);
        }        

    }
    
    private boolean process_pushmsg(XmlParser parser) throws Exception
    {   
        // One buffer is reused for every item's qc list and is cleared before each use.
        StringBuffer buffer   = new StringBuffer();
        int folder            = 0;
        boolean photo_item    = false;

        if(Log.is_trace("handler")) Log.trace("handler", "process pushmsg"); 
        
        String sid  = parser.getAttributeValue("sid",null);

        // A sid attribute is handed to the stream through stream.invoke before any item is read.
        if(sid!=null) 
            stream.invoke(900001,1000,0,0,sid,null,null);

        if(Log.is_trace("handler")) Log.trace("handler", "begin processing"); 
        
        // Holds new non-ads items only; known items and ads never enter it.
        FastList     alerts       = new FastList();
        // The calendar is shared through ApplicationContext and changed per item. Its time-of-day
        // fields are left as they were, which does not matter because the value is later cut back
        // to midnight.
        Calendar cal          = (Calendar)ApplicationContext.getAttribute("handler.calendar");
        
        parser.nextTag();
        // folder and photo_item are overwritten per item, so after the loop they hold the last
        // item's values.
        while(parser.requireStartTag("item"))
        {
            PushItem alert = service.createItem();
            
            String type = parser.getAttributeValue("type","");
            folder      = PushItem.typeToFolder(type);
            
            if(type.equals("ads")) 
            {
                // Ads are passed on as a DataMap rather than a PushItem. Keys 1 to 5 hold the cc,
                // rp, ts, fc and ed attributes, and key 10 holds the id text.
                DataMap ads = new DataMap();

                String token;
                token = parser.getAttributeValue("cc","");
                ads.set(1,token);
                
                token = parser.getAttributeValue("rp","");
                ads.set(2,token);
                
                token = parser.getAttributeValue("ts","");
                ads.set(3,token);
                
                token = parser.getAttributeValue("fc","");
                ads.set(4,token);

                token = parser.getAttributeValue("ed","");
                ads.set(5,token);
                
                parser.nextTag();
                token = parser.getText("id");
                ads.set(10,token);
                
                // Each ad child gets its own block of keys at index*100: the first ad uses 100 (a
                // marker set to 1) through 105, the second 200 through 205. Key 1000 ends up
                // holding the count, for example 2 after two ads.
                int index=1;
                while(parser.getName().startsWith("ad"))
                {
                    int ads_key = index*100;
                    ads.set(ads_key,1);
                    
                    token = parser.getAttributeValue("at","");
                    ads.set(ads_key+1,token);
                    
                    token = parser.getAttributeValue("pt","");
                    ads.set(ads_key+2,token);
                    
                    token = parser.getAttributeValue("u","");
                    ads.set(ads_key+3,token);
                    
                    token = parser.getAttributeValue("fn","");
                    ads.set(ads_key+4,token);

                    token = parser.nextText();
                    ads.set(ads_key+5,token);

                    parser.nextTag();
                    
                    index++;
                }
                
                ads.set(1000,index-1);
                
                // An optional oi element after the ads is stored under key 6.
                if(parser.getName().startsWith("oi"))
                {
                    token = parser.nextText();
    				ads.set(6,token);
                    parser.nextTag();
                }

                service.notify(ads);
            }
            else
            {
                if(Log.is_trace("handler")) Log.trace("handler", "processing item"); 
                alert.set(1001,type);
                alert.set(1002,folder);
                
                alert.set(1003,parser.getAttributeValue("st",""));
                alert.set(1004,parser.getAttributeValue("mr",""));
                alert.set(1005,parser.getAttributeValue("bs",""));
                alert.set(1006,parser.getAttributeValue("mf",""));
                 
                // pf "H" maps to 2, "L" to 0, and anything else, including an absent flag, to 1.
                // PushSummary reads key 2001 as its priority with the same default of 1.
                String priority_flag = parser.getAttributeValue("pf","");
                int priority;
                if(priority_flag.equals("H")) priority = 2;
                else 
                if(priority_flag.equals("L")) priority = 0;
                else
                priority = 1;
                alert.set(2001,priority);
    
                parser.nextTag();
                // An rc attribute above 0 on the next tag adds st, ft and fa under keys 4001 to
                // 4004; a value of 0 or an absent attribute adds nothing.
                int rc = parser.getAttributeValue("rc",0);
                if(rc>0) 
                {
                    String st = parser.getAttributeValue("st","");
                    String fa = parser.getAttributeValue("fa","");
                    int    ft = parser.getAttributeValue("ft",0);
                    
                    alert.set(4001,rc);
                    alert.set(4002,st);
                    alert.set(4003,ft);
                    alert.set(4004,fa);                                                            
                }
                
                String id = parser.getText("id");
                alert.set(1007,id);
                
                // An item already stored in its folder is not parsed further.
                if(service.exists(folder,id))
                {
                    // already known: skip to the end of this item and only acknowledge it
                    boolean found=false;
                    while(!found)
                    {
                        // Reads raw events until a tag named item arrives with event code 3. Event
                        // code 1 throws IOException, so input that ends early stops the loop
                        // instead of spinning forever.
                        int next = parser.next();
                        if(next==1) throw new IOException();
                        if("item".equals(parser.getName()) && next == 3)
                            found=true;
                    }
                    // The known item is still acknowledged, using only the type and id set so far.
                    // The nextTag here stands in for the one at the loop's end, which continue
                    // skips.
                    sendAck(alert);
                    parser.nextTag();
                    continue;
                }
                
                photo_item = "photo".equals(type);
                if(photo_item)
                {
                    alert.set(5001, parser.getText("capt"));
                    alert.set(5002,parser.getSize("size"));
                    alert.set(5003,parser.getText("fname"));
                }
                else
                {                
                    alert.set(1008,parser.getBase64Text("sender"));
                    
                    buffer.setLength(0);
                    String token = parser.getAttributeValue("qc1","");
                    // Non-empty qc1 to qc3 values are joined with commas. For example, qc1 "a", an
                    // empty qc2 and qc3 "c" build ",a,c"; deleting the leading comma stores "a,c"
                    // under 2002. When all three are empty, 2002 is not set.
                    if(System2.notEmpty(token)) buffer.append(',').append(token);
    
                    token = parser.getAttributeValue("qc2","");
                    if(System2.notEmpty(token)) buffer.append(',').append(token);
    
                    token = parser.getAttributeValue("qc3","");
                    if(System2.notEmpty(token)) buffer.append(',').append(token);
                    
                    if(buffer.length()>0)
                    {
                        buffer.deleteCharAt(0);
                        alert.set(2002,buffer.toString());
                    }
    
                    alert.set(1009,parser.nextText());
                    parser.nextTag();
                    if("mail".equals(type)) 
                    {
                        alert.set(2003,parser.getBase64Text("to"));
                        alert.set(2004,parser.getBase64Text("cc"));
                    
                        // Keeps the text up to its first '&' and appends "&func=", so "x?a=1&b=2"
                        // becomes "x?a=1&func=". The two elements that follow are read and
                        // discarded.
                        token = parser.nextText();
                        token = token.substring(0,token.indexOf('&'))+"&func=";
                        
                        alert.set(2005,token);
                        
                        parser.nextTag();
                        parser.nextText();
                        
                        parser.nextTag();
                        parser.nextText();
                        
                        parser.nextTag();
                    }
                    
                    String date = parser.getText("date");
                    String zone = parser.getAttributeValue("zone","");
                    String time = parser.getText("time");
                        
                    // The zone text is appended to GMT, so "+02:00" gives a zone with a raw offset
                    // of 7200000 ms; a text TimeZone cannot parse yields GMT.
                    TimeZone timezone = TimeZone.getTimeZone("GMT"+zone);
                    
                    cal.setTimeZone(timezone);
                                     
                    try 
                    {
                        // The year is read from characters 0-3, the month from 5-6 and the day
                        // from 8 on, as in YYYY-MM-DD. Any parse or substring failure falls back
                        // to the current time under 1010.
                        cal.set(Calendar.YEAR,          Integer.parseInt(date.substring(0,4)));
                        cal.set(Calendar.MONTH,         Integer.parseInt(date.substring(5,7))-1);
                        cal.set(Calendar.DATE,          Integer.parseInt(date.substring(8)));
                        
                        // start of the day in the sender's zone, plus the given time of day
                        long         tmp = cal.getTime().getTime();
                        // Subtracting the offset-adjusted remainder within a day leaves that day's
                        // midnight in the zone. A time of "13:45:30" then adds 46800000, 2700000
                        // and 30000 ms, 49530000 ms in all.
                        tmp                -= (tmp+timezone.getRawOffset())%(1000*60*60*24);
                        tmp                += (Integer.parseInt(time.substring(0,2))*60*60*1000);
                        tmp                += (Integer.parseInt(time.substring(3,5))*60*1000);
                        tmp                += (Integer.parseInt(time.substring(6,8))*1000);
                        
                        alert.set(1010, tmp);
                    }
                    catch(Exception e)
                    {
                        alert.set(1010, System.currentTimeMillis());
                    }
                    
                    // Key 1011 is the receive time, kept separate from the sent time in 1010.
                    alert.set(1011,System.currentTimeMillis());
                    
                    if("mail".equals(type)) alert.set(2006,parser.getText("event"));
    
                    alert.set(1012,parser.getBase64Text("subj"));
                    
                    String hu = parser.getAttributeValue("hu","");
                    String hs = parser.getAttributeValue("hs","");
    
                    alert.set(1016,hu);
                    alert.set(1017,hs);
    
                    alert.set(1013,parser.getBase64Text("msg"));                
    
                    // usr and chat items carry one extra text element, stored under 3001, which
                    // PushSummary uses as its icon. Mail items instead carry size, attachment and
                    // account, and other types carry neither.
                    if(!"usr".equals(type) && !"chat".equals(type))
                    {
                        if("mail".equals(type))
                        {
                            alert.set(2007,parser.getSize("size"));
                            alert.set(2008,parser.getText("att"));
    								
                            String acc = parser.getText("acc");
                            alert.set(2009,acc);                
                        }
                    }
                    else 
                    {
                        alert.set(3001,parser.nextText());  
                        parser.nextTag();
                    }
                }
                
                // Every new item, photo or not, has a text element here, stored under 1014.
                String token = parser.nextText();
                alert.set(1014,token);
                
                parser.nextTag();
                
                // A trailing element follows for usr and chat items (key 3002) and for photo items
                // (key 5004, with the dyn attribute under 5005).
                if(!"usr".equals(type) && !"chat".equals(type))
                {
                    if(photo_item)
                    {
                        alert.set(5005,parser.getAttributeValue("dyn",0));
                        alert.set(5004,parser.nextText());
                        parser.nextTag();
                    }
                }
                else 
                { 
                    alert.set(3002,parser.nextText());
                    parser.nextTag();
                }
                
                alerts.addElement(alert);
                // New items are acknowledged as soon as they are parsed, before any delivery to
                // the service.
                sendAck(alert);
            }
            // Steps past the item's end; for known items the nextTag before continue has already
            // done this.
            parser.nextTag();
        }
            
        // For photo items only the first alert is delivered, and finish() is not called.
        // photo_item reflects the last item parsed; other items are filed by their own folder.
        if(alerts.size()>0) 
        {
            if(photo_item) 
                service.notify(folder,(PushItem)alerts.elementAt(0));
            else
            {
                // There are eight slots, one per folder number. Each non-empty folder gets one
                // notify call, in ascending folder order. finish is then called once with the
                // folder of the last parsed item.
                FastList[] batches = new FastList[8];
                for(int i=0;i<alerts.size();i++)
                {
                    int f = ((PushItem)alerts.elementAt(i)).get(1002,0);
                    if(f<0) continue; // no folder: dropped, as the service drops it
                    if(batches[f]==null) batches[f] = new FastList();
                    batches[f].addElement(alerts.elementAt(i));
                }
                for(int f=0;f<batches.length;f++)
                    if(batches[f]!=null) service.notify(f,batches[f]);
                service.finish(folder);
            }
        }
        
        // process_pushmsg returns true on every path that does not throw, so handle's result is
        // always true.
        return true;
    }

    /**
     * Names the elements this handler is given; handle checks the current tag against the same two
     * names.
     */
    @Override
    protected String[] getTags()
    {
        return new String[] {"pushmsg","csu"};
    }
}
