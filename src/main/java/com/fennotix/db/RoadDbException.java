/*
 * Unchecked SQLiteException subtype, so existing SQLiteException handlers also catch it.
 */
package com.fennotix.db;

import android.database.sqlite.SQLiteException;

public class RoadDbException extends SQLiteException {
	public RoadDbException() {
		super();
	}

	public RoadDbException(String error) {
		super(error);
	}

}
