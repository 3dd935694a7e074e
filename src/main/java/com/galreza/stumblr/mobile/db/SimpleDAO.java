package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes one table of records in the app's shared database (DBHelper). Deletes are soft
 * for records the server knows (they keep sync_state 2 until sync sends the deletion) and are hidden
 * from every lookup but get(guid) and findChanges. Cursors stay open for the caller, who may
 * manage and requery them; the database itself is never closed here.
 */
public class SimpleDAO<T extends Record> {

	private static final String LIVE = "(sync_state IS NULL OR sync_state <> " + Record.SYNC_STATE_DELETED + ")";

	private final Context context;
	private final String table;
	private final Class<T> type;

	public SimpleDAO(Context context, String table, String[] columns, Class<T> type) {
		this.context = context;
		this.table = table;
		this.type = type;
	}

	private SQLiteDatabase db() {
		return DBHelper.getInstance(context).getDatabase(table, type);
	}

	/**
	 * Every live row, ordered by orderBy (which may end in a limit, e.g. "created desc limit 100").
	 */
	public Cursor find(String orderBy) {
		return find(null, null, orderBy);
	}

	/**
	 * Live rows that match where (with ? bound to args).
	 */
	public Cursor find(String where, String[] args, String orderBy) {
		String sql = "SELECT * FROM " + table + " WHERE " + LIVE;
		if (where != null && where.trim().length() > 0) {
			sql += " AND (" + where + ")";
		}
		if (orderBy != null && orderBy.trim().length() > 0) {
			sql += " ORDER BY " + orderBy;
		}
		return db().rawQuery(sql, args);
	}

	/**
	 * Live rows, for export.
	 */
	public Cursor all() {
		return find(null);
	}

	/**
	 * Rows changed after since, deleted ones included, and rows the server has never had.
	 */
	public Cursor findChanges(long since) {
		return db().rawQuery("SELECT * FROM " + table + " WHERE modified > ? OR guid IS NULL ORDER BY _id",
				new String[] { String.valueOf(since) });
	}

	/**
	 * The live rows as records.
	 */
	public List<T> records() {
		List<T> list = new ArrayList<T>();
		Cursor c = find("_id");
		try {
			while (c.moveToNext()) {
				list.add(load(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * The record the server knows by guid, deleted or not; null when there is none.
	 */
	public T get(String guid) {
		if (guid == null) {
			return null;
		}
		return first(db().rawQuery("SELECT * FROM " + table + " WHERE guid = ? LIMIT 1", new String[] { guid }));
	}

	/**
	 * The first live row whose column equals value. The value may come quoted as an SQL literal
	 * ("x", 'x' or 'it''s'); it is unquoted and bound.
	 */
	public T get(String column, String value) {
		return first(find(column + " = ?", new String[] { unquote(value) }, "_id LIMIT 1"));
	}

	/**
	 * The live row that holds the same record as rec by its getDupeFields, or null.
	 */
	public T getDupe(T rec) {
		ContentValues fields = new ContentValues();
		rec.getDupeFields(fields);
		if (fields.size() == 0) {
			return null;
		}
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		for (Map.Entry<String, Object> e : fields.valueSet()) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			if (e.getValue() == null) {
				where.append(e.getKey()).append(" IS NULL");
			} else {
				where.append(e.getKey()).append(" = ?");
				args.add(String.valueOf(e.getValue()));
			}
		}
		return first(find(where.toString(), args.toArray(new String[args.size()]), "_id LIMIT 1"));
	}

	/**
	 * Inserts a new record (luid 0) and gives it its luid, or updates the row of its luid.
	 */
	public void save(T rec) {
		if (rec.getLuid() == 0) {
			ContentValues values = rec.getContentValues(this);
			values.remove("_id");
			rec.setLuid(db().insertOrThrow(table, null, values));
		} else {
			update(rec);
		}
	}

	/**
	 * Inserts a record that came from the server. Its luid is the sending device's and is dropped;
	 * a local row already holding its guid is replaced.
	 */
	public void add(T rec) {
		ContentValues values = rec.getContentValues(this);
		values.remove("_id");
		long luid = db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		if (luid == -1) {
			throw new IllegalStateException("insert into " + table + " failed");
		}
		rec.setLuid(luid);
	}

	/**
	 * Writes every column of the row with rec's luid, guid, sync_state and times as they are.
	 */
	public void update(T rec) {
		ContentValues values = rec.getContentValues(this);
		values.remove("_id");
		db().update(table, values, "_id = ?", new String[] { String.valueOf(rec.getLuid()) });
	}

	/**
	 * Deletes the row: for good when the server never had it, otherwise marked deleted (and
	 * modified now) so the next sync sends the deletion.
	 */
	public void delete(long luid) {
		delete(luid, false);
	}

	public void delete(long luid, boolean permanent) {
		String[] args = new String[] { String.valueOf(luid) };
		if (permanent) {
			db().delete(table, "_id = ?", args);
		} else {
			db().delete(table, "_id = ? AND guid IS NULL", args);
			db().update(table, deleted(), "_id = ?", args);
		}
	}

	/**
	 * Deletes every row: for good when permanent; otherwise as delete(luid) does for each.
	 */
	public void deleteAll(boolean permanent) {
		if (permanent) {
			db().delete(table, null, null);
		} else {
			db().delete(table, "guid IS NULL", null);
			db().update(table, deleted(), LIVE, null);
		}
	}

	/**
	 * Forgets the server: deleted rows go for good and the rest lose their guid, so a later link
	 * sends them all again.
	 */
	public void clearGuids() {
		db().delete(table, "sync_state = " + Record.SYNC_STATE_DELETED, null);
		ContentValues values = new ContentValues();
		values.putNull("guid");
		db().update(table, values, null, null);
	}

	private static ContentValues deleted() {
		ContentValues values = new ContentValues();
		values.put("sync_state", Record.SYNC_STATE_DELETED);
		values.put("modified", System.currentTimeMillis());
		return values;
	}

	private T first(Cursor c) {
		try {
			return c.moveToFirst() ? load(c) : null;
		} finally {
			c.close();
		}
	}

	private T load(Cursor c) {
		try {
			T rec = type.newInstance();
			rec.load(c);
			return rec;
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String unquote(String value) {
		if (value != null && value.length() >= 2) {
			char q = value.charAt(0);
			if ((q == '"' || q == '\'') && value.charAt(value.length() - 1) == q) {
				String inner = value.substring(1, value.length() - 1);
				return inner.replace(String.valueOf(q) + q, String.valueOf(q));
			}
		}
		return value;
	}
}
