package com.zenletia.sdk.base.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenletia.internal.sdk.base.AppInfo;

/**
 * An SQLite database of the app, opened on first use; subclasses create its tables.
 */
public abstract class BaseDatabase extends SQLiteOpenHelper {
    /**
     * Holds only this helper, so creating it opens no database.
     */
    private final DbAccess access = new DbAccess(this);

    public BaseDatabase(String name, int version) {
        // AppInfo.init must run first; before that the context is null.
        super(AppInfo.getInstance().getContext(), name, null, version);
    }

    public DbAccess getAccess() {
        return access;
    }

    /**
     * The writable database; the first call creates or upgrades it.
     */
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
