/*
 * Implements an Android content provider that keeps seven SQLite tables (an upload queue, local
 * images, chutes, public chutes, inbox parcels, inbox parcel assets and a buffer) behind content
 * URIs. Each public operation first maps the request URI to a small integer code and then switches
 * on that code to choose the table. Insert fills in defaults for absent columns, or rejects rows
 * that lack required keys, before writing. Query, insert, update and delete all post change
 * notifications or register for them on URIs, so observing cursors refresh. The nested open helper
 * is created in onCreate and must exist before any other call runs.
 */
package com.belteria.examples.kitchensink.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Stateless apart from the open helper. Routing, column whitelists and table names all come from
 * static data built once when the class loads.
 */
public class ChuteProvider extends ContentProvider {

	private static final String TAG = ChuteProvider.class.getSimpleName();
	private static final String DATABASE_NAME = "chute.db";
	/**
	 * Raising this number makes the helper call onUpgrade on devices that hold an older file, and
	 * onUpgrade drops every table.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Table names used in the SQL below. Some differ from the URI paths that select them, for
	 * example the path mainqueue selects the queue table.
	 */
	public static final String TABLE_QUEUE = "queue";
	public static final String TABLE_IMAGES = "images";
	public static final String TABLE_CHUTES = "chutes";
	public static final String TABLE_PUBLIC_CHUTES = "publicChutes";
	public static final String TABLE_INBOX_PARCELS = "inboxParcels";
	public static final String TABLE_INBOX_ASSETS = "inboxAssets";
	public static final String TABLE_BUFFER = "buffer";

	/**
	 * Match codes returned by uriMatcher. Each switch in this class must have a case for each of
	 * them, or that URI falls to the default branch.
	 */
	private static final int QUEUE = 0;
	private static final int IMAGES = 1;
	private static final int CHUTES = 2;
	private static final int PARCELS = 3;
	private static final int ASSETS = 4;
	private static final int PUBLIC_CHUTES = 5;
	private static final int BUFFER = 6;

	/**
	 * Per-table column maps handed to SQLiteQueryBuilder. A requested projection column that is
	 * not a key in the map makes the query throw, and a null projection selects every mapped
	 * column.
	 */
	private static HashMap<String, String> queueProjectionMap;
	private static HashMap<String, String> imagesProjectionMap;
	private static HashMap<String, String> chutesProjectionMap;
	private static HashMap<String, String> publicChutesProjectionMap;
	private static HashMap<String, String> parcelsProjectionMap;
	private static HashMap<String, String> assetsProjectionMap;
	private static HashMap<String, String> bufferProjectionMap;

	/**
	 * Filled in the static block before any instance exists, and only read afterwards.
	 */
	private static final UriMatcher uriMatcher;

