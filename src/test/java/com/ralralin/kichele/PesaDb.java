package com.ralralin.kichele;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/** pesa_mirror.db with the tables and columns that the app's queries name, as the app UI makes it. */
final class PesaDb {
    private PesaDb() {
    }

    static File file(Context context) {
        return context.getDatabasePath("pesa_mirror.db");
    }

    /** Makes the file with no tables, or with the tables when asked, and runs the given statements. */
    static void create(Context context, boolean tables, String... statements) {
        file(context).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file(context), null);
        if (tables) {
            db.execSQL("CREATE TABLE category (id TEXT PRIMARY KEY, name TEXT, emoji TEXT, flow TEXT, sort_order INTEGER, is_deleted INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE raw_message (id INTEGER PRIMARY KEY, body TEXT)");
            db.execSQL("CREATE TABLE transaction_record (id INTEGER PRIMARY KEY, transaction_code TEXT, raw_message_id INTEGER, category_id TEXT,"
                    + " is_read INTEGER DEFAULT 0, read_at TEXT, updated_at TEXT, is_deleted INTEGER DEFAULT 0)");
        }
        for (String statement : statements) {
            db.execSQL(statement);
        }
        db.close();
    }

    /** One transaction_record row: category_id, is_read, read_at and updated_at joined by "|". */
    static String record(Context context, int id) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file(context).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT category_id, is_read, read_at, updated_at FROM transaction_record WHERE id = ?", new String[] {String.valueOf(id)})) {
            cursor.moveToFirst();
            return cursor.getString(0) + "|" + cursor.getInt(1) + "|" + cursor.getString(2) + "|" + cursor.getString(3);
        } finally {
            db.close();
        }
    }
}
