/*
 * Declares a store of records addressed by a long row number. Records are saved from a byte
 * buffer, a persistable object or a byte range, and are read back as a buffer, a data stream, a
 * byte array or into a persistable object. Store failures surface as LocatorException, while the
 * save and object-reading paths may also throw IOException.
 */
package com.syvino.mobile.rms;

import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.util.Persistable;
import com.syvino.mobile.util.Persistable2;

import java.io.DataInputStream;
import java.io.IOException;

public interface IRecordStore {
	public static final int NEW_RECORD = -1;

	boolean init() throws LocatorException;

	void close();

	void remove() throws LocatorException;

	void remove(long row) throws LocatorException;

	void move(String name) throws LocatorException;

	/**
	 * Every save overload returns a long, so callers can take the row that was written from the
	 * result.
	 */
	long save(long row, ByteBuffer buffer) throws LocatorException, IOException;

	long save(long row, Persistable persistable) throws LocatorException, IOException;

	long save(long row, Persistable2 persistable) throws LocatorException, IOException;

	long save(long row, byte[] data, int offset, int length) throws LocatorException, IOException;

	ByteBuffer openBuffer(long row) throws LocatorException;

	DataInputStream openStream(long row) throws LocatorException;

	byte[] open(long row) throws LocatorException;

	void open(long row, Persistable persistable) throws LocatorException, IOException;

	void open(long row, Persistable2 persistable) throws LocatorException, IOException;

	int nextId() throws LocatorException;

	boolean empty() throws LocatorException;

	int size() throws LocatorException;

	int getSize() throws LocatorException;

	int getSizeAvailable() throws LocatorException;
}
