/*
 * Lets the user pick an image on the device and returns its file path to the caller. Images come
 * from MediaStore, shown either as a four-column grid of all pictures (tab 0) or as a list of
 * albums (tab 1). Tapping an album shows that album's pictures in the grid. Tapping a picture ends
 * the activity with result code 3 and the path in the "GalleryPic" extra. Each loader clears the
 * shared item list, sets a layout manager, fills the list from a fresh query and attaches a new
 * adapter. atTopLevel records whether an album is open, and back leaves the album for the album
 * list instead of closing.
 */
package com.dallalix.fakecall;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class Gallery extends AppCompatActivity {
    RecyclerView recyclerView;
    /**
     * This is false only while one album's pictures are shown.
     */
    boolean atTopLevel = true;

    /**
     * Holds AddPictures or AddAlbums entries. The adapter tells them apart by getListItemType.
     */
    private List<MsgType> mRecyclerViewItems = new ArrayList<>();
    /**
     * Each loader reuses this field for its own query and closes it before attaching the adapter.
     */
    Cursor cursor;

    private RecyclerView.Adapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only positions 0 and 1 load anything. Reselecting the current tab does nothing,
                // even from inside an album.
                switch (tab.getPosition()) {
                    case 0:
                        getPictures();
                        break;
                    case 1:
                        getAlbums();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        recyclerView = findViewById(R.id.RecyclerViewID);
        recyclerView.setHasFixedSize(true);

        // All pictures are loaded at start, without waiting for a tab event.
        getPictures();

    }

    public void getPictures() {
        mRecyclerViewItems.clear();
        atTopLevel = true;
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(layoutManager);

        String[] projection = {
                MediaStore.Images.Media.DATA
        };

        // Only the DATA column, the file path, is read. Sorting by _ID descending lists the most
        // recently added images first.
        cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Images.Media._ID + " DESC"
        );
        // An empty or null result leaves the list empty. The new adapter is still attached, so the
        // grid is cleared.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AddPictures picture = new AddPictures(
                        cursor.getString(0)
                );
                mRecyclerViewItems.add(picture);
                cursor.moveToNext();
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        mAdapter = new MyAdapter();
        recyclerView.setAdapter(mAdapter);

    }

    private void getAlbums() {
        atTopLevel = true;
        mRecyclerViewItems.clear();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };

        // Sorting by bucket name keeps each album's rows next to each other, which the grouping
        // loop below needs.
        cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC"
        );

        if (cursor != null && cursor.getCount() > 0) {
            int bucketIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            cursor.moveToFirst();
            String albumName = cursor.getString(bucketIndex);
            String firstPic = "";
            // Rows are counted per album. When the bucket name changes, the finished album is
            // added with its count and the path of its last row read, then the count restarts. For
            // buckets A, A, B: A is added with count "2" and the path of the second row. B is
            // added by the isLast branch with count "1".
            int cnt = 0;
            while (!cursor.isAfterLast()) {
                if (!albumName.equals(cursor.getString(bucketIndex))) {
                    AddAlbums album = new AddAlbums(
                            albumName,
                            firstPic,
                            cnt + ""
                    );
                    mRecyclerViewItems.add(album);

                    albumName = cursor.getString(bucketIndex);
                    cnt = 0;
                }
                cnt++;
                // The stored path is overwritten on each row, so the cover is the last image of
                // the group in this order.
                firstPic = cursor.getString(0);
                // The last album has no later name change to add it, so it is added here. Its name
                // equals albumName at this point.
                if (cursor.isLast()) {
                    AddAlbums album = new AddAlbums(
                            cursor.getString(bucketIndex),
                            firstPic,
                            cnt + ""
                    );
                    mRecyclerViewItems.add(album);
                }
                cursor.moveToNext();
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        mAdapter = new MyAdapter();
        recyclerView.setAdapter(mAdapter);

    }

    /**
     * Reads every image newest first and keeps those whose bucket name equals albumName; the query
     * itself does not filter.
     */
    public void getPicturesOfAlbum(String albumName) {
        mRecyclerViewItems.clear();
        // Marks the album view so onBackPressed goes back to the album list.
        atTopLevel = false;
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(layoutManager);

        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };

        cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Images.Media._ID + " DESC"
        );
        if (cursor != null && cursor.getCount() > 0) {
            // Albums are matched by display name only, so two albums sharing a name show together.
            int bucketIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                if (albumName.equals(cursor.getString(bucketIndex))) {
                    AddPictures picture = new AddPictures(
                            cursor.getString(0)
                    );
                    mRecyclerViewItems.add(picture);
                }
                cursor.moveToNext();
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        mAdapter = new MyAdapter();
        recyclerView.setAdapter(mAdapter);

    }

    /**
     * Type_Galbums rows are cast to AddAlbums and Type_Gpics rows to AddPictures, so getListItemType must
     * return those values for those classes. Any other type gets the picture layout.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView PicImg;
            /**
             * This field shadows RecyclerView.ViewHolder.itemView. It is set only for Type_Galbums,
             * which is also the only case that reads it.
             */
            private View itemView;
            private TextView AbText, AbSize;

            ViewHolder(View itemView, int viewType) {
                super(itemView);
                PicImg = itemView.findViewById(R.id.imageView);
                // album rows (Type_Galbums) also carry a title and a count
                if (viewType == MsgType.Type_Galbums) {
                    this.itemView = itemView;
                    AbText = itemView.findViewById(R.id.textAlbum);
                    AbSize = itemView.findViewById(R.id.textSizee);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The item decides its own type, which chooses both the layout and the cast in
            // onBindViewHolder.
            return mRecyclerViewItems.get(position).getListItemType();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case MsgType.Type_Galbums:
                    // Album rows use gl_album, which has the title and count views the ViewHolder
                    // looks up.
                    View view2 = inflater.inflate(R.layout.gl_album, parent, false);
                    return new ViewHolder(view2, viewType);
                case MsgType.Type_Gpics:
                default:
                    View view = inflater.inflate(R.layout.gallery_img_list, parent, false);
                    return new ViewHolder(view, viewType);
            }
        }

        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

            switch (getItemViewType(position)) {

                case MsgType.Type_Galbums:
                    final AddAlbums album = (AddAlbums) mRecyclerViewItems.get(position);
                    // Caching is off, so the cover reloads from disk each time.
                    Glide.with(Gallery.this).load(album.getFirstPic()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(holder.PicImg);
                    holder.AbText.setText(album.getAlbumName());
                    holder.AbSize.setText(album.getAlbumSize());
                    // The whole album row is clickable, and a click replaces the list with that
                    // album's pictures.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            getPicturesOfAlbum(album.getAlbumName());

                        }
                    });

                    break;

                case MsgType.Type_Gpics:
                    final AddPictures picture = (AddPictures) mRecyclerViewItems.get(position);

                    Glide.with(Gallery.this).load(picture.getPictures()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(holder.PicImg);
                    // For pictures only the image takes clicks.
                    holder.PicImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Intent intent = new Intent();
                            intent.putExtra("GalleryPic", picture.getPictures());
                            // Result code 3 with the path in "GalleryPic" is what the caller
                            // receives. finish returns it at once.
                            setResult(3, intent);
                            finish();
                        }
                    });
                    break;

            }
        }

        @Override
        public int getItemCount() {
            return mRecyclerViewItems.size();
        }
    }

    @Override
    public void onBackPressed() {
        // Inside an album, back reloads the album list. At the top level it closes the activity.
        if (!atTopLevel) {
            getAlbums();
        } else {
            super.onBackPressed();
        }
    }
}
