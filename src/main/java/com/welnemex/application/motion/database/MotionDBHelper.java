package com.welnemex.application.motion.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

/**
 * The motion database: Recordings, devices and MotionReadings. Callers may close the database
 * they get; the next getReadableDatabase or getWritableDatabase opens it again.
 */
public class MotionDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "motion.db";
    private static final int DATABASE_VERSION = 1;
    // Name of the recording made with the database (row id 1), used until another is chosen.
    static final String DEFAULT_RECORDING_NAME = "Default";
    private static MotionDBHelper sInstance;

    public static synchronized MotionDBHelper instance(Context context) {
        if (sInstance == null) {
            sInstance = new MotionDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    MotionDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Recordings (id INTEGER PRIMARY KEY AUTOINCREMENT, recoding_name TEXT, creation_date INTEGER)");
        // No UNIQUE on motion_serial: replace() would then give a stored serial a new id and
        // orphan the readings stored under its old one; each connection adds a row instead.
        db.execSQL("CREATE TABLE devices (id INTEGER PRIMARY KEY AUTOINCREMENT, motion_serial TEXT)");
        db.execSQL("CREATE TABLE MotionReadings (creation_date INTEGER, data_type_id INTEGER, location TEXT, "
                + "motion_device_id INTEGER, recording_id INTEGER, x_reading REAL, y_reading REAL, z_reading REAL)");
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("recoding_name", DEFAULT_RECORDING_NAME);
        values.put("creation_date", new Date().getTime());
        db.insert("Recordings", null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
