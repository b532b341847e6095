/*
 * Tests the Gallery picture chooser and the permission steps that come before it, plus the
 * call-log switch in Settings. A TableProvider registered under the MediaStore authority holds the
 * picture rows that picture() inserts with only a path and an album name. openGallery taps a
 * picture view, checks request code 3 and keeps the request in galleryRequest, so the chosen
 * picture can later be fed back with receiveResult. answer() imitates the permission dialog: it
 * grants in the shadow app only on success, then calls onRequestPermissionsResult with request
 * code 1.
 */
package com.dallalix.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 and 5: choosing a picture in Gallery, and the permissions asked for first. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Tapping a picture view asks for this permission before Gallery can open.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Before
    public void mediaStore() {
        // Registered anew before each test, so every test starts with no pictures.
        Robolectric.setupContentProvider(TableProvider.class, MediaStore.AUTHORITY);
    }

    private static void picture(String path, String album) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, path);
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    private static RecyclerView list(Gallery gallery) {
        // Idling first lets Gallery load its rows and the RecyclerView bind them.
        shadowOf(Looper.getMainLooper()).idle();
        return gallery.findViewById(R.id.RecyclerViewID);
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * receiveResult needs the intent that the screen started, so openGallery keeps it here.
     */
    private Intent galleryRequest;

    /** Taps the picture in the screen and returns the Gallery it opens. */
    private Gallery openGallery(Activity screen, int picture) {
        screen.findViewById(picture).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // Request code 3 is also the result code that Gallery returns with the chosen path.
        assertEquals(3, request.requestCode);
        galleryRequest = request.intent;
        return App.start(Gallery.class, request.intent);
    }

    private static void answer(Activity screen, String permission, int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The shadow app is updated as well, so the screen sees the permission if it checks
            // again.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        screen.onRequestPermissionsResult(1, new String[]{permission}, new int[]{result});
    }

    @Test
    public void pictureChosenInAlbumIsSavedWithTheContact() {
        picture("/sdcard/A/1.jpg", "A");
        picture("/sdcard/A/2.jpg", "A");
        picture("/sdcard/B/3.jpg", "B");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        App.open().close(); // CTables, as MainActivity creates it at the start
        AddContact add = Robolectric.buildActivity(AddContact.class).setup().get();
        Gallery gallery = openGallery(add, R.id.Cpic);

        RecyclerView list = list(gallery);
        // The first tab lists every picture in a grid of four columns.
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(3, list.getAdapter().getItemCount());

        ((TabLayout) gallery.findViewById(R.id.tab_layout)).getTabAt(1).select();
        list = list(gallery);
        assertEquals(2, list.getChildCount());
        assertEquals("A", text(list, 0, R.id.textAlbum));
        assertEquals("2", text(list, 0, R.id.textSizee));
        assertEquals("B", text(list, 1, R.id.textAlbum));
        assertEquals("1", text(list, 1, R.id.textSizee));

        // Tapping album A shows its two pictures; back returns to the album list instead of
        // closing Gallery.
        list.getChildAt(0).performClick();
        list = list(gallery);
        assertEquals(2, list.getChildCount());
        gallery.onBackPressed();
        assertEquals("A", text(list(gallery), 0, R.id.textAlbum));
        list(gallery).getChildAt(0).performClick();
        // The first picture in A is 2.jpg, the later insert, so pictures inside an album come
        // newest first.
        list(gallery).getChildAt(0).findViewById(R.id.imageView).performClick();

        assertTrue(gallery.isFinishing());
        Intent chosen = shadowOf(gallery).getResultIntent();
        assertEquals(3, shadowOf(gallery).getResultCode());
        assertEquals("/sdcard/A/2.jpg", chosen.getStringExtra("GalleryPic"));
        // The path goes back to AddContact and is saved as the contact's CPic.
        shadowOf(add).receiveResult(galleryRequest, 3, chosen);
        ((TextView) add.findViewById(R.id.Cname)).setText("Ann");
        ((TextView) add.findViewById(R.id.Cnum)).setText("5550101");
        App.click(add, "Save");
        assertEquals("/sdcard/A/2.jpg", App.rows().get(0).getAsString("CPic"));
    }

    @Test
    public void allPicturesNewestFirstAndBackLeavesTopLevel() {
        picture("/sdcard/A/1.jpg", "A");
        picture("/sdcard/B/2.jpg", "B");
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        // B/2.jpg was inserted last and comes first in the all-pictures tab.
        list(gallery).getChildAt(0).performClick();
        list(gallery).getChildAt(0).findViewById(R.id.imageView).performClick();
        assertEquals("/sdcard/B/2.jpg", shadowOf(gallery).getResultIntent().getStringExtra("GalleryPic"));

        gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        ((TabLayout) gallery.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Back pressed on the album list, with no album open, closes Gallery.
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void noPicturesGivesEmptyLists() {
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        assertEquals(0, list(gallery).getAdapter().getItemCount());
        ((TabLayout) gallery.findViewById(R.id.tab_layout)).getTabAt(1).select();
        assertEquals(0, list(gallery).getAdapter().getItemCount());
    }

    @Test
    public void grantedStoragePermissionClicksThePictureAgain() {
        AddContact add = Robolectric.buildActivity(AddContact.class).setup().get();
        add.findViewById(R.id.Cpic).performClick();
        assertEquals(STORAGE, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission the tap only requests it; App.opened skips the permission dialog,
        // so nothing else has opened.
        assertNull(App.opened(add));
        // Granting makes the screen repeat the click, which now opens Gallery.
        answer(add, STORAGE, PackageManager.PERMISSION_GRANTED);
        assertEquals(Gallery.class.getName(), App.opened(add).getComponent().getClassName());
    }

    @Test
    public void deniedForGoodOpensAppSettingsElseNothing() {
        AddContact add = Robolectric.buildActivity(AddContact.class).setup().get();
        add.findViewById(R.id.Cpic).performClick();
        shadowOf(add.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // While a rationale can still be shown, a denial opens nothing.
        answer(add, STORAGE, PackageManager.PERMISSION_DENIED);
        assertNull(App.opened(add));

        shadowOf(add.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        // With no rationale left, a denial shows the toast and opens this app's details in the
        // system settings.
        answer(add, STORAGE, PackageManager.PERMISSION_DENIED);
        assertEquals("First Accept Permissions.", ShadowToast.getTextOfLatestToast());
        Intent details = App.opened(add);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.dallalix.fakecall", details.getDataString());
    }

    @Test
    public void callLogSwitchWaitsForItsPermissionAndSettingsPictureIsSaved() {
        int cid = App.add("Ann", "5550101");
        Settings settings = Robolectric.buildActivity(Settings.class, new Intent().putExtra("CId", cid)).setup().get();
        Switch log = settings.findViewById(R.id.logSwitch);
        // Settings asks for WRITE_CALL_LOG as it starts, and its switch stays off until the
        // permission is granted.
        assertEquals(Manifest.permission.WRITE_CALL_LOG, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(log.isChecked());
        answer(settings, Manifest.permission.WRITE_CALL_LOG, PackageManager.PERMISSION_GRANTED);
        assertTrue(log.isChecked());

        settings.findViewById(R.id.cImgId).performClick();
        answer(settings, STORAGE, PackageManager.PERMISSION_GRANTED);
        Intent gallery = App.opened(settings);
        assertEquals(Gallery.class.getName(), gallery.getComponent().getClassName());
        // The Gallery result goes back with code 3; Save then stores CLog 1 and the chosen path.
        shadowOf(settings).receiveResult(gallery, 3, new Intent().putExtra("GalleryPic", "/sdcard/A/1.jpg"));
        App.click(settings, "Save");
        assertEquals(1, (int) App.rows().get(0).getAsInteger("CLog"));
        assertEquals("/sdcard/A/1.jpg", App.rows().get(0).getAsString("CPic"));
    }
}
