/*
 * Shows a review's photos as ViewPager pages, one page per photo, each with the picture, dish
 * name, price, star rating and a "more" label. instantiateItem inflates a page, fills it from the
 * photo at that position, adds it to the container and returns the view itself as the page key.
 * isViewFromObject matches that key by identity and destroyItem removes the same view. The
 * review's photo list is read afresh on each call, so its current size and entries drive the
 * pages.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.StringHelper;
import com.squareup.picasso.Picasso;

public class CardDetailFeedPagerAdapter extends PagerAdapter implements View.OnClickListener {
    private Activity activity;

    private CardReview mCardReview;

    public CardDetailFeedPagerAdapter(Activity act, CardReview review) {
        activity = act;
        mCardReview = review;
    }

    @Override
    public int getCount() {
        return mCardReview.getPhotoList().size() == 0 ? 0 : mCardReview.getPhotoList().size();
    }

    @Override
    public Object instantiateItem(final ViewGroup collection, int position) {

        View mView = activity.getLayoutInflater().inflate
                (R.layout.fragment_card_detail_feed_review_photo_pager, collection, false);

        CardReviewPhoto photo = mCardReview.getPhotoList().get(position);

        ImageView imageView = (ImageView) mView.findViewById(R.id.card_detail_feed_review_photo_pager_image);
        TextView dishNameView = (TextView) mView.findViewById(R.id.card_detail_feed_review_photo_pager_dish_name);
        RatingBar ratingBar = (RatingBar) mView.findViewById(R.id.card_detail_feed_review_photo_pager_rating);
        TextView priceView = (TextView) mView.findViewById(R.id.card_detail_feed_review_photo_pager_price);
        TextView moreView = (TextView) mView.findViewById(R.id.card_detail_feed_review_photo_pager_more);

        // Whole-star steps, set before the rating is applied below.
        ratingBar.setStepSize(1);

        // The image path is the server root, then the photo's path, then "/1.jpg": a path "p/9"
        // becomes root + "p/9/1.jpg". The placeholder shows until the 800x800 center-cropped image
        // arrives.
        String url = ApiCenter.getInstance().getRootURL() + photo.getUrl() + "/1.jpg";
        Picasso.with(activity)
                .load(url)
                .resize(800, 800)
                .centerCrop()
                .placeholder(R.drawable.bg_placeholder_write_review)
                .into(imageView);

        dishNameView.setText(photo.getPhotoName());
        priceView.setText("$" + photo.getPhotoPrice());
        ratingBar.setRating(photo.getPhotoRating());

        // A zero price hides the label but keeps its space, since INVISIBLE still takes part in
        // layout.
        if (photo.getPhotoPrice() == 0) {
            priceView.setVisibility(View.INVISIBLE);
        } else {
            priceView.setVisibility(View.VISIBLE);
        }

        if (photo.getPhotoRating() == 0) {
            ratingBar.setVisibility(View.INVISIBLE);
        } else {
            ratingBar.setVisibility(View.VISIBLE);
        }

        // The label leaves the layout when the helper reports the description as null or when it
        // is the empty string. The equals call runs only once the helper has returned non-null.
        if (StringHelper.checkDatabaseNull(photo.getPhotoDescription()) == null ||
                photo.getPhotoDescription().equals("")) {
            moreView.setVisibility(View.GONE);
        } else {
            moreView.setVisibility(View.VISIBLE);
        }

        // The pager expects instantiateItem to attach the page to the container itself.
        collection.addView(mView);

        // Stores the page position under the image view's id so the click handler can read which
        // page was tapped.
        imageView.setTag(R.id.card_detail_feed_review_photo_pager_image, position);
        imageView.setOnClickListener(this);

        return mView;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as changed makes notifyDataSetChanged destroy and rebuild all
        // pages, so changes to the review show up.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag(R.id.card_detail_feed_review_photo_pager_image);
    }
}
