/*
 * Photo picker grid. Position 0 is a camera tile, and the rest are device images, newest first,
 * which an AsyncTask started from the constructor streams in one at a time. The adapter keeps its
 * own list of selected photos, seeded from the caller's list and capped at 10. Each selected photo
 * carries a selectionIndex, which is drawn as a 1-based badge and renumbered whenever a photo is
 * deselected. The camera tile asks the fragment to open the camera, prependNewImage puts the
 * newest stored image at the front afterwards, and getPostingImageItems hands back the current
 * selection.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.MyCameraRollFragment;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.view.MyImageButton;

import java.util.ArrayList;

public class CameraRollRecyclerViewAdapter extends RecyclerView.Adapter<CameraRollRecyclerViewAdapter.CustomViewHolder>
        implements View.OnClickListener {

    private final Activity mActivity;
    private final MyCameraRollFragment mFragment;
    /**
     * Only the list is copied: adding or removing here leaves the caller's list unchanged, but the
     * photo objects are shared, so selectionIndex writes reach them.
     */
    private ArrayList<CardReviewPhoto> clonedSelectedImageItems;
    private ArrayList<CardReviewPhoto> mediaImages;
    private final LayoutInflater mLayoutInflater;
    private OnFragmentInteractionListener mListener;

    /**
     * The next number to give a newly selected photo. It starts at the number of photos passed in,
     * and rearrangeSectectedItems resets it.
     */
    private int lastSelectionIndex;

    public CameraRollRecyclerViewAdapter(Activity activity, MyCameraRollFragment fragment, ArrayList<CardReviewPhoto> imageItems, OnFragmentInteractionListener listener) {
        mActivity = activity;
        mFragment = fragment;
        clonedSelectedImageItems = new ArrayList<>(imageItems);
        lastSelectionIndex = clonedSelectedImageItems.size();
        mLayoutInflater = LayoutInflater.from(mActivity);
        mListener = listener;
        mediaImages = new ArrayList<>();
        asyncLoadMediaStore();
    }

    private void asyncLoadMediaStore() {
        LoadMediaAsyncTask myTask = new LoadMediaAsyncTask();
        myTask.execute();
    }

    /**
     * Renumbers the selection 0..n-1 in list order. Removing the middle one of three selections
     * turns indices 0 and 2 into 0 and 1, shown as badges 1 and 2.
     */
    private void rearrangeSectectedItems() {
        lastSelectionIndex = 0;
        for (CardReviewPhoto selectedItem : clonedSelectedImageItems) {
            selectedItem.selectionIndex = lastSelectionIndex;
            lastSelectionIndex++;
        }
    }


    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_camera_roll, parent, false);
        CustomViewHolder customViewHolder = new CustomViewHolder(view);
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        if (position == 0) {
            holder.imageButton.setImageResource(R.drawable.icon_review_add_photo_orange);
            holder.imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.selectionFrame.setVisibility(View.INVISIBLE);
        } else {
            holder.imageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Media row n sits at adapter position n + 1, after the camera tile.
            CardReviewPhoto displayItem = mediaImages.get(position - 1);
            if (holder.mView.getTag() == null || (int) holder.mView.getTag() != position) {
                // Items with a thumbnail load their uri directly. Others load it center-cropped at
                // 250x250 with a 0.3 thumbnail pass.
                if (displayItem.thumbnailUri != null) {
                    Glide.with(mActivity).load(displayItem.uri).dontAnimate().into(holder.imageButton);
                } else {
                    Glide.with(mActivity).load(displayItem.uri).centerCrop()
                        .dontAnimate().thumbnail(0.3f).override(250,250)
                        .into(holder.imageButton);
                }
            }
            // The frame is hidden first and shown only when the id matches a selected photo,
            // because recycled holders keep their old state.
            holder.selectionFrame.setVisibility(View.INVISIBLE);
            for (CardReviewPhoto selectedItem : clonedSelectedImageItems) {
                if (displayItem.id == selectedItem.id) {
                    holder.selectionFrame.setVisibility(View.VISIBLE);
                    holder.selectionIndexView.setText("" + (selectedItem.selectionIndex + 1));
                }
            }
        }

        // The keyed tag uses the layout id as its key, and onClick reads the tag back with the
        // same key.
        holder.imageButton.setTag(R.layout.item_camera_roll, position);
        holder.mView.setTag(R.layout.item_camera_roll, position);
        holder.imageButton.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        // One extra row for the camera tile. While the media load is still running, the count
        // grows with each insertion.
        return mediaImages.size() + 1;
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected MyImageButton imageButton;
        protected RelativeLayout selectionFrame;
        protected TextView selectionIndexView;


        public CustomViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            imageButton = (MyImageButton) itemView.findViewById(R.id.item_camera_roll_image);
            selectionFrame = (RelativeLayout) itemView.findViewById(R.id.item_camera_roll_selection_frame);
            selectionIndexView = (TextView) itemView.findViewById(R.id.item_camera_roll_selection_index_view);
        }
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag(R.layout.item_camera_roll);
        if (position != 0 ) {
            position = position - 1;
            CardReviewPhoto clickedItem = mediaImages.get(position);
            boolean selected = false;
            // Photos are matched by media id, since the selected objects passed in need not be the
            // same instances as those loaded from the store.
            for (CardReviewPhoto selectedItem : clonedSelectedImageItems) {
                if (clickedItem.id == selectedItem.id) {
                    // unselect this item
                    clonedSelectedImageItems.remove(selectedItem);
                    selected = true;
                    rearrangeSectectedItems();
                    // The whole grid is refreshed because renumbering can change the badge of
                    // every remaining selection.
                    notifyDataSetChanged();
                    break;
                }
            }

            if (!selected) {
                // At most 10 photos: an eleventh tap shows a snackbar and leaves the selection
                // unchanged.
                if (clonedSelectedImageItems.size() < 10) {
                    clickedItem.selectionIndex = lastSelectionIndex;
                    lastSelectionIndex++;
                    clonedSelectedImageItems.add(clickedItem);
                    // position + 1 converts the media index back to the adapter position.
                    notifyItemChanged(position + 1);
                } else {
                    Snackbar snackbar = Snackbar.make(
                            mFragment.getView(),
                            mActivity.getString(R.string.error_too_many_photos),
                            Snackbar.LENGTH_SHORT);

                    // ContextCompat is used from API 23 on, and Resources.getColor before that;
                    // both give the same primary dark color.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(mActivity,R.color.colorPrimaryDark));
                    } else {
                        snackbar.getView().setBackgroundColor(mActivity.getResources().getColor(R.color.colorPrimaryDark));
                    }
                    snackbar.setActionTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
        } else{
            mFragment.openCamera();
        }
    }

    /**
     * Returns the adapter's live list, not a copy, so later taps still change what the caller
     * holds.
     */
    public ArrayList<CardReviewPhoto> getPostingImageItems() {
        return clonedSelectedImageItems;
    }


    /**
     * Unlike the background load, this runs on the calling thread and skips the thumbnail lookup.
     * The new item therefore has no thumbnailUri, and binding takes the cropped load.
     */
    public void prependNewImage() {
        String[] columns = {MediaStore.Images.Media._ID};
        String orderBy = MediaStore.Images.Media.DATE_TAKEN +" DESC";
        Cursor imageCursor = mActivity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                null, null,
                orderBy);
        int image_column_index = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
        // With no images on the device, moveToFirst fails and nothing is added, but the cursor is
        // still closed.
        if (imageCursor.moveToFirst()) {
            int id = imageCursor.getInt(image_column_index);
            CardReviewPhoto imageItem = new CardReviewPhoto();
            imageItem.id = id;
            imageItem.uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
            // Inserting at index 0 shifts every media row by one, which is why the whole grid is
            // refreshed.
            mediaImages.add( 0, imageItem);
            notifyDataSetChanged();
        }
        imageCursor.close();
    }


    /**
     * Reads all images newest first on a background thread and looks up a thumbnail for each one.
     * Each image is handed to the UI thread as progress, and added to the grid there.
     */
    private class LoadMediaAsyncTask extends AsyncTask<Void,CardReviewPhoto,String> {
        final String[] columns = {MediaStore.Images.Media._ID};
        final String orderBy = MediaStore.Images.Media.DATE_TAKEN +" DESC";
        Cursor imageCursor;

        int count = 0;
        int image_column_index;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on the background thread. Each image needs its own thumbnail query, matched on
            // IMAGE_ID.
            imageCursor = mActivity.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                    null, null,
                    orderBy);
            image_column_index = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);

            count = imageCursor.getCount();
            for (int i = 0; i < count; i++) {
                imageCursor.moveToPosition(i);
                int id = imageCursor.getInt(image_column_index);
                CardReviewPhoto imageItem = new CardReviewPhoto();
                imageItem.id = id;
                imageItem.uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));


                String[] thumbColumns = {MediaStore.Images.Thumbnails.DATA,
                        MediaStore.Images.Thumbnails.IMAGE_ID,
                        MediaStore.Images.Thumbnails._ID};

                Cursor thumbCursor = mActivity.getContentResolver().query(
                        MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns,
                        MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
                        new String[]{String.valueOf(id)}, null);

                // When there is no thumbnail row, thumbnailUri stays null.
                if (thumbCursor.moveToFirst()) {
                    int thumbnail_column_index = thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
                    imageItem.thumbnailUri = Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, Integer.toString(thumbCursor.getInt(thumbnail_column_index)));
                }

                thumbCursor.close();
                // publishProgress passes each item to onProgressUpdate on the UI thread, so
                // mediaImages is only changed there.
                this.publishProgress(imageItem);
            }
            imageCursor.close();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onProgressUpdate(CardReviewPhoto... values) {
            // The new image's adapter position is its index + 1, after the camera tile.
            mediaImages.add(values[0]);
            // For example, after four images have arrived, the fifth makes the size 5, which is
            // the position it is inserted at.
            notifyItemInserted(mediaImages.size());
        }
    }

}
