/*
 * Base for a record type that is synced both ways between a local DAO and an HTTP service, and
 * that can be exported as HTML, JSON or CSV. sync first pushes local changes through sendUpdates,
 * which calls sendAdd, sendUpdate or sendDelete for each changed row. It then pulls server changes
 * through getUpdates, fetchServerUpdates and handleUpdates, counting each outcome in the shared
 * syncLog. The last-sync time stored under tsKey selects which local rows are sent and is posted
 * as moda for the pull. Every request carries the device id and password and uses a new HTTP
 * client that is shut down afterwards.
 */
package com.galreza.stumblr.mobile.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.lorverio.jtumblr.JTumblr;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.Record;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SyncLogRecord;
import com.galreza.stumblr.net.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.CollectionType;
import org.codehaus.jackson.map.type.TypeFactory;
import org.xml.sax.SAXException;

public abstract class DataClass<T extends Record> {

	private ObjectMapper mapper;
	private DeviceRecord device;
	/**
	 * Preference key of the last successful sync time; the same key with .start and .end suffixes
	 * is written when an attempt begins and when it ends.
	 */
	protected String tsKey;
	/**
	 * Replaced by each sync call and filled in by the send and receive steps, which expect a sync
	 * to be under way because this is null before the first one.
	 */
	protected SyncLogRecord syncLog;
	protected SharedPreferences settings;
	private SimpleDAO<T> dao;
	protected String baseURL;
	protected String name;
	protected String displayName;
	protected Context context;
	protected boolean processing;
	public static final String SEARCH_ROOT_URL = "http://search.sync.example/v1/";
	public static final String ROOT_URL = "https://sync.example/r/YOUR_APP_ID/";
	/**
	 * When true, fetchServerUpdates buffers the raw server response and logs it before decoding.
	 */
	protected boolean debug = false;
	/**
	 * When true, handleUpdates matches incoming records to local ones with dao.getDupe instead of
	 * by guid.
	 */
	protected boolean noDupes = false;
	public static final int EXPORT_TYPE_HTML = 0;
	public static final int EXPORT_TYPE_JSON = 1;
	public static final int EXPORT_TYPE_CSV = 2;

	protected String lastStatusCode;
	protected String lastStatusMessage;

	public abstract T newRecord();

