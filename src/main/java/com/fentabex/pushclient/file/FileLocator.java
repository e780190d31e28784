/*
 * Keeps a named file list in the record store name+"_list" and the file contents in a compressed
 * store, name+"_bin". Every operation is posted as message 90005 to the shared "service.queue",
 * and the list and store work itself runs in invoke. load reads the list only while none is held
 * and raises a reference count; release lowers it, and at zero the list is dropped. Adds, deletes
 * and updates write the content store and then commit the whole list.
 */
package com.fentabex.pushclient.file;

import com.fentabex.pushclient.ApplicationContext;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.msmq.Message;
import com.syvino.mobile.msmq.MessageQueue;
import com.syvino.mobile.rms.IRecordStore;

import l.Log;

public class FileLocator implements IDispatchable{
    public FileList list;
    /**
     * These private what codes only have to match between the senders below and the switch in
     * invoke.
     */
    private static final int PRV_FILE_ADD=9200100;
    private static final int PRV_FILE_DEL=9200101;
    private static final int PRV_FILE_LIST_LOAD=9100101;
    private static final int PRV_FILE_LIST_SAVE=9100103;
    
    private static final int PRV_FILE_OPEN=9200103;
    private static final int PRV_FILE_UPDATE=9200102;
    
    private static final int PRV_MODIFIY_REFCOUNT=9900102;
    private String name;
    /**
     * Each load adds 1 and each release subtracts 1; when the count reaches 0, the list is
     * discarded and the next load reads it again.
     */
    public int reference_count;
    /**
     * Set when the last list read threw; commit then returns early, so the stored list is left as
     * it was.
     */
    private boolean list_unread;
    private static final String LIST_NAME="_list";
    private static final String BINARIES_NAME="_bin";
    
    /**
     * Makes sure the list store is not empty by saving a blank FileList to it; errors are printed,
     * and the store is closed in every case.
     */
    public FileLocator(String s){
        name=s;
        IRecordStore store=ApplicationContext.createStore();
        try{
            store.move(name+LIST_NAME);
            if (store.size()==0)
                store.save(-1, new FileList()); 
            
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            store.close();
        }
    }
    
    /**
     * The list is read through the queue only when none is held; the count is raised either way,
     * so two loads and one release leave a count of 1 and keep the list.
     */
    public FileList load(){
        MessageQueue queue=(MessageQueue)ApplicationContext.getAttribute("service.queue");
        if (list==null){
            Log.trace("session", "f.send load", null);
            queue.syncMessage(this,90005,PRV_FILE_LIST_LOAD,0,0,null,null,null);
            Log.trace("session", "f.load finished", null);
        }
        Log.trace("session", "f.modify count", null);
        queue.syncMessage(this,90005,PRV_MODIFIY_REFCOUNT,1,0,null,null,null);
        return list;
    }
    
    public void save(){
        MessageQueue queue=(MessageQueue)ApplicationContext.getAttribute("service.queue");
        queue.syncMessage(this,90005,PRV_FILE_LIST_SAVE,0,0,null,null,null);                
    }
    
    /**
     * Must be paired with an earlier load; the sum matters, since an extra release drives the
     * count below 0, where it never hits 0 again.
     */
    public void release(){
        MessageQueue queue=(MessageQueue)ApplicationContext.getAttribute("service.queue");
        queue.syncMessage(this,90005,PRV_MODIFIY_REFCOUNT,-1,0,null,null,null);                
    }
    
    /**
     * Package-private; reached from FileList.add_file and FileList.update.
     */
    void add(File file,ByteBuffer content){
        MessageQueue queue=(MessageQueue)ApplicationContext.getAttribute("service.queue");
        queue.syncMessage(this,90005,PRV_FILE_ADD,0,0,file,content,null);                        
    }
    
    void delete(File file){
        MessageQueue queue=(MessageQueue)ApplicationContext.getAttribute("service.queue");
        queue.syncMessage(this,90005,PRV_FILE_DEL,0,0,file,null,null);                        
    }
    
    
    public void update(File file,ByteBuffer buffer){
        MessageQueue queue=(MessageQueue)ApplicationContext.getAttribute("service.queue");
        queue.syncMessage(this,90005,PRV_FILE_UPDATE,0,0,file,buffer,null);         
        
    }
    
    /**
     * Returns whatever invoke has stored in message.o1 by the time sendMessage returns, and null
     * when the name is not listed or the read failed.
     */
    public ByteBuffer open(File file){
        Message message=new Message(this,90005,PRV_FILE_OPEN,0,0,file,null,null);
        MessageQueue queue=(MessageQueue)ApplicationContext.getAttribute("service.queue");
        queue.sendMessage(message);
        return (ByteBuffer)message.o1;
    }
    
