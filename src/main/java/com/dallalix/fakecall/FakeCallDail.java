/*
 * Full-screen outgoing-call screen for one stored contact. onCreate loads the contact named by the
 * CId extra, shows it and starts playSound on the voice-call stream. Player completions drive a
 * counter: the first sound plays four times in all, then the time text turns red and a second
 * sound plays once, then endCall runs. endCall is also reached from the end button. It stops
 * playback, may add an outgoing call-log entry, and finishes with result code 9.
 */
package com.dallalix.fakecall;

import android.Manifest;
import android.content.ContentResolver;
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

public class FakeCallDail extends AppCompatActivity {

    /**
     * Number of completed plays; it chooses the next stage in the completion listener.
     */
    private int cnt = 0;
    private int Clog = 0;
    private String cnum = "";
    private TextView timeText;
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * URI of the sound that playSound loads next; the completion listener swaps in the second
     * sound.
     */
    private String Cvoice = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_call_dail);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Fixed resource URI for the first sound, built from the package name.
        Cvoice = "android.resource://" + this.getPackageName() + "/2131623937";
        timeText = findViewById(R.id.timeID);
        ImageView img = findViewById(R.id.imgID);
        TextView name = findViewById(R.id.nameID);
        TextView num = findViewById(R.id.numID);
        ImageView endCall = findViewById(R.id.endCall);

        endCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                endCall();
            }
        });


        if (getIntent().getExtras() != null) {
            int Cid = getIntent().getIntExtra("CId", 0);
            SQLiteDatabase mydatabase = openOrCreateDatabase("FakeCallDB.db", Context.MODE_PRIVATE, null);
            Cursor resultSet = mydatabase.rawQuery("Select * from CTables where CId=" + Cid, null);
            // Columns are read by position, as in FakeCall: 1 name, 2 number, 3 picture, 6 log
            // flag.
            resultSet.moveToFirst();
            String Cname = resultSet.getString(1);
            cnum = resultSet.getString(2);
            String Cpic = resultSet.getString(3);
            Clog = resultSet.getInt(6);
            resultSet.close();
            mydatabase.close();


            Glide.with(FakeCallDail.this)
                    .load(Cpic)
                    .apply(RequestOptions.circleCropTransform()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true))
                    .into(img);
            name.setText(Cname);
            num.setText(cnum);
            playSound();

        }

    }

    // Plays the dialing sound four times, then the second sound once, then ends the call.
    private void playSound() {
        // A player that is still playing is kept. Otherwise the old one is released and a new one
        // is prepared from the current Cvoice.
        if ((!mediaPlayer.isPlaying())) {
            try {
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.setDataSource(FakeCallDail.this, Uri.parse(Cvoice));
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                Toast.makeText(FakeCallDail.this, "Ero", Toast.LENGTH_SHORT).show();
            }
        }

        // The listener is attached again to each player that playSound creates, so completions keep
        // advancing cnt.
        MediaPlayer.OnCompletionListener listener= new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                cnt++;
                // Completions 1 to 3 replay the first sound, so it sounds four times. Completion 4
                // switches to the second sound, and completion 5 ends the call.
                if (cnt <= 3) {
                    FakeCallDail.this.mediaPlayer.seekTo(0);
                    FakeCallDail.this.mediaPlayer.start();
                } else if (cnt == 4) {
                    Cvoice = "android.resource://" + FakeCallDail.this.getPackageName() + "/2131623936";
                    // After stop, isPlaying is false, so playSound builds a new player for the
                    // second sound.
                    mediaPlayer.stop();
                    // The red time text marks the switch to the second sound.
                    timeText.setTextColor(FakeCallDail.this.getResources().getColor(R.color.Red));
                    playSound();
                } else {
                    endCall();
                }


            }
        };
        mediaPlayer.setOnCompletionListener(listener);
    }

    /**
     * Shared by the end button and the last completion.
     */
    private void endCall() {
        stopPlay();
        if (Clog == 1) {
            insertPlaceholderCall(cnum);
        }
        // Result code 9, with an empty intent, reports to the starting activity that the call
        // ended.
        setResult(9, new Intent());
        finish();
    }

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
     * Back is ignored, so the call screen is left through endCall.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlay();
    }

    /**
     * Writes an entry like FakeCall's, but with OUTGOING_TYPE. It is skipped when WRITE_CALL_LOG
     * is not granted.
     */
    private void insertPlaceholderCall(String number) {
        ContentResolver contentResolver = getContentResolver();
        ContentValues values = new ContentValues();

        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, 0);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        values.put(CallLog.Calls.NEW, true);
        values.put(CallLog.Calls.CACHED_NAME, "");
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
    }
}
