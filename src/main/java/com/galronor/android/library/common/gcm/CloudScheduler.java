/*
 * Keeps the messages that are due later as rows of an "actions" table. scheduleAction inserts a
 * row and re-arms the alarm, and getPendingActions reads the rows due by a given time.
 * deletePendingActions removes those rows, and reschedule then arms one alarm for the earliest row
 * left. Each getInstance opens its own database handle, which the caller must release with
 * close().
 */
package com.galronor.android.library.common.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galronor.android.library.common.R;
import com.galronor.android.library.common.xcpt.ZException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the push messages that are due later in a small SQLite store, and arms one alarm for the
 * earliest of them. The alarm reaches CloudAlarmReceiver, which hands it to
 * CloudMessaging.executePending.
 */
class CloudScheduler
{
    private static final String DBFILE = "cloudscheduler.db";

    /**
     * One stored message. when is wall-clock milliseconds, the same base RTC_WAKEUP uses; the
     * other fields are kept as given.
     */
    static class PendingAction
    {
        long when;
        int type;
        int icon;
        String title, message, activity, activityExtra, linkUrl;
    }

    private final SQLiteDatabase mDb;

    private CloudScheduler(SQLiteDatabase db)
    {
        mDb = db;
    }

    /**
     * Opens the store. Each instance is released by close().
     */
    static CloudScheduler getInstance(Context ctx) throws ZException
    {
        try
        {
            SQLiteDatabase db = ctx.openOrCreateDatabase(DBFILE, Context.MODE_PRIVATE, null);
            // IF NOT EXISTS lets every open run this: the first open creates the table, and later
            // opens leave it and its rows alone.
            db.execSQL("CREATE TABLE IF NOT EXISTS actions (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, type INTEGER, icon INTEGER, "
                            + "title TEXT, message TEXT, activity TEXT, extra TEXT, link TEXT)");
            return new CloudScheduler(db);
        }
        catch (SQLiteException e)
        {
            throw new ZException(R.string.ze_db, e);
        }
    }

    /**
     * Stores a message due at the given time and re-arms the alarm.
     */
    void scheduleAction(Context ctx, int type, long when, int icon, String title, String message, String activity, String activityExtra, String linkUrl)
                    throws ZException
    {
        ContentValues values = new ContentValues();
        values.put("time", when);
        values.put("type", type);
        values.put("icon", icon);
        values.put("title", title);
        values.put("message", message);
        values.put("activity", activity);
        values.put("extra", activityExtra);
        values.put("link", linkUrl);
        try
        {
            // A failed insert throws instead of returning -1, so the alarm is re-armed only after
            // the row is stored.
            mDb.insertOrThrow("actions", null, values);
        }
        catch (SQLiteException e)
        {
            throw new ZException(R.string.ze_db, e);
        }
        // Re-arms for the earliest row overall, which may be an older message and not this one.
        reschedule(ctx);
    }

    /**
     * The messages due at or before now, earliest first.
     */
    List<PendingAction> getPendingActions(long now)
    {
        List<PendingAction> actions = new ArrayList<PendingAction>();
        // The column has INTEGER affinity, so the bound text of now is compared as a number. Rows
        // with the same time come back in no set order.
        Cursor cursor = mDb.rawQuery("SELECT time, type, icon, title, message, activity, extra, link FROM actions WHERE time <= ? ORDER BY time",
                        new String[] { Long.toString(now) });
        while (cursor.moveToNext())
        {
            PendingAction action = new PendingAction();
            // Column indexes follow the SELECT list order.
            action.when = cursor.getLong(0);
            action.type = cursor.getInt(1);
            action.icon = cursor.getInt(2);
            action.title = cursor.getString(3);
            action.message = cursor.getString(4);
            action.activity = cursor.getString(5);
            action.activityExtra = cursor.getString(6);
            action.linkUrl = cursor.getString(7);
            actions.add(action);
        }
        cursor.close();
        return actions;
    }

    void deletePendingActions(long now)
    {
        // Removes the rows that time <= now matches, so passing the same now that was given to
        // getPendingActions deletes the messages that call returned.
        mDb.delete("actions", "time <= ?", new String[] { Long.toString(now) });
    }

    /**
     * Arms the alarm for the earliest stored message, or cancels it when none is left.
     */
    void reschedule(Context ctx)
    {
        // The same explicit intent and request code 0 give the same PendingIntent every time, so
        // set replaces the earlier alarm and cancel matches it.
        PendingIntent operation = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, CloudAlarmReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Cursor cursor = mDb.rawQuery("SELECT MIN(time) FROM actions", null);
        // MIN over an empty table still returns one row, holding NULL, which this check treats as
        // no messages left.
        if (cursor.moveToFirst() && !cursor.isNull(0))
            am.set(AlarmManager.RTC_WAKEUP, cursor.getLong(0), operation);
        else
            am.cancel(operation);
        cursor.close();
    }

    void close()
    {
        mDb.close();
    }
}
