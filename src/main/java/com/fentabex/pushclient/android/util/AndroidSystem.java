/*
 * Closes a Cursor or SQLiteDatabase passed as a plain Object, ignoring null and any other type,
 * and logs any exception through Tracer instead of throwing it.
 */
package com.fentabex.pushclient.android.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fentabex.ringemail.ui.laac.Tracer;

public class AndroidSystem {
	public static void close(Object obj) {
		try {
			if (obj != null) {
				if (obj instanceof Cursor) {
					((Cursor)obj).close();
				}
				else if (obj instanceof SQLiteDatabase) {
					((SQLiteDatabase)obj).close();
				}
			}
		}
		catch (Exception ex) {
			Tracer.e("AndroidSystem.close(): " + ex.toString());
		}
	}
}
