package com.renralin.autoassistant.data;

import com.google.firebase.database.FirebaseDatabase;

/*
 * Holds the one database instance that every screen of the app reads and writes.
 */
public class DatabaseHolder {
    private static FirebaseDatabase database;

    /**
     * Created on first use. Every later call returns the same instance.
     */
    public static FirebaseDatabase getDatabase() {
        if (database == null) {
            database = FirebaseDatabase.getInstance();
        }
        return database;
    }
}
