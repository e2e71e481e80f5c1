package com.ralralin.kichele;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** pesa_mirror.db with the tables that the app's queries name. */
final class PesaDb {
    static void create(Context context, boolean tables, String... statements) {
        context.getDatabasePath("pesa_mirror.db").delete();
        context.getDatabasePath("pesa_mirror.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("pesa_mirror.db"), null);
        if (tables) {
            db.execSQL("CREATE TABLE category (id TEXT, name TEXT, emoji TEXT, flow TEXT, sort_order INTEGER, is_deleted INTEGER)");
            db.execSQL("CREATE TABLE raw_message (id INTEGER, body TEXT)");
            db.execSQL("CREATE TABLE transaction_record (id INTEGER, transaction_code TEXT, raw_message_id INTEGER, category_id TEXT,"
                    + " is_read INTEGER DEFAULT 0, read_at TEXT, updated_at TEXT, is_deleted INTEGER DEFAULT 0)");
        }
        for (String statement : statements) {
            db.execSQL(statement);
        }
        db.close();
    }

    static String record(Context context, int id) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("pesa_mirror.db").getPath(), null, 0);
        try (Cursor row = db.rawQuery("SELECT category_id, is_read, read_at, updated_at FROM transaction_record WHERE id = ?", new String[] {"" + id})) {
            row.moveToFirst();
            return row.getString(0) + "|" + row.getInt(1) + "|" + row.getString(2) + "|" + row.getString(3);
        } finally {
            db.close();
        }
    }
}
