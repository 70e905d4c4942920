/*
 * SQLite database named "log", schema version 1, with one table of LogData rows. A single lazily
 * created instance is shared; callers insert logs, fetch batches by level range and delete them by
 * id. Debug logs have levels 0 to 499 and error logs 500 to 999. A level below 0, or of 1000 or
 * above, appears in neither query.
 */
package com.zenletia.internal.sdk.base;

import android.database.sqlite.SQLiteDatabase;

import com.zenletia.sdk.base.bean.LogData;
import com.zenletia.sdk.base.db.BaseDatabase;
import com.zenletia.sdk.base.db.DbAccess;
import com.zenletia.sdk.base.log.DbTable;

import java.util.List;

public class LogDatabase extends BaseDatabase {
    public DbTable<LogData> logDao;
    /**
     * It is read without the lock in getInstance, so it is volatile to publish only a fully
     * constructed object.
     */
    public static volatile LogDatabase instance;

    public LogDatabase() {
        super("log", 1);
        logDao = new DbTable<LogData>(LogData.class, null);
    }

    private void createTables(SQLiteDatabase db) {
        getAccess().execute(db, new DbAccess.DbTask<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                logDao.createTable(db, true);
                return null;
            }
        });
    }

    public static LogDatabase getInstance() {
        if (instance == null) {
            synchronized (LogDatabase.class) {
                if (instance == null) {
                    instance = new LogDatabase();
                }
            }
        }
        return instance;
    }

    /**
     * Runs the insert through executeForResult and returns its long result to the caller.
     */
    public long insertLog(final LogData log) {
        return getAccess().executeForResult(new DbAccess.DbTask<Long>() {
            @Override
            public Long run(SQLiteDatabase db) {
                return logDao.insert(db, log);
            }
        });
    }

    /**
     * Returns at most count rows, starting at offset 0, whose level meets both conditions, >= 0
     * and < 500. For example, a level of 499 is included and 500 is not.
     */
    public List<LogData> queryDebugLogs(final int count) {
        return getAccess().query(new DbAccess.DbTask<List<LogData>>() {
            @Override
            public List<LogData> run(SQLiteDatabase db) {
                DbTable.Filter filter = new DbTable.Filter()
                        .and(logDao.template.level).build();
                return logDao.query(db, filter, count, 0,
                        new Object[]{
                                logDao.template.level,
                                logDao.condition(">=", 0),
                                logDao.template.level,
                                logDao.condition("<", 500)});
            }
        });
    }

    /**
     * The same query with the bounds 500 and 1000, so levels 500 and 999 are included and 1000 is
     * not.
     */
    public List<LogData> queryErrorLogs(final int count) {
        return getAccess().query(new DbAccess.DbTask<List<LogData>>() {
            @Override
            public List<LogData> run(SQLiteDatabase db) {
                DbTable.Filter filter = new DbTable.Filter()
                        .and(logDao.template.level).build();
                return logDao.query(db, filter, count, 0,
                        new Object[]{
                                logDao.template.level,
                                logDao.condition(">=", 500),
                                logDao.template.level,
                                logDao.condition("<", 1000)});
            }
        });
    }

    /**
     * Deletes every row whose id appears in logIds, passed as a single column-value pair.
     */
    public void deleteLogs(final long[] logIds) {
        getAccess().execute(new DbAccess.DbTask<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                logDao.delete(db,
                        new Object[]{logDao.template.id, logIds});
                return null;
            }
        });
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        if (oldVersion < 1) {
            createTables(db);
        }
    }
}
