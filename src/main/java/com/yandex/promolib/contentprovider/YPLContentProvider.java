/*
 * Exposes the library's campaign and report tables through a content provider whose authority is
 * the host app's package name plus the class's simple name. Callers format URIs from the public
 * templates, onCreate registers the matching paths in a UriMatcher, and query, insert, delete and
 * update each map the matched code to a CampaignsTable or ReportsTable call on the DatabaseHelper
 * instance. Several writes, report deletion among them, go through update rather than delete, and
 * any unmatched URI raises UnsupportedOperationException.
 */
package com.yandex.promolib.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import unnamed.CampaignsTable;
import unnamed.DatabaseHelper;
import unnamed.ReportsTable;
import unnamed.ResourceIds;

public abstract class YPLContentProvider extends ContentProvider{

	/**
	 * Taken from this abstract class itself, so it stays "YPLContentProvider" even when a subclass
	 * is the registered provider; onCreate builds the authority from the same value.
	 */
	public static final String CLASS_NAME_SUFFIX = YPLContentProvider.class.getSimpleName();

	public final static String INACTIVE_CAMPAIGNS_URI = "content://%s." + CLASS_NAME_SUFFIX + "/campaignsinfo_INACTIVE/%s";
	/**
	 * This path has no underscore before INCREASE_EXPOSURE, and the pattern in onCreate is written
	 * the same way; change both together or the URI stops matching.
	 */
	public final static String INCREASE_EXPOSURE_URI = "content://%s." + CLASS_NAME_SUFFIX + "/campaignsinfoINCREASE_EXPOSURE/%s";
	public final static String DELETE_CAMPAIGN_URI = "content://%s." + CLASS_NAME_SUFFIX + "/campaignsinfo_DELETE_ITEM/%s";

	/**
	 * The report templates take only the package name; the report to act on travels in the
	 * ContentValues passed to update.
	 */
	public final static String DELETE_REPORT_URI = "content://%s." + CLASS_NAME_SUFFIX + "/reports_DELETE_ITEM";
	public final static String UPDATE_REPORT_URI = "content://%s." + CLASS_NAME_SUFFIX + "/reports_UPDATE_ITEM";
	public final static String MARK_REPORT_READY_URI = "content://%s." + CLASS_NAME_SUFFIX + "/reports_MARK_READY";
	public final static String NEW_CAMPAIGN_URI = "content://%s." + CLASS_NAME_SUFFIX + "/campaignsinfo_NEW_ITEM";
	public final static String REPORTS_READY_URI = "content://%s." + CLASS_NAME_SUFFIX + "/reports_READY";
	public final static String LIB_VERSION_URI = "content://%s." + CLASS_NAME_SUFFIX + "/LIB_VERSION";
	public final static String CAMPAIGNS_SIZE_URI = "content://%s." + CLASS_NAME_SUFFIX + "/CAMPAIGNS_SIZE";

	private DatabaseHelper dbHelper;
	private UriMatcher uriMatcher;

	private static final int STREAM_CAMPAIGNSINFO = 0;
	private static final int STREAM_REPORTS = 1;
	private static final int STREAM_CAMPAIGNSINFO_INACTIVE = 2;
	private static final int STREAM_CAMPAIGNSINFO_INCREASE_EXPOSURE = 3;
	private static final int STREAM_CAMPAIGNSINFO_DELETE_ITEM = 4;
	private static final int STREAM_CAMPAIGNSINFO_NEW_ITEM = 5;
	private static final int STREAM_REPORTS_DELETE_ITEM = 6;
	private static final int STREAM_REPORTS_UPDATE_ITEM = 7;
	private static final int STREAM_REPORTS_MARK_READY = 8;
	private static final int STREAM_LIB_VERSION = 9;
	private static final int STREAM_CAMPAIGNS_SIZE = 10;
	private static final int STREAM_CAMPAIGNS_GETITEM_BYID = 11;
	private static final int STREAM_REPORTS_READY = 12;


