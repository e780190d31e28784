/*
 * Keeps numbered binary records in SQLite, using one table per store inside the database file
 * named by the static file field. The table name set by move is pasted into every query, so move
 * must run before any read, write, count or drop. Each row holds an auto-assigned ID, the byte
 * count and the bytes. The open variants return the blob as an array, a ByteBuffer, a stream or a
 * deserialized object. save inserts a new row when the id is -1 and updates the matching row
 * otherwise.
 */
package com.fentabex.pushclient.android.push;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.AndroidSystem;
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
	public SqliteRecordStore() {
		// The database opens right away, so the static file field must already be assigned before
		// the first instance is made.
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
	}
	
	public void close() {
		db.close();
	}

	public boolean empty() throws LocatorException {
		return size() == 0;
	}

	public int getSize() throws LocatorException {
		// This is the database page size in bytes, not a record count; the number of records comes
		// from size.
		return (int)db.getPageSize();
	}

	public int getSizeAvailable() throws LocatorException {
		// getMaximumSize returns a long, so it is clamped to Integer.MAX_VALUE before the cast to
		// keep the result from wrapping negative.
		return (int)Math.min(db.getMaximumSize(), Integer.MAX_VALUE);
	}

	public boolean init() throws LocatorException {
		return true;
	}
	
	public void move(String name) throws LocatorException {
		this.name = name;
		// With AUTOINCREMENT, SQLite does not reuse the IDs of deleted rows. Columns are in the
		// order ID, C_SIZE, C, and the reads rely on that order by taking index 2 as the data.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, C_SIZE INTEGER, C BLOB)");
	}
	
	public int nextId() throws LocatorException {
		// -1 is also the id that save treats as "insert new", so real IDs come only from the
		// insert inside save.
		return -1;
	}

	public byte[] open(long id) throws LocatorException {
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery("SELECT * FROM " + name + " WHERE ID = " + id, null);
			cursor.moveToFirst();
			return cursor.getBlob(2);
		}
		finally {
			AndroidSystem.close(cursor);
		}
	}

	public void open(long id, Persistable object) throws LocatorException, IOException {
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery("SELECT * FROM " + name + " WHERE ID = " + id, null);
			cursor.moveToFirst();
			byte[] binaries = cursor.getBlob(2);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(binaries));
			object.readObject(in);
		}
		finally {
			AndroidSystem.close(cursor);
		}
	}

	public void open(long id, Persistable2 object) throws LocatorException, IOException {
		DataMap map = new DataMap();
		open(id, map);
		object.readObject(map);
	}

	public ByteBuffer openBuffer(long id) throws LocatorException {
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery("SELECT * FROM " + name + " WHERE ID = " + id, null);
			cursor.moveToFirst();
			return new ByteBuffer(cursor.getBlob(2));
		}
		finally {
			AndroidSystem.close(cursor);
		}
	}

	public DataInputStream openStream(long id) throws LocatorException {
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery("SELECT * FROM " + name + " WHERE ID = " + id, null);
			cursor.moveToFirst();
			byte[] binaries = cursor.getBlob(2);
			// The stream reads an in-memory byte array, so it stays usable after the finally block
			// closes the cursor.
			return new DataInputStream(new ByteArrayInputStream(binaries));
		}
		finally {
			AndroidSystem.close(cursor);
		}
	}

	public void remove() throws LocatorException {
		// Drops the whole table, removing every record of this store; a later move call creates it
		// again.
		db.execSQL("DROP TABLE IF EXISTS " + name);
	}

	public void remove(long id) throws LocatorException {
		db.delete(name, "ID = ?", new String[] {String.valueOf(id)});
	}

	public long save(long id, byte[] buffer, int offset, int length) throws LocatorException, IOException {
		// Arrays.copyOfRange throws if offset is negative or beyond the array, or if length is
		// negative. If offset plus length runs past the end, the copy is padded with zero bytes.
		byte[] data = Arrays.copyOfRange(buffer, offset, offset + length);
		if (id != -1L) {
			ContentValues cv = new ContentValues();
			// Only the bytes from offset to offset + length are stored.
			cv.put("C_SIZE", data.length);
			cv.put("C", data);
			// If no row has this id, nothing changes, but the same id is still returned.
			db.update(name, cv, "ID = ?", new String[] { String.valueOf(id)});
			return id;
		}
		else {
			ContentValues cv = new ContentValues();
			cv.put("C", data);
			cv.put("C_SIZE", data.length);
			// SQLiteDatabase.insert returns the new row ID, or -1 on failure, so a failed insert
			// gives the caller the "new record" sentinel back.
			id = db.insert(name, "", cv);
		}
		
		return id;
	}

	public long save(long id, ByteBuffer buffer) throws LocatorException, IOException {
		// Only the first count bytes of the backing array are stored, not its spare capacity.
		return save(id, buffer.buffer, 0, buffer.count);
	}

	public long save(long id, Persistable object) throws LocatorException,
			IOException {
		ByteBuffer writeBuffer = new ByteBuffer();
		DataOutputStream out = new DataOutputStream(writeBuffer);
		object.writeObject(out);
		return save(id, writeBuffer);
	}

	public long save(long id, Persistable2 object) throws LocatorException,
			IOException {
		DataMap map = new DataMap();
		// The object writes its fields into a DataMap, and that map is then saved as the record.
		object.writeObject(map);
		return save(id, map);
	}
	
	public int size() throws LocatorException {
		Cursor cursor = null;
		
		try {
			// Counts every row in the current table; empty is true only when this returns 0.
			cursor = db.rawQuery("SELECT COUNT(*) AS DATA_SIZE FROM " + name, null);
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
		finally {
			AndroidSystem.close(cursor);
		}
	}

	String name;
	
	/**
	 * Shared by all instances and read in the constructor; it is set during service startup.
	 */
	public static File file;
	
	public SQLiteDatabase db;
}
