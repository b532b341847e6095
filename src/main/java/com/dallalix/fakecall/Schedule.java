/*
 * Lets the user pick a delay and a repeat setting for one contact, then schedules an alarm that
 * opens the FakeCall screen for that contact. Two spinner listeners turn the chosen positions into
 * TimeInt (in seconds), Rep and the toast text. The save button reads those fields, so it uses
 * whatever was selected last. The contact id arrives as the CId extra and is forwarded in the
 * alarm's intent together with Rep and TimeInt.
 */
package com.dallalix.fakecall;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Date;

public class Schedule extends AppCompatActivity {
    /**
     * TimeInt stays 0 until a delay other than the first entry is chosen, and while it is 0 the
     * save button does nothing.
     */
    private int Cid,Rep=0,TimeInt;
    private String delayText="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        final ImageView saveID = findViewById(R.id.saveID);
        saveID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no delay chosen the click does nothing: no alarm is set, no toast is shown,
                // and the screen stays open.
                if(TimeInt!=0) {
                    Calendar calendar = Calendar.getInstance();
                    // Example: position 3 sets TimeInt to 60, so a save at 12:00:00 gives a call
                    // time of 12:01:00.
                    calendar.add(Calendar.SECOND, TimeInt);
                    Date callDate = calendar.getTime();

                    Intent intentAlarm = new Intent(getApplicationContext(), FakeCall.class);
                    intentAlarm.putExtra("CId", Cid);
                    intentAlarm.putExtra("Rep", Rep);
                    intentAlarm.putExtra("TimeInt", TimeInt);
                    // The fixed request code together with FLAG_UPDATE_CURRENT means every save
                    // reuses the same PendingIntent and overwrites its extras with the latest
                    // contact, delay and Rep.
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 234324243, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    // RTC_WAKEUP uses wall-clock time and wakes the device; setting an alarm with
                    // a matching PendingIntent replaces the earlier alarm, so only one call is
                    // pending at a time.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, callDate.getTime(), pendingIntent);
                    Toast.makeText(Schedule.this, "You will receive a call in " + delayText, Toast.LENGTH_SHORT).show();
                    // The alarm is held by AlarmManager, so closing this screen does not cancel
                    // it.
                    finish();
                }
            }
        });
        if (getIntent().getExtras() != null) {
            // Falls back to 0 when the extras do not contain CId.
            Cid = getIntent().getIntExtra("CId",0);
        }
        Spinner dropdown = findViewById(R.id.schSP);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.schedule, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);
        dropdown.setSelection(0);
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Positions must follow the order of R.array.schedule. delayText is the text
                // appended to the confirmation toast.
                if (position == 0) {
                    // Position 0 turns saving off but leaves delayText holding its previous value.
                    TimeInt = 0;
                } else if (position == 1) {
                    TimeInt = 10;
                    delayText="10 Seconds!";
                } else if (position == 2) {
                    TimeInt = 30;
                    delayText="30 Seconds!";
                } else if (position == 3) {
                    TimeInt = 60;
                    delayText="1 Minute!";
                } else if (position == 4) {
                    TimeInt = 300;
                    delayText="5 Minutes!";
                } else if (position == 5) {
                    TimeInt = 900;
                    delayText="15 Minutes!";
                } else if (position == 6) {
                    TimeInt = 1800;
                    delayText="30 Minutes!";
                } else if (position == 7) {
                    TimeInt = 3600;
                    delayText="1 Hour!";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        Spinner dropdownRep = findViewById(R.id.repSP);
        ArrayAdapter<CharSequence> adapterRep = ArrayAdapter.createFromResource(this, R.array.repeat, android.R.layout.simple_spinner_item);
        adapterRep.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdownRep.setAdapter(adapterRep);
        dropdownRep.setSelection(0);
        dropdownRep.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Maps each position of the repeat spinner to the Rep value sent with the alarm,
                // for example position 3 to 5; the positions must follow the order of
                // R.array.repeat.
                if (position == 0) {
                    Rep = 0;
                } else if (position == 1) {
                    Rep = 2;
                } else if (position == 2) {
                    Rep = 3;
                } else if (position == 3) {
                    Rep = 5;
                } else if (position == 4) {
                    Rep = 10;
                } else if (position == 5) {
                    Rep = 20;
                } else if (position == 6) {
                    Rep = 30;
                } else if (position == 7) {
                    Rep = 50;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        AdView mAdView = findViewById(R.id.adViewRec2);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }
}