	static {
		// A URI that matches no pattern yields NO_MATCH (-1), which reaches the default branch of
		// each switch.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Only bare paths are registered, with no wildcard segment. A URI that carries a trailing
		// id, such as the one insert returns, gets NO_MATCH.
		uriMatcher.addURI("com.belteria.examples.kitchensink.ChuteProvider", "mainqueue", QUEUE);
		uriMatcher.addURI("com.belteria.examples.kitchensink.ChuteProvider", "images", IMAGES);
		uriMatcher.addURI("com.belteria.examples.kitchensink.ChuteProvider", "chutes", CHUTES);
		// The parcels and parcelAssets paths select the inboxParcels and inboxAssets tables.
		uriMatcher.addURI("com.belteria.examples.kitchensink.ChuteProvider", "parcels", PARCELS);
		uriMatcher.addURI("com.belteria.examples.kitchensink.ChuteProvider", "parcelAssets", ASSETS);
		uriMatcher.addURI("com.belteria.examples.kitchensink.ChuteProvider", "publicChutes", PUBLIC_CHUTES);
		uriMatcher.addURI("com.belteria.examples.kitchensink.ChuteProvider", "buffer", BUFFER);

		// Each map sends a column name to itself. The map acts as a whitelist of readable columns,
		// not as a renaming.
		queueProjectionMap = new HashMap<String, String>();
		queueProjectionMap.put(DB.UploadQueueColumns._ID, DB.UploadQueueColumns._ID);
		queueProjectionMap.put(DB.UploadQueueColumns.QUEUE_LOCKED, DB.UploadQueueColumns.QUEUE_LOCKED);
		queueProjectionMap.put(DB.UploadQueueColumns.QUEUE_STATUS, DB.UploadQueueColumns.QUEUE_STATUS);
		queueProjectionMap.put(DB.UploadQueueColumns.QUEUE_PRIORITY, DB.UploadQueueColumns.QUEUE_PRIORITY);
		queueProjectionMap.put(DB.UploadQueueColumns.QUEUE_ASSET_ID, DB.UploadQueueColumns.QUEUE_ASSET_ID);
		queueProjectionMap.put(DB.UploadQueueColumns.QUEUE_FILE_PATH, DB.UploadQueueColumns.QUEUE_FILE_PATH);

		imagesProjectionMap = new HashMap<String, String>();
		imagesProjectionMap.put(DB.ImagesColumns._ID, DB.ImagesColumns._ID);
		imagesProjectionMap.put(DB.ImagesColumns.DATE_LISTED, DB.ImagesColumns.DATE_LISTED);
		imagesProjectionMap.put(DB.ImagesColumns.DATE_SYNC, DB.ImagesColumns.DATE_SYNC);
		imagesProjectionMap.put(DB.ImagesColumns.FILENAME, DB.ImagesColumns.FILENAME);
		imagesProjectionMap.put(DB.ImagesColumns.FILEPATH, DB.ImagesColumns.FILEPATH);
		imagesProjectionMap.put(DB.ImagesColumns.IS_BACKED, DB.ImagesColumns.IS_BACKED);
		imagesProjectionMap.put(DB.ImagesColumns.IS_PRIVATE, DB.ImagesColumns.IS_PRIVATE);
		imagesProjectionMap.put(DB.ImagesColumns.IS_SYNC, DB.ImagesColumns.IS_SYNC);
		imagesProjectionMap.put(DB.ImagesColumns.ASSETS_ID, DB.ImagesColumns.ASSETS_ID);
		imagesProjectionMap.put(DB.ImagesColumns.PRIORITY, DB.ImagesColumns.PRIORITY);
		imagesProjectionMap.put(DB.ImagesColumns.STATUS, DB.ImagesColumns.STATUS);

		chutesProjectionMap = new HashMap<String, String>();
		chutesProjectionMap.put(DB.ChutesColumns._ID, DB.ChutesColumns._ID);
		chutesProjectionMap.put(DB.ChutesColumns.NAME, DB.ChutesColumns.NAME);
		chutesProjectionMap.put(DB.ChutesColumns.SHORTCUT, DB.ChutesColumns.SHORTCUT);
		chutesProjectionMap.put(DB.ChutesColumns.RECENT_THUMBNAIL, DB.ChutesColumns.RECENT_THUMBNAIL);
		chutesProjectionMap.put(DB.ChutesColumns.ASSET_COUNT, DB.ChutesColumns.ASSET_COUNT);
		chutesProjectionMap.put(DB.ChutesColumns.MEMBERS_COUNT, DB.ChutesColumns.MEMBERS_COUNT);
		chutesProjectionMap.put(DB.ChutesColumns.ARE_DOWNLOADED, DB.ChutesColumns.ARE_DOWNLOADED);
		chutesProjectionMap.put(DB.ChutesColumns.ARE_MODERATED, DB.ChutesColumns.ARE_MODERATED);
		chutesProjectionMap.put(DB.ChutesColumns.MEMBERS_ADD_PHOTOS, DB.ChutesColumns.MEMBERS_ADD_PHOTOS);
		chutesProjectionMap.put(DB.ChutesColumns.MEMBERS_INVITE_OTHERS, DB.ChutesColumns.MEMBERS_INVITE_OTHERS);
		chutesProjectionMap.put(DB.ChutesColumns.VISIBILITY, DB.ChutesColumns.VISIBILITY);
		chutesProjectionMap.put(DB.ChutesColumns.OWNER_ID, DB.ChutesColumns.OWNER_ID);
		chutesProjectionMap.put(DB.ChutesColumns.OWNER_NAME, DB.ChutesColumns.OWNER_NAME);

		// Unlike the chutes map, this one has no owner id or owner name entries. That matches the
		// public chutes table, which has no such columns.
		publicChutesProjectionMap = new HashMap<String, String>();
		publicChutesProjectionMap.put(DB.PublicChutesColumns._ID, DB.PublicChutesColumns._ID);
		publicChutesProjectionMap.put(DB.PublicChutesColumns.NAME, DB.PublicChutesColumns.NAME);
		publicChutesProjectionMap.put(DB.PublicChutesColumns.SHORTCUT, DB.PublicChutesColumns.SHORTCUT);
		publicChutesProjectionMap.put(DB.PublicChutesColumns.RECENT_THUMBNAIL,
				DB.PublicChutesColumns.RECENT_THUMBNAIL);
		publicChutesProjectionMap.put(DB.PublicChutesColumns.ASSET_COUNT, DB.PublicChutesColumns.ASSET_COUNT);
		publicChutesProjectionMap.put(DB.PublicChutesColumns.MEMBERS_COUNT, DB.PublicChutesColumns.MEMBERS_COUNT);
		publicChutesProjectionMap.put(DB.PublicChutesColumns.ARE_DOWNLOADED, DB.PublicChutesColumns.ARE_DOWNLOADED);
		publicChutesProjectionMap.put(DB.PublicChutesColumns.ARE_MODERATED, DB.PublicChutesColumns.ARE_MODERATED);
		publicChutesProjectionMap.put(DB.PublicChutesColumns.MEMBERS_ADD_PHOTOS, DB.PublicChutesColumns.MEMBERS_ADD_PHOTOS);
		publicChutesProjectionMap.put(DB.PublicChutesColumns.MEMBERS_INVITE_OTHERS,
				DB.PublicChutesColumns.MEMBERS_INVITE_OTHERS);
		publicChutesProjectionMap.put(DB.PublicChutesColumns.VISIBILITY, DB.PublicChutesColumns.VISIBILITY);

		parcelsProjectionMap = new HashMap<String, String>();
		parcelsProjectionMap.put(DB.InboxParcels._ID, DB.InboxParcels._ID);
		parcelsProjectionMap.put(DB.InboxParcels.PARCELS_CHUTE_ID, DB.InboxParcels.PARCELS_CHUTE_ID);
		parcelsProjectionMap.put(DB.InboxParcels.CHUTE_NAME, DB.InboxParcels.CHUTE_NAME);
		parcelsProjectionMap.put(DB.InboxParcels.CHUTE_RECENT_COUNT, DB.InboxParcels.CHUTE_RECENT_COUNT);
		parcelsProjectionMap.put(DB.InboxParcels.CHUTE_SHORTCUT, DB.InboxParcels.CHUTE_SHORTCUT);
		parcelsProjectionMap.put(DB.InboxParcels.COUNT, DB.InboxParcels.COUNT);
		parcelsProjectionMap.put(DB.InboxParcels.THUMBNAIL, DB.InboxParcels.THUMBNAIL);
		parcelsProjectionMap.put(DB.InboxParcels.USER_AVATAR, DB.InboxParcels.USER_AVATAR);
		parcelsProjectionMap.put(DB.InboxParcels.USER_ID, DB.InboxParcels.USER_ID);
		parcelsProjectionMap.put(DB.InboxParcels.USER_NAME, DB.InboxParcels.USER_NAME);

		assetsProjectionMap = new HashMap<String, String>();
		assetsProjectionMap.put(DB.InboxParcelsAssets._ID, DB.InboxParcelsAssets._ID);
		assetsProjectionMap.put(DB.InboxParcelsAssets.PARCEL_ID, DB.InboxParcelsAssets.PARCEL_ID);
		assetsProjectionMap.put(DB.InboxParcelsAssets.ASSETS_CHUTE_ID, DB.InboxParcelsAssets.ASSETS_CHUTE_ID);
		assetsProjectionMap.put(DB.InboxParcelsAssets.URL, DB.InboxParcelsAssets.URL);
		assetsProjectionMap.put(DB.InboxParcelsAssets.SHARE_URL, DB.InboxParcelsAssets.SHARE_URL);
		assetsProjectionMap.put(DB.InboxParcelsAssets.COMMENTS, DB.InboxParcelsAssets.COMMENTS);

		bufferProjectionMap = new HashMap<String, String>();
		bufferProjectionMap.put(DB.Buffer._ID, DB.Buffer._ID);
		bufferProjectionMap.put(DB.Buffer.TYPE, DB.Buffer.TYPE);
		bufferProjectionMap.put(DB.Buffer.DATA, DB.Buffer.DATA);
	}

