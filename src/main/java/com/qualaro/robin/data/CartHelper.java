/*
 * Opens cart.db at schema version 1 and creates the cart table only when the file is first made;
 * each row is one cart line with its product, quantity and price text.
 */
package com.qualaro.robin.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The cart's SQLite store: one row per cart line (CartUtils reads it).
 */
public class CartHelper extends SQLiteOpenHelper {
    public static final String TABLE = "cart";

    public CartHelper(Context context) {
        super(context, "cart.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, product_id TEXT, sku TEXT,"
                + " title TEXT, quantity INTEGER, option_string TEXT, selling_price TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
