/*
 * Serves a read-only list of sponsor organizations from the shared app database. query joins each
 * organization to its sponsorship level, location, main image asset and a per-organization
 * group-access summary. It keeps only rows the current user's groups may see and whose sponsor
 * flag is set, and returns the cursor. The write methods change nothing and return zero or null.
 */
package com.pelnenix.bearing.client.eventguide.sponsors.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.HashMap;
import java.util.Map;

public class SponsorsContentProvider extends ContentProvider {
	
	private static final UriMatcher uriMatcher	= new UriMatcher(UriMatcher.NO_MATCH);
	private static final int SPONSORS			= 0;
	
	static {
		uriMatcher.addURI("com.pelnenix.appPDjlhG6SdE.sponsors.provider", "sponsors", SPONSORS);
	}
	
	
	@Override
	public boolean onCreate() {
		return false;
	}

	/**
	 * Builds the content URI of the sponsors list from the same authority and path registered with
	 * uriMatcher above.
	 */
	public static Uri getUri(){
		return Uri.parse("content://com.pelnenix.appPDjlhG6SdE.sponsors.provider/sponsors");
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		return "sponsor";
	}

	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		Cursor cursor 						= null;

		// When the storage manager has no database, query skips all work and returns null rather
		// than an empty cursor.
		SQLiteDatabaseHolder writableDatabase = StorageManager.getInstance().getWritableDatabase();

		if (writableDatabase != null) {
			SQLiteQueryBuilderHolder queryBuilder = writableDatabase.getSQLiteQueryBuilder();


			// Maps each column a caller may request to the SQL emitted for it, aliased so the
			// cursor exposes _id, oid, featured, asset_url, organization_name, location_name and
			// sponsorship_level.
			Map<String,String> projectionMap = new HashMap<String,String>();
			projectionMap.put("o.pk", "o.pk AS _id");
			projectionMap.put("o.oid","o.oid AS oid");
			projectionMap.put("o.featured", "o.featured AS featured");
			projectionMap.put("a.asset_url","a.asset_url AS asset_url");
			projectionMap.put("o.organization_name","o.organization_name AS organization_name");
			// Location falls back from the linked locations row to the organization's own
			// location_name, then to an empty string, so this column is never null.
			projectionMap.put("COALESCE(l.name, IFNULL(o.location_name,''))","COALESCE(l.name, IFNULL(o.location_name,'')) AS location_name");
			projectionMap.put("s.name","s.name AS sponsorship_level");

			queryBuilder.setProjectionMap(projectionMap);

			// All joins are outer, so an organization with no level, location or image still
			// appears, with nulls in those columns. An organization with several IMAGE_MAIN assets
			// appears once per asset. The subquery yields one row per restricted organization:
			// accessible is 1 when any of its restriction groups exists in user_groups, else 0.
			queryBuilder.setTables("organizations o " +
					"LEFT OUTER JOIN sponsorship_levels s ON o.sponsorship_level_oid = s.oid " +
					"LEFT OUTER JOIN locations l ON o.location_oid = l.oid " +
					"LEFT OUTER JOIN assets a ON a.entity_table_name = 'organizations' AND a.entity_record_oid  = o.oid AND a.asset_type = 'IMAGE_MAIN' " +
					" LEFT OUTER JOIN ( " +
					"SELECT entity_record_oid, COUNT(g.oid) > 0 AS accessible " +
					"FROM group_restrictions gr " +
					"LEFT JOIN user_groups g ON (gr.group_oid = g.oid) " +
					"WHERE entity_table_name = 'organizations' " +
					"GROUP BY gr.entity_record_oid " +
					") gr ON o.oid = gr.entity_record_oid");
			/**
			 * Added this string for returning only those organizations that are either available to whole event or the groups. 
			 */
			queryBuilder.appendWhere("(gr.accessible IS NULL OR gr.accessible = 1)");
			// This fragment carries its own leading AND so it extends the previous one. An
			// organization with no restriction rows has accessible NULL and passes. One restricted
			// only to groups absent from user_groups gets 0 and is dropped. The sponsor flag must
			// be one of the three listed encodings; NULL or any other value excludes the row.
			queryBuilder.appendWhere(" AND o.is_sponsor IN ('y', '1', 't')");
			cursor = queryBuilder.query(projection, selection, selectionArgs, null, null, sortOrder);
		}

		return cursor;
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

}
