package com.galreza.stumblr.mobile.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's one database, holding every record table. getInstance may be called with a context
 * that is not usable yet (a Service in its constructor): the database is only opened on first use,
 * through the best context seen by then.
 */
public class DBHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "records.db";
	public static final int DATABASE_VERSION = 1;

	private static DBHelper instance;

	private final Contexts contexts;
	/** tables known to exist in the open database */
	private final Set<String> tables = new HashSet<String>();

	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(new Contexts());
		}
		if (instance.contexts.offer(context)) {
			// another application (only ever in tests): reopen the database under it
			instance.close();
		}
		return instance;
	}

	private DBHelper(Contexts contexts) {
		super(contexts, DATABASE_NAME, null, DATABASE_VERSION);
		this.contexts = contexts;
	}

	/**
	 * Tables are made on first use, each from its record class's CREATE_STATEMENT (see
	 * getDatabase), so nothing is made here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Every CREATE_STATEMENT is "IF NOT EXISTS", so tables new in a version are made on first use
	 * like the others.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The database, with the table of records of type made if it is not there yet. type must
	 * declare a public static String CREATE_STATEMENT.
	 */
	public SQLiteDatabase getDatabase(String table, Class<? extends Record> type) {
		SQLiteDatabase db = getWritableDatabase();
		synchronized (tables) {
			if (!tables.contains(table)) {
				try {
					db.execSQL((String) type.getField("CREATE_STATEMENT").get(null));
				} catch (NoSuchFieldException e) {
					throw new IllegalArgumentException(type.getName() + " has no CREATE_STATEMENT", e);
				} catch (IllegalAccessException e) {
					throw new IllegalArgumentException(type.getName() + " has no CREATE_STATEMENT", e);
				}
				tables.add(table);
			}
		}
		return db;
	}

	@Override
	public synchronized void close() {
		super.close();
		synchronized (tables) {
			tables.clear();
		}
	}

	/**
	 * Passes the database calls of SQLiteOpenHelper to the application context, or to the
	 * context given when no application context could be had from it yet.
	 */
	private static class Contexts extends ContextWrapper {
		private Context given;
		private Context application;

		Contexts() {
			super(null);
		}

		/**
		 * Keeps context; true when it belongs to another application than the one kept.
		 */
		synchronized boolean offer(Context context) {
			if (context == null) {
				return false;
			}
			Context app = applicationOf(context);
			if (app == null) {
				if (application == null) {
					given = context;
				}
				return false;
			}
			boolean changed = application != null && application != app;
			application = app;
			given = null;
			return changed;
		}

		private synchronized Context current() {
			if (application == null && given != null) {
				application = applicationOf(given);
			}
			return application != null ? application : given;
		}

		private static Context applicationOf(Context context) {
			try {
				return context.getApplicationContext();
			} catch (RuntimeException e) {
				// a ContextWrapper with no base yet
				return null;
			}
		}

		@Override
		public Context getApplicationContext() {
			return current();
		}

		@Override
		public File getDatabasePath(String name) {
			return current().getDatabasePath(name);
		}

		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, CursorFactory factory) {
			return current().openOrCreateDatabase(name, mode, factory);
		}

		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, CursorFactory factory, DatabaseErrorHandler errorHandler) {
			return current().openOrCreateDatabase(name, mode, factory, errorHandler);
		}
	}
}