	public DataClass(String name, String displayName, Context context,
			SimpleDAO<T> dao, SharedPreferences settings) {
		this.name = name;
		this.displayName = displayName;
		this.context = context;
		this.settings = settings;
		// Both keys derive from name; e.g. name Likes gives the preference key
		// sync.dataclass.Likes.lastsync and endpoints ROOT_URL plus Likes, optionally followed by
		// -add, -update or -delete.
		this.tsKey = "sync.dataclass." + name + ".lastsync";
		this.baseURL = ROOT_URL + name;
		// Unknown JSON properties are ignored, so server fields that the record class lacks don't
		// fail decoding.
		mapper = new ObjectMapper();
		mapper.configure(
				DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
		this.dao = dao;
		device = Session.getDevice(context);
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public SyncLogRecord sync() {
		// Locks on the name String object, so sync calls sharing that object run one at a time.
		synchronized (name) {
			processing = true;
			syncLog = new SyncLogRecord();
			syncLog.setCreated(System.currentTimeMillis());
			syncLog.setModified(System.currentTimeMillis());
			long modAfter = settings.getLong(tsKey, 0);
			// tm is taken before any request and is what gets stored as the last-sync time on
			// success.
			long tm = System.currentTimeMillis();
			SharedPreferences.Editor editor = settings.edit();
			try {
				editor.putLong(tsKey + ".start", tm);

				// Local changes are sent before server changes are pulled; the stored timestamp
				// moves to tm only if neither call throws.
				sendUpdates(modAfter);
				getUpdates(modAfter);
				editor.putLong(tsKey, tm);
				editor.commit();
			} catch (Exception e) {
				Log.e(name, "sync err", e);
				syncLog.setStatus(SyncLogRecord.STATUS_FAILED);
				syncLog.setDescription(context.getString(R.string.syncerror, e
						.getMessage()));
			} finally {
				processing = false;
				// Runs even on failure; after a successful pass the editor is committed a second
				// time with this extra key.
				editor.putLong(tsKey + ".end", tm);
				editor.commit();
			}
			return syncLog;
		}
	}

	public long getLastSyncTimestamp() {
		return settings.getLong(tsKey, 0);
	}

	/**
	 * Quotes the value only when it contains a comma, a double quote, CR or LF, doubling any
	 * embedded quotes; e.g. say "hi", you becomes "say ""hi"", you". A null value prints as null.
	 */
	private static String csvValue(Object value) {
		String s = String.valueOf(value);
		if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0
				&& s.indexOf('\r') < 0) {
			return s;
		}
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}

	public long getLastSyncAttempt() {
		return settings.getLong(tsKey + ".start", 0);
	}

	/**
	 * Posts a record that has no guid to baseURL-add together with its local id. On HTTP 200 the
	 * trimmed response body becomes the record's guid and true is returned, so the caller must
	 * save the record to keep that guid. Any other status returns false, and network or
	 * serialization errors propagate.
	 */
	public boolean sendAdd(T obj) throws ClientProtocolException, IOException,
			IllegalStateException {
		String url = baseURL + "-add";
		List<NameValuePair> parms = new ArrayList<NameValuePair>(3);
		parms.add(new BasicNameValuePair("did", String.valueOf(device.getId())));
		parms.add(new BasicNameValuePair("dpk", device.getPassword()));
		parms.add(new BasicNameValuePair("luid", String.valueOf(obj.getLuid())));
		parms.add(new BasicNameValuePair("object", mapper
				.writeValueAsString(obj)));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parms);

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(entity);
		try {
			HttpResponse response = httpclient.execute(httppost);
			StatusLine sl = response.getStatusLine();
			if (sl.getStatusCode() == 200) {
				// the server answers with the guid assigned to the new record
				HttpEntity enty = response.getEntity();
				ByteArrayOutputStream ba = new ByteArrayOutputStream();
				enty.writeTo(ba);
				// The body is decoded with the platform default charset.
				String newID = new String(ba.toByteArray()).trim();
				obj.setGuid(newID);
				return true;
			} else {
				Log.d(name + ": " + obj.getLuid() + ": add failed ", response
						.getStatusLine().toString());
				return false;
			}
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Posts the whole record keyed by its guid to baseURL-update and returns true only on HTTP
	 * 200.
	 */
	public boolean sendUpdate(T obj) throws ClientProtocolException,
			IOException, IllegalStateException {
		String url = baseURL + "-update";
		List<NameValuePair> parms = new ArrayList<NameValuePair>(3);
		parms.add(new BasicNameValuePair("did", String.valueOf(device.getId())));
		parms.add(new BasicNameValuePair("dpk", device.getPassword()));
		parms.add(new BasicNameValuePair("id", obj.getGuid()));
		parms.add(new BasicNameValuePair("object", mapper
				.writeValueAsString(obj)));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parms);

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(entity);
		try {
			HttpResponse response = httpclient.execute(httppost);
			StatusLine sl = response.getStatusLine();
			if (sl.getStatusCode() == 200) {
				return true;
			} else {
				Log.d("update failed", response.getStatusLine().toString());
				return false;
			}
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * A record without a guid was never stored on the server, so nothing is posted and true is
	 * returned, letting the caller drop the row locally.
	 */
	public boolean sendDelete(T obj) throws ClientProtocolException,
			IOException, IllegalStateException {
		if (obj.getGuid() != null) {
			String url = baseURL + "-delete";
			List<NameValuePair> parms = new ArrayList<NameValuePair>(3);
			parms.add(new BasicNameValuePair("did", String.valueOf(device
					.getId())));
			parms.add(new BasicNameValuePair("dpk", device.getPassword()));
			parms.add(new BasicNameValuePair("id", obj.getGuid()));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parms);

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(entity);
			try {
				HttpResponse response = httpclient.execute(httppost);
				StatusLine sl = response.getStatusLine();
				if (sl.getStatusCode() == 200) {
					return true;
				}
				Log.d("delete failed", response.getStatusLine().toString());
				return false;
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return true;
	}

	/**
	 * Appends the credentials and the stored last-sync time (as moda) to the caller's list, which
	 * is modified, and posts them to baseURL. On HTTP 200 the body is decoded as a JSON array of
	 * the newRecord class; any other status returns null.
	 */
	public ArrayList<T> fetchServerUpdates(List<NameValuePair> parms)
			throws ClientProtocolException, IOException, IllegalStateException,
			SAXException {
		String url = baseURL;
		parms.add(new BasicNameValuePair("did", String.valueOf(device.getId())));
		parms.add(new BasicNameValuePair("dpk", device.getPassword()));
		parms.add(new BasicNameValuePair("moda", String
				.valueOf(getLastSyncTimestamp())));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parms);

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(entity);

		try {
			HttpResponse response = httpclient.execute(httppost);
			StatusLine sl = response.getStatusLine();
			if (sl.getStatusCode() == 200) {
				InputStream in;
				if (debug) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					Log.d(name, new String(out.toByteArray()));
					in = new ByteArrayInputStream(out.toByteArray());
				} else {
					in = response.getEntity().getContent();
				}
				TypeFactory typeFactory = mapper.getTypeFactory();
				// The class comes from a new instance because T is erased at run time.
				Class r = newRecord().getClass();
				CollectionType ct = typeFactory.constructCollectionType(
						ArrayList.class, r);
				return mapper.readValue(in, ct);
			} else {
				Log.d("fetch updates failed", response.getStatusLine().toString());
				return null;
			}
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Any error is logged and not rethrown, so sync treats the pull as finished.
	 */
	public void getUpdates(long modAfter) {
		// Locks on this instance, while sendUpdates and writeTo lock on the DAO.
		synchronized (this) {
			try {
				List<NameValuePair> parms = new ArrayList<NameValuePair>(3);
				ArrayList<T> result = fetchServerUpdates(parms);

				if (result != null) {
					handleUpdates(result);
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "getUpdates", e);
			}
		}
	}

	/**
	 * Applies each server record locally. Deletion markers remove the local row found by guid.
	 * Other records are added when no local match exists; otherwise they overwrite the match under
	 * its local luid. A failure on one record is logged and the loop moves on.
	 */
	protected void handleUpdates(ArrayList<T> result) {
		for (T rec : result) {
			try {
				T existing = dao.get(rec.getGuid());
				if (rec.getSyncState() == Record.SYNC_STATE_DELETED) {
					if (existing != null) {
						dao.delete(existing.getLuid(), true);
						syncLog.inDeletes++;
					}
				} else {
					// With noDupes the guid match is discarded and replaced by the dao.getDupe
					// result.
					if (this.noDupes)
						existing = dao.getDupe(rec);
					if (existing == null) {
						dao.add(rec);
						syncLog.inAdds++;
					} else {
						rec.setLuid(existing.getLuid());
						dao.update(rec);
						syncLog.inUpdates++;
					}
				}
			} catch (Exception e) {
				Log.e("dataclass", "handleupdate", e);
			}

		}
	}

	/**
	 * Walks the local rows changed since the last sync and pushes each according to its state.
	 * Deleted rows are sent as deletes and then removed locally; rows without a guid are added and
	 * saved again with the new guid; the rest are sent as updates. A failed send leaves the row
	 * unchanged, and per-row errors are logged without stopping the walk.
	 */
	public void sendUpdates(long modAfter) {
		synchronized (dao) {
			try {
				Cursor c = dao.findChanges(getLastSyncTimestamp());
				if (c != null) {
					try {
						c.moveToFirst();
						// One record object is reused and reloaded from the cursor for every row.
						T rec = newRecord();
						while (!c.isAfterLast()) {
							rec.load(c);
							try {
								if (rec.getSyncState() == Record.SYNC_STATE_DELETED) {
									if (sendDelete(rec)) {
										dao.delete(rec.getLuid(), true);
										syncLog.outDeletes++;
									}
								} else if (rec.getGuid() == null) {
									if (sendAdd(rec)) {
										dao.update(rec);
										syncLog.outAdds++;
									}
								} else {
									if (sendUpdate(rec)) {
										syncLog.outUpdates++;
									}
								}
							} catch (Exception e) {
								Log.e(getClass().getName(), "sendUpdates", e);
							}
							c.moveToNext();
						}
					} finally {
						c.close();
					}
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "sendUpdates", e);
			}
		}
	}

	/**
	 * Streams every DAO row to os in the chosen format. JSON is written as an array of
	 * pretty-printed records, CSV as one line per row with the luid first, and HTML as a table.
	 * Rows that fail to load or convert are logged and skipped. The stream is flushed but not
	 * closed.
	 */
	public void writeTo(OutputStream os, int type) {

		PrintStream ps = new PrintStream(os);

		synchronized (dao) {
			try {
				Cursor c = dao.all();
				if (c != null) {
					try {
						c.moveToFirst();
						T rec = newRecord();

						if (type == EXPORT_TYPE_JSON) {
							ps.print('[');
						} else if (type != EXPORT_TYPE_CSV) {
							String header = "<html>\n\t<body>\n\t\t<table border=1>";
							ps.println(header.toCharArray());
						}

						while (!c.isAfterLast()) {
							try {
								rec.load(c);
								if (type == EXPORT_TYPE_JSON) {
									ps.println();

									ps.print(JTumblr.instance
											.toPrettyString(rec));
								} else {
									if (type != EXPORT_TYPE_CSV) {
										ContentValues cv = rec
												.getContentValues(this);
										ps.print("<tr>");
										// The _id column is left out, and each cell's class
										// attribute carries its column name.
										cv.remove("_id");

										for (Map.Entry<String, Object> entry : cv
												.valueSet()) {
											ps.print("<td class=\"");
											ps.print(entry.getKey());
											ps.println("\">");
											ps.print(String.valueOf(entry
													.getValue()));
											ps.print("</td>");
										}
										ps.println("</tr>");
									} else {
										ContentValues cv = rec
												.getContentValues(this);
										// The first CSV column is the luid; _id is removed so it
										// is not repeated. Values holding commas, quotes or line
										// breaks are quoted.
										ps.print(rec.getLuid());
										cv.remove("_id");

										for (Map.Entry<String, Object> entry : cv
												.valueSet()) {
											ps.print(',');
											ps
													.print(csvValue(entry
															.getValue()));
										}
										ps.println();
									}
								}
							} catch (Exception e) {
								Log.e(getClass().getName(), "export", e);
							}
							if (type == EXPORT_TYPE_JSON) {
								// separate array elements, no comma after the last one
								if (c.moveToNext()) {
									ps.print(',');
								}
							} else {
								c.moveToNext();
							}
						}
						if (type == EXPORT_TYPE_JSON) {
							ps.println(']');
						} else if (type != EXPORT_TYPE_CSV) {
							String footer = "\t\t</table>\n\t</body>\n</html>";
							ps.print(footer.toCharArray());
						}

					} finally {
						c.close();
					}
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "export", e);
			}
			ps.flush();
		}
	}
}
