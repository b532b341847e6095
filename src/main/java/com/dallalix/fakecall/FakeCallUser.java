/*
 * Acts as the action menu for one contact, the CId passed in. It opens Settings, Schedule, or an
 * incoming or outgoing call screen, passing CId to each. Each screen opens for a result with
 * request code 1, 2 or 3. It also shows a banner ad and an interstitial ad. The interstitial is
 * shown when the user comes back from any of those screens, and also right after Settings is
 * opened. After each close it loads a new ad so one can be ready for the next show.
 */
package com.dallalix.fakecall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class FakeCallUser extends AppCompatActivity {

    private InterstitialAd mInterstitialAd;
    /**
     * This stays 0 when the intent carries no CId extra.
     */
    private int Cid = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_call_user);
        ImageView schedule = findViewById(R.id.ScheduleID);
        ImageView call = findViewById(R.id.callID);
        ImageView settings = findViewById(R.id.settingID);

        if (getIntent().getExtras() != null) {
            Cid = getIntent().getIntExtra("CId", 0);
        }

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent setting = new Intent(FakeCallUser.this, Settings.class);
                setting.putExtra("CId", Cid);
                startActivityForResult(setting, 1);

                // The interstitial may also show when Settings returns (request code 1), if
                // another ad has loaded by then.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });

        schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent fCall = new Intent(FakeCallUser.this, Schedule.class);
                fCall.putExtra("CId", Cid);
                startActivityForResult(fCall, 2);
            }
        });

        call.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(FakeCallUser.this, view);
                popup.getMenuInflater().inflate(R.menu.call_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {

                        // The choice matches the item's title text, so the titles in call_menu
                        // must read exactly "Incoming" and "Outgoing". Any other item opens
                        // nothing but still consumes the click.
                        if (item.getTitle().equals("Incoming")) {
                            Intent fCall = new Intent(FakeCallUser.this, FakeCall.class);
                            fCall.putExtra("CId", Cid);
                            // Both call screens share request code 3.
                            startActivityForResult(fCall, 3);
                        } else if(item.getTitle().equals("Outgoing")) {
                            Intent fCall = new Intent(FakeCallUser.this, FakeCallDail.class);
                            fCall.putExtra("CId", Cid);
                            startActivityForResult(fCall, 3);
                        }
                        return true;
                    }
                });

                popup.show();

            }
        });

        AdView mAdView = findViewById(R.id.adViewRec);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The click listeners use mInterstitialAd only after a tap, and it is created here in
        // onCreate before any tap can happen.
        mInterstitialAd = new InterstitialAd(FakeCallUser.this);

        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // A shown interstitial cannot be shown again, so a new ad is loaded once it
                // closes.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code and data are ignored. Only which screen returned matters, and each shows
        // the interstitial if one has loaded.
        if (requestCode == 1 && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        if (requestCode == 2 && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        if (requestCode == 3 && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

}
