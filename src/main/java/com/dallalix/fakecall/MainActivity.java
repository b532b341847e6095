/*
 * Shows the saved fake-call contacts from the local SQLite table as a list, and lets the user add,
 * open or delete them while banner and interstitial ads load. onCreate creates the table if needed
 * and copies each row's name, picture and id into mRecyclerViewItems, which the inner adapter
 * renders. Adding a contact goes through AddContact, and onActivityResult then appends the newest
 * row. Opening a contact starts FakeCallUser and flags the activity to rebuild when the user
 * returns. Deleting a contact removes its database row first and then its list entry.
 */
package com.dallalix.fakecall;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private RecyclerView.Adapter mAdapter;
    /**
     * Backs the adapter; every element must be a ContactsListData because onBindViewHolder casts
     * each one.
     */
    private List<Object> mRecyclerViewItems = new ArrayList<>();
    private InterstitialAd mInterstitialAd;
    /**
     * Set to 1 when a contact is opened so that onResume rebuilds the activity; the recreated
     * instance starts again at 0, so there is one rebuild per opening.
     */
    private int recreateOnResume=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView mRecyclerView = findViewById(R.id.RecyclerViewID);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        SQLiteDatabase db = openOrCreateDatabase("FakeCallDB.db", Context.MODE_PRIVATE, null);
        // The whole schema is declared here because this screen may be the first to open the
        // database; IF NOT EXISTS makes the statement a no-op on later launches.
        db.execSQL("CREATE TABLE IF NOT EXISTS CTables(CId INTEGER PRIMARY KEY AUTOINCREMENT,CName String,Cnum Varchar,CPic String,CRing String,CVoice String,CLog INT,CRepeat INT,CType INT);");
        Cursor c = db.rawQuery("Select CName,CPic,CId from CTables", null);
        // On an empty table moveToFirst fails and isAfterLast reports true, so the loop adds
        // nothing and the list starts empty.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            ContactsListData ca = new ContactsListData(c.getString(0), c.getString(1),c.getInt(2));
            mRecyclerViewItems.add(ca);
            c.moveToNext();
        }
        c.close();
        db.close();
        mAdapter = new MyAdapter();
        mRecyclerView.setAdapter(mAdapter);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adViewdown);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Loading a fresh ad when one is closed keeps an interstitial ready for the later isLoaded
        // checks in this class.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

    }
    public void addContact(View v)
    {
        Intent startpage = new Intent(MainActivity.this, AddContact.class);
        // Request code 1 is what onActivityResult matches to pick up the contact that was just
        // saved.
        startActivityForResult(startpage,1);
    }
    @Override
    protected void onResume() {
        // Recreating reruns onCreate, which reloads the list from the database so changes made in
        // the opened contact screen show up.
        if(recreateOnResume==1)
        {
            recreate();
        }
        super.onResume();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 from the AddContact request counts as a saved contact; any other
        // result leaves the list unchanged.
        if( requestCode == 1 && resultCode == 1 ) {
            SQLiteDatabase db = openOrCreateDatabase("FakeCallDB.db", Context.MODE_PRIVATE, null);
            Cursor c = db.rawQuery("Select CName,CPic,CId from CTables", null);
            // The query has no ordering, so whichever row the cursor returns last is taken as the
            // new contact; on an empty table isAfterLast reports true and nothing is appended.
            c.moveToLast();
            if (!c.isAfterLast()) {
                ContactsListData ca = new ContactsListData(c.getString(0), c.getString(1),c.getInt(2));
                mRecyclerViewItems.add(ca);
            }
            c.close();
            db.close();
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
            // The whole list is refreshed because the new item was appended without a
            // position-specific insert notification.
            mAdapter.notifyDataSetChanged();
        }
    }
    private class MyAdapter  extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        //Add
        public void add(int position, MsgType item) {
            mRecyclerViewItems.add(position, item);
            notifyItemInserted(position);
        }
        //Remove
        void remove(int position) {
            // A position past the end of the list is ignored instead of making the remove call
            // throw.
            if(mRecyclerViewItems.size()>position){
                mRecyclerViewItems.remove(position);
                notifyItemRemoved(position);
            }
        }
        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView ListText;
            private View layout;
            private ImageView moreM;
            private ImageView ContactImg;
            ViewHolder(View v) {
                super(v);
                layout = v;
                ListText = v.findViewById(R.id.MsgName);
                moreM=v.findViewById(R.id.moreM);
                ContactImg = v.findViewById(R.id.SendPicImg);
            }
        }
        @NonNull
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.contacts_list, parent, false);
            return new ViewHolder(v);
        }
        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            // The cast only works while the list holds nothing but ContactsListData items.
            final ContactsListData contact = (ContactsListData) mRecyclerViewItems.get(position);
            holder.ListText.setText(contact.getContactName());
            Glide
                    .with(MainActivity.this)
                    .load(contact.getContactPic())
                    .apply(RequestOptions.circleCropTransform().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(holder.ContactImg);
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the activity for recreation so the list is reloaded when the user
                    // comes back from FakeCallUser.
                    recreateOnResume=1;
                    Intent startpage = new Intent(MainActivity.this, FakeCallUser.class);
                    startpage.putExtra("CId",contact.getRowid()); // CId of the user
                    startActivity(startpage);
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                }
            });

            holder.moreM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(MainActivity.this, holder.moreM);
                    popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
                    // The listener does not check which menu item was chosen, so every entry in
                    // popup_menu deletes the contact.
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            SQLiteDatabase db = openOrCreateDatabase("FakeCallDB.db", Context.MODE_PRIVATE, null);
                            Cursor c = db.rawQuery("Select CId from CTables", null);
                            // The cursor is only used to confirm that the holder's position is
                            // within the table's row count; the delete targets the contact's own
                            // row id, so it does not depend on the cursor's row order.
                            if (c.moveToPosition(holder.getAdapterPosition())) {
                                // Remove contact from DB
                                db.delete("CTables", "CId=" + contact.getRowid(), null);
                            }
                            c.close();
                            db.close();
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            }
                            // Remove from list
                            remove(holder.getAdapterPosition());
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }



        @Override
        public int getItemCount() {
            return mRecyclerViewItems.size();
        }
    }
}
