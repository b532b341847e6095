/*
 * Shows the in-call screen of a fake call and runs it until the user hangs up. It reads the
 * caller's name, number, photo and voice for the CId extra from the CTables table in the local
 * database. It loops the voice through a MediaPlayer and ticks an elapsed-time label through a
 * Handler runnable. The volume button switches between earpiece and speaker by rebuilding the
 * player at the same position. Hanging up stops the voice and timer, may write an incoming
 * call-log entry with the shown duration, and may set an alarm that opens FakeCall again with one
 * fewer repeat left.
 */
package com.dallalix.fakecall;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class FakeCallOn extends AppCompatActivity {

    private TextView timeText;
    private long nextVolumeClick;
    private Handler handler;
    /**
     * MillisecondTime is the time since StartTime. TimeBuff is never changed here, so UpdateTime
     * equals MillisecondTime.
     */
    long StartTime = 0, TimeBuff = 0, MillisecondTime = 0, UpdateTime = 0;
    private MediaPlayer mediaPlayer;
    private String callVoice;
    private ImageView Vol;
    /**
     * Cid is the CTables row id and TimeInt the seconds between repeats. Rep is the calls left,
     * counting this one. Clog set to 1 asks for a call-log entry at hang-up.
     */
    private int Cid = 0, TimeInt = 0, Rep = 0, Clog = 0;
    private String cnum = "";
    /**
     * The runnable writes these fields and insertPlaceholderCall reads them, so the logged
     * duration is the last time shown on screen.
     */
    private int seconds = 0, minutes;
    private int voicePosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_call_on);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        timeText = findViewById(R.id.timeID);
        ImageView imgView = findViewById(R.id.imgID);
        TextView name = findViewById(R.id.nameID);
        TextView num = findViewById(R.id.numID);
        Vol = findViewById(R.id.volumeID);
        // The volume button accepts a click only after nextVolumeClick. Each accepted click moves
        // nextVolumeClick 2000 ms ahead, so rapid taps are ignored.
        nextVolumeClick = SystemClock.uptimeMillis();
        Vol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nextVolumeClick < SystemClock.uptimeMillis()) {
                    // A background marks speaker mode. VoicePlay reads it to choose STREAM_MUSIC
                    // over STREAM_VOICE_CALL, so it is set before the player is rebuilt.
                    if (Vol.getBackground() == null) {
                        Vol.setBackgroundResource(R.drawable.round);
                    } else {
                        Vol.setBackgroundResource(0);
                    }
                    if (mediaPlayer != null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The position is saved before stopPlay releases the player. After
                                // VoicePlay rebuilds it on the new stream, seeking back resumes
                                // the voice where it was.
                                voicePosition = mediaPlayer.getCurrentPosition();
                                stopPlay();
                                VoicePlay();
                                // VoicePlay leaves mediaPlayer null when the voice fails to load.
                                if (mediaPlayer != null) {
                                    mediaPlayer.seekTo(voicePosition);
                                }
                            }
                        });
                    }
                    nextVolumeClick = SystemClock.uptimeMillis() + 2000;
                }
            }
        });

        // Without extras no row is read and no voice plays, but the timer below still runs.
        if (getIntent().getExtras() != null) {
            Cid = getIntent().getIntExtra("CId", 0);
            Rep = getIntent().getIntExtra("Rep", 0);
            TimeInt = getIntent().getIntExtra("TimeInt", 0);

            // The columns read are 1 name, 2 number, 3 photo, 5 voice URI and 6 the call-log flag.
            // With no row for CId (the contact was deleted after its call was set) the screen
            // stays blank and silent.
            SQLiteDatabase myDb = openOrCreateDatabase("FakeCallDB.db", Context.MODE_PRIVATE, null);
            Cursor res = myDb.rawQuery("Select * from CTables where CId=" + Cid, null);
            String cname = "";
            String cpho = "";
            if (res.moveToFirst()) {
                cname = res.getString(1);
                cnum = res.getString(2);
                cpho = res.getString(3);
                callVoice = res.getString(5);
                Clog = res.getInt(6);
            }
            res.close();
            myDb.close();

            // Caching is off, so a new photo saved at the same path is loaded fresh each time.
            RequestOptions requestOptions = RequestOptions.circleCropTransform().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
            Glide.with(this).load(cpho).apply(requestOptions).into(imgView);

            name.setText(cname);
            num.setText(cnum);
            VoicePlay();

        }
        handler = new Handler();
        // StartTime is taken at creation, so the label starts at 00:00.
        StartTime = SystemClock.uptimeMillis();
        handler.postDelayed(runnable, 0);
    }

    /**
     * Does nothing while a player exists or no voice is set, so stopPlay must null mediaPlayer
     * before a new one can be built. Looping keeps the voice going until hang-up. A voice that
     * fails to load leaves no player.
     */
    private void VoicePlay() {
        if (mediaPlayer == null && callVoice != null) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setLooping(true);
                if (Vol.getBackground() == null) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                mediaPlayer.setDataSource(this, Uri.parse(callVoice));
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException ee) {
                Toast.makeText(this, "Ero", Toast.LENGTH_SHORT).show();
                stopPlay();
            }
        }
    }

    private Runnable runnable = new Runnable() {
        @SuppressLint({"SetTextI18n", "DefaultLocale"})
        public void run() {
            MillisecondTime = SystemClock.uptimeMillis() - StartTime;
            UpdateTime = TimeBuff + MillisecondTime;
            // For example, an UpdateTime of 125300 ms gives 125 seconds, then minutes 2 and
            // seconds 5, shown as "02:05".
            seconds = (int) (UpdateTime / 1000);
            minutes = (seconds / 60);
            seconds = seconds % 60;

            timeText.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));

            // The runnable posts itself again with no delay, so it runs on every pass of the main
            // thread's queue until removeCallbacks is called.
            handler.postDelayed(this, 0);
        }
    };

    public void endCall(View endBtn) {
        // The player and timer stop first, so minutes and seconds are frozen before
        // insertPlaceholderCall reads them.
        stopPlay();
        handler.removeCallbacks(runnable);
        if (Clog == 1) {
            insertPlaceholderCall(cnum);
        }
        repCall();
        // The calling screen receives result code 9.
        setResult(9, new Intent());
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup is repeated here because the activity can be destroyed without endCall. Both
        // calls do nothing if they already ran.
        stopPlay();
        handler.removeCallbacks(runnable);
    }

    /**
     * The back key is ignored, so only the end-call button closes the screen.
     */
    @Override
    public void onBackPressed() {
    }

    private void stopPlay() {
        if (mediaPlayer != null) {
            // stop is called only while playing. release and setting the field to null always
            // follow, so VoicePlay can build a new player.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void insertPlaceholderCall(String number) {
        // Without WRITE_CALL_LOG permission the entry is skipped silently.
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A label of 02:05 gives 2 * 60 + 5 = 125 seconds.
        int dur = (minutes * 60) + seconds;
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, dur);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        // NEW set to true shows the entry as unseen, like a real incoming call.
        values.put(CallLog.Calls.NEW, true);
        values.put(CallLog.Calls.CACHED_NAME, "");
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
        getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    private void repCall() {
        // Rep counts calls left, including this one. With Rep 3 and TimeInt 30, Rep becomes 2 and
        // FakeCall opens 30 s later with Rep 2. That call schedules one more with Rep 1, which
        // schedules none. A TimeInt of 0 never repeats.
        if (TimeInt != 0 && Rep > 1) {

            Rep--;
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, TimeInt);
            Date alarmDate = cal.getTime();

            Intent intent1 = new Intent(getApplicationContext(), FakeCall.class);
            intent1.putExtra("CId", Cid);
            intent1.putExtra("Rep", Rep);
            intent1.putExtra("TimeInt", TimeInt);
            // The request code and target never change. With FLAG_UPDATE_CURRENT, each scheduling
            // reuses one PendingIntent with updated extras, and set replaces its earlier alarm.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 234324243, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmDate.getTime(), pendingIntent);


        }
    }
}
