/*
 * Screen for adding a caller to the CTables table of the app's FakeCallDB.db database. The user
 * types a name and number, or fills them from the phone's contact picker (request 4). Tapping the
 * picture opens Gallery (request 3) once the storage check inherited from CheckPermission passes.
 * onActivityResult routes each result back into the fields or into Cimg, and Csave inserts the row
 * and finishes with result code 1.
 */
package com.dallalix.fakecall;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class AddContact extends CheckPermission {
    private TextView Cname, Cnum;
    private ImageView Cpic;
    /**
     * Picture URI saved with the contact. It starts as a bundled resource URI and is replaced by
     * the path Gallery returns.
     */
    private String Cimg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        Cname = findViewById(R.id.Cname);
        Cnum = findViewById(R.id.Cnum);
        Cpic = findViewById(R.id.Cpic);
        ImageView addContact = findViewById(R.id.addContact);

        // Default picture URI, built from the package name and a fixed resource id. It is kept
        // unless a gallery pick replaces it.
        Cimg = "android.resource://" + this.getPackageName() + "/2131230859";
        Cpic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // checkPermission returns false while the storage permission is being requested.
                // CheckPermission then clicks this view again once the permission is granted, so
                // the gallery opens without a second tap.
                if (checkPermission(v)) {
                    Intent intent = new Intent(AddContact.this, Gallery.class);
                    startActivityForResult(intent, 3);
                }
            }
        });

        addContact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker is limited to phone-number rows, so the returned URI points at one
                // number with its display name, which contactPicked reads.
                Intent i = new Intent(Intent.ACTION_PICK,ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(i, 4);
            }
        });
    }

    /**
     * Saves the form as a new CTables row with spaces removed from the number ("555 123" becomes
     * "555123"). An empty name or number shows a toast and keeps the screen open. The database is
     * closed on every path.
     */
    public void Csave(View view) {
        SQLiteDatabase mydatabase = openOrCreateDatabase("FakeCallDB.db", Context.MODE_PRIVATE, null);
        String name = Cname.getText().toString();
        String phone = Cnum.getText().toString().replace(" ", "");
        if (!name.equals("") && !phone.equals("")) {
            try {
                ContentValues values = new ContentValues();
                values.put("CName", name);
                values.put("CPic", Cimg);
                values.put("Cnum", phone);
                // FakeCall and FakeCallDail write a call-log entry only when the flag they read
                // for the contact is 1.
                values.put("CLog",1);
                mydatabase.insert("CTables", null, values);
                mydatabase.close();
                AddContact.this.setResult(1);
                finish();
            } catch (SQLException e) {
                Toast.makeText(AddContact.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                mydatabase.close();
            }
        } else {
            Toast.makeText(AddContact.this, "Enter Name & Phone No.", Toast.LENGTH_SHORT).show();
            mydatabase.close();
        }
    }

    // Fills the name and number fields from the contact chosen in the picker.
    private void contactPicked(Intent data) {
        Cursor cursor = null;
        try {
            String phoneNo = null;
            String name = null;
            Uri uri = data.getData();
            cursor = getContentResolver().query(uri, null, null, null, null);
            // A null or empty cursor leaves both fields unchanged.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                phoneNo = cursor.getString(phoneIndex);
                name = cursor.getString(nameIndex);
                Cname.setText(name);
                Cnum.setText(phoneNo);
            }
        } catch (Exception e) {
            Toast.makeText(this,"error",Toast.LENGTH_SHORT).show();
        } finally {
            // The cursor is closed even when reading a column throws.
            if(cursor != null){
                cursor.close();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery answers with result code 3 and puts the chosen path in the GalleryPic extra. Any
        // other code, such as a cancel, leaves Cimg unchanged.
        if (requestCode == 3 && resultCode == 3) {
            String path = data.getStringExtra("GalleryPic");
            // Circle-cropped preview with disk and memory caches skipped, so a file replaced at
            // the same path is read afresh.
            Glide.with(AddContact.this)
                    .load(path)
                    .apply(RequestOptions.circleCropTransform()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true))
                    .into(Cpic);
            Cimg = path;
        }
        // Only RESULT_OK from the picker carries a data URI to read.
        if (requestCode == 4 && resultCode == RESULT_OK) {
            contactPicked(data);
        }
    }
}
