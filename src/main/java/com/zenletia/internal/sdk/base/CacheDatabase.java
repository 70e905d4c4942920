/*
 * SQLite database named "base", schema version 1, holding cached API responses and a log table. A
 * single lazily created instance is shared. Writes go through getAccess().execute, while
 * queryApiCache reads directly from getDatabase. Tables are created on first open and when
 * upgrading from a version below 1.
 */
package com.zenletia.internal.sdk.base;

import android.database.sqlite.SQLiteDatabase;

import com.zenletia.sdk.base.bean.HttpApiCache;
import com.zenletia.sdk.base.bean.LogData;
import com.zenletia.sdk.base.db.BaseDatabase;
import com.zenletia.sdk.base.db.DbAccess;
import com.zenletia.sdk.base.log.DbTable;

import java.util.List;

public class CacheDatabase extends BaseDatabase {
    public DbTable<HttpApiCache> apiCacheDao;
    public DbTable<LogData> logDao;
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built object.
     */
    public static volatile CacheDatabase instance;

    public CacheDatabase() {
        super("base", 1);
        apiCacheDao = new DbTable<HttpApiCache>(HttpApiCache.class, null);
        logDao = new DbTable<LogData>(LogData.class, null);
    }

    private void createTables(SQLiteDatabase db) {
        getAccess().execute(db, new DbAccess.DbTask<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                apiCacheDao.createTable(db, true);
                logDao.createTable(db, true);
                return null;
            }
        });
    }

    public static CacheDatabase getInstance() {
        if (instance == null) {
            synchronized (CacheDatabase.class) {
                if (instance == null) {
                    instance = new CacheDatabase();
                }
            }
        }
        return instance;
    }

    public void saveApiCache(final HttpApiCache cache) {
        getAccess().execute(new DbAccess.DbTask<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                apiCacheDao.insert(db, cache);
                return null;
            }
        });
    }

    /**
     * Matches rows where mainKey equals gaid, extKey equals pid and assetName equals cfgName; each
     * column is given by the template and followed by its value. Returns the first match, or null
     * when there is none.
     */
    public HttpApiCache queryApiCache(String gaid, String pid, String cfgName) {
        SQLiteDatabase db = getDatabase();
        List<HttpApiCache> items = apiCacheDao.query(
                db,
                1,
                0,
                new Object[]{
                        apiCacheDao.template.mainKey,
                        gaid,
                        apiCacheDao.template.extKey,
                        pid,
                        apiCacheDao.template.assetName,
                        cfgName});
        if (items != null && items.size() > 0)
            return items.get(0);
        return null;
    }

    /**
     * Overwrites the version and data columns of the row with the given id, passed as column-value
     * pairs.
     */
    public void updateApiCache(final long id, final int version, final String data) {
        getAccess().execute(new DbAccess.DbTask<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                // The template object supplies the column identifiers.
                HttpApiCache cache = apiCacheDao.template;
                apiCacheDao.update(db,
                        id,
                        new Object[]{cache.version, version, cache.data, data});
                return null;
            }
        });
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Only a database older than version 1 gets its tables created here; a database opened at
     * version 1 already got them in onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 1) {
            createTables(db);
        }
    }
}
