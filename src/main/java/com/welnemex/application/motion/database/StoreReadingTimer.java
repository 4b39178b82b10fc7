package com.welnemex.application.motion.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Each run stores the queued MotionReadings rows in one transaction.
 */
public class StoreReadingTimer extends TimerTask {
    /** Rows of the MotionReadings table waiting to be stored; any thread may add. */
    public final ConcurrentLinkedQueue<ContentValues> mMotionReadings = new ConcurrentLinkedQueue<ContentValues>();
    private final MotionDBHelper mHelper;

    public StoreReadingTimer(Context context) {
        // Its own connection: the application closes the shared one after each use, which would
        // break a transaction running here.
        mHelper = new MotionDBHelper(context.getApplicationContext());
    }

    @Override
    public void run() {
        if (mMotionReadings.isEmpty()) {
            return;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values;
            while ((values = mMotionReadings.poll()) != null) {
                db.insert("MotionReadings", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
