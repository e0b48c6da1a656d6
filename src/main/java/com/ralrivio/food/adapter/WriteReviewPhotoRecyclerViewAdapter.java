/*
 * Shows a review's photos as small thumbnails, with an add-photo button fixed at position 0, so
 * adapter position p shows imageItems at index p - 1. Each photo comes from one of three sources:
 * a server path, a local thumbnail URI or a local URI. Tapping the add button checks storage-read
 * permission, then either asks the owning fragment to request it or opens the camera-roll picker.
 * Tapping a photo opens the photo editing screen. Both screens receive the adapter's list.
 */
package com.ralrivio.food.adapter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.MyCameraRollFragment;
import com.ralrivio.food.fragment.WriteReviewPhotosFragment;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.view.MyImageButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class WriteReviewPhotoRecyclerViewAdapter extends RecyclerView.Adapter<WriteReviewPhotoRecyclerViewAdapter.CustomViewHolder> implements View.OnClickListener{

    private final LayoutInflater mLayoutInflater;
    private ArrayList<CardReviewPhoto> imageItems;
    private final Fragment mFragment;
    /**
     * Passed to mFragment.requestPermissions, so the fragment's permission result carries this
     * request code.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 100;
    private static final int SELECT_FILE = 1;

    public WriteReviewPhotoRecyclerViewAdapter(Fragment fragment, ArrayList<CardReviewPhoto> items, OnFragmentInteractionListener listener) {
        mFragment = fragment;
        imageItems = items;
        // getActivity is null when the fragment is detached, so the adapter must be built while
        // the fragment is attached.
        mLayoutInflater = LayoutInflater.from(mFragment.getActivity());
    }

    /**
     * Called when we need a ViewHolder for this RecyclerView
     * @param parent
     * @param viewType
     * @return
     */
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        WriteReviewPhotoRecyclerViewAdapter.CustomViewHolder customViewHolder =
                new WriteReviewPhotoRecyclerViewAdapter.CustomViewHolder(mLayoutInflater.inflate(
                        R.layout.item_review_photo_small, parent, false));
        return customViewHolder;
    }

    /**
     * Bind the image list to ViewHolders in this RecyclerView; position 0 is the add-photo button
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        if ( position == 0) {
            // A load still pending from the photo this holder showed before must not land here.
            Glide.clear(holder.imageButton);
            Picasso.with(mFragment.getActivity()).cancelRequest(holder.imageButton);
            holder.imageButton.setImageResource(R.drawable.icon_review_add_photo_gray);
            // Scale type is set in both branches because one holder can be recycled between the
            // add button and a photo.
            holder.imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {

            holder.imageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Subtracting 1 skips the add button: adapter position 3 shows the photo at index 2.
            CardReviewPhoto imageItem = imageItems.get(position-1);

            // A photo with neither local URI is treated as uploaded, so it loads root + getUrl() +
            // "/2.jpg". thumbnail(0.3f) first shows a 30%-size version while the 300x300 image
            // decodes.
            if (imageItem.thumbnailUri == null && imageItem.uri == null) {

                Glide.with(mFragment.getActivity())
                        .load(ApiCenter.getInstance().getRootURL() + imageItem.getUrl() + "/2.jpg")
                        .centerCrop()
                        .dontAnimate()
                        .thumbnail(0.3f)
                        .override(300,300)
                        .into(holder.imageButton);

            } else if (imageItems.get(position-1).thumbnailUri != null) {

                // When both local URIs are set, the thumbnail URI takes precedence over the full
                // URI.
                Picasso.with(mFragment.getActivity())
                        .load(imageItem.thumbnailUri)
                        .into(holder.imageButton);

            } else {

                Glide.with(mFragment.getActivity())
                        .load(imageItem.uri)
                        .centerCrop()
                        .dontAnimate()
                        .thumbnail(0.3f)
                        .override(300,300)
                        .into(holder.imageButton);
            }
        }
        // The tag key is the layout id and the value is the bind-time adapter position, which
        // onClick reads back to tell the add button from photos.
        holder.imageButton.setTag(R.layout.item_review_photo_small, position);
        holder.imageButton.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        // Always one more than the photo count for the add button, so a null list still shows that
        // button.
        return  imageItems == null ? 1 :  imageItems.size() + 1;
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        protected View mView;
        protected MyImageButton imageButton;

        public CustomViewHolder(View v) {
            super(v);
            mView = v;
            imageButton = (MyImageButton)v.findViewById(R.id.item_review_photo_small_image);
        }
    }

    @Override
    public void onClick(View v) {

        // The cast unboxes the Integer stored in onBindViewHolder.
        int position = (int)v.getTag(R.layout.item_review_photo_small);

        if (position == 0) {
            // When permission is denied, this tap only triggers the request. The camera roll opens
            // only on a tap made while read access is already granted.
            if (ContextCompat.checkSelfPermission(mFragment.getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED) {

                mFragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE );

            }
            else {
                MyCameraRollFragment fragment = MyCameraRollFragment.newInstance(imageItems);
                AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(fragment);
            }

        } else {
            // Any photo tap passes the whole list and not the tapped index, so the editing screen
            // gets no hint of which photo was chosen.
            WriteReviewPhotosFragment fragment = WriteReviewPhotosFragment.newCreateInstance(imageItems);
            AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(fragment);
        }
    }

    /**
     * Returns the list field itself, which is the same reference that was passed to the
     * constructor.
     */
    public ArrayList<CardReviewPhoto> getPostingImageItems() {
        return imageItems;
    }
}
