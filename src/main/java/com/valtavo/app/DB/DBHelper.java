/*
 * Keeps the app's account state in one SQLite row with id 1, created with empty and zero defaults
 * when the database file is first made. Each getter reads one column of that row as text through
 * read, and each setter writes a partial row through update, so columns left out of a write keep
 * their stored values.
 */
package com.valtavo.app.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the one account row: the pin, its validity in days, the VPN server ("ip:port") of the
 * last successful validation and whether the VPN is connected.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String TABLE = "account";

    public DBHelper(Context context) {
        // Database file name and schema version 1; onCreate runs only when the file does not yet
        // exist.
        super(context, "vo_vpn.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, pin TEXT NOT NULL DEFAULT '', "
                + "validity INTEGER NOT NULL DEFAULT 0, ip TEXT NOT NULL DEFAULT '', connected INTEGER NOT NULL DEFAULT 0)");
        // Seeds the single row, because update only changes the row with id 1 and never inserts
        // one.
        ContentValues row = new ContentValues();
        row.put("id", 1);
        db.insert(TABLE, null, row);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private String read(String column) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{column}, "id = ?", new String[]{"1"}, null, null, null)) {
            // Gives "" when the row is missing; SQLite returns an INTEGER column as its decimal
            // text.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    private void update(ContentValues values) {
        getWritableDatabase().update(TABLE, values, "id = ?", new String[]{"1"});
    }

    public String getPin() {
        return read("pin");
    }

    public int getValidity() {
        // Validity is stored as INTEGER and read back as text, so 30 comes back as "30" and is
        // parsed here.
        return Integer.parseInt(read("validity"));
    }

    public String getIpDetails() {
        return read("ip");
    }

    /**
     * Stores what a successful validation returned. A null server keeps the stored one.
     */
    public void updateAccount(String pin, int validity, String server) {
        ContentValues values = new ContentValues();
        values.put("pin", pin);
        values.put("validity", validity);
        // A request that names no server passes null, so the "ip:port" stored by an earlier VPN
        // validation stays in place.
        if (server != null) {
            values.put("ip", server);
        }
        update(values);
    }

    public void updateConnection(int connected) {
        ContentValues values = new ContentValues();
        values.put("connected", connected);
        update(values);
    }
}
