/*
 * Lists a restaurant's photos as square cards loaded with Picasso. Each card's position goes into
 * its tag when it is bound. A tap reads that position back and opens the photo viewer fragment
 * through AppFlowController, passing the restaurant, the whole photo list and the tapped index.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.RestaurantPhotoViewerFragment;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.model.RestaurantPhoto;
import com.ralrivio.food.util.AppFlowController;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RestaurantPhotosRecyclerViewAdapter extends
        RecyclerView.Adapter<RestaurantPhotosRecyclerViewAdapter.RecyclerViewHolder>
                implements View.OnClickListener{
    private final Activity mContext;
    private final LayoutInflater mLayoutInflater;
    private Restaurant mRestaurant;
    /**
     * The same list is indexed by card position here and is handed unchanged to the viewer
     * fragment on a tap.
     */
    private ArrayList<RestaurantPhoto> mPhotoList;
    private OnFragmentInteractionListener mListener;

    public RestaurantPhotosRecyclerViewAdapter(Activity context, Restaurant restaurant,
                                               ArrayList<RestaurantPhoto> photoList,
                                               OnFragmentInteractionListener listener) {
        super();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
        mRestaurant = restaurant;
        mPhotoList = photoList;
    }


    /**
     * Static, so it holds no reference to the adapter; it only caches the card, photo and icon
     * views found in each inflated item.
     */
    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private View contentView;
        private ImageView mImageView;
        private ImageView mIconView;

        RecyclerViewHolder(View view) {
            super(view);
            initViews(view);
        }

        private void initViews(View view) {
            contentView = view.findViewById(R.id.item_restaurant_photo_card_view);
            mImageView = (ImageView) view.findViewById(R.id.item_restaurant_photo_photo);
            mIconView = (ImageView) view.findViewById(R.id.item_restaurant_photo_foursquare_icon);
        }
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerViewHolder recyclerViewHolder = new RecyclerViewHolder(
                mLayoutInflater.inflate(R.layout.item_restaurant_photo, parent, false));
        return recyclerViewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        // Photos load only for a non-empty URL, scaled and cropped to a 600 by 600 square. Without
        // one, a recycled cell drops the photo it showed before, and any load still under way.
        if (mPhotoList.get(position).getPhotoUrl() != null && !mPhotoList.get(position).getPhotoUrl().equals(""))
            Picasso.with(mContext).load(mPhotoList.get(position).getPhotoUrl()).resize(600,600).centerCrop()
                    .into(holder.mImageView);
        else
            Picasso.with(mContext).load((String) null).into(holder.mImageView);

        // The listener goes on the card view rather than the item root, so only taps on the card
        // open the viewer.
        holder.contentView.setTag(position);
        holder.contentView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mPhotoList.size();
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        // The tapped index goes along with the full list, so the viewer receives every photo and
        // not only the tapped one.
        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                RestaurantPhotoViewerFragment.newInstance(mRestaurant, mPhotoList, position));
    }
}
