package com.nortatra.mandalawand;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's presets: cusprogram holds each preset's name and date, cuselement its steps in the
 * column order that PresetPlayView reads (2 name, 3 frequency, 4 frequency id, 5 colour,
 * 6 seconds).
 */
public class DBCustom extends SQLiteOpenHelper {

    public DBCustom(Context context) {
        super(context, "custom.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cusprogram (cus_id INTEGER PRIMARY KEY AUTOINCREMENT, cus_name TEXT, cus_temp1 TEXT)");
        db.execSQL("CREATE TABLE cuselement (ele_id INTEGER PRIMARY KEY AUTOINCREMENT, cus_id INTEGER, ele_name TEXT, ele_freq TEXT, ele_temp1 TEXT, ele_temp2 TEXT, ele_temp3 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
