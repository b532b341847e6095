package com.dallalix.fakecall;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

/** Test helper: the app's CTables in FakeCallDB.db, as MainActivity creates it. */
final class Contacts {
    static final String PACKAGE_URI = "android.resource://com.dallalix.fakecall/";

    static SQLiteDatabase open() {
        SQLiteDatabase db = RuntimeEnvironment.getApplication()
                .openOrCreateDatabase("FakeCallDB.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS CTables(CId INTEGER PRIMARY KEY AUTOINCREMENT,CName String,Cnum Varchar,CPic String,CRing String,CVoice String,CLog INT,CRepeat INT,CType INT);");
        return db;
    }

    /** Adds a contact as AddContact stores one and returns its CId. */
    static int add(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("CName", name);
        values.put("Cnum", number);
        values.put("CPic", PACKAGE_URI + "2131230859");
        values.put("CLog", 1);
        SQLiteDatabase db = open();
        int id = (int) db.insert("CTables", null, values);
        db.close();
        return id;
    }
}
