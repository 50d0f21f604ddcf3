/*
 * Answers each media query with one row whose data column holds the path set by the test, so a
 * picked image becomes that file.
 */
package com.welnerex.myvo_chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/** The device's media store: every picked item is the file at path. */
public class GalleryProvider extends ContentProvider {
	/**
	 * Static, so it is set before the app queries; left unset, the row holds null.
	 */
	static String path;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The URI, projection and selection are ignored: every query gets the same single row.
		MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
		cursor.addRow(new Object[] {path});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
