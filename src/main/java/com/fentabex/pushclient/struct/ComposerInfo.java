/*
 * Builds and holds the state of a message being composed: a recipient list, an attachment list and
 * a DataMap of numbered fields. create_from fills that state from a PushItem for a new message,
 * reply, reply-all, forward or reloaded draft, parsing addresses through parse and then rebuilding
 * the joined To/Cc/Bcc strings with update_recipients. create_item writes the state back into a
 * PushItem under keys that the draft branch of create_from and get_attachments read again, and
 * create_summary derives a PushSummary from the same DataMap. Attachments of kinds not known here
 * go through the static SERIALIZER, which must be set before such objects are read or written.
 */
package com.fentabex.pushclient.struct;

import com.fentabex.pushclient.file.File;
import com.fentabex.pushclient.push.Attachment;
import com.fentabex.pushclient.push.PushItem;
import com.fentabex.pushclient.push.PushSummary;
import com.fentabex.pushclient.util.Helpers;
import com.fentabex.ringemail.ui.laac.Tracer;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.TextFormat;

public class ComposerInfo 
{
    public static final int RECIPIENT_HAVE_CC  = 1;
    public static final int RECIPIENT_HAVE_BCC = 2;
    
    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_HIGH = 2;
    
    public static final int TYPE_NEW = 0;
    public static final int TYPE_REPLY = 2;
    public static final int TYPE_REPLY_ALL = 3;
    public static final int TYPE_FORWARD = 4;
    public static final int TYPE_LOAD_DRAFT = 5;

    /**
     * Starts with three label marker entries (To, Cc, Bcc) from the constructor; real recipients
     * are appended after them, and markers are skipped wherever addresses are compared or joined.
     */
    public FastList recipients;
    
    public FastList attachments;
    public int create_type;
    public DataMap data;
    /**
     * Bit set rebuilt by fill_to from RECIPIENT_HAVE_CC and RECIPIENT_HAVE_BCC, so having both
     * kinds gives 3.
     */
    public int recipient_flag;
    
    //set when this was loaded from a draft
    boolean   flag_draft; 
    public String original_message;

    /**
     * Shared by every instance; get_attachments and create_item call it for attachment kinds other
     * than Attachment, File and PIMAttachment, so it must be set before those run.
     */
    public static AttachmentSerializer SERIALIZER;
    public static void set_attachment_serializer(AttachmentSerializer ser)
    {
        SERIALIZER = ser;
    }
    public ComposerInfo(String to_label,String cc_label,String bcc_label) 
    {
        recipients = new FastList();
        recipients.addElement(RecipientEntry.createLabel(to_label, RecipientEntry.TYPE_TO));
        recipients.addElement(RecipientEntry.createLabel(cc_label, RecipientEntry.TYPE_CC));
        recipients.addElement(RecipientEntry.createLabel(bcc_label,RecipientEntry.TYPE_BCC));
        
        attachments = new FastList();
        data = new DataMap();
        
        //default priority and include original message
        data.set(400, 1);
        data.set(401, 1);
    }
  
