/*
 * Stores saved beacons in one SQLite table and offers add, update, delete, a full listing, a
 * distinct uuid list and three lookups by uuid, major and minor. Each method opens the database,
 * runs one statement or query and closes it again, so callers hold no connection between calls.
 * The three lookups share one where clause and bind their arguments in uuid, major, minor order.
 */
package com.calrotec.beacon.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calrotec.beacon.datasource.BeaconInformationModel;

import java.util.ArrayList;

/**
 * The saved beacons: one table, one row per beacon. A beacon is identified by its uuid, major and
 * minor; the uuid is compared without case and major/minor as numbers, because the radar passes
 * the library's lower-case uuid and plain decimal numbers while the form stores what was typed.
 */
public class BeaconListDbHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "beaconList.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_BEACONS = "beacons";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_MAJOR = "major";
    private static final String KEY_MINOR = "minor";
    private static final String KEY_URL = "url";
    private static final String KEY_TYPE = "type";
    private static final String KEY_DEFAULT = "is_default";
    /**
     * Example: a row typed as uuid "ABC1" with major "007" matches the arguments "abc1" and "7",
     * because lower() equalises case and CAST gives 7 for both. SQLite casts text without leading
     * digits to 0.
     */
    private static final String MATCH = "lower(" + KEY_UUID + ") = lower(?) AND CAST(" + KEY_MAJOR
            + " AS INTEGER) = CAST(? AS INTEGER) AND CAST(" + KEY_MINOR + " AS INTEGER) = CAST(? AS INTEGER)";

    public BeaconListDbHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Major and minor are TEXT so they keep what was typed. is_default is 0 for any row
        // inserted without it.
        db.execSQL("CREATE TABLE " + TABLE_BEACONS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_NAME + " TEXT, " + KEY_UUID + " TEXT, " + KEY_MAJOR + " TEXT, " + KEY_MINOR + " TEXT, "
                + KEY_URL + " TEXT, " + KEY_TYPE + " INTEGER, " + KEY_DEFAULT + " INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, and every saved beacon with it, before recreating
        // it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BEACONS);
        onCreate(db);
    }

    private ContentValues values(BeaconInformationModel beacon) {
        // The id is left out, so inserts get a new autoincrement id and updates keep the row's
        // own. The default flag is left to the caller.
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, beacon.mName);
        values.put(KEY_UUID, beacon.mUuid);
        values.put(KEY_MAJOR, beacon.mMajor);
        values.put(KEY_MINOR, beacon.mMinor);
        values.put(KEY_URL, beacon.mUrl);
        values.put(KEY_TYPE, beacon.mType);
        return values;
    }

    public void addBeacon(BeaconInformationModel beacon) {
        ContentValues values = values(beacon);
        // Among the write methods, only inserts set the default flag.
        values.put(KEY_DEFAULT, beacon.mDefault ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_BEACONS, null, values);
        db.close();
    }

    /**
     * Writes every field but the default flag, which the edit form does not carry.
     */
    public void updateBeacon(BeaconInformationModel beacon) {
        SQLiteDatabase db = getWritableDatabase();
        // The row is found by id only, so mBeaconId must come from a row read by getAllBeacons. An
        // unknown id updates nothing.
        db.update(TABLE_BEACONS, values(beacon), KEY_ID + " = ?", new String[]{String.valueOf(beacon.mBeaconId)});
        db.close();
    }

    public void deleteBeacon(BeaconInformationModel beacon) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_BEACONS, KEY_ID + " = ?", new String[]{String.valueOf(beacon.mBeaconId)});
        db.close();
    }

    public ArrayList<BeaconInformationModel> getAllBeacons() {
        ArrayList<BeaconInformationModel> beacons = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Rows are ordered by id, which is insertion order because AUTOINCREMENT ids only grow.
        Cursor cursor = db.query(TABLE_BEACONS, null, null, null, null, null, KEY_ID);
        try {
            while (cursor.moveToNext()) {
                BeaconInformationModel beacon = new BeaconInformationModel();
                beacon.mBeaconId = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ID));
                beacon.mName = cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME));
                beacon.mUuid = cursor.getString(cursor.getColumnIndexOrThrow(KEY_UUID));
                beacon.mMajor = cursor.getString(cursor.getColumnIndexOrThrow(KEY_MAJOR));
                beacon.mMinor = cursor.getString(cursor.getColumnIndexOrThrow(KEY_MINOR));
                beacon.mUrl = cursor.getString(cursor.getColumnIndexOrThrow(KEY_URL));
                beacon.mType = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_TYPE));
                // Any nonzero stored value reads as true.
                beacon.mDefault = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_DEFAULT)) != 0;
                beacons.add(beacon);
            }
        } finally {
            cursor.close();
            db.close();
        }
        return beacons;
    }

    public ArrayList<String> getAllBeaconUUIDs() {
        ArrayList<String> uuids = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Rows are made distinct and sorted on the raw text, so one uuid saved in two letter cases
        // appears twice here, unlike in the MATCH lookups.
        Cursor cursor = db.query(true, TABLE_BEACONS, new String[]{KEY_UUID}, null, null,
                null, null, KEY_UUID, null);
        try {
            while (cursor.moveToNext()) {
                uuids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
            db.close();
        }
        return uuids;
    }

    public int getCountOfMatchingBeacons(String uuid, String major, String minor) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_BEACONS, new String[]{KEY_ID}, MATCH,
                new String[]{uuid, major, minor}, null, null, null);
        try {
            // The count is taken before the finally block closes the cursor and the database.
            return cursor.getCount();
        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * The id of the first matching beacon, or -1 when none matches.
     */
    public int getIdOfMatchingBeacon(String uuid, String major, String minor) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_BEACONS, new String[]{KEY_ID}, MATCH,
                new String[]{uuid, major, minor}, null, null, KEY_ID);
        try {
            // Rows are ordered by id, so when several rows match, the oldest one's id is returned.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * The url of the first matching beacon, or "" when none matches (the radar reads it as is).
     */
    public String getUrlOfMatchingBeacon(String uuid, String major, String minor) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_BEACONS, new String[]{KEY_URL}, MATCH,
                new String[]{uuid, major, minor}, null, null, KEY_ID);
        try {
            // A stored null url also yields "".
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
            return "";
        } finally {
            cursor.close();
            db.close();
        }
    }
}
