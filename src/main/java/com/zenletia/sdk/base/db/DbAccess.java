package com.zenletia.sdk.base.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Runs tasks against a database, synchronously on the calling thread.
 */
public class DbAccess {
    /**
     * Work done with an open database.
     */
    public interface DbTask<T> {
        T run(SQLiteDatabase db);
    }

    private final BaseDatabase database;

    DbAccess(BaseDatabase database) {
        this.database = database;
    }

    /**
     * Runs the task on the given database, as needed while it is being created or upgraded.
     */
    public void execute(SQLiteDatabase db, DbTask<?> task) {
        // Uses db, because getDatabase() must not be called from inside onCreate or onUpgrade.
        task.run(db);
    }

    public void execute(DbTask<?> task) {
        task.run(database.getDatabase());
    }

    public <T> T executeForResult(DbTask<T> task) {
        return task.run(database.getDatabase());
    }

    public <T> T query(DbTask<T> task) {
        // Same as executeForResult; the name marks the task as a read.
        return task.run(database.getDatabase());
    }
}
