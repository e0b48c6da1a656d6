/*
 * Pages through a restaurant's photos, inflating one full-page image view per position. The
 * ViewPager adds and removes these views, and the view itself serves as the page key.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrivio.food.R;
import com.ralrivio.food.model.RestaurantPhoto;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RestaurantPhotoViewerPagerAdapter extends PagerAdapter implements View.OnClickListener {
    private Activity activity;
    private ArrayList<RestaurantPhoto> photoList;
    private int jumpToIndex;

    public RestaurantPhotoViewerPagerAdapter(Activity act, ArrayList<RestaurantPhoto> photos, int index) {
        super();
        activity = act;
        photoList = photos;
        jumpToIndex = index;
    }

    @Override
    public int getCount() {
        return photoList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View mView = activity.getLayoutInflater().inflate(R.layout.fragment_restaurant_photo_viewer_pager, collection, false);

        RestaurantPhoto photo = photoList.get(position);

        ImageView imageView = (ImageView)mView.findViewById(R.id.restaurant_photo_viewer_pager_image_view);
        // With a null or empty URL nothing is loaded, and the image view keeps whatever the layout
        // gives it.
        if (photo.getPhotoUrl() != null && !photo.getPhotoUrl().equals(""))
            Picasso.with(activity).load(photo.getPhotoUrl()).into(imageView);

        // A PagerAdapter has to add its own page to the container, and the view returned here is
        // the object that isViewFromObject later compares.
        collection.addView(mView);
        return mView;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getItemPosition(Object object){
        // POSITION_NONE marks every page as gone on notifyDataSetChanged, so the pager rebuilds
        // all of them rather than keeping old views.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onClick(View v) {
    }
}
