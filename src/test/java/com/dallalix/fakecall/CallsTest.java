/*
 * Tests the incoming-call screen FakeCall, the answered-call screen FakeCallOn and the outgoing
 * screen FakeCallDail under Robolectric, driving them with touch events, clicks and a controlled
 * main looper and clock. Before each test, phone() registers a TableProvider under the call-log
 * authority, grants WRITE_CALL_LOG, makes four one-second sounds known to the shadow media player
 * and adds one contact, whose CId call() then puts into every intent. Outcomes are read back from
 * the shadow media players, vibrator and alarm manager, and from the call log through callLog().
 */
package com.dallalix.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Jobs 10, 11 and 12: the incoming, in-call and outgoing screens. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * The contact's ringtone and voice as resource URIs; App.sounds in phone() gives the shadow
     * media player media info for them, so players built on them can prepare and play.
     */
    private static final String RING = App.RES + "2131623940", VOICE = App.RES + "2131623939";
    /**
     * CId of the contact added in phone(); JUnit builds a new instance for each test, so each test
     * sees the row it added.
     */
    private int cid;

    @Before
    public void phone() {
        // The call screens write to CallLog.AUTHORITY; with a TableProvider registered there,
        // callLog() can read back whatever they logged.
        Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
        // With the permission granted, the screens take their logging path; the decline test later
        // denies it to show that no row is written.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        // Ring, voice and two further sounds; the outgoing test expects the last of these to be
        // the second sound it plays.
        App.sounds(RING, VOICE, App.RES + "2131623937", App.RES + "2131623936");
        cid = App.add("Ann", "5550101", RING, VOICE);
    }

    /**
     * Rep is the number of calls still to come and TimeInt the gap in seconds; for example,
     * declining with Rep 3 and TimeInt 30 schedules FakeCall again with Rep 2 about 30 000 ms
     * later.
     */
    private Intent call(int rep, int timeInt) {
        return new Intent().putExtra("CId", cid).putExtra("Rep", rep).putExtra("TimeInt", timeInt);
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task due by then, such as
        // the spring-back of Answer or the timed switch between dial sounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Drags Answer by (dx, dy) and lets it go. */
    private static View drag(FakeCall call, float dx, float dy) {
        // Down, move and up all start from (100, 100), half a second apart, so the release lands
        // at the offset; drag(call, 0, 0) presses and lets go without moving.
        View answer = call.findViewById(R.id.Answer);
        long t = SystemClock.uptimeMillis();
        answer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        answer.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        answer.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        return answer;
    }

    private static void dragOnto(FakeCall call, int target) {
        View answer = call.findViewById(R.id.Answer), onto = call.findViewById(target);
        // The offset is the target's position minus Answer's, so the release lands where onID
        // (answer) or offID (decline) sits.
        drag(call, onto.getX() - answer.getX(), onto.getY() - answer.getY());
    }

    private static Vibrator vibrator() {
        return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /** The call log's entries as "type number duration". */
    private static String callLog() {
        // No selection or sort order, so rows come back in the provider's order; a declined call
        // gives MISSED_TYPE followed by " 5550101 0;".
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.TYPE, CallLog.Calls.NUMBER, CallLog.Calls.DURATION}, null, null, null);
        StringBuilder log = new StringBuilder();
        while (c.moveToNext()) {
            log.append(c.getInt(0)).append(' ').append(c.getString(1)).append(' ').append(c.getInt(2)).append(';');
        }
        c.close();
        return log.toString();
    }

    private static void assertNextCall(int rep, long inMillis) {
        // getNextScheduledAlarm takes the alarm off the shadow's list, so a later
        // getScheduledAlarms() no longer counts it.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        // The screen reads the clock a little before this line does, hence the one-second
        // tolerance.
        assertEquals(System.currentTimeMillis() + inMillis, alarm.triggerAtTime, 1_000);
        Intent next = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(FakeCall.class.getName(), next.getComponent().getClassName());
        assertEquals(rep, next.getIntExtra("Rep", 0));
    }

    @Test
    public void incomingCallRingsAndAnswerOpensTheCall() throws Exception {
        FakeCall call = Robolectric.buildActivity(FakeCall.class, call(3, 30)).setup().get();
        assertEquals("Ann", ((TextView) call.findViewById(R.id.nameID)).getText().toString());
        assertEquals("5550101", ((TextView) call.findViewById(R.id.numID)).getText().toString());
        assertTrue(call.mediaPlayer.isPlaying());
        assertTrue(call.mediaPlayer.isLooping());
        assertTrue(shadowOf(vibrator()).isVibrating());

        // Letting go in place and pressing back both leave the ringing screen open.
        drag(call, 0, 0);
        call.onBackPressed();
        assertFalse(call.isFinishing());
        // Answering releases the ringing player, cancels the vibration, finishes this screen and
        // passes Rep and TimeInt on to FakeCallOn unchanged.
        dragOnto(call, R.id.onID);
        assertNull(call.mediaPlayer);
        assertTrue(shadowOf(vibrator()).isCancelled());
        assertTrue(call.isFinishing());
        Intent on = shadowOf(call).getNextStartedActivity();
        assertEquals(FakeCallOn.class.getName(), on.getComponent().getClassName());
        assertEquals(3, on.getIntExtra("Rep", 0));
        assertEquals(30, on.getIntExtra("TimeInt", 0));
    }

    @Test
    public void releasedElsewhereAnswerSpringsBack() {
        FakeCall call = Robolectric.buildActivity(FakeCall.class, call(1, 0)).setup().get();
        // Released away from both targets, Answer keeps its -80 offset until idle(5_000) lets it
        // animate back to 0.
        View answer = drag(call, 0, -80);
        assertEquals(-80, answer.getTranslationY(), 1);
        idle(5_000);
        assertEquals(0, answer.getTranslationY(), 1);
        assertFalse(call.isFinishing());
    }

    @Test
    public void declineLogsAMissedCallAndRingsAgainWhileRepeatsRemain() {
        dragOnto(Robolectric.buildActivity(FakeCall.class, call(3, 30)).setup().get(), R.id.offID);
        assertEquals(CallLog.Calls.MISSED_TYPE + " 5550101 0;", callLog());
        assertNextCall(2, 30_000);
        // With the permission now denied and Rep 1 as the last call, declining writes no row and
        // schedules nothing, so the log keeps only the first entry.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CALL_LOG);
        FakeCall last = Robolectric.buildActivity(FakeCall.class, call(1, 30)).setup().get();
        dragOnto(last, R.id.offID);
        assertTrue(last.isFinishing());
        assertEquals(0, shadowOf(alarms()).getScheduledAlarms().size());
        assertEquals(CallLog.Calls.MISSED_TYPE + " 5550101 0;", callLog());
    }

    @Test
    public void inCallPlaysTheVoiceCountsAndLogsItsDuration() throws Exception {
        FakeCallOn on = Robolectric.buildActivity(FakeCallOn.class, call(3, 30)).create().start().resume().get();
        MediaPlayer voice = App.player(on);
        assertTrue(voice.isPlaying());
        assertTrue(voice.isLooping());
        // The clock jumps 125 s and up to 20 queued tasks run so the timer catches up; 125 s reads
        // "02:05".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(125));
        for (int task = 0; task < 20; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("02:05", ((TextView) on.findViewById(R.id.timeID)).getText().toString());

        View volume = on.findViewById(R.id.volumeID);
        // The volume button replaces the player with a new one on STREAM_MUSIC and sets the
        // button's background.
        volume.performClick();
        assertTrue(volume.getBackground() != null);
        assertNotSame(voice, App.player(on));
        assertTrue(App.player(on).isPlaying());
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(App.player(on)).getTheAudioStreamType());

        // Ending releases the player, sets result code 9, logs an incoming call lasting 125 s and
        // schedules the next call with Rep 2 in 30 s.
        App.click(on, "End call");
        assertNull(App.player(on));
        assertEquals(9, shadowOf(on).getResultCode());
        assertEquals(CallLog.Calls.INCOMING_TYPE + " 5550101 125;", callLog());
        assertNextCall(2, 30_000);
    }

    @Test
    public void aVoiceThatWillNotLoadOrAMissingContactLeavesTheCallSilent() throws Exception {
        FakeCallOn on = Robolectric.buildActivity(FakeCallOn.class, call(3, 30)).create().start().resume().get();
        // The IOException is registered after the screen has started, so only the player built
        // when volume is tapped fails: the field stays null and the toast shows.
        ShadowMediaPlayer.addException(DataSource.toDataSource(on, Uri.parse(VOICE)), new IOException());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        on.findViewById(R.id.volumeID).performClick();
        assertNull(App.player(on));
        assertEquals("Ero", ShadowToast.getTextOfLatestToast());
        // CId one past the only row names no contact, and the name field stays empty.
        on = Robolectric.buildActivity(FakeCallOn.class, new Intent().putExtra("CId", cid + 1)).create().get();
        assertEquals("", ((TextView) on.findViewById(R.id.nameID)).getText().toString());
    }

    @Test
    public void closingACallScreenAnyOtherWayStopsItsSound() throws Exception {
        // A FakeCall with no extras can be set up and destroyed without an exception.
        Robolectric.buildActivity(FakeCall.class).setup().destroy();
        FakeCall call = Robolectric.buildActivity(FakeCall.class, call(3, 30)).setup().destroy().get();
        assertNull(call.mediaPlayer);
        assertTrue(shadowOf(vibrator()).isCancelled());
        FakeCallDail dial = Robolectric.buildActivity(FakeCallDail.class, call(0, 0)).setup().destroy().get();
        assertNull(App.player(dial));
        // After the outgoing screen is destroyed, its timed steps log nothing even once their
        // delay has passed.
        idle(5_000);
        assertEquals("", callLog());
        FakeCallOn on = Robolectric.buildActivity(FakeCallOn.class, call(3, 30)).create().start().resume()
                .pause().stop().destroy().get();
        assertNull(App.player(on));
        // The in-call timer does not run once the screen is destroyed, so timeID keeps its empty
        // text.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        for (int task = 0; task < 20; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("", ((TextView) on.findViewById(R.id.timeID)).getText().toString());
    }

    @Test
    public void outgoingCallDialsFourTimesThenTheSecondSoundThenEnds() throws Exception {
        FakeCallDail dial = Robolectric.buildActivity(FakeCallDail.class, call(0, 0)).setup().get();
        assertEquals("Ann", ((TextView) dial.findViewById(R.id.nameID)).getText().toString());
        MediaPlayer dialing = App.player(dial);
        // With each sound one second long, the dial sound still plays at 3 s and has been replaced
        // by a new player at 4 s, which fits four one-second rounds.
        idle(3_000);
        assertTrue(dialing.isPlaying());
        idle(1_000);
        assertNotSame(dialing, App.player(dial));
        assertTrue(App.player(dial).isPlaying());
        assertEquals(DataSource.toDataSource(dial, Uri.parse(App.RES + "2131623936")), shadowOf(App.player(dial)).getDataSource());
        // Once the second sound starts, the time text turns red, yet nothing is logged until the
        // screen ends a second later with result 9.
        assertEquals(Color.parseColor("#FFD32F2F"), ((TextView) dial.findViewById(R.id.timeID)).getCurrentTextColor());
        assertEquals("", callLog());
        idle(1_000);
        assertTrue(dial.isFinishing());
        assertEquals(9, shadowOf(dial).getResultCode());
        assertEquals(CallLog.Calls.OUTGOING_TYPE + " 5550101 0;", callLog());
    }

    @Test
    public void endCallStopsTheDialingAtOnce() throws Exception {
        FakeCallDail dial = Robolectric.buildActivity(FakeCallDail.class, call(0, 0)).setup().get();
        // End call stops at once, without waiting for the timed steps: the player is released, the
        // screen finishes and an outgoing call of 0 s is logged.
        dial.findViewById(R.id.endCall).performClick();
        assertNull(App.player(dial));
        assertTrue(dial.isFinishing());
        assertEquals(CallLog.Calls.OUTGOING_TYPE + " 5550101 0;", callLog());
    }
}
