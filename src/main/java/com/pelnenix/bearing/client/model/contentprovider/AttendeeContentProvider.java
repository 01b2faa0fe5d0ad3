/*
 * Provides read-only, optionally paged queries over the attendee list joined with contacts.
 * Callers build the URI with getUri and the column names with getProjection, whose a. and c.
 * prefixes match the table aliases set in query. query reads limit and offset from the URI and
 * registers the URI for change notifications on the returned cursor. Inserts, updates and deletes
 * are no-ops.
 */
package com.pelnenix.bearing.client.model.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.ArrayList;
import java.util.List;

public class AttendeeContentProvider extends ContentProvider {

	private static String getBasePath(String eventOid) {
		// The event oid goes into the path with a trailing slash, e.g. attendee/ev1/.
		return "attendee/"+eventOid +"/";
	}

	public static Uri getUri(String eventOid) {
		return Uri.parse("content://" + "com.pelnenix.appPDjlhG6SdE.attendee.provider" + "/" + getBasePath(eventOid));
	}
	
	/**
	 * Prefixes each requested column with the attendee alias and appends three fixed columns, so
	 * ["name"] becomes a.name, a.sort_index, c.is_linkedin_connection, a.visible_on_attendee_list.
	 * An empty array yields just the three.
	 */
	public static String[] getProjection(String[] columns) {
		List<String> aDotcolumns = new ArrayList<String>();
		for(String column:columns){
			aDotcolumns.add("a."+column);
		}
		aDotcolumns.add("a.sort_index");
		aDotcolumns.add("c.is_linkedin_connection");
		aDotcolumns.add("a.visible_on_attendee_list");
		return aDotcolumns.toArray(new String[]{});
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor cursor = null;
		SQLiteDatabaseHolder writableDatabase = StorageManager.getInstance().getWritableDatabase();

		if(writableDatabase == null){
			return null;
		}

		SQLiteQueryBuilderHolder queryBuilder = writableDatabase.getSQLiteQueryBuilder();

		queryBuilder.setTables(String.format("%s a LEFT OUTER JOIN %s c ON a.contact_id = c.oid", "attendees", "contacts"));

		//first check if query is paginated
		try{
			final String limitText = uri.getQueryParameter("limit");
			final String offsetText = uri.getQueryParameter("offset");

			final String limit;
			if (limitText != null && offsetText != null) {
				// Paging applies only when both parameters are present, in SQLite's offset,count
				// form: offset=20 and limit=10 give "20,10", rows 21 to 30. Either parameter alone
				// returns every row.
				limit = offsetText + "," + limitText;
			} else {
				limit = null;
			}

			cursor = queryBuilder.query(projection, selection, selectionArgs, null, null, sortOrder, limit);

			if (cursor != null) {
				ContentResolver contentResolver = getContentResolver();
				if (contentResolver != null) {
					// Ties the cursor to the request URI so it is notified when a change is
					// reported for that URI.
					cursor.setNotificationUri(contentResolver, uri);
				}
			}

			return cursor;
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	/**
	 * Returns null while the provider has no Context, in which case query skips setting the
	 * notification URI.
	 */
	private ContentResolver getContentResolver(){
		if(this.getContext() == null){
			return null;
		}

		return this.getContext().getContentResolver();
	}

}
