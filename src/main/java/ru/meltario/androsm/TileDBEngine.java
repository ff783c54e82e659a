/*
 * Keeps tile metadata in one SQLite database opened through TileDBHelper. TileBundles records
 * saved map areas with their bounds, max zoom and source, while TileCache stores per-tile
 * Last-Modified, Expires and ETag values keyed by tag and id and turns them into conditional
 * request headers. Both inner classes take the engine's helper when constructed and keep it, so
 * they must be created while the engine is open. onCreate builds both tables, and onUpgrade either
 * adds the bundle table or rebuilds everything.
 */
package ru.meltario.androsm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Database engine. Used by layers to determine if they should load tiles
 * or use cashed.
 *
 */
public class TileDBEngine {
	/**
	 * Null while closed; open() creates it again.
	 */
	private TileDBHelper hlp;
	
	public TileDBEngine(Context ctx) {
		open(ctx);
	}

	/**
	 * Creates a helper only when none exists, so repeated calls reuse the open one.
	 */
	public void open(Context ctx) {
		if (hlp == null) {
			hlp = new TileDBHelper(ctx);
		}
	}

	
	/**
	 * A second close logs an error with a stack trace instead of throwing; a failure while closing
	 * is logged and the helper is dropped anyway.
	 */
	public void close(){
		if (hlp == null) {
			Utils.loge("TileDBEngine.close(): Database not opened or already closed, stacktrace:"
					,new Exception("stack"));
		} else {
			try {
				hlp.close();
			} catch (SQLiteException e) {
				Utils.logw("TileDBEngine.close():"+e);
			}
			hlp=null;
		}
	}
	
	
	public static class TileBundles {
		private final TileDBHelper hlp;

		/** Table name */
		private static final String TABLE = "tileBundles";

		/** Name attribute */
		private static final String COL_NAME = "name";
		/** Minimal map coordinates (south-west corner) */
		private static final String COL_MINLAT = "minLat";
		/** Minimal map coordinates (south-west corner) */
		private static final String COL_MINLON = "minLon";
		/** Maximal map coordinates (north-east corner) */
		private static final String COL_MAXLAT = "maxLat";
		/** Maximal map coordinates (north-east corner) */
		private static final String COL_MAXLON = "maxLon";
		/** Minimal map zoom level for bundle to appear */
		@SuppressWarnings("unused")
		private static final String COL_MINZOOM = "minZoom";
		/** Maximal stored zoom level */
		private static final String COL_ZOOM = "maxZoom";
		/** Cached map source */
		private static final String COL_SOURCE = "source";

		private static final String[] COLS_DATA = new String[] { COL_NAME,
				COL_MINLAT, COL_MINLON, COL_MAXLAT, COL_MAXLON, COL_ZOOM,
				COL_SOURCE };

		/**
		 * Takes the engine's current helper, so the engine must be open at this point.
		 */
		public TileBundles(TileDBEngine tdb) {
			hlp = tdb.hlp;
		}

		/** Save new bundle to storage */
		public void saveBundle(String name, double minLat, double minLon,
				double maxLat, double maxLon, int zoom, String source) {
			// Errors opening the database propagate, while insert errors are only logged; minZoom
			// is always stored as 1.
			SQLiteDatabase db = hlp.getWritableDatabase();
			ContentValues cv = new ContentValues();

			cv.put(COL_NAME, name);
			cv.put(COL_MINLAT, minLat);
			cv.put(COL_MINLON, minLon);
			cv.put(COL_MAXLAT, maxLat);
			cv.put(COL_MAXLON, maxLon);
			cv.put(COL_ZOOM, zoom);
			cv.put(COL_MINZOOM, 1);
			cv.put(COL_SOURCE, source);
			try {
				// No column put here is unique and _id is left to autoincrement, so each call adds
				// a new row even for a name already saved.
				db.replaceOrThrow(TABLE, null, cv);
			} catch (SQLException ex) {
				Utils.loge(this + ".saveBundle(" + name + "): error:", ex);
			}
		}

		@SuppressWarnings("unused")
		/** Retrieve all saved bundles from db, null on error */
		public Cursor getBundles( ) {
			Cursor cursor = null;
			try {
				cursor = hlp.getWritableDatabase().query(TABLE, null, null,
						null, null, null, null);
			} catch (Exception ex) {
				Utils.logw(this + ".getBundles(): " + ex);
			}
			return cursor;
		}
	}