	@Override
	public boolean onCreate() {
		dbHelper = DatabaseHelper.getInstance(getContext());
		// Must equal the authority in the formatted URIs, so callers have to format them with this
		// app's own package name.
		final String authority = getContext().getPackageName() + "." + CLASS_NAME_SUFFIX;
		uriMatcher = new UriMatcher( UriMatcher.NO_MATCH ); 
		uriMatcher.addURI( authority, "campaignsinfo", STREAM_CAMPAIGNSINFO );
		uriMatcher.addURI( authority, "reports", STREAM_REPORTS );
		// Each * pattern matches exactly one extra path segment, which the handlers read back with
		// getLastPathSegment.
		uriMatcher.addURI( authority, "campaignsinfo_INACTIVE/*", STREAM_CAMPAIGNSINFO_INACTIVE );
		uriMatcher.addURI( authority, "campaignsinfoINCREASE_EXPOSURE/*", STREAM_CAMPAIGNSINFO_INCREASE_EXPOSURE );
		uriMatcher.addURI( authority, "campaignsinfo_DELETE_ITEM/*", STREAM_CAMPAIGNSINFO_DELETE_ITEM );
		uriMatcher.addURI( authority, "reports_DELETE_ITEM", STREAM_REPORTS_DELETE_ITEM );
		uriMatcher.addURI( authority, "reports_UPDATE_ITEM", STREAM_REPORTS_UPDATE_ITEM );
		uriMatcher.addURI( authority, "reports_MARK_READY", STREAM_REPORTS_MARK_READY );
		uriMatcher.addURI( authority, "campaignsinfo_NEW_ITEM", STREAM_CAMPAIGNSINFO_NEW_ITEM );
		uriMatcher.addURI( authority, "LIB_VERSION", STREAM_LIB_VERSION );
		uriMatcher.addURI( authority, "CAMPAIGNS_SIZE", STREAM_CAMPAIGNS_SIZE );
		// Bare campaignsinfo is registered separately above, so the list URI and the by-id URI
		// resolve to different codes.
		uriMatcher.addURI( authority, "campaignsinfo/*", STREAM_CAMPAIGNS_GETITEM_BYID );
		uriMatcher.addURI( authority, "reports_READY", STREAM_REPORTS_READY );
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		final int uriType = uriMatcher.match(uri); 
		Cursor cursor = null;
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		switch(uriType){
		case STREAM_CAMPAIGNSINFO:
			// Projection and selection are ignored; only the sort order decides between the plain
			// and ordered queries.
			if(sortOrder==null)
				cursor = CampaignsTable.queryAll(db);
			else
				cursor = CampaignsTable.queryAllOrdered(db, sortOrder);
			break;
		case STREAM_CAMPAIGNS_GETITEM_BYID:
			cursor = CampaignsTable.queryById(db, uri.getLastPathSegment());
			break;
		case STREAM_REPORTS:
			cursor = ReportsTable.queryAll(db);
		break;

		case STREAM_REPORTS_READY:
			cursor = ReportsTable.queryReady(db);
		break;

		case STREAM_CAMPAIGNS_SIZE:

			// Builds a one-row, one-column cursor in memory so the table size can be returned
			// through the cursor interface.
			String[] columns_ver = {"campaigns_dir_size"};
			MatrixCursor mCursor_ver = new MatrixCursor(columns_ver); 
			mCursor_ver.addRow(new Object[] {CampaignsTable.getSize(db)}); 
			cursor = mCursor_ver;

			break;

		case STREAM_LIB_VERSION:

			String libVersionNumber = getContext().getResources().getString(ResourceIds.libVersionNumber);

			String[] columns = {"lib_version_number", "lib_version_build_type"};
			MatrixCursor mCursor = new MatrixCursor(columns); 
			mCursor.addRow(new Object[] {libVersionNumber, 1}); 
			cursor = mCursor;

			break;

		default:
			throw new UnsupportedOperationException("Unknown URI: " + uri); 
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		final int uriType = uriMatcher.match(uri); 
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch(uriType){
		case STREAM_CAMPAIGNSINFO:
		// Both the list URI and the NEW_ITEM URI insert a campaign; the method always returns
		// null, so callers get no row URI back.
		case STREAM_CAMPAIGNSINFO_NEW_ITEM:
			CampaignsTable.insert(db, contentvalues);
			break;
		case STREAM_REPORTS:
			ReportsTable.insert(db, contentvalues);
			break;
		default:
			throw new UnsupportedOperationException("Unknown URI: " + uri); 		
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
	    final int uriType = uriMatcher.match(uri); 
	    final SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch(uriType){
		case STREAM_CAMPAIGNSINFO_DELETE_ITEM:
			// The campaign id comes from the last path segment; selection and selectionArgs are
			// unused, and the return is always 0.
			CampaignsTable.deleteById(db, uri.getLastPathSegment());
		break;
		default:
			throw new UnsupportedOperationException("Unknown URI: " + uri); 
		
		}
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
		final int uriType = uriMatcher.match(uri); 
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch(uriType){
		case STREAM_CAMPAIGNSINFO_INACTIVE:
			CampaignsTable.markInactive(db, uri.getLastPathSegment());
			break;
		case STREAM_CAMPAIGNSINFO_INCREASE_EXPOSURE:
			CampaignsTable.increaseExposure(db, uri.getLastPathSegment());
			break;
		// Report deletion arrives through update, with the report identified by contentValues
		// rather than by the URI.
		case STREAM_REPORTS_DELETE_ITEM:
			ReportsTable.delete(db, contentValues);
			break;
		case STREAM_REPORTS_UPDATE_ITEM:

			// The same values feed both calls, deletion first and then insertion, so the stored
			// report is replaced by the values given.
			ReportsTable.delete(db, contentValues);
			ReportsTable.insert(db, contentValues);

			break;
		case STREAM_REPORTS_MARK_READY:
			
			ReportsTable.markReady(db);

			break;
		default:
			throw new UnsupportedOperationException("Unknown URI: " + uri); 		
		
		}
		return 0;
	}
}
