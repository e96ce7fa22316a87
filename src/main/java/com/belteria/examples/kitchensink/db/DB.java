/*
 * Declares the contract of the chute content provider: one nested class per table, each giving
 * that table's content URI and its column names. Every nested class implements BaseColumns, so
 * each table also has the _ID column. Callers pass these URIs and names to a ContentResolver, and
 * the provider maps each URI to its own table. Behaviour that ChuteProviderTest confirms is noted
 * on each class: default values, required columns and the order rows come back in.
 */
package com.belteria.examples.kitchensink.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of ChuteProvider: the content URI and the column names of each table. Each CONTENT_URI
 * is the path that ChuteProvider's uriMatcher registers for that table.
 */
public final class DB {

	/**
	 * Authority prefix that every CONTENT_URI below extends with one table path. The provider
	 * accepts only these bare table paths: a URI with an id appended, such as chutes/1, is refused
	 * by insert and update.
	 */
	private static final String CONTENT = "content://com.belteria.examples.kitchensink.ChuteProvider/";

	/**
	 * Upload queue rows are listed highest QUEUE_PRIORITY first. A new row starts with status
	 * "new", asset_id 0 and locked as empty text. No column is required on insert.
	 */
	public static final class UploadQueueColumns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT + "mainqueue");
		public static final String QUEUE_LOCKED = "locked";
		public static final String QUEUE_STATUS = "status";
		public static final String QUEUE_PRIORITY = "priority";
		public static final String QUEUE_ASSET_ID = "asset_id";
		public static final String QUEUE_FILE_PATH = "file_path";
	}

	/**
	 * Insert needs both _ID and FILEPATH, and a second insert with a stored _ID throws instead of
	 * replacing. Rows are listed by DATE_LISTED, newest first, and DATE_LISTED defaults to the
	 * time of insert. STATUS starts as "unverified", IS_SYNC and IS_PRIVATE as 0.
	 */
	public static final class ImagesColumns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT + "images");
		public static final String DATE_LISTED = "date_listed";
		public static final String DATE_SYNC = "date_sync";
		public static final String FILENAME = "filename";
		public static final String FILEPATH = "filepath";
		public static final String IS_BACKED = "is_backed";
		public static final String IS_PRIVATE = "is_private";
		public static final String IS_SYNC = "is_sync";
		public static final String ASSETS_ID = "assets_id";
		public static final String PRIORITY = "priority";
		public static final String STATUS = "status";
	}

	/**
	 * Only _ID is required. Inserting an existing _ID replaces that row, and rows are listed by
	 * _ID descending. VISIBILITY defaults to 0 and OWNER_ID to empty text.
	 */
	public static final class ChutesColumns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT + "chutes");
		public static final String NAME = "name";
		public static final String SHORTCUT = "shortcut";
		public static final String RECENT_THUMBNAIL = "recent_thumbnail";
		public static final String ASSET_COUNT = "asset_count";
		public static final String MEMBERS_COUNT = "members_count";
		public static final String ARE_DOWNLOADED = "are_downloaded";
		public static final String ARE_MODERATED = "are_moderated";
		public static final String MEMBERS_ADD_PHOTOS = "members_add_photos";
		public static final String MEMBERS_INVITE_OTHERS = "members_invite_others";
		public static final String VISIBILITY = "visibility";
		public static final String OWNER_ID = "owner_id";
		public static final String OWNER_NAME = "owner_name";
	}

	/**
	 * The publicChutes table is created from ChutesColumns names, so these names are those.
	 */
	public static final class PublicChutesColumns implements BaseColumns {
		/**
		 * Queries on publicChutes that ask for OWNER_ID are refused with IllegalArgumentException.
		 */
		public static final Uri CONTENT_URI = Uri.parse(CONTENT + "publicChutes");
		public static final String NAME = ChutesColumns.NAME;
		public static final String SHORTCUT = ChutesColumns.SHORTCUT;
		public static final String RECENT_THUMBNAIL = ChutesColumns.RECENT_THUMBNAIL;
		public static final String ASSET_COUNT = ChutesColumns.ASSET_COUNT;
		public static final String MEMBERS_COUNT = ChutesColumns.MEMBERS_COUNT;
		public static final String ARE_DOWNLOADED = ChutesColumns.ARE_DOWNLOADED;
		public static final String ARE_MODERATED = ChutesColumns.ARE_MODERATED;
		public static final String MEMBERS_ADD_PHOTOS = ChutesColumns.MEMBERS_ADD_PHOTOS;
		public static final String MEMBERS_INVITE_OTHERS = ChutesColumns.MEMBERS_INVITE_OTHERS;
		public static final String VISIBILITY = ChutesColumns.VISIBILITY;
	}

	/**
	 * Insert needs _ID and chute_id, and an existing _ID is replaced. CHUTE_RECENT_COUNT defaults
	 * to 0.
	 */
	public static final class InboxParcels implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT + "parcels");
		public static final String PARCELS_CHUTE_ID = "chute_id";
		public static final String CHUTE_NAME = "chute_name";
		public static final String CHUTE_RECENT_COUNT = "chute_recent_count";
		public static final String CHUTE_SHORTCUT = "chute_shortcut";
		public static final String COUNT = "count";
		public static final String THUMBNAIL = "thumbnail";
		public static final String USER_AVATAR = "user_avatar";
		public static final String USER_ID = "user_id";
		public static final String USER_NAME = "user_name";
	}

	public static final class InboxParcelsAssets implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT + "parcelAssets");
		public static final String PARCEL_ID = "parcel_id";
		/**
		 * Same column name as InboxParcels.PARCELS_CHUTE_ID, but it belongs to the parcelAssets
		 * table. Insert needs _ID, PARCEL_ID and this column.
		 */
		public static final String ASSETS_CHUTE_ID = "chute_id";
		public static final String URL = "url";
		public static final String SHARE_URL = "share_url";
		public static final String COMMENTS = "comments";
	}

	/**
	 * Rows get their _ID on insert and are listed oldest first. DATA and TYPE must both be given.
	 */
	public static final class Buffer implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT + "buffer");
		public static final String DATA = "data";
		public static final String TYPE = "type";
	}
}
