/*
 * An activity that edits one stored fake-call contact, a row of CTables in FakeCallDB.db keyed by
 * CId. When the launching intent carries extras, it reads that row into the name and number
 * fields, the picture, the log switch and two spinners that choose a ring and a voice. The fields
 * Cpic, Cring, Cvoice and Clog are shared state: the spinner listeners, the picker results in
 * onActivityResult and the switch listener write them, and cSave writes them back to the row.
 * Audio and gallery pickers use request codes 1, 2 and 3, and both preview methods share one
 * MediaPlayer, which cSave and onDestroy release.
 */
package com.dallalix.fakecall;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;

/**
 * checkPermission and checkLogPer come from CheckPermission and act here only as boolean gates,
 * before opening a picker and before keeping the log flag on.
 */
public class Settings extends CheckPermission {

    private ImageView cImg;
    private EditText Tname,Tnum;
    private Spinner RingSp,VoiceSp;
    /**
     * A null Cring or Cvoice maps to spinner item 0. A non-null value is either a fixed
     * android.resource URI or a file path returned by getRealPathFromURI.
     */
    private String Cring,Cvoice=null,Cpic;
    private Switch logSwitch;
    /**
     * ringArmed and voiceArmed start at 0, so each spinner's first selection callback only arms the
     * flag and does not overwrite Cring or Cvoice. Crp and Cvp hold the last settled spinner index,
     * which a cancelled pick falls back to.
     */
    private int Cid,Crp,Cvp,ringArmed,voiceArmed,Clog=0;

    /**
     * Each preview releases and replaces this player. cSave releases it and sets it to null, so
     * onDestroy does not release it a second time.
     */
    private MediaPlayer mediaPlayer=new MediaPlayer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ImageView selectRing =findViewById(R.id.selectRing);
        ImageView selectVoice =findViewById(R.id.selectVoice);
        cImg=findViewById(R.id.cImgId);
        Tname=findViewById(R.id.nameId);
        Tnum=findViewById(R.id.nmberId);
        logSwitch=findViewById(R.id.logSwitch);