    /**
     * Only the draft and reply-all branches fold parse results into the returned error flag. Keys
     * 50 and 100 are copied for every type, and the subject and include flag are written after the
     * switch, so each branch only chooses their values.
     */
    public boolean create_from(PushItem item,int type,String subject_prefix,String original_message)
    {
        boolean error = false;
        
        String recipient = item.get(2009,"");

        data.set(50,item.get(1007));
        data.set(100,recipient);

        String subject = "";
        
        StringBuffer sb = new StringBuffer();
       
        // Left at 0 for TYPE_NEW, which replaces the constructor's default of 1 when written to
        // key 401 below.
        int include_original = 0;
        
        switch(type) {
        
        case TYPE_NEW:
            //nothing to do
            break;
            
        // A reply addresses only the original sender, built from keys 1009 and 1008 by
        // Helpers.makeFrom, and its subject is formatted with subject_prefix.
        case TYPE_REPLY:
            
            include_original = 1;
            create_type = TYPE_REPLY;
            
            String rcpt = Helpers.makeFrom(
                    item.get(1009,""),
                    item.get(1008,""));
            
            parse(RecipientEntry.TYPE_TO,rcpt,recipient,false);
            Tracer.d("rcpt_to = " + rcpt);
            
            subject = TextFormat.format(subject_prefix, item.get(1012,""));
            this.original_message = original_message;
            
            data.set(600,item.get(1006,0));
            break;
        
        case TYPE_LOAD_DRAFT:
            
            // Reads back the keys create_item writes, so a saved draft restores its subject, key
            // 500, priority, original text, include flag, recipients and create_type.
            subject = item.get(1012,"");
            data.set(500,item.get(1013,""));
            
            data.set(700,item.get(5000001,0));
            data.set(400,item.get(2001,1));
           
            this.original_message = item.get(7001,"");
            include_original = item.get(7002,0);

            error |= parse(RecipientEntry.TYPE_TO, item.get(2003,""), "",false);
            error |= parse(RecipientEntry.TYPE_CC, item.get(2004,""), "",false);
            error |= parse(RecipientEntry.TYPE_BCC,item.get(9001,""),"",false);
            
            // Keeps the type the draft was first created as, since create_item stores create_type
            // under key 7000, rather than TYPE_LOAD_DRAFT.
            create_type = item.get(7000,0);
            
            flag_draft = true;
            attachments = get_attachments(item);
            // Overwrites the value read from key 5000001 a few lines above, so key 700 ends up
            // holding the number of decoded attachments.
            data.set(700,attachments.size());
            break;
            
        case TYPE_REPLY_ALL:
            
            include_original = 1;
            
            create_type = TYPE_REPLY_ALL;
            
            rcpt = Helpers.makeFrom(
                        item.get(1009,""),
                        item.get(1008,""));
            
            // The sender and the original To list both go to To, while only the Cc list drops the
            // entry whose email equals the account from key 2009; parse removes duplicates across
            // the three calls.
            error |= parse(RecipientEntry.TYPE_TO, rcpt, recipient, false);
            error |= parse(RecipientEntry.TYPE_TO, item.get(2003,""), recipient, false);
            error |= parse(RecipientEntry.TYPE_CC, item.get(2004,""), recipient, true);
           
            subject = TextFormat.format(subject_prefix, item.get(1012,""));
            this.original_message = original_message;
            
            data.set(600,item.get(1006,0));
            
            break;
            
        case TYPE_FORWARD:
            
            include_original = 1;
            create_type = TYPE_FORWARD;
            
            subject = TextFormat.format(subject_prefix, item.get(1012,""));
            this.original_message = original_message;
           
            data.set(600,item.get(1006,0));
            
            // A forward carries the original attachments but no recipients, so the joined
            // recipient strings come out empty.
            attachments = get_attachments(item);
            
            break;
        }
        
        data.set(301, subject);
        data.set(401,include_original);
        
        // Must run after all parse calls so keys 200 to 202 and recipient_flag reflect the final
        // list.
        update_recipients();
        return error;
    }
    
