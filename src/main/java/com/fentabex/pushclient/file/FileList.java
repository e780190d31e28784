/*
 * Holds the entries of one FileLocator in a FastMap keyed by a hash of the filename. It persists
 * itself as its id, then a count, then one DataMap per File. add_file, open, update and delete
 * only forward to the locator, which must be assigned first or they throw NullPointerException.
 * exists looks only at the in-memory map.
 */
package com.fentabex.pushclient.file;

import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastMap;
import com.syvino.mobile.util.Persistable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FileList implements Persistable{
    public int id;
    public FastMap maps;
    public FileLocator locator;
    
    {
        maps=new FastMap();
    }
    
    public File create(){
        return new File(false);
    }
    
    public File create_intern(){
        return new File(true);
    }
    
    /**
     * add_file and update both go through locator.add, so each one reuses the stored record of a
     * same-named entry and replaces the map entry.
     */
    public void add_file(File file,ByteBuffer content){
        locator.add(file, content);
    }
    

    public ByteBuffer open(File file){
        return locator.open(file);
    }
    
    
    /**
     * A true result means an entry with this name's key is in the map; the binaries store is not
     * consulted.
     */
    public boolean exists(File file){
        int key=make_key(file.filename);
        Object content=maps.get(key);
        return content!=null;
    }
    
    public void update(File file,ByteBuffer content){
        locator.add(file, content);
    }
    
    public void delete(File file){
        locator.delete(file);
    }
    


    /**
     * The key is String.hashCode, so equal names always give the same key; a null name throws
     * NullPointerException.
     */
    public int make_key(String _text){
        String text=_text;
        return text.hashCode();
    }

    public void readObject(DataInputStream in) throws IOException {
        id=in.readInt();
        int size=in.readInt();
        
        // A count of 0 leaves the current map untouched rather than emptying it.
        if (size!=0){
            maps.clear();
            maps.ensureCapacity(size);
            // One DataMap is reused and cleared before each entry, so no values carry over from
            // the previous File.
            DataMap map=new DataMap();
            for (int i=0;i<size;i++){
                map.clear();
                map.readObject(in);
                File f=new File();
                f.readObject(map);
                // Entries are re-keyed from their names, so the order they were written in does
                // not matter.
                maps.set(make_key(f.filename), f);
            }            
        }
    }
    
    public void writeObject(DataOutputStream out) throws IOException {
        out.writeInt(id);
        int size=maps.size();
        out.writeInt(size);
        // Each entry is written in the map's iteration order, preceded by the count that
        // readObject uses to know how many to read.
        if (size>0){
            DataMap map=new DataMap();
            FastMap.HashIterator itr=maps.itr();
            while (itr.hasNext()){
                map.clear();
                File p=(File)itr.next().value;
                p.writeObject(map);
                map.writeObject(out);
            }            
        }
    }
}