    public int invoke(
            int message,
            int what,
            int arg1,
            int arg2,
            Object o1,
            Object o2,
            Object o3
    ){
        // Codes other than 90005 and the private codes below are ignored, and 0 is returned. The
        // file cases dereference list, so load must have run first.
        switch(message){
        case 90005:
            switch (what){
            case PRV_MODIFIY_REFCOUNT:
                reference_count+=arg1;
                if (reference_count==0)
                    list=null;
                    
                break;
            case PRV_FILE_LIST_LOAD:
                // A fresh list is built on each read, and it points back to this locator so that
                // its forwarding methods work.
                list=new FileList();
                list.locator=this;
                list_unread=false;
                IRecordStore store=ApplicationContext.createStore();
                try{
                    Log.trace("session", "f.load db", null);
                    store.move(name+LIST_NAME);
                    // Record 1 is the record that commit writes. If this throws, the list stays
                    // empty, and list_unread blocks commits until a later read succeeds.
                    store.open(1l,list);
                    Log.trace("session", "f.load db finished", null);
                }catch(Exception e){
                    list_unread=true;
                    Log.trace("session", "f.exception "+e.getClass()+" "+e.getMessage(), null);
                    e.printStackTrace();
                }finally{
                    store.close();
                }                    
                
                break;
            case PRV_FILE_LIST_SAVE:
                commit();
                break;
            case PRV_FILE_ADD:
                {
                    File f=(File)o1;
                    // A same-named entry hands over its record id, so the content overwrites that
                    // record. For example, a new File("a.txt") with -1 takes id 5 from the stored
                    // "a.txt", and save(5, content) is called.
                    File old=(File)list.maps.get(list.make_key(f.filename));
                    if (old!=null)
                        f.store_id=old.store_id;
                    
                    ByteBuffer content=(ByteBuffer)o2;
                    store=ApplicationContext.createCompressedStore();
                    try{
                        store.move(name+BINARIES_NAME);
                        // The map entry is replaced only after save returns; if save throws, the
                        // map keeps the old entry, but commit still runs below.
                        f.store_id=store.save(f.store_id, content);                                  
                        list.maps.set(list.make_key(f.filename),f);
                    }catch(Exception e){
                        e.printStackTrace();
                    }finally{
                        store.close();
                    }               
                    commit();
                }
                
                break;
            case PRV_FILE_DEL:
                {
                    File f=(File)o1;
                    int key=list.make_key(f.filename);
                    File old=(File)list.maps.get(key);
                    // If the name is not listed, f keeps its own store_id, which is -1 for a File
                    // made by create.
                    if (old!=null)
                        f.store_id=old.store_id;
                    
                    
                    store=ApplicationContext.createCompressedStore();
                    try{
                        store.move(name+BINARIES_NAME);
                        store.remove(f.store_id);                                  
                        // The map entry is removed only when remove did not throw.
                        list.maps.delete(key);
                    }catch(Exception e){
                        e.printStackTrace();
                    }finally{
                        store.close();
                    }   
                    commit();
                }
                
                break;
            case PRV_FILE_OPEN:
                {
                    File f=(File)o1;
                    MessageQueue queue=(MessageQueue)ApplicationContext.getAttribute("service.queue");
                    Message message2=queue.getCurrentMessage();
                    
                    // the result is handed back to the sender through the current message
                    message2.o1=null;
                    
                    File old=(File)list.maps.get(list.make_key(f.filename));
                    if (old==null)
                        return 0;
                    store=ApplicationContext.createCompressedStore();
                    try{
                        store.move(name+BINARIES_NAME);
                        ByteBuffer content=store.openBuffer(old.store_id);      
                        message2.o1=content;
                    }catch(Exception e){
                        e.printStackTrace();
                    }finally{
                        store.close();
                    }      
                }
                
                break;


            case PRV_FILE_UPDATE:
                {
                    File f=(File)o1;
                    ByteBuffer buffer=(ByteBuffer)o2;
                    int key=list.make_key(f.filename);
                    // Only the content record is rewritten; the map keeps the old entry, so other
                    // fields changed in f are not recorded.
                    File old=(File)list.maps.get(key);
                    if (old!=null)
                        f.store_id=old.store_id;
                    
                    
                    store=ApplicationContext.createCompressedStore();
                    try{
                        store.move(name+BINARIES_NAME);
                        // The id returned by save is not kept; when the name was not listed, the
                        // content is saved under f's own store_id.
                        store.save(f.store_id,buffer);                                  
                    }catch(Exception e){
                        e.printStackTrace();
                    }finally{
                        store.close();
                    } 
                    commit();
                }

                
                break;            
                
            }
        }
        return 0;
    }
    
    /**
     * The whole list is written as record 1 unless the last list read failed; failures are printed, not rethrown.
     */
    private void commit(){
        if (list_unread)
            return;
        IRecordStore store=ApplicationContext.createStore();
        try{
            store.move(name+LIST_NAME);
            // The full map is rewritten as one record on every change, so each add or delete costs
            // a write of the whole list.
            store.save(1, list); 
            
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            store.close();
        }
    }
}
