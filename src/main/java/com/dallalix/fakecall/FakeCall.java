/*
 * Full-screen incoming-call screen for one stored contact. onCreate loads the contact named by the
 * CId extra from CTables and shows its picture, name and number. It also loops the contact's
 * ringtone and starts vibrating. The user drags the answer button. Dropping it on callOn stops
 * sound and vibration and opens FakeCallOn with the same extras. Dropping it on callOff stops the
 * sound, schedules a repeat through repCall and may add a missed-call entry. Anywhere else, the
 * button springs back.
 */
package com.dallalix.fakecall;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.CallLog;
import android.support.animation.DynamicAnimation;
import android.support.animation.SpringAnimation;
import android.support.animation.SpringForce;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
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

public class FakeCall extends AppCompatActivity {

    ImageView answer;
    ImageView callOn;
    ImageView callOff;
    private GestureDetector gestureDetector;
    /**
     * Cid, Rep and TimeInt come from the launching intent and stay 0 when absent. A TimeInt of 0
     * turns off repeats in repCall.
     */
    private int Cid = 0;
    private int TimeInt = 0;
    private int Rep = 0;
    /**
     * Call-log flag read from the contact row; 1 enables the missed-call entry on decline.
     */
    private int Clog = 0;
    MediaPlayer mediaPlayer = new MediaPlayer();

    private Vibrator vibrator;