	@SuppressWarnings("unused")
	public static class TileCache {
		/**
		 * US locale and GMT give the fixed English HTTP date form regardless of the device
		 * settings.
		 */
		private static final SimpleDateFormat RFC822DATEFORMAT = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		private final TileDBHelper hlp;
		static {
			RFC822DATEFORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		}

		/** Table name */
		private static final String TABLE = "tileinfo";

		/** Tag attribute (URL constant ) */
		private static final String COL_TAG = "tag";
		/** Tile id attribute (URL parameter ) */
		private static final String COL_ID = "id";
		/** Time of tile last modification */
		private static final String COL_MODIFIED = "modifiedDate";
		/** Expiration date attribute */
		private static final String COL_EXPIRE = "expireDate";
		/** ETag attribute */
		private static final String COL_ETAG = "etag";

		/** cached columns */
		private static final String[] expCol = { COL_EXPIRE };
		private static final String[] etagCol = { COL_ETAG };

		private static final String[] condCols = { COL_MODIFIED, COL_ETAG };

		/**
		 * Shares the engine's helper, so the engine must be open.
		 */
		public TileCache(TileDBEngine tdb) {
			hlp = tdb.hlp;
		}

		/** Is tile at current address is expired by date */
		public boolean isTileExpired(String tag, String id) {
			// Returns true when no row exists, when the stored expiry is before now, or on any
			// error, so unknown tiles are treated as expired.
			try {
				SQLiteDatabase db = hlp.getWritableDatabase();

				String[] tile = new String[] { tag, id };
				final String query = COL_TAG + " = ? AND " + COL_ID
						+ " = ?";
				Cursor cursor = db.query(TABLE, expCol, query, tile, null, null,
						null);
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					long date = cursor.getLong(0);
					long now = System.currentTimeMillis();
					cursor.close();
					return date < now;
				}
				cursor.close();
			} catch (Exception ex) {
				Utils.logw(this + ".isTileExpired(" + tag + "/" + id + "): "
						+ ex);
			}
			return true;
		}

		/** Get date of tile expiration */
		public long getTileExpirationDate(String tag, String id) {
			// Returns 0 both when no row exists and on error.
			try {
				SQLiteDatabase db = hlp.getWritableDatabase();
				String[] tile = new String[] { tag, id };
				final String query = COL_TAG + " = ? AND " + COL_ID
						+ " = ?";
				Cursor cursor = db.query(TABLE, expCol, query, tile, null, null,
						null);
				cursor.moveToFirst();
				if (cursor.isAfterLast()) {
					cursor.close();
					return 0L;
				}
				long date = cursor.getLong(0);
				cursor.close();
				return date;
			} catch (Exception ex) {
				Utils.logw(this + ".isTileExpired(" + tag + "/" + id + "): "
						+ ex);
			}
			return 0L;
		}

		/**
		 * Get tile ETag, or null if none is stored.
		 */
		public String getTileEtag(String tag, String id) {
			// Returns null when no row exists or on error.
			try {
				SQLiteDatabase db = hlp.getWritableDatabase();
				String[] tile = new String[] { tag, id };
				final String query = COL_TAG + " = ? AND " + COL_ID
						+ " = ?";
				Cursor cursor = db.query(TABLE, etagCol, query, tile, null,
						null, null);
				cursor.moveToFirst();
				if (cursor.isAfterLast()) {
					cursor.close();
					return null;
				}
				String etag = cursor.getString(0);
				cursor.close();
				return etag;
			} catch (Exception ex) {
				Utils.logw(this + ".isTileExpired(" + tag + "/" + id + "): "
						+ ex);
			}
			return null;
		}

		/**
		 * Removes set of file caching info
		 * 
		 * @param tag
		 *            Mapsource
		 * @param id
		 *            Path identification of tile
		 */
		public void removeCacheInfo(String tag, String id) {
			try {
				SQLiteDatabase db = hlp.getWritableDatabase();
				String[] tile = new String[] { tag, id };
				final String query = COL_TAG + " = ? AND " + COL_ID
						+ " = ?";
				// Deletes the one row matching the composite key; a runtime error is logged, not
				// thrown.
				db.delete(TABLE, query, tile);
			} catch (RuntimeException ex) {
				Utils.logw(this + ".removeCacheInfo(" + tag + "/" + id + "): "
						+ ex);
			}
		}

		/** Save file caching properties from HTTP connection to database */
		public void saveCacheInfo(String tag, String id, HttpURLConnection conn) {
			// getHeaderFieldDate yields the default 0 when a header is absent or unparseable, and
			// 0 is turned into null so the column is left out.
			long modified = conn.getHeaderFieldDate("Last-Modified", 0);
			long expire = conn.getHeaderFieldDate("Expires", 0);
			String etag = conn.getHeaderField("ETag");

			saveCacheInfo(tag, id, modified != 0 ? new Date(modified) : null,
					expire != 0 ? new Date(expire) : null, etag);
		}

