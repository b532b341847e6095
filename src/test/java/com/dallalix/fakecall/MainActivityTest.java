/*
 * Finds the launcher activity from the package manager's launch intent, not from a class name,
 * starts it with that intent, and checks that it lists both stored contacts by name in the order
 * they were added.
 */
package com.dallalix.fakecall;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityListingEveryContact() throws Exception {
        App.add("Ann", "5550101");
        App.add("Bob", "5550102");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dallalix.fakecall");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

        RecyclerView list = main.findViewById(R.id.RecyclerViewID);
        assertEquals(2, list.getChildCount());
        assertEquals("Ann", ((TextView) list.getChildAt(0).findViewById(R.id.MsgName)).getText().toString());
        assertEquals("Bob", ((TextView) list.getChildAt(1).findViewById(R.id.MsgName)).getText().toString());
    }
}
