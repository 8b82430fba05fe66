package com.microchip.profilescreens;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Test stand-in for the phone's SMS inbox and call log: a query answers as many rows as there are
 * unread messages ("sms") or new missed calls ("call_log").
 */
public class Inbox extends ContentProvider {

    public static int unreadSms;
    public static int missedCalls;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        int rows = "sms".equals(uri.getAuthority()) ? unreadSms : missedCalls;
        for (int i = 0; i < rows; i++) {
            cursor.addRow(new Object[]{i});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
