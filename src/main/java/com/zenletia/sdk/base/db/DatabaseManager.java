package com.zenletia.sdk.base.db;

/**
 * Opens the SDK's databases at start-up.
 */
public class DatabaseManager {
    private static final DatabaseManager instance = new DatabaseManager();

    public static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * Opens the database, creating or upgrading its tables.
     */
    public void init(BaseDatabase db) {
        // The handle is discarded; the call is made only to open the database.
        db.getDatabase();
    }
}
