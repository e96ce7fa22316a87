/*
 * Exercises the chute content provider through the application's ContentResolver, table by table:
 * inserts, listing order, column defaults, replace-or-refuse on a repeated _ID, updates and
 * deletes. Further tests cover change notification, creation of the database file, rebuilding of
 * an older database, required columns, URIs the provider does not register, a caller-given sort
 * order and the projection check. Two private helpers feed every test: values() builds a
 * ContentValues from key/value pairs, and column() reads one column of every row as text in the
 * provider's order. storesReplacesChangesAndRemoves holds the shared scenario for the four tables
 * that replace on a repeated _ID.
 */
package com.belteria.examples.kitchensink.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job of the provider, reached as a caller reaches it: through the application's
 * ContentResolver, with the provider started from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class ChuteProviderTest {

	private ContentResolver resolver;

	@Before
	public void setUp() {
		// databaseAndItsSevenTablesAreMadeOnFirstUse expects that no chute.db exists when a test
		// starts, so every test relies on starting from a fresh application.
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@Test
	public void uploadQueueAddsListsByPriorityChangesAndRemoves() {
		Uri queue = DB.UploadQueueColumns.CONTENT_URI;
		// Priority 1 is inserted first, yet the listing below puts priority 5 first: the queue is
		// ordered by priority descending, not by insertion.
		Uri low = resolver.insert(queue, values(DB.UploadQueueColumns.QUEUE_PRIORITY, 1,
				DB.UploadQueueColumns.QUEUE_FILE_PATH, "/low.jpg"));
		resolver.insert(queue, values(DB.UploadQueueColumns.QUEUE_PRIORITY, 5, DB.UploadQueueColumns.QUEUE_FILE_PATH,
				"/high.jpg"));
		assertEquals(Arrays.asList("/high.jpg", "/low.jpg"), column(queue, DB.UploadQueueColumns.QUEUE_FILE_PATH, null));
		assertEquals(Arrays.asList("new", "new"), column(queue, DB.UploadQueueColumns.QUEUE_STATUS, null));
		// column() reads through getString, so the integer default 0 comes back as the text "0".
		assertEquals(Arrays.asList("0", "0"), column(queue, DB.UploadQueueColumns.QUEUE_ASSET_ID, null));

		// This updates only the low-priority row. That row lists second, which gives
		// "new","uploading" and "","locked" below.
		assertEquals(1, resolver.update(queue, values(DB.UploadQueueColumns.QUEUE_STATUS, "uploading",
				DB.UploadQueueColumns.QUEUE_LOCKED, "locked"), "_id=?", new String[] { low.getLastPathSegment() }));
		assertEquals(Arrays.asList("new", "uploading"), column(queue, DB.UploadQueueColumns.QUEUE_STATUS, null));
		assertEquals(Arrays.asList("", "locked"), column(queue, DB.UploadQueueColumns.QUEUE_LOCKED, null));
		// A null selection deletes every row, and the count returned is 2.
		assertEquals(2, resolver.delete(queue, null, null));
		assertEquals(0, column(queue, BaseColumns._ID, null).size());
	}

	@Test
	public void imagesGetDefaultsListNewestFirstAndRefuseAStoredId() {
		Uri images = DB.ImagesColumns.CONTENT_URI;
		long before = System.currentTimeMillis();
		resolver.insert(images, values(BaseColumns._ID, 1, DB.ImagesColumns.FILEPATH, "/old.jpg",
				DB.ImagesColumns.DATE_LISTED, 1000L));
		// Insert returns the table URI with the new row's _id appended.
		assertEquals(ContentUris.withAppendedId(images, 2),
				resolver.insert(images, values(BaseColumns._ID, 2, DB.ImagesColumns.FILEPATH, "/new.jpg")));
		assertEquals(Arrays.asList("/new.jpg", "/old.jpg"), column(images, DB.ImagesColumns.FILEPATH, null));
		assertEquals(Arrays.asList("unverified", "unverified"), column(images, DB.ImagesColumns.STATUS, null));
		assertEquals(Arrays.asList("0", "0"), column(images, DB.ImagesColumns.IS_SYNC, null));
		assertEquals(Arrays.asList("0", "0"), column(images, DB.ImagesColumns.IS_PRIVATE, null));
		// get(0) is /new.jpg, whose default DATE_LISTED must be no earlier than the time read
		// before the insert.
		assertTrue(Long.parseLong(column(images, DB.ImagesColumns.DATE_LISTED, null).get(0)) >= before);

		// Images refuse a repeated _ID with SQLiteException, while chutes and parcels replace the
		// row.
		assertThrows(SQLiteException.class, () -> resolver.insert(images, values(BaseColumns._ID, 1,
				DB.ImagesColumns.FILEPATH, "/again.jpg")));
		// The boolean true is stored as 1. Row 1 is /old.jpg, which lists second, hence
		// "unverified","verified" and "0","1".
		assertEquals(1, resolver.update(images, values(DB.ImagesColumns.IS_SYNC, true, DB.ImagesColumns.STATUS,
				"verified"), "_id=?", new String[] { "1" }));
		assertEquals(Arrays.asList("unverified", "verified"), column(images, DB.ImagesColumns.STATUS, null));
		assertEquals(Arrays.asList("0", "1"), column(images, DB.ImagesColumns.IS_SYNC, null));
		assertEquals(1, resolver.delete(images, "_id=?", new String[] { "2" }));
		assertEquals(Arrays.asList("/old.jpg"), column(images, DB.ImagesColumns.FILEPATH, null));
	}

	@Test
	public void chutesReplaceOnTheSameIdAndGetDefaults() {
		storesReplacesChangesAndRemoves(DB.ChutesColumns.CONTENT_URI, DB.ChutesColumns.NAME, values());
		// After the helper, only row 2 is left. Id 9 is larger, so with _ID descending it is
		// get(0), and it carries only default values.
		resolver.insert(DB.ChutesColumns.CONTENT_URI, values(BaseColumns._ID, 9));
		assertEquals("0", column(DB.ChutesColumns.CONTENT_URI, DB.ChutesColumns.VISIBILITY, null).get(0));
		assertEquals("", column(DB.ChutesColumns.CONTENT_URI, DB.ChutesColumns.OWNER_ID, null).get(0));
	}

	@Test
	public void publicChutesKeepATableOfTheirOwn() {
		storesReplacesChangesAndRemoves(DB.PublicChutesColumns.CONTENT_URI, DB.PublicChutesColumns.NAME, values());
		resolver.insert(DB.PublicChutesColumns.CONTENT_URI, values(BaseColumns._ID, 9));
		// Row 9 lists first, as in the chutes test, and ARE_MODERATED defaults to "0".
		assertEquals("0", column(DB.PublicChutesColumns.CONTENT_URI, DB.PublicChutesColumns.ARE_MODERATED, null).get(0));
		// Rows written through publicChutes never appear under chutes, so the two are separate
		// tables.
		assertEquals(0, column(DB.ChutesColumns.CONTENT_URI, BaseColumns._ID, null).size());
	}

	@Test
	public void parcelsNeedTheirChuteAndReplaceOnTheSameId() {
		// chute_id is required, so every row the helper writes carries "7".
		storesReplacesChangesAndRemoves(DB.InboxParcels.CONTENT_URI, DB.InboxParcels.CHUTE_NAME,
				values(DB.InboxParcels.PARCELS_CHUTE_ID, "7"));
		// Only row 2 is left after the helper's delete, and its recent count defaults to 0.
		assertEquals(Arrays.asList("0"), column(DB.InboxParcels.CONTENT_URI, DB.InboxParcels.CHUTE_RECENT_COUNT, null));
	}

	@Test
	public void parcelAssetsNeedTheirParcelAndChuteAndReplaceOnTheSameId() {
		storesReplacesChangesAndRemoves(DB.InboxParcelsAssets.CONTENT_URI, DB.InboxParcelsAssets.COMMENTS,
				values(DB.InboxParcelsAssets.PARCEL_ID, "3", DB.InboxParcelsAssets.ASSETS_CHUTE_ID, "7"));
		// The default of url reads back as the four-letter text "null", not as a Java null.
		assertEquals(Arrays.asList("null"), column(DB.InboxParcelsAssets.CONTENT_URI, DB.InboxParcelsAssets.URL, null));
	}

	@Test
	public void bufferAppendsAndReadsOldestFirst() {
		Uri buffer = DB.Buffer.CONTENT_URI;
		// No _ID is given here. The provider assigns one, and the second row gets the first id
		// plus 1.
		Uri first = resolver.insert(buffer, values(DB.Buffer.DATA, "{\"n\":1}", DB.Buffer.TYPE, "json"));
		resolver.insert(buffer, values(DB.Buffer.DATA, "{\"n\":2}", DB.Buffer.TYPE, "json"));
		assertEquals(Arrays.asList(first.getLastPathSegment(), String.valueOf(ContentUris.parseId(first) + 1)),
				column(buffer, BaseColumns._ID, null));
		assertEquals(1, resolver.update(buffer, values(DB.Buffer.TYPE, "sent"), "_id=?",
				new String[] { first.getLastPathSegment() }));
		assertEquals(Arrays.asList("sent", "json"), column(buffer, DB.Buffer.TYPE, null));
		// The delete selects by TYPE. Only the row updated to "sent" matches, so the second row
		// stays.
		assertEquals(1, resolver.delete(buffer, DB.Buffer.TYPE + "=?", new String[] { "sent" }));
		assertEquals(Arrays.asList("{\"n\":2}"), column(buffer, DB.Buffer.DATA, null));
	}

	@Test
	public void observersAndCursorsHearEveryChangeOfTheirTable() {
		// Each pair is a table URI with values its insert accepts, so every table's required
		// columns are satisfied. The same values are reused for the update, which keeps the same
		// _ID.
		Object[][] tables = { { DB.UploadQueueColumns.CONTENT_URI, values(DB.UploadQueueColumns.QUEUE_STATUS, "new") },
				{ DB.ImagesColumns.CONTENT_URI, values(BaseColumns._ID, 1, DB.ImagesColumns.FILEPATH, "/a.jpg") },
				{ DB.ChutesColumns.CONTENT_URI, values(BaseColumns._ID, 1) },
				{ DB.PublicChutesColumns.CONTENT_URI, values(BaseColumns._ID, 1) },
				{ DB.InboxParcels.CONTENT_URI, values(BaseColumns._ID, 1, DB.InboxParcels.PARCELS_CHUTE_ID, "7") },
				{ DB.InboxParcelsAssets.CONTENT_URI, values(BaseColumns._ID, 1, DB.InboxParcelsAssets.PARCEL_ID, "1",
						DB.InboxParcelsAssets.ASSETS_CHUTE_ID, "7") },
				{ DB.Buffer.CONTENT_URI, values(DB.Buffer.DATA, "{}", DB.Buffer.TYPE, "json") } };
		for (Object[] table : tables) {
			Uri uri = (Uri) table[0];
			Counter observer = new Counter();
			Counter cursorObserver = new Counter();
			// Passing true for notifyForDescendants also delivers changes to URIs below the table
			// path.
			resolver.registerContentObserver(uri, true, observer);
			Cursor cursor = resolver.query(uri, null, null, null, null);
			cursor.registerContentObserver(cursorObserver);

			resolver.insert(uri, (ContentValues) table[1]);
			resolver.update(uri, (ContentValues) table[1], null, null);
			resolver.delete(uri, null, null);
			// Exactly one notification is expected for each of the insert, update and delete, on
			// both the resolver observer and the cursor observer.
			assertEquals(uri.toString(), 3, observer.changes);
			assertEquals(uri.toString(), 3, cursorObserver.changes);
			cursor.close();
		}
	}

	@Test
	public void databaseAndItsSevenTablesAreMadeOnFirstUse() {
		File file = RuntimeEnvironment.getApplication().getDatabasePath("chute.db");
		assertFalse(file.exists());
		// The provider opens the database lazily: this first query creates the file and all
		// tables.
		resolver.query(DB.Buffer.CONTENT_URI, null, null, null, null).close();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[] { "table" });
		List<String> tables = new ArrayList<String>();
		while (c.moveToNext()) {
			tables.add(c.getString(0));
		}
		c.close();
		db.close();
		// containsAll is used rather than equality because SQLite and Android add tables of their
		// own to sqlite_master.
		assertTrue(tables.toString(), tables.containsAll(Arrays.asList(ChuteProvider.TABLE_QUEUE,
				ChuteProvider.TABLE_IMAGES, ChuteProvider.TABLE_CHUTES, ChuteProvider.TABLE_PUBLIC_CHUTES,
				ChuteProvider.TABLE_INBOX_PARCELS, ChuteProvider.TABLE_INBOX_ASSETS, ChuteProvider.TABLE_BUFFER)));
	}

	@Test
	public void anOlderDatabaseIsEmptiedAndRebuilt() {
		File file = RuntimeEnvironment.getApplication().getDatabasePath("chute.db");
		file.getParentFile().mkdirs();
		// Builds chute.db by hand at version 1, with a chutes table that lacks the provider's
		// columns, before the provider first opens it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE chutes (_id INTEGER PRIMARY KEY, title TEXT)");
		old.insert("chutes", null, values(BaseColumns._ID, 1, "title", "old"));
		old.setVersion(1);
		old.close();

		// The old row is gone and the name column now exists: the provider's open rebuilt the
		// table rather than keeping the version-1 data.
		assertEquals(0, column(DB.ChutesColumns.CONTENT_URI, BaseColumns._ID, null).size());
		resolver.insert(DB.ChutesColumns.CONTENT_URI, values(BaseColumns._ID, 1, DB.ChutesColumns.NAME, "new"));
		assertEquals(Arrays.asList("new"), column(DB.ChutesColumns.CONTENT_URI, DB.ChutesColumns.NAME, null));
	}

	@Test
	public void aMissingRequiredColumnThrowsAndStoresNothing() {
		// Each case leaves out one column that its table requires, as listed on each class of DB.
		Object[][] cases = { { DB.ImagesColumns.CONTENT_URI, values(DB.ImagesColumns.FILEPATH, "/a.jpg") },
				{ DB.ImagesColumns.CONTENT_URI, values(BaseColumns._ID, 1) },
				{ DB.ChutesColumns.CONTENT_URI, values(DB.ChutesColumns.NAME, "a") },
				{ DB.PublicChutesColumns.CONTENT_URI, values(DB.PublicChutesColumns.NAME, "a") },
				{ DB.InboxParcels.CONTENT_URI, values(DB.InboxParcels.PARCELS_CHUTE_ID, "7") },
				{ DB.InboxParcels.CONTENT_URI, values(BaseColumns._ID, 1) },
				{ DB.InboxParcelsAssets.CONTENT_URI, values(DB.InboxParcelsAssets.PARCEL_ID, "3",
						DB.InboxParcelsAssets.ASSETS_CHUTE_ID, "7") },
				{ DB.InboxParcelsAssets.CONTENT_URI, values(BaseColumns._ID, 1, DB.InboxParcelsAssets.ASSETS_CHUTE_ID, "7") },
				{ DB.InboxParcelsAssets.CONTENT_URI, values(BaseColumns._ID, 1, DB.InboxParcelsAssets.PARCEL_ID, "3") },
				{ DB.Buffer.CONTENT_URI, values(DB.Buffer.TYPE, "json") },
				{ DB.Buffer.CONTENT_URI, values(DB.Buffer.DATA, "{}") } };
		for (Object[] failing : cases) {
			Uri uri = (Uri) failing[0];
			assertThrows(uri.toString(), SQLiteException.class, () -> resolver.insert(uri, (ContentValues) failing[1]));
			// The failed insert leaves the table empty, so no partial row is stored.
			assertEquals(0, column(uri, BaseColumns._ID, null).size());
		}
	}

	@Test
	public void anUnregisteredUriIsRefusedByInsertAndUpdateAndDeletesNothing() {
		resolver.insert(DB.ChutesColumns.CONTENT_URI, values(BaseColumns._ID, 1));
		// Neither a chutes URI with an id appended nor an unknown path matches a registered table.
		Uri[] unregistered = { ContentUris.withAppendedId(DB.ChutesColumns.CONTENT_URI, 1),
				Uri.parse("content://com.belteria.examples.kitchensink.ChuteProvider/nothing") };
		for (Uri uri : unregistered) {
			assertThrows(IllegalArgumentException.class, () -> resolver.insert(uri, values(BaseColumns._ID, 2)));
			assertThrows(IllegalArgumentException.class, () -> resolver.update(uri, values(DB.ChutesColumns.NAME, "a"),
					null, null));
			// Delete on such a URI returns 0 rather than throwing, unlike insert and update.
			assertEquals(0, resolver.delete(uri, null, null));
		}
		// The chute row with _id 1 keeps its default empty name, so nothing reached the table.
		assertEquals(Arrays.asList(""), column(DB.ChutesColumns.CONTENT_URI, DB.ChutesColumns.NAME, null));
	}

	@Test
	public void aSuppliedSortOrderReplacesTheDefault() {
		resolver.insert(DB.ChutesColumns.CONTENT_URI, values(BaseColumns._ID, 1));
		resolver.insert(DB.ChutesColumns.CONTENT_URI, values(BaseColumns._ID, 2));
		// The default for chutes is _ID descending, which would give "2","1". The sort order given
		// here replaces it.
		assertEquals(Arrays.asList("1", "2"), column(DB.ChutesColumns.CONTENT_URI, BaseColumns._ID, "_id ASC"));
	}

	@Test
	public void aQueryMayAskOnlyForColumnsOfItsTable() {
		assertThrows(IllegalArgumentException.class, () -> resolver.query(DB.PublicChutesColumns.CONTENT_URI,
				new String[] { DB.ChutesColumns.OWNER_ID }, null, null, null));
	}

	/**
	 * Stores ids 1 and 2, stores id 1 again with another text, then checks the replace, the
	 * order by _ID descending, an update and a delete.
	 */
	private void storesReplacesChangesAndRemoves(Uri uri, String text, ContentValues required) {
		// Rows are inserted as _id 1 "one", then 2 "two", then 1 "again", which replaces the first
		// row. Listed by _ID descending, the table reads "two","again".
		Object[][] rows = { { 1, "one" }, { 2, "two" }, { 1, "again" } };
		for (Object[] row : rows) {
			ContentValues values = new ContentValues(required);
			values.put(BaseColumns._ID, (Integer) row[0]);
			values.put(text, (String) row[1]);
			// Insert returns the id URI even when it replaces an existing row.
			assertEquals(ContentUris.withAppendedId(uri, (Integer) row[0]), resolver.insert(uri, values));
		}
		assertEquals(Arrays.asList("two", "again"), column(uri, text, null));
		assertEquals(1, resolver.update(uri, values(text, "changed"), "_id=?", new String[] { "2" }));
		assertEquals(Arrays.asList("changed", "again"), column(uri, text, null));
		assertEquals(1, resolver.delete(uri, "_id=?", new String[] { "1" }));
		assertEquals(Arrays.asList("changed"), column(uri, text, null));
	}

	private List<String> column(Uri uri, String column, String sortOrder) {
		// A one-column projection with no selection. A null sortOrder leaves each table's default
		// order in place.
		Cursor c = resolver.query(uri, new String[] { column }, null, null, sortOrder);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}

	/**
	 * Takes arguments as alternating key and value. putObject stores each value by its runtime
	 * type, such as Integer, Long, Boolean or String.
	 */
	private static ContentValues values(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.putObject((String) pairs[i], pairs[i + 1]);
		}
		return values;
	}

	/**
	 * Counts change notifications. With a null Handler, onChange runs on the thread that
	 * dispatches the change, so counts can be read straight after each resolver call.
	 */
	private static class Counter extends ContentObserver {
		int changes;

		Counter() {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			changes++;
		}
	}
}