    /**
     * Decodes the attachment list written by create_item: key 5000000 holds the count, and for
     * index i key 6000000+i+100 holds the kind and 6000000+i+200 the tab-separated fields.
     * Example: for i=0 the kind is read from 6000100 and the fields from 6000200. Unknown kinds
     * are skipped.
     */
    public static FastList get_attachments(PushItem item)
    {
        FastList out = new FastList();
        
        int count = item.get(5000000,0);
        for(int i = 0;i < count;i++) {
            
            int type = item.get(6000000 + i + 100,0);
            String enc = item.get(6000000 + i + 200,"");
            String[] data;
            
            switch(type) {
            case 1:
                // Field order matches create_item's encoding: name, type, size, id.
                data = TextFormat.explode(enc, '\t',4);
                out.addElement(new Attachment(data[0],data[1],data[2],data[3]));
                break;
            case 2:
                // Field order matches create_item: filename, filetype, filesize.
                data = TextFormat.explode(enc,'\t',3);
                out.addElement(new File(data[0],data[1],data[2]));
                break;
            case 3:
                out.addElement(SERIALIZER.deserialize(enc));
                break;
               
            case 4:
                data = TextFormat.explode(enc,'\t',3);
                // A fallback of 0 is passed for the numeric type field.
                out.addElement(new PIMAttachment(System2.parseInt(data[0],0),data[1],data[2]));
                break;
            }
        }
        
        return out;
    }
    /**
     *  @return true - if error found
     */
    public boolean parse(int type,String rcpt,String email_account,boolean remove_account)
    {
        //parse into individual
        boolean error_found = false;
        // Parses rcpt into addresses and appends each one under type unless a non-marker entry
        // already has the same email; with remove_account set, an address equal to email_account
        // is skipped. Example: parsing "a@x, b@y" while a@x is already listed adds only b@y.
        com.fentabex.pushclient.struct.RecipientInfo[] ris;
        try {
            ris = RecipientInfo.parse(rcpt,true,false);
        }
        catch(com.fentabex.pushclient.struct.AddressException e) {
            e.printStackTrace();
            error_found = true;
            // A failed parse still uses whatever recipients the exception carries; if it carries
            // none, the loop below throws, and that is caught as an error too.
            ris = e.info;
        }
        
        try {
            for(int i = 0;i < ris.length;i++) {
                if(remove_account && ris[i].email.equals(email_account)) continue;
                boolean have = false;
                for(int j = 0;j < recipients.size();j++) {
                    RecipientEntry rei = (RecipientEntry)recipients.elementAt(j);
                    if(!rei.flag_display_marker) {
                        if(rei.recipient.email.equals(ris[i].email)) {
                            have = true;
                            break;
                        }
                    }
                }
               
                if(!have) {
                    RecipientEntry re = new RecipientEntry(ris[i],type);
                    recipients.addElement(re);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            error_found = true;
        }
        return error_found;
    }
  
    public void update_recipients()
    {
        StringBuffer to  = new StringBuffer();
        StringBuffer cc  = new StringBuffer();
        StringBuffer bcc = new StringBuffer();
        // Indexed by recipient_type, so TO, CC and BCC (1, 2, 3) select to, cc and bcc; slot 0 is
        // unused.
        StringBuffer[] sb = { null,to,cc,bcc };
        
        fill_to(sb);
        
        String val = "";
        // Every name was appended with a leading ", ", so substring(2) drops the first separator:
        // ", a@x, b@y" becomes "a@x, b@y".
        if(to.length() > 0) 
            val = to.toString().substring(2);
        
        data.set(200, val);
        
        val = "";
        if(cc.length() > 0)
            val = cc.toString().substring(2); 
        data.set(201,val);
        
        val = "";
        if(bcc.length() > 0)
            val = bcc.toString().substring(2);
        data.set(202,val);
    }

    /**
     * Appends each real recipient's display text to the buffer for its type and recomputes
     * recipient_flag from scratch, so a list with one Cc and one Bcc entry yields 3.
     */
    public void fill_to(StringBuffer[] sb)
    {
        int flag = 0;
        for(int i = 0;i < recipients.size();i++) {
            RecipientEntry re = (RecipientEntry)recipients.elementAt(i);
            if(!re.flag_display_marker) { 
                sb[re.recipient_type].append(", ").append(re.toString());
                
                if(re.recipient_type == RecipientEntry.TYPE_CC)
                    flag |= RECIPIENT_HAVE_CC;
                
                if(re.recipient_type == RecipientEntry.TYPE_BCC)
                    flag |= RECIPIENT_HAVE_BCC;
            }
        }
        recipient_flag = flag;
    }
 
  
    /**
     * Reuses s when given, otherwise allocates; the summary is marked read, timestamped now and
     * uses key 100 for both account and from. Priority defaults to 1 and is narrowed to a byte.
     */
    public PushSummary create_summary(PushSummary s,int folder)
    {
        PushSummary summary = s == null ? new PushSummary() : s;
        summary.account = data.get(100,"");
        summary.alert_id = data.get(50,"");
        summary.email = data.get(200,"");
        summary.from  = data.get(100,"");
        summary.priority = (byte)(data.get(400,1));
        summary.sent = System.currentTimeMillis();
        summary.subject = data.get(301,"");
        summary.state_read = 1;
        // A null or empty attachment list both give 0.
        summary.state_attachment = (byte)((attachments != null && attachments.size() > 0) ? 1 : 0);
        summary.type = folder;
        
        return summary;
    }
    
    /**
     * Writes the composer state into item_org, or a new item, under the keys that create_from's
     * draft branch and get_attachments read back; keys 1010 and 1011 both get the current time.
     */
    public PushItem create_item(PushItem item_org,String folder_name,int folder)
    {
        PushItem item = item_org == null ? new PushItem() : item_org;
       
        item.set(1007,data.get(50,""));
        item.set(7000,create_type);
        item.set(1001,folder_name);
        item.set(1002,folder);
        item.set(2009,data.get(100, ""));
        
        item.set(2001,data.get(400, (byte)1));
        item.set(1012,data.get(301,""));
        item.set(2003,data.get(200, ""));
        item.set(2004,data.get(201,""));
        item.set(9001,data.get(202,""));
        
        item.set(1013,data.get(500, ""));
        item.set(7002,data.get(401,0));
        item.set(7001,original_message);
        item.set(1011,System.currentTimeMillis());
        item.set(1010,System.currentTimeMillis());
        item.set(1006,data.get(600,0));
        item.set(5000001,data.get(700,0));
        
        // The count key that get_attachments loops over.
        item.set(5000000,attachments.size());
        
        String first_attachment_name = "";
        // A name is stored only when there is exactly one attachment; otherwise key 5000002 stays
        // empty.
        if(attachments.size() == 1) {
            Object obj = attachments.elementAt(0);
            if(obj instanceof Attachment) {
                Attachment attachment = (Attachment)obj;
                first_attachment_name = attachment.name;
            }
            else if(obj instanceof File) {
                File attachment = (File)obj;
                first_attachment_name =attachment.filename;
            }
            else
            if(obj instanceof PIMAttachment) {
                PIMAttachment attachment = (PIMAttachment)obj;
                first_attachment_name =attachment.name;
            }
            else {
                first_attachment_name = SERIALIZER.get_name(obj);
            }
        }
       item.set(5000002,first_attachment_name);
        
       // Running total stored under key 5000003: Attachment sizes are multiplied by 1024, File
       // sizes are added as they are, serializer sizes come from get_size, and PIMAttachment adds
       // nothing. Example: an Attachment of size 3 plus a File of 500 gives 3572.
       int attachment_size = 0;
        for(int i = 0;i < attachments.size();i++) {
            
            Object obj = attachments.elementAt(i);
            
            // PIMAttachment is tested first and encoded as type, name, uuid to match kind 4 in
            // get_attachments.
            if(obj instanceof PIMAttachment) {
                
                item.set(6000000 + i + 100,4);
                
                PIMAttachment attachment = (PIMAttachment)obj;
                attachment_size += 0;
                String enc = attachment.type + "\t" + attachment.name + "\t" + attachment.uuid;
                item.set(6000000 + i + 200,enc);
            }
            else         
            if(obj instanceof Attachment) {
                
                item.set(6000000 + i + 100,1);
                
                Attachment attachment = (Attachment)obj;
                attachment_size += (attachment.size * 1024);
                String enc = attachment.name + "\t" + attachment.type + "\t" + attachment.size + "\t" + attachment.id;
                item.set(6000000 + i + 200,enc);
            }
            else
            if(obj instanceof File) {
                
                item.set(6000000 + i + 100,2);
                
                File attachment = (File)obj;
                attachment_size += attachment.filesize;
                String enc = attachment.filename + "\t" + attachment.filetype + "\t" + attachment.filesize;
                item.set(6000000 + i + 200,enc);
                
            }
            else {
               
                // Any other object is kind 3 and depends on SERIALIZER having been set.
                item.set(6000000 + i + 100,3);
                
                String enc = SERIALIZER.serialize(obj);
                attachment_size += SERIALIZER.get_size(obj);
                item.set(6000000 + i + 200,enc);
            }
        }
        
        item.set(5000003,attachment_size);
        
        return item;
    }
}