	/**
	 * Opens or creates chute.db at DATABASE_VERSION. SQLiteOpenHelper calls onCreate on a fresh
	 * file and onUpgrade when the stored version is lower.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * AUTOINCREMENT makes the provider assign ids, so queue rows never need a caller-supplied
		 * _ID. Ids also never reuse those of deleted rows.
		 */
		private static final String SQL_CREATE_QUEUE = "CREATE TABLE IF NOT EXISTS " + TABLE_QUEUE + " ("
				+ DB.UploadQueueColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + DB.UploadQueueColumns.QUEUE_STATUS
				+ " TEXT," + DB.UploadQueueColumns.QUEUE_PRIORITY + " INTEGER," + DB.UploadQueueColumns.QUEUE_LOCKED
				+ " TEXT," + DB.UploadQueueColumns.QUEUE_ASSET_ID + " INTEGER," + DB.UploadQueueColumns.QUEUE_FILE_PATH
				+ " TEXT);";

		/**
		 * The primary key has no conflict clause. Inserting an image whose _ID already exists
		 * therefore fails instead of replacing the old row.
		 */
		private static final String SQL_CREATE_IMAGES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_IMAGES + " ("
				+ DB.ImagesColumns._ID + " INTEGER PRIMARY KEY ," + DB.ImagesColumns.FILEPATH + " TEXT,"
				+ DB.ImagesColumns.FILENAME + " TEXT," + DB.ImagesColumns.IS_PRIVATE + " BOOLEAN,"
				+ DB.ImagesColumns.IS_BACKED + " BOOLEAN," + DB.ImagesColumns.DATE_SYNC + " INTEGER,"
				+ DB.ImagesColumns.IS_SYNC + " BOOLEAN," + DB.ImagesColumns.ASSETS_ID + " TEXT,"
				+ DB.ImagesColumns.PRIORITY + " INTEGER," + DB.ImagesColumns.STATUS + " TEXT,"
				+ DB.ImagesColumns.DATE_LISTED + " INTEGER);";

		/**
		 * ON CONFLICT REPLACE turns an insert with an existing _ID into a replacement of that row.
		 * Re-inserting the same chute with _ID 42 leaves one row with the new values.
		 */
		private static final String SQL_CREATE_CHUTES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CHUTES
				+ " (" + DB.ChutesColumns._ID + " INTEGER PRIMARY KEY ON CONFLICT REPLACE,"
				+ DB.ChutesColumns.ARE_DOWNLOADED + " BOOLEAN," + DB.ChutesColumns.ARE_MODERATED + " BOOLEAN," + DB.ChutesColumns.MEMBERS_ADD_PHOTOS
				+ " BOOLEAN," + DB.ChutesColumns.MEMBERS_INVITE_OTHERS + " BOOLEAN," + DB.ChutesColumns.VISIBILITY
				+ " INTEGER," + DB.ChutesColumns.MEMBERS_COUNT + " TEXT," + DB.ChutesColumns.ASSET_COUNT
				+ " TEXT," + DB.ChutesColumns.OWNER_ID + " TEXT," + DB.ChutesColumns.OWNER_NAME + " TEXT,"+ DB.ChutesColumns.RECENT_THUMBNAIL + " TEXT,"
				+ DB.ChutesColumns.NAME + " TEXT," + DB.ChutesColumns.SHORTCUT + " TEXT);";

