/*
 * Persists the change tokens of one list as an int count followed by one DataMap per token. Tokens
 * are built by the processor and kept keyed by the hash of their unique_id.
 */
package com.fentabex.pushclient.data;

import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastMap;
import com.syvino.mobile.util.Persistable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChangesList implements Persistable {
	
	public DataProcessor processor;

	public int list_id;

	public boolean open;

	/**
	 * key=hash code of unique_id<br>
	 * value=ChangeToken<br>
	 */

	public FastMap items = new FastMap();
	
	public void readObject(DataInputStream in) throws IOException {
		int size = in.readInt();
		
		this.items.clear();
		this.items.ensureCapacity(size);
		
		DataMap map = new DataMap();
		for (int i = 0; i < size; i++) {
			map.clear();
			map.readObject(in);
			
			// processor must be set before reading. DataLocator.load_changes assigns it before
			// opening the record.
			ChangeToken token = processor.create_token();
			token.readObject(map);
			
			// Tokens whose unique_id hashes are equal replace each other, so the last one read
			// wins.
			items.set(token.unique_id.hashCode(), token);
		}
	}

	public void writeObject(DataOutputStream out) throws IOException {
		int size = this.items.size();
		
		out.writeInt(size);
		DataMap map = new DataMap();
		
		// Tokens are written in the map's iteration order, not in the order they were added.
		FastMap.HashIterator itr = this.items.itr();
		while(itr.hasNext()) {
			map.clear();
			FastMap.Entry entry = (FastMap.Entry) itr.next();
			
			ChangeToken summary = (ChangeToken) entry.value;
			summary.writeObject(map);
			
			map.writeObject(out);
		}

	}

}
