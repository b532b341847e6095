/*
 * Drives the Schedule activity through Robolectric: the helper builds a fresh activity for a
 * contact id, picks a delay entry and a repeat entry in its two spinners, and clicks save. The
 * tests then read the application's shadow AlarmManager and the latest toast. They expect one
 * RTC_WAKEUP alarm whose PendingIntent opens FakeCall carrying the contact id, the repeat count
 * and the delay in seconds, and no alarm for the first delay entry.
 */
package com.dallalix.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Job 9: scheduling a call. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Reads the application's AlarmManager, so alarms set by every Schedule built in one test show
     * up together.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static Schedule schedule(int cid, int delay, int repeat) {
        Schedule schedule = Robolectric.buildActivity(Schedule.class, new Intent().putExtra("CId", cid)).setup().get();
        ((Spinner) schedule.findViewById(R.id.schSP)).setSelection(delay);
        ((Spinner) schedule.findViewById(R.id.repSP)).setSelection(repeat);
        // Runs queued main-looper work so selection callbacks from setSelection have run before
        // save reads the spinners.
        shadowOf(Looper.getMainLooper()).idle();
        schedule.findViewById(R.id.saveID).performClick();
        return schedule;
    }

    @Test
    public void saveSetsOneAlarmThatOpensTheCall() {
        long now = System.currentTimeMillis();
        schedule(4, 2, 1);
        Schedule schedule = schedule(7, 1, 2);

        assertTrue(schedule.isFinishing());
        assertEquals("You will receive a call in 10 Seconds!", ShadowToast.getTextOfLatestToast());
        // The save for contact 4 must have been replaced by the one for contact 7, not added
        // beside it.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Delay entry 1 is 10 seconds; the one-second tolerance covers the time between reading
        // now and the save.
        assertEquals(now + 10_000, alarm.getTriggerAtMs(), 1_000);
        Intent call = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(FakeCall.class.getName(), call.getComponent().getClassName());
        assertEquals(7, call.getIntExtra("CId", 0));
        // Repeat entry 2 maps to repeats[1], which is 3.
        assertEquals(3, call.getIntExtra("Rep", 0));
        assertEquals(10, call.getIntExtra("TimeInt", 0));
    }

    @Test
    public void everyEntryMapsInTheArraysOrder() {
        int[] seconds = {10, 30, 60, 300, 900, 1800, 3600};
        String[] said = {"10 Seconds!", "30 Seconds!", "1 Minute!", "5 Minutes!", "15 Minutes!", "30 Minutes!", "1 Hour!"};
        int[] repeats = {2, 3, 5, 10, 20, 30, 50};
        // Spinner position i+1 maps to index i of each array; for example, position 4 gives 300
        // seconds, "5 Minutes!" and 10 repeats.
        for (int i = 0; i < seconds.length; i++) {
            schedule(1, i + 1, i + 1);
            // This works only if each save replaces the earlier alarm; otherwise the 10-second
            // alarm from the first pass would stay the next one.
            Intent call = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
            assertEquals(seconds[i], call.getIntExtra("TimeInt", 0));
            assertEquals(repeats[i], call.getIntExtra("Rep", -1));
            assertEquals("You will receive a call in " + said[i], ShadowToast.getTextOfLatestToast());
        }
        schedule(1, 1, 0);
        // The -1 default tells a missing extra apart from an explicit 0 for repeat entry 0.
        assertEquals(0, shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("Rep", -1));
    }

    @Test
    public void firstDelayEntrySchedulesNothing() {
        Schedule schedule = schedule(1, 0, 3);
        // The activity stays open after save.
        assertFalse(schedule.isFinishing());
        assertEquals(0, alarms().getScheduledAlarms().size());
    }
}
