/*
 * Builds the swipeable photo pages for one review in a list. Each page shows a photo with its dish
 * name, price, rating and a marker showing that more description exists. Every page's image is
 * tagged with its index and uses this adapter as its click listener. A tap therefore opens
 * ReviewDetailFragment for the same restaurant and review, starting at that photo. Pages are plain
 * views that serve as their own keys: added in instantiateItem, removed in destroyItem.
 */
package com.ralrivio.food.fragment.restaurant;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.fragment.review.ReviewDetailFragment;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.StringHelper;
import com.squareup.picasso.Picasso;

public class ReviewListPhotoPagerAdapter extends PagerAdapter implements View.OnClickListener {

    private Context context;
    private CardReview review;
    private Restaurant restaurant;

    public ReviewListPhotoPagerAdapter(Context context, CardReview review, Restaurant restaurant) {
        this.context = context;
        this.review = review;
        this.restaurant = restaurant;

    }

    @Override
    public int getCount() {
        // Returns the number of photos, so an empty photo list yields no pages.
        return review.getPhotoList().size() == 0?0:review.getPhotoList().size();
    }

    @Override
    public Object instantiateItem(final ViewGroup collection, final int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View mView = inflater.inflate(R.layout.fragment_card_detail_feed_review_photo_pager, collection, false);
        CardReviewPhoto photo = review.getPhotoList().get(position);
        ImageView imageView = (ImageView) mView.findViewById(R.id.card_detail_feed_review_photo_pager_image);
        TextView dishNameView = (TextView) mView.findViewById(R.id.card_detail_feed_review_photo_pager_dish_name);
        RatingBar ratingBar = (RatingBar) mView.findViewById(R.id.card_detail_feed_review_photo_pager_rating);
        TextView priceView = (TextView) mView.findViewById(R.id.card_detail_feed_review_photo_pager_price);
        TextView moreView = (TextView)mView.findViewById(R.id.card_detail_feed_review_photo_pager_more);
        ratingBar.setStepSize(1.0f);
        // Photo URLs are paths under the API root with /1.jpg appended. Picasso resizes and
        // center-crops each one to 800 by 800 pixels, with a placeholder shown until it loads.
        String url = ApiCenter.getInstance().getRootURL() + photo.getUrl() + "/1.jpg";

        Picasso.with(context)
                .load(url)
                .resize(800,800)
                .centerCrop()
                .placeholder(R.drawable.bg_placeholder_write_review)
                .into(imageView);

        dishNameView.setText(photo.getPhotoName());
        // A price of 12 reads $12. A price of zero hides the label with INVISIBLE, which still
        // keeps its space.
        priceView.setText("$"+photo.getPhotoPrice());
        ratingBar.setRating(photo.getPhotoRating());

        if(photo.getPhotoPrice()==0){
            priceView.setVisibility(View.INVISIBLE);
        } else {
            priceView.setVisibility(View.VISIBLE);
        }
        if(photo.getPhotoRating()==0){
            ratingBar.setVisibility(View.INVISIBLE);
        } else {
            ratingBar.setVisibility(View.VISIBLE);
        }

        // The more marker appears only when the description comes back non-null from
        // StringHelper.checkDatabaseNull and is not empty. Otherwise GONE removes it from the
        // layout entirely.
        if(StringHelper.checkDatabaseNull(photo.getPhotoDescription())!=null && !photo.getPhotoDescription().equals("")){
            moreView.setVisibility(View.VISIBLE);
        } else {
            moreView.setVisibility(View.GONE);
        }

        collection.addView(mView);
        // The page position is stored using the image view's own id as the tag key, and onClick
        // reads it back to know which photo was tapped.
        imageView.setTag(R.id.card_detail_feed_review_photo_pager_image,position);
        imageView.setOnClickListener(this);
        return mView;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager rebuild every page after notifyDataSetChanged instead
        // of keeping existing ones.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onClick(View v) {
        // Reads back the boxed position set in instantiateItem. For example, a tap on the third
        // page passes index 2, so the detail screen opens on that photo.
        int index = (int)v.getTag(R.id.card_detail_feed_review_photo_pager_image);
        ReviewDetailFragment fragment = ReviewDetailFragment.newInstance(restaurant,review,index);
        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(fragment);

    }
}
