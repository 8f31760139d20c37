/*
 * A static helper and open counter are shared by every instance under one lock. open() adds a user
 * and takes the writable database, and close() drops one, closing the helper when the count
 * reaches zero. getSetting and putSetting use the instance's database under the same lock, so they
 * work only between that instance's open and close.
 */
package com.brinotro.tilesbypost;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's settings, kept as name/value pairs in SQLite. The UI, SyncGames and the push services
 * use it from several threads: they share one connection, which stays open while any user has it open.
 * A setting read before it is written answers "" for the username and password, "0" otherwise.
 */
public class SettingsDatabase
{
    /**
     * Guards helper, openCount and every query, so callers on different threads take turns.
     */
    private static final Object lock = new Object();
    private static SettingsOpenHelper helper;
    private static int openCount;

    private final Context context;
    private SQLiteDatabase database;

    private static class SettingsOpenHelper extends SQLiteOpenHelper
    {
        final Context context;

        SettingsOpenHelper(Context context)
        {
            // The schema is at version 1, and onUpgrade does nothing.
            super(context, "settings.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }

    public SettingsDatabase(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public void open()
    {
        synchronized (lock)
        {
            // A new helper is made when there is none or when it was built for another application
            // context; the count then starts again at zero.
            if ( helper == null || helper.context != context )
            {
                helper = new SettingsOpenHelper(context);
                openCount = 0;
            }
            openCount++;
            database = helper.getWritableDatabase();
        }
    }

    public void close()
    {
        synchronized (lock)
        {
            // The openCount > 0 check keeps an extra close from taking the count below zero.
            if ( openCount > 0 && --openCount == 0 )
                helper.close();
            database = null;
        }
    }

    public String getSetting(String name)
    {
        synchronized (lock)
        {
            Cursor cursor = database.rawQuery("SELECT value FROM settings WHERE name = ?", new String[] { name });
            try
            {
                if ( cursor.moveToFirst() )
                    return cursor.getString(0);
            }
            finally
            {
                cursor.close();
            }
            return ( name.equals("username") || name.equals("password") ) ? "" : "0";
        }
    }

    public void putSetting(String name, String value)
    {
        synchronized (lock)
        {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("value", value);
            // name is the primary key, so writing an existing name replaces its value.
            database.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
