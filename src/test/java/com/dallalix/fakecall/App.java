package com.dallalix.fakecall;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** Test helpers: the app's CTables in FakeCallDB.db, and tapping a control by its text. */
final class App {
    static final String RES = "android.resource://com.dallalix.fakecall/";

    static SQLiteDatabase open() {
        SQLiteDatabase db = RuntimeEnvironment.getApplication()
                .openOrCreateDatabase("FakeCallDB.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS CTables(CId INTEGER PRIMARY KEY AUTOINCREMENT,CName String,Cnum Varchar,CPic String,CRing String,CVoice String,CLog INT,CRepeat INT,CType INT);");
        return db;
    }

    /** Adds a contact as AddContact stores one, with the given ringtone and voice, and returns its CId. */
    static int add(String name, String number, String ring, String voice) {
        ContentValues values = new ContentValues();
        values.put("CName", name);
        values.put("Cnum", number);
        values.put("CPic", RES + "2131230859");
        values.put("CRing", ring);
        values.put("CVoice", voice);
        values.put("CLog", 1);
        SQLiteDatabase db = open();
        int id = (int) db.insert("CTables", null, values);
        db.close();
        return id;
    }

    static int add(String name, String number) {
        return add(name, number, null, null);
    }

    /** Every row of CTables, in CId order. */
    static ArrayList<ContentValues> rows() {
        ArrayList<ContentValues> rows = new ArrayList<>();
        SQLiteDatabase db = open();
        Cursor c = db.rawQuery("SELECT * FROM CTables ORDER BY CId", null);
        while (c.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
            rows.add(row);
        }
        c.close();
        db.close();
        return rows;
    }

    /** Makes the sounds known to the phone's media player, each a second long. */
    static void sounds(String... uris) {
        for (String uri : uris) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(uri)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /** The screen's media player, as its field holds it. */
    static MediaPlayer player(Activity screen) throws ReflectiveOperationException {
        Field field = screen.getClass().getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(screen);
    }

    /** Starts the screen that the intent names, as the phone does. */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        if (!screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError(intent + " does not open " + screen.getName());
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next screen the activity opened, past the system's permission dialogs; null if none. */
    static Intent opened(Activity activity) {
        Intent next;
        do {
            next = Shadows.shadowOf(activity).getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    /** Taps the one view whose text or content description is the given text. */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.size() != 1) {
            throw new AssertionError(found.size() + " views read " + text);
        }
        found.get(0).performClick();
    }
}