        // The gallery activity reports success with result code 3, not RESULT_OK, and returns the
        // chosen picture in the "GalleryPic" extra.
        cImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkPermission(v)) {
                    Intent gallery = new Intent(Settings.this, Gallery.class);
                    startActivityForResult(gallery, 3);
                }
            }
        });

        selectRing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkPermission(v)){
                    selectRing();
                }
            }
        });
        selectVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkPermission(v)){
                    selectVoice();
                }
            }
        });
        // Columns are read by position, so the table order must be CId, name, number, picture,
        // ring, voice, log flag, which matches the CName, Cnum, CPic, CRing, CVoice and CLog
        // columns that cSave writes.
        if(getIntent().getExtras()!=null){
            Cid=getIntent().getIntExtra("CId",0);
            SQLiteDatabase db= openOrCreateDatabase("FakeCallDB.db",MODE_PRIVATE,null);
            Cursor c=db.rawQuery("Select * from CTables where CId="+Cid,null);
            c.moveToFirst();
            String name,num;
            name=c.getString(1);
            num=c.getString(2);
            Cpic=c.getString(3);
            Cring=c.getString(4);
            Cvoice=c.getString(5);
            Clog=c.getInt(6);
            c.close();
            db.close();

            // Both the disk and memory caches are skipped, so the picture is loaded fresh from
            // Cpic and cropped to a circle.
            Glide.with(this).load(Cpic).apply(RequestOptions.circleCropTransform().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(cImg);
            Tname.setText(name);
            Tnum.setText(num);
            // A stored flag of 1 is kept only if checkLogPer passes. Otherwise Clog is reset to 0,
            // so a later save writes 0.
            if(Clog==1 && checkLogPer(logSwitch)){
                logSwitch.setChecked(true);
            }
            else {
                logSwitch.setChecked(false);
                Clog=0;
            }
        }

        // The listener is attached after the initial setChecked call, so loading the row does not
        // trigger it.
        logSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked && checkLogPer(logSwitch)){
                    Clog=1;
                }
                else {
                    Clog=0;
                }
            }
        });

        RingSp=findViewById(R.id.ringSp);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.ring, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        RingSp.setAdapter(adapter);
        // Stored value to spinner index: null gives 0, the fixed resource URI gives 1, and any
        // other value (a picked path) gives 2. Crp starts at that same index.
        if(Cring==null) {
            RingSp.setSelection(0);
            Crp=0;
        }
        else if(Cring.equals("android.resource://"+getPackageName()+"/2131623940")){
            RingSp.setSelection(1);
            Crp=1;
        }
        else {
            RingSp.setSelection(2);
            Crp=2;
        }
        // Example: Crp is 1. The first callback only arms the flag. If the user then chooses 2 and
        // permission passes, Crp stays 1 and the picker opens. On cancel, onActivityResult selects
        // 1 again, Cring is set back to the resource URI and Crp becomes 1. On OK, Crp is set to 2
        // before the selection, so this callback does not reopen the picker.
        RingSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                boolean picking=false;
                if(ringArmed==1){
                    if(i==0){
                        Cring=null;
                    }
                    else if(i==1){
                        Cring="android.resource://"+getPackageName()+"/2131623940";
                    }
                    else if(i==2){
                        // picking keeps Crp at its old value while the picker is open, so a
                        // cancelled pick can restore the previous item. When Crp is already 2, the
                        // selection came from onActivityResult, and the picker must not reopen.
                        if(checkPermission(view)){
                            picking=true;
                            if(Crp!=2){
                                selectRing();
                            }
                        }
                        else {
                            // Disarming makes the callback caused by setSelection(Crp) count only
                            // as re-arming, so Cring keeps its value.
                            ringArmed=0;
                            RingSp.setSelection(Crp);
                        }
                    }
                }
                else {
                    ringArmed=1;
                }
                if(!picking){
                    Crp=i;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        VoiceSp=findViewById(R.id.voiceSp);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.voice, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        VoiceSp.setAdapter(adapter2);
        // Stored value to spinner index: null gives 0, the two fixed resource URIs give 1 and 2,
        // and anything else (a picked path) gives 3. Cvp starts at that same index.
        if(Cvoice==null) {
            VoiceSp.setSelection(0);
            Cvp=0;
        }
        else if(Cvoice.equals("android.resource://"+getPackageName()+"/2131623939")){
            VoiceSp.setSelection(1);
            Cvp=1;
        }
        else if(Cvoice.equals("android.resource://"+getPackageName()+"/2131623938")){
            VoiceSp.setSelection(2);
            Cvp=2;
        }else {
            VoiceSp.setSelection(3);
            Cvp=3;
        }
        // This follows the ring spinner's scheme, with index 3 as the picker entry and Cvp as the
        // fallback index.
        VoiceSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                boolean picking=false;
                if(voiceArmed==1){
                    if(i==0){
                        Cvoice=null;
                    }
                    else if(i==1){
                        Cvoice="android.resource://"+getPackageName()+"/2131623939";
                    }
                    else if(i==2){
                        Cvoice="android.resource://"+getPackageName()+"/2131623938";
                    }
                    else if(i==3){
                        if(checkPermission(view)){
                            picking=true;
                            if(Cvp!=3) {
                                selectVoice();
                            }
                        }
                        else {
                            // As with the ring spinner, the next callback only re-arms, so Cvoice
                            // stays unchanged.
                            voiceArmed=0;
                            VoiceSp.setSelection(Cvp);
                        }
                    }
                }
                else {
                    voiceArmed=1;
                }
                if(!picking){
                    Cvp=i;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Request code 1 routes the picked audio item to the ring branch of onActivityResult.
     */
    private void selectRing(){
        Intent ring=new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(ring,1);
    }

    /**
     * Request code 2 routes the picked audio item to the voice branch of onActivityResult.
     */
    private void selectVoice(){
        Intent voice=new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(voice,2);
    }

    // Looks up the file path of a picked audio item in the media store
    private String getRealPathFromURI(Context context, Uri contentUri) {
        String result=null;
        if(contentUri != null){
            // The part of the last path segment before any colon is used as the media _ID. A
            // segment such as "123" gives "123".
            String wholeID = contentUri.getLastPathSegment();
            String id = wholeID.split(":")[0];

            // Only the DATA column of the matching row is read. The result stays null if the
            // cursor is null or empty, or if the query throws, which also shows a toast.
            String[] column = { MediaStore.Audio.Media.DATA };
            String sel = MediaStore.Audio.Media._ID + "=?";
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{ id }, null);
                if ((cursor!=null) && (cursor.getCount() > 0)) {
                    cursor.moveToFirst();
                    result = cursor.getString(0);
                }
            }
            catch (Exception e){
                Toast.makeText(context,"Null",Toast.LENGTH_SHORT).show();
                result=null;
            }
            finally {
                // The cursor is closed on both the success path and the exception path.
                if(cursor!=null){
                    cursor.close();
                }
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On OK, Crp is set to 2 before setSelection, so the ring listener sees Crp==2 and does
        // not reopen the picker. On cancel, the spinner returns to the last settled index.
        if(requestCode==1){
            if(resultCode==RESULT_OK) {
                Cring = getRealPathFromURI(Settings.this, data.getData());
                Crp=2;
                RingSp.setSelection(Crp);
            }
            else {
                RingSp.setSelection(Crp);
            }
        }
        // The voice result is handled the same way, with index 3 as the picker entry.
        if(requestCode==2){
            if(resultCode==RESULT_OK) {
                Cvoice = getRealPathFromURI(Settings.this, data.getData());
                Cvp=3;
                VoiceSp.setSelection(Cvp);

            }
            else{
                VoiceSp.setSelection(Cvp);
            }
        }
        // A picture is taken only when the gallery returns result code 3. Any other result leaves
        // Cpic and the image unchanged.
        if(requestCode==3){
            if(resultCode==3){
                String pic=data.getStringExtra("GalleryPic");
                Glide.with(this).load(pic).apply(RequestOptions.circleCropTransform().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(cImg);
                this.Cpic=pic;
            }
        }
    }

    /**
     * Playback starts only when nothing is playing and a ring is set. Tapping during playback does
     * nothing. The old player is released and a new one is prepared synchronously before starting.
     */
    public void PlayRing(View view) {
        if(!mediaPlayer.isPlaying()  && Cring!=null) {
            try {
                mediaPlayer.release();
                mediaPlayer =new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(Settings.this, Uri.parse(Cring));
                mediaPlayer.prepare();
                mediaPlayer.start();

            } catch (IOException e) {
                Toast.makeText(this, "Ero" , Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Because this shares the player with PlayRing, a playing ring also blocks a voice preview,
     * and the reverse is true as well.
     */
    public void PlayVoice(View view) {
        if(!mediaPlayer.isPlaying() && Cvoice!=null) {
            try {
                mediaPlayer.release();
                mediaPlayer =new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(Settings.this, Uri.parse(Cvoice));
                mediaPlayer.prepare();
                mediaPlayer.start();

            } catch (IOException e) {
                Toast.makeText(this,"Ero" ,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Spaces are removed from the number, so "555 123 4567" becomes "5551234567". Both the name
     * and the number must be non-empty after this for the row to be saved.
     */
    public void cSave(View view) {
        SQLiteDatabase db=openOrCreateDatabase("FakeCallDB.db",MODE_PRIVATE,null);
        String name,num;
        name=Tname.getText().toString();
        num=Tnum.getText().toString().replace(" ","");

        if(!name.equals("") && !num.equals("")) {
            try {
                ContentValues cv=new ContentValues();
                cv.put("CName",name);
                cv.put("Cnum",num);
                cv.put("CPic",Cpic);
                cv.put("CRing",Cring);
                cv.put("CVoice",Cvoice);
                cv.put("CLog",Clog);
                // This only updates an existing row with a matching CId and never inserts one.
                // Result code 1 is then set for the caller before the activity finishes.
                db.update("CTables",cv,"CId=?",new String[]{""+Cid});
                db.close();
                setResult(1);
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    // Setting the player to null stops onDestroy from releasing it again after
                    // finish.
                    mediaPlayer = null;
                }
                finish();
            }
            catch (SQLException e){
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                db.close();
            }
        }
        else {
            Toast.makeText(this, "Enter Name & Phone No.", Toast.LENGTH_SHORT).show();
            // The database is closed on every branch: after a successful update, after an
            // SQLException, and after the empty-field toast.
            db.close();
        }
    }

    /**
     * The player is released if cSave has not already released it and set it to null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }
}
