/*
 * Exercises the Settings activity for one contact that the setup step adds through App.add.
 * Opening it should fill the fields from the stored row. Save should write back the name, a number
 * with spaces removed, ring and voice sounds, and the log flag. Choosing the custom entry should
 * launch an audio picker whose result is stored as a file path. Spinner choices go through choose,
 * which idles the main looper so selection callbacks run before the test asserts. Sound preview
 * and the blank-field guard are checked too.
 */
package com.dallalix.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Job 8: editing a contact in Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private int cid;

    @Before
    public void contact() {
        // These permissions are granted before each test, so permission checks in the activity
        // pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CALL_LOG);
        // The returned id is passed as the CId extra by open.
        cid = App.add("Ann", "5550101");
    }

    private Settings open() {
        return Robolectric.buildActivity(Settings.class, new Intent().putExtra("CId", cid)).setup().get();
    }

    private static Spinner choose(Settings settings, int spinner, int entry) {
        Spinner choice = settings.findViewById(spinner);
        choice.setSelection(entry);
        // Without idling, the selection listener would not yet have run, and a custom entry's
        // picker would not yet be started.
        shadowOf(Looper.getMainLooper()).idle();
        return choice;
    }

    @Test
    public void savedEditsShowAgainOnReopen() {
        Settings settings = open();
        EditText name = settings.findViewById(R.id.nameId);
        assertEquals("Ann", name.getText().toString());
        assertEquals("5550101", ((EditText) settings.findViewById(R.id.nmberId)).getText().toString());
        // A freshly added contact is expected to have call logging switched on.
        assertTrue(((Switch) settings.findViewById(R.id.logSwitch)).isChecked());
        name.setText("Anne");
        ((EditText) settings.findViewById(R.id.nmberId)).setText("555 0109");
        choose(settings, R.id.ringSp, 1);
        choose(settings, R.id.voiceSp, 2);
        App.click(settings, "Save");

        assertTrue(settings.isFinishing());
        // A successful save finishes the activity with result code 1.
        assertEquals(1, shadowOf(settings).getResultCode());
        ContentValues row = App.rows().get(0);
        assertEquals("Anne", row.getAsString("CName"));
        // The space typed in "555 0109" is expected to be gone from the stored number.
        assertEquals("5550109", row.getAsString("Cnum"));
        // Built-in entries are stored as App.RES followed by a resource id, so entry 1 of each
        // spinner yields a different id.
        assertEquals(App.RES + "2131623940", row.getAsString("CRing"));
        assertEquals(App.RES + "2131623938", row.getAsString("CVoice"));
        assertEquals(1, (int) row.getAsInteger("CLog"));

        // Reopening must map the stored sound strings back to the same spinner positions.
        settings = open();
        assertEquals(1, ((Spinner) settings.findViewById(R.id.ringSp)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) settings.findViewById(R.id.voiceSp)).getSelectedItemPosition());
    }

    @Test
    public void pickedAudioIsTheCustomEntryAndCancelRestoresThePrevious() {
        // Registers TableProvider under MediaStore's authority, so the picked URI resolves to a
        // row with a DATA column.
        Robolectric.setupContentProvider(TableProvider.class, MediaStore.AUTHORITY);
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/song.mp3");
        // The returned URI ends in the new row's _id, which the provider uses to find the row
        // again.
        Uri picked = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        Settings settings = open();

        // Ring entry 2 is expected to start an ACTION_PICK for external audio.
        choose(settings, R.id.ringSp, 2);
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // Voice entry 1 is chosen first so that cancelling the picker later has a previous choice
        // to go back to.
        choose(settings, R.id.voiceSp, 1);
        Spinner voice = choose(settings, R.id.voiceSp, 3);
        pick = shadowOf(settings).getNextStartedActivityForResult();
        // The voice picker uses request code 2.
        assertEquals(2, pick.requestCode);
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled pick is expected to put the spinner back on entry 1.
        assertEquals(1, voice.getSelectedItemPosition());
        App.click(settings, "Save");

        // The custom ring is stored as the file path from the DATA column, not as the content URI.
        assertEquals("/sdcard/Music/song.mp3", App.rows().get(0).getAsString("CRing"));
        assertEquals(App.RES + "2131623939", App.rows().get(0).getAsString("CVoice"));
        // A stored path shows as custom entry 2 on reopen.
        assertEquals(2, ((Spinner) open().findViewById(R.id.ringSp)).getSelectedItemPosition());
    }

    @Test
    public void previewPlaysOnlyAChosenSound() throws Exception {
        // Only this source, which ring entry 1 maps to, is set up for playback.
        App.sounds(App.RES + "2131623940");
        Settings settings = open();
        App.click(settings, "Play ringtone");
        App.click(settings, "Play voice");
        // With entry 0 still selected in both spinners, neither button starts the player.
        assertFalse(App.player(settings).isPlaying());

        choose(settings, R.id.ringSp, 1);
        App.click(settings, "Play ringtone");
        assertTrue(App.player(settings).isPlaying());
        // The player must have been given the resource URI for ring entry 1.
        assertEquals(DataSource.toDataSource(settings, Uri.parse(App.RES + "2131623940")),
                shadowOf(App.player(settings)).getDataSource());
    }

    @Test
    public void emptyNameOrNumberLeavesTheRow() {
        Settings settings = open();
        ((EditText) settings.findViewById(R.id.nmberId)).setText(" ");
        App.click(settings, "Save");
        assertEquals("Enter Name & Phone No.", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        // The failed save must leave the stored number as it was.
        assertEquals("5550101", App.rows().get(0).getAsString("Cnum"));
    }
}
