/*
 * Stores byte records as rows of one SQLite table, in a database file that every instance shares
 * through the static file field. move must run before anything else: it opens the database and
 * creates the table named by its argument, and every later query uses that name. Each row holds an
 * auto-increment ID, the byte count C_SIZE and the bytes C. The open variants all read column C by
 * ID, and save(ByteBuffer) and save(Persistable) both end in the byte-range save, where -1 as ID
 * means insert.
 */
package com.fentabex.pushclient.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fentabex.pushclient.android.util.AndroidSystem;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.rms.IRecordStore;
import com.syvino.mobile.rms.LocatorException;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.Persistable;
import com.syvino.mobile.util.Persistable2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class SqliteRecordStore implements IRecordStore {

    /**
     * Set by move and cleared by close; the query methods need it to be open.
     */
    public SQLiteDatabase db;
    /**
     * Table name set by move and used by every query, so it must be a valid SQL identifier.
     */
    String name;
    /**
     * Static, so updates from every instance are serialized on this one lock, not just updates
     * within one store.
     */
    private static Object updateLock = new Object();
    /**
     * Database file opened by move; it must be set before the first move, and all instances share
     * it.
     */
    public static File file;


    /**
     * Does no setup; the database is opened by move instead.
     */
    public boolean init() throws LocatorException {
        return true;
    }

    public void move(String root) throws LocatorException {
        this.name = root;

        // Any earlier handle is closed first, so moving to another table does not leave it open.
        if(db != null) {
            AndroidSystem.close(db);
            db = null;
        }


        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The column order ID, C_SIZE, C is what lets the open methods read the bytes at index 2
        // of SELECT *.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+root+" (ID INTEGER PRIMARY KEY AUTOINCREMENT, C_SIZE INTEGER, C BLOB)");
    }

    public void close() {
        // Errors on close are swallowed, and db is cleared only when close succeeds.
        try {
            if(db != null) {
                db.close();
                db = null;
            }
        }
        catch(Exception e) {
            // do nothing
        }
    }

    public int getSize() throws LocatorException {
        // Reports the database page size in bytes, not the amount of data stored.
        return (int) db.getPageSize();
    }

    public int getSizeAvailable() throws LocatorException {
        // getMaximumSize is a long, so it is capped before the cast; a maximum of
        // 4,398,046,511,104 bytes comes back as 2,147,483,647 instead of wrapping.
        return (int) Math.min(db.getMaximumSize(), Integer.MAX_VALUE);
    }

    public int size() throws LocatorException {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) AS DATA_SIZE FROM "+name, null);
            // COUNT(*) always yields exactly one row, so moving to the first row is enough.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
        finally {
            AndroidSystem.close(cursor);
        }
    }

    public boolean empty() throws LocatorException {
    	
        return size() == 0;
        
    }

    public int nextId() throws LocatorException {
        // Always -1, the same value the byte-range save treats as insert, so no ID is reserved
        // ahead of time.
        return -1;
    }

    public byte[] open(long recordId) throws LocatorException {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM "+name+" WHERE ID = " + recordId, null);
            // If no row has this ID, moveToFirst returns false and the getBlob call below fails
            // with a cursor exception rather than returning null.
            cursor.moveToFirst();

            // Index 2 is column C; the finally block closes the cursor only after the bytes have
            // been read.
            return cursor.getBlob(2);
        }
        finally {
            AndroidSystem.close(cursor);
        }
    }

    public ByteBuffer openBuffer(long recordId) throws LocatorException {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM "+name+" WHERE ID = " + recordId, null);
            cursor.moveToFirst();

            return new ByteBuffer(cursor.getBlob(2));
        }
        finally {
            AndroidSystem.close(cursor);
        }
    }

    public void open(long recordId, Persistable c) throws LocatorException, IOException {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM "+name+" WHERE ID = " + recordId, null);
            cursor.moveToFirst();

            byte[] binaries = cursor.getBlob(2);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(binaries));

            // c decodes itself from the stream and is fully read before finally closes the cursor.
            c.readObject(in);
        }
        finally {
            AndroidSystem.close(cursor);
        }
    }

    public void open(long recordId, Persistable2 c) throws LocatorException, IOException {
    	DataMap map = new DataMap();
    	
    	// The record is first decoded into a fresh DataMap through the matching open overload, and
    	// c then takes its values from that map.
    	open(recordId, map);
    	
		c.readObject(map);
    }

    public DataInputStream openStream(long recordId) throws LocatorException {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM "+name+" WHERE ID = " + recordId, null);
            cursor.moveToFirst();

            byte[] binaries = cursor.getBlob(2);
            // The stream wraps only the byte array, so it stays readable after finally closes the
            // cursor.
            return new DataInputStream(new ByteArrayInputStream(binaries));
        }
        finally {
            AndroidSystem.close(cursor);
        }
    }

    /**
     * A recordId of -1 means insert and the new row ID is returned; any other value updates that
     * row. Only the bytes from start up to end are stored, and C_SIZE is their length.
     */
    public long save(long recordId, byte[] brs, int start, int end) throws LocatorException, IOException {
        // end is exclusive: start 2 and end 5 keep three bytes and store 3 as C_SIZE. An end past
        // the array pads with zeros, and a start beyond the length throws.
        brs = Arrays.copyOfRange(brs, start, end);

        if(recordId != -1) {

            ContentValues cv = new ContentValues();
            cv.put("C_SIZE", brs.length);
            cv.put("C", brs);

            synchronized (updateLock) {
                // Only updates take the static lock. If no row has recordId, nothing changes and
                // the same ID is still returned.
                db.update(name, cv, "ID = ?", new String[] {String.valueOf(recordId)});
            }
        }

        else {

            ContentValues cv = new ContentValues();

            cv.put("C", brs);
            cv.put("C_SIZE", brs.length);

            // insert returns the new row ID, or -1 if the insert fails.
            recordId = db.insert(name, "", cv);
        }

        return recordId;
    }

    /**
     * Synchronized on this store, so two buffer saves on one instance cannot interleave.
     */
    synchronized public long save(long recordId, ByteBuffer bfr) throws LocatorException, IOException {
        // The backing array can be longer than count, so only the range up to count is stored.
        return save(recordId, bfr.buffer, 0, bfr.count);
    }

    public long save(long recordId, Persistable c) throws LocatorException, IOException {

        ByteBuffer bfr = new ByteBuffer();
        // The ByteBuffer collects what c writes through the DataOutputStream; its count is then
        // the length stored.
        DataOutputStream out = new DataOutputStream(bfr);
        c.writeObject(out);

        return save(recordId, bfr);
    }

    public long save(long recordId, Persistable2 c) throws LocatorException, IOException {
    	DataMap map = new DataMap();

        // c fills a fresh DataMap, which is then saved as this record.
        c.writeObject(map);
        
        return save(recordId, map);
    }

    public void remove(long recordId) throws LocatorException {
        // Deletes by ID with a bound argument; an unknown ID deletes nothing.
        db.delete(name, "ID = ?", new String[] {String.valueOf(recordId)});
    }

    public void remove() throws LocatorException {
        // Drops the whole table; move has to run again before more records can be saved here.
        db.execSQL("DROP TABLE IF EXISTS "+name);
    }

}