		/** Save file caching properties to database */
		public void saveCacheInfo(String tag, String id, Date modifiedDate,
				Date expireDate, String etag) {

			// Errors opening the database propagate; insert errors are only logged.
			SQLiteDatabase db = hlp.getWritableDatabase();
			ContentValues cv = new ContentValues();

			cv.put(COL_TAG, tag);
			cv.put(COL_ID, id);
			if (modifiedDate != null) {
				cv.put(COL_MODIFIED, modifiedDate.getTime());
			}
			if (expireDate != null) {
				cv.put(COL_EXPIRE, expireDate.getTime());
			}
			if (etag != null) {
				cv.put(COL_ETAG, etag);
			}
			try {
				// REPLACE on the (tag, id) key deletes the old row and inserts a new one, so a
				// column left out here becomes NULL, e.g. a response without ETag erases the
				// stored ETag.
				db.replaceOrThrow(TABLE, null, cv);
			} catch (SQLException ex) {
				Utils.loge(this + ".saveCacheInfo(" + tag + "/" + id
						+ "): error:", ex);
			}
		}

		/**
		 * Set request properties accordingly for conditional loading from
		 * server. If expiration cache date is there and there is tile in cache
		 * already - we make conditional HTTPConnection.
		 */
		public void setConditionalHeaders(String tag, String id,
				HttpURLConnection conn) {
			// Unlike the other lookups, exceptions here are not caught and reach the caller.
			SQLiteDatabase db = hlp.getWritableDatabase();
			String[] tile = new String[] { tag, id };
			final String query = COL_TAG + " = ? AND " + COL_ID
					+ " = ?";
			Cursor cursor = db.query(TABLE, condCols, query, tile, null,
					null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				// Column 0 is modifiedDate, sent as If-Modified-Since in GMT; column 1 is the
				// ETag, sent as If-None-Match; a NULL column adds no header.
				if (!cursor.isNull(0)) {
					Date date = new Date(cursor.getLong(0));
					conn.setRequestProperty("If-Modified-Since", RFC822DATEFORMAT
							.format(date));
				}
				if (!cursor.isNull(1)) {
					String etag = cursor.getString(1);
					conn.setRequestProperty("If-None-Match", etag);
				}
			}
			cursor.close();
		}
	}

	/**
	 * Database initializer
	 * 
	 */
	public static class TileDBHelper extends SQLiteOpenHelper {
		/** Database file name */
		private static final String DATABASE_NAME = "tileinfo";

		/** Database schema version */
		private static final int DATABASE_VERSION = 2;

		/**
		 * Version 2 is the schema that includes the bundle table.
		 */
		TileDBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * minZoom is NOT NULL, which is why saveBundle always supplies it.
		 */
		private void createBundleTable(SQLiteDatabase db) {
			// Create new table TileBundles
			db.execSQL("CREATE TABLE tileBundles ("
					+ "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT NOT NULL, " + "minLat REAL NOT NULL, "
					+ "minLon REAL NOT NULL, " + "maxLat REAL NOT NULL, "
					+ "maxLon REAL NOT NULL, " + "minZoom INTEGER NOT NULL, "
					+ "maxZoom INTEGER NOT NULL, " + "source TEXT NOT NULL"
					+ ")");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Utils.logi(this + ".onCreate(): Creating new database");
			// The composite primary key (tag, id) is the conflict key that saveCacheInfo's replace
			// relies on.
			db.execSQL("CREATE TABLE tileinfo ("
					+ "tag TEXT not null, "
					+ "id TEXT not null, "
					+ "modifiedDate timestamp, "
					+ "expireDate timestamp, "
					+ "etag TEXT, "
					+ "CONSTRAINT _id PRIMARY KEY(tag,id) )"
					);
			createBundleTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			Utils.logw(this + ".onUpgrade( from " + oldV + " to " + newV + ")");
			// Only the 1 to 2 step keeps existing data; any other version change drops both
			// tables, losing cache metadata and saved bundles.
			if (oldV == 1 && newV == 2) {
				createBundleTable(db);
			} else {
				db.execSQL("DROP TABLE IF EXISTS tileinfo");
				db.execSQL("DROP TABLE IF EXISTS tileBundles");
				onCreate(db);
			}
		}
	}
}
