/*
 * Tests the contact list: adding through AddContact from MainActivity, rejecting empty input,
 * filling fields from a picked phone contact, deleting through a row's popup menu and opening a
 * contact's screens. Rows are written and read through App's helpers on the CTables table, which
 * the screens under test share. Screens are chained by hand: the intent one screen started is
 * taken from its shadow, started with App.start, and any result is fed back with receiveResult.
 * nameAt and listed idle the main looper first so the RecyclerView has bound its rows.
 */
package com.dallalix.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3, 6 and 7: add, take from the phone's contacts, delete, open. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Row is a child position among the views laid out, which matches the contact's position while
     * the list is short enough to fit.
     */
    private static String nameAt(MainActivity main, int row) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.RecyclerViewID);
        return ((TextView) list.getChildAt(row).findViewById(R.id.MsgName)).getText().toString();
    }

    private static int listed(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) main.findViewById(R.id.RecyclerViewID)).getChildCount();
    }

    /**
     * Sets both fields, then taps the only view reading "Save"; the screen is returned so its
     * finish state and toast can be checked.
     */
    private static AddContact fill(AddContact add, String name, String number) {
        ((EditText) add.findViewById(R.id.Cname)).setText(name);
        ((EditText) add.findViewById(R.id.Cnum)).setText(number);
        App.click(add, "Save");
        return add;
    }

    @Test
    public void addButtonSavesContactsAndListGainsThem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[][] contacts = {{"Ann", "555 0101"}, {"Bob", "555 0102"}};
        for (int i = 0; i < contacts.length; i++) {
            App.click(main, "Add Contact");
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            // MainActivity opens AddContact with request code 1, and reloads the list when it
            // receives that code as the result.
            assertEquals(1, request.requestCode);
            AddContact add = fill(App.start(AddContact.class, request.intent), contacts[i][0], contacts[i][1]);
            assertTrue(add.isFinishing());
            assertEquals(1, shadowOf(add).getResultCode());
            // Feeding result 1 back is what makes the new name appear at row i.
            shadowOf(main).receiveResult(request.intent, 1, null);
            assertEquals(contacts[i][0], nameAt(main, i));
        }
        ContentValues ann = App.rows().get(0);
        assertEquals("Ann", ann.getAsString("CName"));
        // Saving strips the spaces: "555 0101" is stored as "5550101", together with the default
        // picture and CLog 1.
        assertEquals("5550101", ann.getAsString("Cnum"));
        assertEquals(App.RES + "2131230859", ann.getAsString("CPic"));
        assertEquals(1, (int) ann.getAsInteger("CLog"));
        assertEquals(2, App.rows().size());
    }

    @Test
    public void emptyNameOrNumberStoresNothing() {
        // An empty name and a number of only spaces are both refused: the toast shows and the
        // screen stays open.
        for (String[] entry : new String[][]{{"", "5550101"}, {"Ann", "   "}}) {
            AddContact add = fill(Robolectric.buildActivity(AddContact.class).setup().get(), entry[0], entry[1]);
            assertEquals("Enter Name & Phone No.", ShadowToast.getTextOfLatestToast());
            assertFalse(add.isFinishing());
        }
        assertEquals(0, App.rows().size());
    }

    @Test
    public void addLeftWithoutSavingLeavesListAsItWas() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.click(main, "Add Contact");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The row is written behind the list's back; a canceled result does not reload the list,
        // so it still shows none.
        App.add("Ann", "5550101");
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, listed(main));
    }

    @Test
    public void pickedPhoneContactFillsNameAndNumber() {
        // A TableProvider under the contacts authority holds the phone row whose Uri is returned
        // as the picked contact.
        Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Cy");
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "555 0103");
        Uri picked = RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);

        AddContact add = Robolectric.buildActivity(AddContact.class).setup().get();
        add.findViewById(R.id.addContact).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());
        // The picked Uri comes back with RESULT_OK and fills both fields as stored; here the
        // number keeps its spaces.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals("Cy", ((EditText) add.findViewById(R.id.Cname)).getText().toString());
        assertEquals("555 0103", ((EditText) add.findViewById(R.id.Cnum)).getText().toString());
    }

    @Test
    public void moreMenuDeletesThatContactOnly() {
        App.add("Ann", "5550101");
        int bob = App.add("Bob", "5550102");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.RecyclerViewID);
        list.getChildAt(0).findViewById(R.id.moreM).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 of the first row's popup deletes that contact from both the list and CTables;
        // Bob's row keeps its CId.
        popup.getMenu().performIdentifierAction(popup.getMenu().getItem(0).getItemId(), 0);

        assertEquals(1, listed(main));
        assertEquals("Bob", nameAt(main, 0));
        assertEquals(1, App.rows().size());
        assertEquals(bob, (int) App.rows().get(0).getAsInteger("CId"));
    }

    @Test
    public void tappedRowOpensItsContactAndItsScreens() {
        App.add("Ann", "5550101");
        int bob = App.add("Bob", "5550102");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) main.findViewById(R.id.RecyclerViewID)).getChildAt(1).performClick();
        FakeCallUser user = App.start(FakeCallUser.class, shadowOf(main).getNextStartedActivity());

        user.findViewById(R.id.settingID).performClick();
        assertOpened(user, Settings.class, bob);
        user.findViewById(R.id.ScheduleID).performClick();
        assertOpened(user, Schedule.class, bob);
        // Item 0 of the call popup opens FakeCall and item 1 FakeCallDail, each with Bob's CId.
        for (int item = 0; item < 2; item++) {
            user.findViewById(R.id.callID).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            popup.getMenu().performIdentifierAction(popup.getMenu().getItem(item).getItemId(), 0);
            assertOpened(user, item == 0 ? FakeCall.class : FakeCallDail.class, bob);
        }
    }

    private static void assertOpened(Activity from, Class<?> screen, int cid) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call checks the
        // screen opened after the previous check.
        Intent opened = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertEquals(cid, opened.getIntExtra("CId", 0));
    }
}