		/**
		 * Same layout and replace-on-conflict rule as the chutes table, minus the two owner
		 * columns.
		 */
		private static final String SQL_CREATE_PUBLIC_CHUTES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_PUBLIC_CHUTES
				+ " (" + DB.ChutesColumns._ID + " INTEGER PRIMARY KEY ON CONFLICT REPLACE,"
				+ DB.ChutesColumns.ARE_DOWNLOADED + " BOOLEAN," + DB.ChutesColumns.ARE_MODERATED + " BOOLEAN," + DB.ChutesColumns.MEMBERS_ADD_PHOTOS
				+ " BOOLEAN," + DB.ChutesColumns.MEMBERS_INVITE_OTHERS + " BOOLEAN," + DB.ChutesColumns.VISIBILITY
				+ " INTEGER," + DB.ChutesColumns.MEMBERS_COUNT + " TEXT," + DB.ChutesColumns.ASSET_COUNT
				+ " TEXT," + DB.ChutesColumns.RECENT_THUMBNAIL + " TEXT,"
				+ DB.ChutesColumns.NAME + " TEXT," + DB.ChutesColumns.SHORTCUT + " TEXT);";

		/**
		 * Parcel ids come from the caller and replace any existing row with the same id.
		 */
		private static final String SQL_CREATE_PARCELS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_INBOX_PARCELS
				+ " (" + DB.InboxParcels._ID + " INTEGER PRIMARY KEY ON CONFLICT REPLACE," + DB.InboxParcels.PARCELS_CHUTE_ID
				+ " TEXT," + DB.InboxParcels.CHUTE_NAME + " TEXT," + DB.InboxParcels.CHUTE_RECENT_COUNT + " TEXT,"
				+ DB.InboxParcels.CHUTE_SHORTCUT + " TEXT," + DB.InboxParcels.COUNT + " TEXT,"
				+ DB.InboxParcels.THUMBNAIL + " TEXT," + DB.InboxParcels.USER_AVATAR + " TEXT," + DB.InboxParcels.USER_ID
				+ " TEXT," + DB.InboxParcels.USER_NAME + " TEXT);";

		private static final String SQL_CREATE_ASSETS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_INBOX_ASSETS
				+ " (" + DB.InboxParcelsAssets._ID + " INTEGER PRIMARY KEY ON CONFLICT REPLACE,"
				+ DB.InboxParcelsAssets.PARCEL_ID + " TEXT," + DB.InboxParcelsAssets.ASSETS_CHUTE_ID + " TEXT,"
				+ DB.InboxParcelsAssets.COMMENTS + " TEXT," + DB.InboxParcelsAssets.SHARE_URL + " TEXT,"
				+ DB.InboxParcelsAssets.URL + " TEXT);";

		/**
		 * Ids are assigned automatically and keep rising, so ordering by _ID gives insertion
		 * order.
		 */
		private static final String SQL_CREATE_BUFFER_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_BUFFER + " ("
				+ DB.Buffer._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + DB.Buffer.DATA + " TEXT,"
				+ DB.Buffer.TYPE + " TEXT);";

		@Override
		public void onCreate(SQLiteDatabase db) {
			// IF NOT EXISTS lets onUpgrade call this method again after its drops without failing
			// on a table that survived.
			db.execSQL(SQL_CREATE_QUEUE);
			db.execSQL(SQL_CREATE_IMAGES_TABLE);
			db.execSQL(SQL_CREATE_CHUTES_TABLE);
			db.execSQL(SQL_CREATE_PUBLIC_CHUTES_TABLE);
			db.execSQL(SQL_CREATE_PARCELS_TABLE);
			db.execSQL(SQL_CREATE_ASSETS_TABLE);
			db.execSQL(SQL_CREATE_BUFFER_TABLE);
		}

		// Any schema change discards all stored data and rebuilds the tables
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// IF EXISTS keeps the drop from failing when an older schema never had one of these
			// tables.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUEUE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHUTES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PUBLIC_CHUTES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_INBOX_PARCELS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_INBOX_ASSETS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUFFER);