    /**
     * Contact number, kept for the call-log entry.
     */
    private String cnum = "";


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_call);

        ImageView imageView = findViewById(R.id.imageView);
        ImageView img = findViewById(R.id.imgID);
        TextView name = findViewById(R.id.nameID);
        TextView num = findViewById(R.id.numID);
        answer = findViewById(R.id.Answer);
        callOn = findViewById(R.id.onID);
        callOff = findViewById(R.id.offID);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Without extras no contact is loaded and no ringing or vibration starts; only the arrow
        // animation and the drag handling are set up.
        if (getIntent().getExtras() != null) {
            Cid = getIntent().getIntExtra("CId", 0);
            Rep = getIntent().getIntExtra("Rep", 0);
            TimeInt = getIntent().getIntExtra("TimeInt", 0);

            String voice = "";
            SQLiteDatabase mydatabase = openOrCreateDatabase("FakeCallDB.db", Context.MODE_PRIVATE, null);
            // Columns are read by position from Select *, so this depends on the CTables column
            // order: 1 name, 2 number, 3 picture, 4 voice, 6 log flag.
            Cursor resultSet = mydatabase.rawQuery("Select * from CTables where CId=" + Cid, null);
            String Cname = "";
            String Cpic = "";
            // When no row matches, the empty defaults are shown.
            if (resultSet.moveToFirst()) {
                Cname = resultSet.getString(1);
                cnum = resultSet.getString(2);
                Cpic = resultSet.getString(3);
                voice = resultSet.getString(4);
                Clog = resultSet.getInt(6);
            }
            resultSet.close();
            mydatabase.close();


            Glide.with(FakeCall.this)
                    .load(Cpic)
                    .apply(RequestOptions.circleCropTransform()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true))
                    .into(img);
            name.setText(Cname);
            num.setText(cnum);

            if ((!mediaPlayer.isPlaying())) {
                // The voice column may be null; then no ringtone plays, though vibration still
                // runs.
                if (voice != null) {
                    try {
                        // The field's initial player is released and replaced by one that loops,
                        // so the ringtone repeats until stopPlay.
                        mediaPlayer.release();
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setLooping(true);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(FakeCall.this, Uri.parse(voice));
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (IOException e2) {
                        Toast.makeText(this, "Ero", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Timings alternate between off and on in milliseconds: wait 0, vibrate 1000, pause
            // 1500, and so on. That gives four 1-second buzzes over 10 seconds per pass.
            long[] mVibratePattern = new long[]{0, 1000, 1500, 1000, 1500, 1000, 1500, 1000, 1500};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat -1 plays the waveform once on API 26 and later.
                vibrator.vibrate(VibrationEffect.createWaveform(mVibratePattern, -1));
            } else {
                // Repeat index 0 loops the pattern from its start until vibrator.cancel.
                vibrator.vibrate(mVibratePattern, 0);
            }

        }

        Glide.with(FakeCall.this)
                .load(R.drawable.arrows)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true))
                .into(imageView);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final SpringAnimation springAnim;
        final SpringAnimation springAnimX;
        // The springs pull the answer button's translation back to 0, its laid-out position, when
        // it is released away from both targets.
        springAnim = new SpringAnimation(answer, DynamicAnimation.TRANSLATION_Y, 0f);
        springAnimX = new SpringAnimation(answer, DynamicAnimation.TRANSLATION_X, 0f);
        springAnim.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY);
        springAnimX.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY);
        springAnim.getSpring().setStiffness(SpringForce.STIFFNESS_LOW);
        springAnimX.getSpring().setStiffness(SpringForce.STIFFNESS_LOW);

        gestureDetector = new GestureDetector(this, new YourGestureListener());
        // Drag the answer button onto the accept or decline target; otherwise it springs back.
        answer.setOnTouchListener(new View.OnTouchListener() {
            private float initialX, initialY;
            private float initialTouchX, initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The release of a quick tap is consumed here through onSingleTapUp, so it
                // triggers neither a target nor the springs.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Start positions of the view and of the finger; MOVE offsets the view by
                        // how far the finger has travelled.
                        initialX = answer.getX();
                        initialY = answer.getY();
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Overlap of the hit rectangles, not the touch point, decides the target.
                        // callOn is tested first, so a drop touching both targets answers the
                        // call.
                        if (isCollisionDetected(answer, callOn)) {
                            stopPlay();
                            vibrator.cancel();
                            Intent intent = new Intent(FakeCall.this, FakeCallOn.class);
                            intent.putExtra("CId", Cid);
                            intent.putExtra("Rep", Rep);
                            intent.putExtra("TimeInt", TimeInt);
                            startActivity(intent);
                            finish();
                        } else if (isCollisionDetected(answer, callOff)) {
                            stopPlay();
                            // repCall runs only on decline; answering passes Rep and TimeInt on to
                            // FakeCallOn instead.
                            repCall();
                            if (Clog == 1) {
                                insertPlaceholderCall(cnum);
                            }
                            finish();
                        } else {
                            springAnim.start();
                            springAnimX.start();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The finger's delta is truncated to whole pixels; for example, start x
                        // 100 and a touch moving from 50 to 82.7 give x 132.
                        float finalx = initialX + (int) (event.getRawX() - initialTouchX);
                        float finaly = initialY + (int) (event.getRawY() - initialTouchY);
                        answer.setX(finalx);
                        answer.setY(finaly);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Reports every single tap as handled.
     */
    private class YourGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }


    /**
     * True when the two views' hit rectangles, both in their parent's coordinates, overlap; false
     * if either view is null.
     */
    public static boolean isCollisionDetected(View view1, View view2) {
        if (view1 != null && view2 != null) {
            Rect firstViewRect = new Rect();
            view1.getHitRect(firstViewRect);
            Rect secondViewRect = new Rect();
            view2.getHitRect(secondViewRect);
            return Rect.intersects(firstViewRect, secondViewRect);
        } else {
            return false;
        }
    }


    /**
     * The field is set to null after release, so a second call does nothing.
     */
    private void stopPlay() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Back is ignored, so the back key cannot dismiss the call screen.
     */
    @Override
    public void onBackPressed() {

    }


    /**
     * Adds a missed call from number to the system call log, dated now with zero duration. It
     * returns without writing when WRITE_CALL_LOG is not granted.
     */
    public void insertPlaceholderCall(String number) {
        ContentResolver contentResolver = getContentResolver();
        ContentValues values = new ContentValues();

        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, 0);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        values.put(CallLog.Calls.NEW, true);
        values.put(CallLog.Calls.CACHED_NAME, "");
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    // Schedules the same fake call again after TimeInt seconds while repeats remain.
    private void repCall() {
        if (TimeInt != 0) {
            // Rep counts the remaining rings including this one. With TimeInt 30 and Rep 3, one
            // decline schedules a call with Rep 2 thirty seconds later, and that call's decline
            // schedules one with Rep 1, which does not schedule again.
            if (Rep > 1) {
                Rep = Rep - 1;
                Calendar c = Calendar.getInstance();
                c.add(Calendar.SECOND, TimeInt);
                Date date = c.getTime();
                Intent myIntent = new Intent(getApplicationContext(), FakeCall.class);
                myIntent.putExtra("CId", Cid);
                myIntent.putExtra("Rep", Rep);
                myIntent.putExtra("TimeInt", TimeInt);
                // A fixed request code with FLAG_UPDATE_CURRENT means a new schedule replaces the
                // pending alarm and its extras rather than adding a second alarm.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 234324243, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                // RTC_WAKEUP fires at wall-clock time and wakes the device.
                alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops vibration and sound however the screen is destroyed.
        vibrator.cancel();
        stopPlay();
    }
}
