/*
 * Supplies the large photo pages for ReviewDetailFragment's pager: one image per photo of the
 * review, with no text. The fragment's page listener fills in the text. Each page is a plain view
 * added in instantiateItem, removed in destroyItem and used as its own key.
 */
package com.ralrivio.food.fragment.review;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrivio.food.R;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.util.ApiCenter;
import com.squareup.picasso.Picasso;

public class ReviewDetailPhotoPagerAdapter extends PagerAdapter {

    private Activity activity;
    private CardReview mCardReview;
    public ReviewDetailPhotoPagerAdapter(Activity act,CardReview cardReview) {
        this.activity = act;
        this.mCardReview = cardReview;

    }

    @Override
    public int getCount() {
        // The page count equals the photo count, so zero photos gives an empty pager.
        return mCardReview.getPhotoList().size() == 0 ? 0 : mCardReview.getPhotoList().size();
    }

    @Override
    public Object instantiateItem(final ViewGroup collection, final int position) {
        // Inflated without attaching. The addView call below is what puts it into the pager.
        View mView = activity.getLayoutInflater().inflate(R.layout.item_card_review_detail_photo, collection, false);

        CardReviewPhoto photo = mCardReview.getPhotoList().get(position);
        ImageView imageView = (ImageView) mView.findViewById(R.id.item_card_review_detail_photo_image_view);

        // Paths under the API root with /0.jpg appended, loaded without resizing and showing a
        // placeholder until they arrive.
        String url = ApiCenter.getInstance().getRootURL() + photo.getUrl() + "/0.jpg";

        Picasso.with(this.activity)
                .load(url)
                .placeholder(R.drawable.bg_placeholder_write_review)
                .into(imageView);


        collection.addView(mView);

        return mView;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces every page to be rebuilt after notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