			// Rebuilds all seven tables empty at the current schema.
			onCreate(db);
		}
	}

	/**
	 * Set in onCreate; every CRUD method dereferences it.
	 */
	private DatabaseHelper openHelper;

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Opens the database even when the URI is unknown, so an unmatched delete still creates
		// the file if it is absent.
		SQLiteDatabase db = openHelper.getWritableDatabase();
		int count = 0;
		// where and whereArgs pass straight through. A null where removes every row of the chosen
		// table, and SQLiteDatabase then reports 0 unless the clause is something like "1".
		switch (uriMatcher.match(uri)) {
		case QUEUE:
			count = db.delete(TABLE_QUEUE, where, whereArgs);
			break;
		case IMAGES:
			count = db.delete(TABLE_IMAGES, where, whereArgs);
			break;
		case CHUTES:
			count = db.delete(TABLE_CHUTES, where, whereArgs);
			break;
		case PARCELS:
			count = db.delete(TABLE_INBOX_PARCELS, where, whereArgs);
			break;
		case ASSETS:
			count = db.delete(TABLE_INBOX_ASSETS, where, whereArgs);
			break;
		case PUBLIC_CHUTES:
			count = db.delete(TABLE_PUBLIC_CHUTES, where, whereArgs);
			break;
		case BUFFER:
			count = db.delete(TABLE_BUFFER, where, whereArgs);
			break;
		// No exception here, so count stays 0.
		default:
			break;
		}
		// Fires for every call, including unmatched URIs and deletes that removed nothing.
		// Observers on this URI or its ancestors are told to requery.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME types are declared for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		// Works on a copy so the defaults added below never show up in the caller's ContentValues.
		// A null argument becomes an empty set, which only the queue branch can fill enough to
		// insert.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// Read once per call. Only the images branch uses it, as the default listing time in
		// milliseconds.
		Long now = System.currentTimeMillis();

		switch (uriMatcher.match(uri)) {
		case QUEUE:
			// Every queue column gets a default, so even an empty insert produces a row: locked
			// "", path "", priority 0, asset id 0, status "new".
			if (values.containsKey(DB.UploadQueueColumns.QUEUE_LOCKED) == false) {
				values.put(DB.UploadQueueColumns.QUEUE_LOCKED, "");
			}
			if (values.containsKey(DB.UploadQueueColumns.QUEUE_FILE_PATH) == false) {
				values.put(DB.UploadQueueColumns.QUEUE_FILE_PATH, "");
			}
			if (values.containsKey(DB.UploadQueueColumns.QUEUE_PRIORITY) == false) {
				values.put(DB.UploadQueueColumns.QUEUE_PRIORITY, 0);
			}
			if (values.containsKey(DB.UploadQueueColumns.QUEUE_ASSET_ID) == false) {
				values.put(DB.UploadQueueColumns.QUEUE_ASSET_ID, 0);
			}
			if (values.containsKey(DB.UploadQueueColumns.QUEUE_STATUS) == false) {
				values.put(DB.UploadQueueColumns.QUEUE_STATUS, "new");
			}
			SQLiteDatabase dbQueue = openHelper.getWritableDatabase();
			// The second argument names the column SQLite sets to NULL if values is empty. Here
			// values always has entries after the defaults, so the row is written as given.
			long rowIdQueue = dbQueue.insert(TABLE_QUEUE, DB.UploadQueueColumns.QUEUE_PRIORITY, values);
			// SQLiteDatabase.insert returns -1 on error, which falls through to the throw. A
			// positive row id leads to the item URI.
			if (rowIdQueue > 0) {
				// The URI returned to the caller and notified is CONTENT_URI with the new row id
				// appended, for example /5 for row 5.
				Uri queueUri = ContentUris.withAppendedId(DB.UploadQueueColumns.CONTENT_URI, rowIdQueue);
				getContext().getContentResolver().notifyChange(queueUri, null);
				return queueUri;
			}
			throw new SQLiteException("Failed to insert row into " + uri);
		case IMAGES:
			// _ID and FILEPATH are required. Either one missing throws before the database is
			// opened.
			if (values.containsKey(DB.ImagesColumns._ID) == false) {
				throw new SQLiteException("No ID provided, Failed to insert row into " + uri);
			}
			if (values.containsKey(DB.ImagesColumns.FILEPATH) == false) {
				throw new SQLiteException("No FILEPATH provided, Failed to insert row into " + uri);
			}
			if (values.containsKey(DB.ImagesColumns.DATE_LISTED) == false) {
				// An image listed without a time is stamped with the current epoch milliseconds.
				// Since query sorts images by this column descending by default, such rows come
				// first.
				values.put(DB.ImagesColumns.DATE_LISTED, now);
			}
			if (values.containsKey(DB.ImagesColumns.DATE_SYNC) == false) {
				values.put(DB.ImagesColumns.DATE_SYNC, 0);
			}
			if (values.containsKey(DB.ImagesColumns.FILENAME) == false) {
				values.put(DB.ImagesColumns.FILENAME, "");
			}
			if (values.containsKey(DB.ImagesColumns.IS_BACKED) == false) {
				// Boolean defaults are stored by SQLite as integer 0.
				values.put(DB.ImagesColumns.IS_BACKED, false);
			}
			if (values.containsKey(DB.ImagesColumns.IS_PRIVATE) == false) {
				values.put(DB.ImagesColumns.IS_PRIVATE, false);
			}
			if (values.containsKey(DB.ImagesColumns.IS_SYNC) == false) {
				values.put(DB.ImagesColumns.IS_SYNC, false);
			}
			if (values.containsKey(DB.ImagesColumns.ASSETS_ID) == false) {
				values.put(DB.ImagesColumns.ASSETS_ID, "");
			}
			if (values.containsKey(DB.ImagesColumns.PRIORITY) == false) {
				values.put(DB.ImagesColumns.PRIORITY, 0);
			}
			if (values.containsKey(DB.ImagesColumns.STATUS) == false) {
				// New image rows start with status "unverified" and priority 0 unless the caller
				// says otherwise.
				values.put(DB.ImagesColumns.STATUS, "unverified");
			}
			SQLiteDatabase dbImages = openHelper.getWritableDatabase();
			// A duplicate _ID violates the plain primary key. insert then returns -1 and the
			// branch throws the generic failure.
			long rowIdImages = dbImages.insert(TABLE_IMAGES, DB.ImagesColumns.FILENAME, values);
			if (rowIdImages > 0) {
				Uri imagesUri = ContentUris.withAppendedId(DB.ImagesColumns.CONTENT_URI, rowIdImages);
				getContext().getContentResolver().notifyChange(imagesUri, null);
				return imagesUri;
			}
			throw new SQLiteException("Failed to insert row into " + uri);
		case CHUTES:
			// Chutes require _ID. Every other column is defaulted: flags false, visibility "0",
			// all text fields empty.
			if (values.containsKey(DB.ChutesColumns._ID) == false) {
				throw new SQLiteException("No ID provided, Failed to insert row into " + uri);
			}
			if (values.containsKey(DB.ChutesColumns.ARE_DOWNLOADED) == false) {
				values.put(DB.ChutesColumns.ARE_DOWNLOADED, false);
			}
			if (values.containsKey(DB.ChutesColumns.ARE_MODERATED) == false) {
				values.put(DB.ChutesColumns.ARE_MODERATED, false);
			}
			if (values.containsKey(DB.ChutesColumns.MEMBERS_ADD_PHOTOS) == false) {
				values.put(DB.ChutesColumns.MEMBERS_ADD_PHOTOS, false);
			}
			if (values.containsKey(DB.ChutesColumns.MEMBERS_INVITE_OTHERS) == false) {
				values.put(DB.ChutesColumns.MEMBERS_INVITE_OTHERS, false);
			}
			if (values.containsKey(DB.ChutesColumns.VISIBILITY) == false) {
				// Visibility is stored in an INTEGER column. SQLite's type affinity turns the text
				// "0" into the integer 0.
				values.put(DB.ChutesColumns.VISIBILITY, "0");
			}
			if (values.containsKey(DB.ChutesColumns.MEMBERS_COUNT) == false) {
				values.put(DB.ChutesColumns.MEMBERS_COUNT, "");
			}
			if (values.containsKey(DB.ChutesColumns.ASSET_COUNT) == false) {
				values.put(DB.ChutesColumns.ASSET_COUNT, "");
			}
			if (values.containsKey(DB.ChutesColumns.RECENT_THUMBNAIL) == false) {
				values.put(DB.ChutesColumns.RECENT_THUMBNAIL, "");
			}
			if (values.containsKey(DB.ChutesColumns.SHORTCUT) == false) {
				values.put(DB.ChutesColumns.SHORTCUT, "");
			}
			if (values.containsKey(DB.ChutesColumns.NAME) == false) {
				values.put(DB.ChutesColumns.NAME, "");
			}
			if (values.containsKey(DB.ChutesColumns.OWNER_ID) == false) {
				values.put(DB.ChutesColumns.OWNER_ID, "");
			}
			if (values.containsKey(DB.ChutesColumns.OWNER_NAME) == false) {
				values.put(DB.ChutesColumns.OWNER_NAME, "");
			}
			SQLiteDatabase dbChutes = openHelper.getWritableDatabase();
			// _ID is an INTEGER PRIMARY KEY and so doubles as the row id. Inserting _ID 42 returns
			// CONTENT_URI/42, even when it replaced an existing row.
			long rowIdChutes = dbChutes.insert(TABLE_CHUTES, DB.ChutesColumns.SHORTCUT, values);
			if (rowIdChutes > 0) {
				Uri chutesUri = ContentUris.withAppendedId(DB.ChutesColumns.CONTENT_URI, rowIdChutes);
				getContext().getContentResolver().notifyChange(chutesUri, null);
				return chutesUri;
			}
			throw new SQLiteException("Failed to insert row into " + uri);
		case PARCELS:
			// Both the parcel _ID and its chute id are required. Both failures throw the same
			// message.
			if (values.containsKey(DB.InboxParcels._ID) == false) {
				throw new SQLiteException("No ID provided, Failed to insert row into " + uri);
			}
			if (values.containsKey(DB.InboxParcels.PARCELS_CHUTE_ID) == false) {
				throw new SQLiteException("No ID provided, Failed to insert row into " + uri);
			}
			if (values.containsKey(DB.InboxParcels.CHUTE_NAME) == false) {
				values.put(DB.InboxParcels.CHUTE_NAME, "");
			}
			if (values.containsKey(DB.InboxParcels.CHUTE_RECENT_COUNT) == false) {
				// Recent count defaults to the text "0", while the other parcel text columns
				// default to empty.
				values.put(DB.InboxParcels.CHUTE_RECENT_COUNT, "0");
			}
			if (values.containsKey(DB.InboxParcels.CHUTE_SHORTCUT) == false) {
				values.put(DB.InboxParcels.CHUTE_SHORTCUT, "");
			}
			if (values.containsKey(DB.InboxParcels.COUNT) == false) {
				values.put(DB.InboxParcels.COUNT, "");
			}
			if (values.containsKey(DB.InboxParcels.THUMBNAIL) == false) {
				values.put(DB.InboxParcels.THUMBNAIL, "");
			}
			if (values.containsKey(DB.InboxParcels.USER_AVATAR) == false) {
				values.put(DB.InboxParcels.USER_AVATAR, "");
			}
			if (values.containsKey(DB.InboxParcels.USER_ID) == false) {
				values.put(DB.InboxParcels.USER_ID, "");
			}
			if (values.containsKey(DB.InboxParcels.USER_NAME) == false) {
				values.put(DB.InboxParcels.USER_NAME, "");
			}

			SQLiteDatabase dbParcels = openHelper.getWritableDatabase();
			long rowIdParcels = dbParcels.insert(TABLE_INBOX_PARCELS, DB.InboxParcels.CHUTE_NAME, values);
			if (rowIdParcels > 0) {
				Uri resultUri = ContentUris.withAppendedId(DB.InboxParcels.CONTENT_URI, rowIdParcels);
				getContext().getContentResolver().notifyChange(resultUri, null);
				return resultUri;
			}
			throw new SQLiteException("Failed to insert row into " + uri);
		case ASSETS:
			// _ID, parcel id and chute id are all required, checked in that order. The first one
			// missing decides which message is thrown.
			if (values.containsKey(DB.InboxParcelsAssets._ID) == false) {
				throw new SQLiteException("No ID provided, Failed to insert row into " + uri);
			}
			if (values.containsKey(DB.InboxParcelsAssets.PARCEL_ID) == false) {
				throw new SQLiteException("No Parcel ID provided, Failed to insert row into " + uri);
			}
			if (values.containsKey(DB.InboxParcelsAssets.ASSETS_CHUTE_ID) == false) {
				throw new SQLiteException("No Chute ID provided, Failed to insert row into " + uri);
			}
			if (values.containsKey(DB.InboxParcelsAssets.URL) == false) {
				// A missing URL is stored as the four-letter text "null", not as SQL NULL.
				values.put(DB.InboxParcelsAssets.URL, "null");
			}
			if (values.containsKey(DB.InboxParcelsAssets.COMMENTS) == false) {
				values.put(DB.InboxParcelsAssets.COMMENTS, "");
			}
			if (values.containsKey(DB.InboxParcelsAssets.SHARE_URL) == false) {
				values.put(DB.InboxParcelsAssets.SHARE_URL, "");
			}

			SQLiteDatabase dbAssets = openHelper.getWritableDatabase();
			long rowIdAssets = dbAssets.insert(TABLE_INBOX_ASSETS, DB.InboxParcelsAssets.URL, values);
			if (rowIdAssets > 0) {
				Uri resultUri = ContentUris.withAppendedId(DB.InboxParcelsAssets.CONTENT_URI, rowIdAssets);
				getContext().getContentResolver().notifyChange(resultUri, null);
				return resultUri;
			}
			throw new SQLiteException("Failed to insert row into " + uri);
		case PUBLIC_CHUTES:
			// Mirrors the chutes branch except that no owner columns are defaulted, since the
			// public chutes table has none.
			if (values.containsKey(DB.PublicChutesColumns._ID) == false) {
				throw new SQLiteException("No ID provided, Failed to insert row into " + uri);
			}
			if (values.containsKey(DB.PublicChutesColumns.ARE_DOWNLOADED) == false) {
				values.put(DB.PublicChutesColumns.ARE_DOWNLOADED, false);
			}
			if (values.containsKey(DB.PublicChutesColumns.ARE_MODERATED) == false) {
				values.put(DB.PublicChutesColumns.ARE_MODERATED, false);
			}
			if (values.containsKey(DB.PublicChutesColumns.MEMBERS_ADD_PHOTOS) == false) {
				values.put(DB.PublicChutesColumns.MEMBERS_ADD_PHOTOS, false);
			}
			if (values.containsKey(DB.PublicChutesColumns.MEMBERS_INVITE_OTHERS) == false) {
				values.put(DB.PublicChutesColumns.MEMBERS_INVITE_OTHERS, false);
			}
			if (values.containsKey(DB.PublicChutesColumns.VISIBILITY) == false) {
				values.put(DB.PublicChutesColumns.VISIBILITY, "0");
			}
			if (values.containsKey(DB.PublicChutesColumns.MEMBERS_COUNT) == false) {
				values.put(DB.PublicChutesColumns.MEMBERS_COUNT, "");
			}
			if (values.containsKey(DB.PublicChutesColumns.ASSET_COUNT) == false) {
				values.put(DB.PublicChutesColumns.ASSET_COUNT, "");
			}
			if (values.containsKey(DB.PublicChutesColumns.RECENT_THUMBNAIL) == false) {
				values.put(DB.PublicChutesColumns.RECENT_THUMBNAIL, "");
			}
			if (values.containsKey(DB.PublicChutesColumns.SHORTCUT) == false) {
				values.put(DB.PublicChutesColumns.SHORTCUT, "");
			}
			if (values.containsKey(DB.PublicChutesColumns.NAME) == false) {
				values.put(DB.PublicChutesColumns.NAME, "");
			}
			SQLiteDatabase dbPublicChutes = openHelper.getWritableDatabase();
			long rowIdPublicChutes = dbPublicChutes.insert(TABLE_PUBLIC_CHUTES, DB.PublicChutesColumns.SHORTCUT, values);
			if (rowIdPublicChutes > 0) {
				Uri publicChutesUri = ContentUris.withAppendedId(DB.PublicChutesColumns.CONTENT_URI, rowIdPublicChutes);
				getContext().getContentResolver().notifyChange(publicChutesUri, null);
				return publicChutesUri;
			}
			throw new SQLiteException("Failed to insert row into " + uri);
		case BUFFER:
			// Buffer rows need both DATA and TYPE. _ID is never required because the table assigns
			// it.
			if (values.containsKey(DB.Buffer.DATA) == false) {
				throw new SQLiteException("No DATA provided, Failed to insert row into " + uri);
			}
			if (values.containsKey(DB.Buffer.TYPE) == false) {
				throw new SQLiteException("No TYPE provided, Failed to insert row into " + uri);
			}

			SQLiteDatabase dbBuffer = openHelper.getWritableDatabase();
			// Row ids come from AUTOINCREMENT, so a successful insert always returns a new, higher
			// id.
			long rowIdBuffer = dbBuffer.insert(TABLE_BUFFER, DB.Buffer.TYPE, values);
			if (rowIdBuffer > 0) {
				Uri resultUri = ContentUris.withAppendedId(DB.Buffer.CONTENT_URI, rowIdBuffer);
				getContext().getContentResolver().notifyChange(resultUri, null);
				return resultUri;
			}
			throw new SQLiteException("Failed to insert row into " + uri);
		default:
			// An unmatched URI throws here, in query and in update. Delete instead returns 0 for it.
			throw new IllegalArgumentException("Unknown Uri" + uri);
		}

	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is not opened until the first CRUD call.
		// Returning true marks the provider as loaded.
		openHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Built fresh per call, so the table and projection map set below never leak between
		// queries.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy = null;
		switch (uriMatcher.match(uri)) {
		case QUEUE:
			qb.setTables(TABLE_QUEUE);
			qb.setProjectionMap(queueProjectionMap);
			// TextUtils.isEmpty treats both null and "" as no order given, so either one selects
			// the per-table default below.
			if (TextUtils.isEmpty(sortOrder)) {
				// Queue rows come out highest priority first. Rows of equal priority have no
				// defined order.
				orderBy = DB.UploadQueueColumns.QUEUE_PRIORITY + " DESC";
			} else {
				orderBy = sortOrder;
			}
			break;
		case IMAGES:
			qb.setTables(TABLE_IMAGES);
			qb.setProjectionMap(imagesProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				// Newest listed images first.
				orderBy = DB.ImagesColumns.DATE_LISTED + " DESC";
			} else {
				orderBy = sortOrder;
			}
			break;
		case CHUTES:
			qb.setTables(TABLE_CHUTES);
			qb.setProjectionMap(chutesProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				// Chutes, parcels, assets and public chutes default to highest id first.
				orderBy = DB.ChutesColumns._ID + " DESC";
			} else {
				orderBy = sortOrder;
			}
			break;
		case PARCELS:
			qb.setTables(TABLE_INBOX_PARCELS);
			qb.setProjectionMap(parcelsProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = DB.InboxParcels._ID + " DESC";
			} else {
				orderBy = sortOrder;
			}
			break;
		case ASSETS:
			qb.setTables(TABLE_INBOX_ASSETS);
			qb.setProjectionMap(assetsProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = DB.InboxParcelsAssets._ID + " DESC";
			} else {
				orderBy = sortOrder;
			}
			break;
		case PUBLIC_CHUTES:
			qb.setTables(TABLE_PUBLIC_CHUTES);
			qb.setProjectionMap(publicChutesProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = DB.PublicChutesColumns._ID + " DESC";
			} else {
				orderBy = sortOrder;
			}
			break;
		case BUFFER:
			qb.setTables(TABLE_BUFFER);
			qb.setProjectionMap(bufferProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				// Ascending ids on an AUTOINCREMENT table give oldest buffer rows first.
				orderBy = DB.Buffer._ID + " ASC";
			} else {
				orderBy = sortOrder;
			}
			break;
		default:
			// Thrown before any database is opened.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The default groupBy and having are null in the call below, so the result holds one
		// cursor row per matching table row.
		SQLiteDatabase db = openHelper.getReadableDatabase();
		// Column names in projection are checked against the map set above. The selection and sort
		// order the caller supplies are passed through unchanged.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// The cursor observes the request URI. The notifyChange calls in insert, update and delete
		// on this URI or a URI beneath it mark the cursor as changed.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		// Opened before matching, as in delete.
		SQLiteDatabase db = openHelper.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case QUEUE:
			// Values are written as given. Unlike insert, no defaults are added and no required
			// columns are checked.
			count = db.update(TABLE_QUEUE, values, where, whereArgs);
			break;
		case IMAGES:
			count = db.update(TABLE_IMAGES, values, where, whereArgs);
			break;
		case CHUTES:
			count = db.update(TABLE_CHUTES, values, where, whereArgs);
			break;
		case PARCELS:
			count = db.update(TABLE_INBOX_PARCELS, values, where, whereArgs);
			break;
		case ASSETS:
			count = db.update(TABLE_INBOX_ASSETS, values, where, whereArgs);
			break;
		case PUBLIC_CHUTES:
			count = db.update(TABLE_PUBLIC_CHUTES, values, where, whereArgs);
			break;
		case BUFFER:
			count = db.update(TABLE_BUFFER, values, where, whereArgs);
			break;
		default:
			// Thrown before any row changes or any notification is sent.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Sent even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
