/*
 * Describes one stored file: its name, type, size, date text and timestamp, plus store_id, the
 * record id of its content in a binaries store. Entries sort by lowercased name. readObject and
 * writeObject copy the fields through a DataMap under small integer keys. An internal entry
 * carries only store_id and filename. On read, the date text is rebuilt from the timestamp when
 * the timezone offset saved with it differs from the current one.
 */
package com.fentabex.pushclient.file;

import com.syvino.mobile.CalendarUtil;
import com.syvino.mobile.lang.Comparable2;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.DateFormat;
import com.syvino.mobile.util.Persistable2;

import java.io.IOException;

public class File implements Persistable2, Comparable2 {
    public long store_id;
    public String filename;
    public int filetype;
    public int filesize;
    public String date;
    
    public long timestamp;   
    
    public boolean internal;
    
    /**
     * -1 is the id that FileLocator passes to save when no earlier entry with the same name
     * exists; save then returns the real id.
     */
    public File(){
        store_id=-1;
    }
    
    public File( String filename){
        this();
        this.filename=filename;
    }
    
    private String getComparison(){
        return filename.toLowerCase();
    }
    
    /**
     * Type and size arrive as decimal text; Integer.valueOf throws NumberFormatException on text
     * such as "12KB" or on null.
     */
    public File(String filename,String filetype,String filesize){
        this();
        this.filename=filename;
        this.filetype=Integer.valueOf(filetype).intValue();
        this.filesize=Integer.valueOf(filesize).intValue();
    }
    
    public File(boolean internal) {
        this();
        this.internal=internal;
    }
    
    /**
     * Names are lowercased before comparing, so "Readme" and "readme" compare as 0; a non-File
     * argument throws ClassCastException, and a null filename throws NullPointerException.
     */
    public int compareTo(Object p) {
        File data=(File)p;
        return getComparison().compareTo(data.getComparison());
    }

    public String toString() {
        return filename;
    }
    
    /**
     * These key numbers are what saved lists were written under, so changing one makes older data
     * read back as the defaults.
     */
    private static final int EKEY_ID=1;
    private static final int EKEY_STORE_ID=2;
    private static final int EKEY_FILENAME=3;
    private static final int EKEY_FILETYPE=4;
    private static final int EKEY_FILESIZE=5;    
    private static final int EKEY_FILEDATE=6;
    private static final int EKEY_TIMEZONE=7;
    private static final int EKEY_TIMESTAMP=8;
    
    /**
     * internal must already be set before reading; FileList reads with new File(), which leaves it
     * false, so every field is read.
     */
    public void readObject(DataMap in) throws IOException {
        store_id=in.get(EKEY_STORE_ID,0);
        filename=in.get(EKEY_FILENAME,"");
        
        if (!internal){
            filetype=in.get(EKEY_FILETYPE,0);
            filesize=in.get(EKEY_FILESIZE,0);
            timestamp=in.get(EKEY_TIMESTAMP,0);
            int timezone=in.get(EKEY_TIMEZONE,0);
            // stored date text is only valid in the timezone it was written in
            if (timezone!=CalendarUtil.TIMEZONE_OFFSET)
                date=DateFormat.format(2,timestamp);
            else
                date=in.get(EKEY_FILEDATE,"");           
        }
        
    }

    
    /**
     * The current offset is written with the date text so that readObject can tell whether that
     * text still matches the reader's timezone.
     */
    public void writeObject(DataMap out) throws IOException {
        out.set(EKEY_STORE_ID,store_id);
        out.set(EKEY_FILENAME,filename);
        
        if (!internal){
            out.set(EKEY_FILETYPE,filetype);
            out.set(EKEY_FILESIZE,filesize);
            out.set(EKEY_FILEDATE, date);
            out.set(EKEY_TIMESTAMP, timestamp);
            out.set(EKEY_TIMEZONE,CalendarUtil.TIMEZONE_OFFSET);
        }
            

    }
}
