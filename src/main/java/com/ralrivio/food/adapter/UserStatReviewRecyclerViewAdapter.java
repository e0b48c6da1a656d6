/*
 * Shows a user's reviews in a RecyclerView as month headers, each followed by that month's review
 * rows, with headers able to stick through the StickyHeaderHandler contract. One list holds both
 * kinds of item, and the concrete type of each element picks the layout, the bind path and the
 * click behaviour. Header rows get a month and year label worked out from the current month, year
 * and app language. Review rows show the deck, title, description, time, restaurant, up to three
 * photo slots, an emotion icon and counts. The adapter is also the click and long-click listener
 * for every row, and it reads card, deck and position back from view tags set during binding.
 */
package com.ralrivio.food.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.restaurant.RestaurantDetailFragment;
import com.ralrivio.food.model.Card;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.CardReviewHeader;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.SettingsManager;
import com.ralrivio.food.util.SharingHelper;
import com.ralrivio.food.util.StringHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One listener instance serves every bound row, so onClick and onLongClick cannot tell rows apart
 * by the listener. They rely on the tags written in onBindViewHolder, and the view id picks the
 * action.
 */
public class UserStatReviewRecyclerViewAdapter extends RecyclerView.Adapter<UserStatReviewRecyclerViewAdapter.CustomViewHolder>
                                               implements View.OnClickListener, StickyHeaderHandler, View.OnLongClickListener{

    /**
     * The view type codes returned by getItemViewType and checked in onCreateViewHolder. Any value
     * other than the header code inflates the review layout.
     */
    private static int ITEM_TYPE_HEADER = 0;
    private static int ITEM_TYPE_REVIEW = 1;
    private final Activity mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * The list passed to the constructor is stored as is, without a copy, so changes made by the
     * caller show up after the next notify call. It mixes CardReviewHeader elements with plain
     * CardReview elements in display order.
     */
    private ArrayList<CardReview> reviews;
    /**
     * The current month and year are read once in the constructor and never refreshed. The month
     * is zero-based as Calendar.MONTH gives it, so January is 0.
     */
    private int nowMonth;
    private int nowYear;
    /**
     * Localised month names, indexed directly by a header's month. This works only if that month
     * uses the same zero-based numbering as Calendar.MONTH.
     */
    private String[] months;

    private OnFragmentInteractionListener mListener;

    /**
     * Headers and reviews share the CustomViewHolder class but inflate different layouts. In a
     * header holder, the review view fields stay null because findViewById finds no match, and the
     * reverse holds for a review holder.
     */
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomViewHolder customViewHolder;

        if (viewType == ITEM_TYPE_HEADER) {

            customViewHolder = new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_user_stat_review_header, parent, false));

        } else {
                customViewHolder = new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_user_stat_review, parent, false));
        }

        return customViewHolder;
    }

    /**
     * Builds the inflater from the given activity and fixes the current month, year and month-name
     * table used for every header label this adapter shows.
     */
    public UserStatReviewRecyclerViewAdapter(Activity context, ArrayList<CardReview> reviewList, OnFragmentInteractionListener listener) {
        this.mContext = context;
        this.reviews = reviewList;
        this.mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;

        // Calendar.getInstance already holds the current time in the default time zone and locale.
        // Setting it to a new Date keeps that same moment.
        Calendar nowCalendar = Calendar.getInstance();
        Date nowDate = new Date();
        nowCalendar.setTime(nowDate);
        nowMonth = nowCalendar.get(Calendar.MONTH);
        nowYear = nowCalendar.get(Calendar.YEAR);

        months = mContext.getResources().getStringArray(R.array.all_months);

    }

    /**
     * Takes one of two paths chosen by instanceof: header items set only the two header texts, and
     * all other items fill the full review row. Every visibility is set explicitly on both sides
     * of each branch, because a recycled holder keeps whatever its previous item left behind.
     */
    @Override
    public void onBindViewHolder(final CustomViewHolder holder, int position) {

        // Assign values to different views on each item
        final CardReview cardReview = reviews.get(position);

        /** Header **/
        if (cardReview instanceof CardReviewHeader){
            CardReviewHeader header = (CardReviewHeader) cardReview;
            // Guards against a header item being bound into a holder whose layout has no month
            // text view. In that case the header row stays blank.
            if (holder.monthYearTextView != null) {
                int headerMonth = header.getMonth();
                int headerYear = header.getYear();

                // The label depends on the header date. The current month in the current year
                // shows "this month". Another month in the current year shows only the month name,
                // for example header month 2 shows months[2]. Any other year also adds the year.
                if(headerMonth == nowMonth && headerYear == nowYear){
                    holder.monthYearTextView.setText(mContext.getResources().getString(R.string.this_month));
                    holder.countTextView.setText(header.getReviewCount() + " " + mContext.getResources().getString(R.string.reviews));
                }
                else{
                    String monthString = months[headerMonth];
                    if(headerYear == nowYear) {
                        holder.monthYearTextView.setText(monthString);
                        holder.countTextView.setText(header.getReviewCount() + " " + mContext.getResources().getString(R.string.reviews));
                    }
                    else{
                        // English puts the month name first and then the year. Other languages put
                        // the year first, followed by the time_year suffix string, then a space
                        // and the month name.
                        if(SettingsManager.getInstance(mContext).getCurrentLanguage() == SettingsManager.LanguageType.ENG) {
                            holder.monthYearTextView.setText(monthString + " " + header.getYear());
                            holder.countTextView.setText(header.getReviewCount() + " " + mContext.getResources().getString(R.string.reviews));
                        }
                        else{
                            holder.monthYearTextView.setText(header.getYear() + mContext.getResources().getString(R.string.time_year) + " " + monthString);
                            holder.countTextView.setText(header.getReviewCount() + " " + mContext.getResources().getString(R.string.reviews));
                        }
                    }
                }
            }
        }

        /** Review **/
        else {

            // A review may have no card, and a card may have no deck. Both stay null then, and the
            // branches below hide or clear the views that depend on them.
            Card card = cardReview.getCard();
            Deck deck = card != null ? card.getDeck() : null;
            String reviewTitle = cardReview.getName();
            String description = cardReview.getDescription();
            String createdAt = cardReview.getCreatedAt();
            int likeCount = cardReview.getLikeCount();
            int viewCount = cardReview.getViewCount();
            ArrayList<CardReviewPhoto> photos = cardReview.getPhotoList();

            if(deck != null) {
                holder.deckName.setText(deck.getName());

                // The shimmer runs only when the review has a deck, and is stopped and hidden
                // otherwise. It uses RESTART mode
                // (1), repeats indefinitely with no delay and runs a 2.5 s cycle at 0.6 base
                // alpha.
                holder.shimmerFrameLayout.setVisibility(View.VISIBLE);
                holder.shimmerFrameLayout.setRepeatMode(ObjectAnimator.RESTART);
                holder.shimmerFrameLayout.setRepeatCount(ObjectAnimator.INFINITE);
                holder.shimmerFrameLayout.setDuration(2500);
                holder.shimmerFrameLayout.setRepeatDelay(0);
                holder.shimmerFrameLayout.setBaseAlpha(0.6f);
                holder.shimmerFrameLayout.startShimmerAnimation();

            } else {
                holder.shimmerFrameLayout.stopShimmerAnimation();
                holder.shimmerFrameLayout.setVisibility(View.GONE);
            }
            // A null or empty title hides the title view, so the description moves up instead of
            // leaving a blank line.
            if (reviewTitle == null || reviewTitle.equals("")) {
                holder.reviewTitle.setVisibility(View.GONE);
            }
            else{
                holder.reviewTitle.setText(reviewTitle);
                holder.reviewTitle.setVisibility(View.VISIBLE);
            }
            holder.reviewDescription.setText(description);

            // Let the description fill the space left beside the right section
            holder.reviewDescription.post(new Runnable() {
                @Override
                public void run() {
                    if (holder.leftSection.getBottom() < holder.rightSection.getBottom()) {
                        int diff = holder.rightSection.getBottom() - holder.leftSection.getBottom();
                        int lineHeight = holder.reviewDescription.getLineHeight();
                        int newLineNumber = diff / lineHeight;
                        holder.reviewDescription.setMaxLines(newLineNumber + 1);
                    }
                }

            });

            // createdAt goes to StringHelper as the raw string and comes back as text relative to
            // the current time.
            holder.reviewTime.setText(StringHelper.getTimeBeforeCurrentTime(mContext, createdAt));

            // The text is cleared when there is no card, so a recycled row does not keep the
            // previous review's restaurant name and address.
            if(card != null) {
                holder.restaurantName.setText(card.getName(mContext));
                holder.restaurantLocation.setText(card.getAddress(mContext));
            } else {
                holder.restaurantName.setText(null);
                holder.restaurantLocation.setText(null);
            }

            // Photo slots depend on the count. One photo uses the single large photo0 view. Two or
            // more use the three-slot row, and photo0 is hidden. With no photos, or a null list,
            // the whole frame is hidden.
            if(photos != null && photos.size() > 0){

                holder.imagesFrame.setVisibility(View.VISIBLE);

                if(photos.size() == 1){
                    holder.photosLayout.setVisibility(View.GONE);
                    holder.photo0.setVisibility(View.VISIBLE);

                    // Each photo URL is the API root URL, then the photo's own path, then the
                    // fixed suffix "/2.jpg". The same pattern is used for every slot below.
                    String url = ApiCenter.getInstance().getRootURL()+photos.get(0).getUrl()+"/2.jpg";
                    Picasso.with(mContext)
                            .load(url)
                            .placeholder(R.drawable.bg_placeholder_write_review)
                            .into(holder.photo0);
                }
                else{
                    holder.photosLayout.setVisibility(View.VISIBLE);
                    holder.photo0.setVisibility(View.GONE);

                    // With more than three photos, the first three fill the slots and the mask
                    // over the third shows how many were left out. For example, 5 photos show
                    // "2+".
                    if(photos.size() > 3){
                        String url0 = ApiCenter.getInstance().getRootURL()+photos.get(0).getUrl()+"/2.jpg";
                        Picasso.with(mContext)
                                .load(url0)
                                .placeholder(R.drawable.bg_placeholder_write_review)
                                .into(holder.photo1);

                        String url1 = ApiCenter.getInstance().getRootURL()+photos.get(1).getUrl()+"/2.jpg";
                        Picasso.with(mContext)
                                .load(url1)
                                .placeholder(R.drawable.bg_placeholder_write_review)
                                .into(holder.photo2);

                        String url2 = ApiCenter.getInstance().getRootURL()+photos.get(2).getUrl()+"/2.jpg";
                        Picasso.with(mContext)
                                .load(url2)
                                .placeholder(R.drawable.bg_placeholder_write_review)
                                .into(holder.photo3);

                        holder.photo3Mask.setVisibility(View.VISIBLE);
                        holder.photoNumber.setVisibility(View.VISIBLE);
                        holder.photoNumber.setText((photos.size()-3) + "+");
                    }
                    else if (photos.size() == 3){
                        String url0 = ApiCenter.getInstance().getRootURL()+photos.get(0).getUrl()+"/2.jpg";
                        Picasso.with(mContext)
                                .load(url0)
                                .placeholder(R.drawable.bg_placeholder_write_review)
                                .into(holder.photo1);

                        String url1 = ApiCenter.getInstance().getRootURL()+photos.get(1).getUrl()+"/2.jpg";
                        Picasso.with(mContext)
                                .load(url1)
                                .placeholder(R.drawable.bg_placeholder_write_review)
                                .into(holder.photo2);

                        String url2 = ApiCenter.getInstance().getRootURL()+photos.get(2).getUrl()+"/2.jpg";
                        Picasso.with(mContext)
                                .load(url2)
                                .placeholder(R.drawable.bg_placeholder_write_review)
                                .into(holder.photo3);

                        holder.photo3Mask.setVisibility(View.GONE);
                        holder.photoNumber.setVisibility(View.GONE);
                    }
                    else{
                        // The only case left is exactly two photos, since counts 0 and 1 were
                        // handled above.
                        String url0 = ApiCenter.getInstance().getRootURL()+photos.get(0).getUrl()+"/2.jpg";
                        Picasso.with(mContext)
                                .load(url0)
                                .placeholder(R.drawable.bg_placeholder_write_review)
                                .into(holder.photo1);

                        String url1 = ApiCenter.getInstance().getRootURL()+photos.get(1).getUrl()+"/2.jpg";
                        Picasso.with(mContext)
                                .load(url1)
                                .placeholder(R.drawable.bg_placeholder_write_review)
                                .into(holder.photo2);

                        // With only two photos the third slot shows the placeholder drawable
                        // instead of an image, and a load still pending for it is cancelled.
                        Picasso.with(mContext).cancelRequest(holder.photo3);
                        holder.photo3.setImageResource(R.drawable.bg_placeholder_write_review);
                        holder.photo3Mask.setVisibility(View.GONE);
                        holder.photoNumber.setVisibility(View.GONE);
                    }
                }

            }
            else{
                holder.imagesFrame.setVisibility(View.GONE);
            }

            // Emotion codes: 0 hides the icon, 1 shows the great icon and -1 the so-so icon. Every
            // other value, not just one specific code, falls to the bad icon.
            int emotion = cardReview.getEmotion();
            if(emotion == 0){
                holder.emotionIcon.setVisibility(View.GONE);
            }
            else{
                holder.emotionIcon.setVisibility(View.VISIBLE);

                if(emotion == 1){
                    holder.emotionIcon.setImageResource(R.drawable.icon_great_review_large_orange);
                }
                else if(emotion == -1){
                    holder.emotionIcon.setImageResource(R.drawable.icon_soso_review_large_gray);
                }
                else{
                    holder.emotionIcon.setImageResource(R.drawable.icon_bad_review_large_gray);
                }
            }

            // Concatenating with an empty string turns the int into text, so setText(CharSequence)
            // is called rather than the resource-id overload, which would treat the count as a
            // resource id.
            holder.likeNumber.setText(likeCount+"");
            holder.viewNumber.setText(viewCount+"");


            // The untagged slot holds the card and the keyed slots hold the bound position and the
            // deck. onClick and onLongClick cast these back, so their types must match the casts
            // there. The position is the one at bind time.
            holder.reviewRow.setTag(card);
            holder.reviewRow.setTag(R.id.item_facebook_foodies_root, position);
            holder.reviewRow.setTag(R.id.item_user_stat_review_review_frame, deck);
            // Only the card is tagged here, because the restaurant-row branch of onClick reads
            // nothing else.
            holder.restaurantRow.setTag(card);
            holder.reviewRow.setOnClickListener(this);
            holder.reviewRow.setOnLongClickListener(this);
            holder.restaurantRow.setOnClickListener(this);
            // The share button keeps only the position, and onClick looks up the review again from
            // the list when tapped.
            holder.shareButton.setTag(R.id.item_facebook_foodies_root, position);
            holder.shareButton.setOnClickListener(this);
        }



    }

    /**
     * A null list counts as empty, so no bind or view-type lookup is attempted.
     */
    @Override
    public int getItemCount() {
        return (null != reviews ? reviews.size() : 0);
    }

    /**
     * Must agree with the instanceof test in onBindViewHolder, so that each item's layout and bind
     * path always match.
     */
    @Override
    public int getItemViewType(int position) {
        CardReview review = reviews.get(position);

        if(review instanceof CardReviewHeader) return ITEM_TYPE_HEADER;
        return ITEM_TYPE_REVIEW;
    }

    /**
     * Dispatches on the clicked view's id, since the three clickable views share this one
     * listener.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.item_user_stat_review_review_frame){
            Card card = (Card) v.getTag();
            Deck deck = (Deck) v.getTag(R.id.item_user_stat_review_review_frame);
            // Tapping the review row opens the restaurant detail only when the review has both a
            // card and a deck. Otherwise the tap does nothing.
            if(card != null && deck != null){
                AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(RestaurantDetailFragment.fromCard(card));
            }

        }
        else if(id == R.id.item_user_stat_review_restaurant_frame){
            // Tapping the restaurant row opens the detail from the tagged card alone, with no deck
            // check.
            Card card = (Card) v.getTag();
            AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(RestaurantDetailFragment.fromCard(card));
        }
        else if(id == R.id.item_user_stat_review_share_button){
            // The position comes from the tag set at bind time and is used to fetch the review to
            // share.
            int position = (int) v.getTag(R.id.item_facebook_foodies_root);
            CardReview cardReview = reviews.get(position);
            SharingHelper.shareReview(mContext, cardReview);
        }


    }

    /**
     * Long press offers a one-item dialog, and only for reviews with a nonzero id. The only item
     * is share, so picking it shares the review. The long press is consumed when the dialog shows,
     * so the row's click does not follow it.
     */
    @Override
    public boolean onLongClick(View v) {
        // Reads the bind-time position from the keyed tag on the review row, the only view given
        // this long-click listener.
        int position = (int) v.getTag(R.id.item_facebook_foodies_root);
        final CardReview cardReview = reviews.get(position);

        if (cardReview.getReviewId() != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            final CharSequence[] items = {mContext.getResources().getString(R.string.card_share)};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // The dialog shows only the share label, so the only item index is 0. Its
                    // label passes the edit, delete and report checks and matches share, so
                    // choosing it shares the review.
                    if (!items[item].equals(mContext.getResources().getString(R.string.card_review_edit))
                            && !items[item].equals(mContext.getResources().getString(R.string.card_review_delete))
                            && !items[item].equals(mContext.getResources().getString(R.string.card_review_report))
                            && items[item].equals(mContext.getResources().getString(R.string.card_share))) {
                        SharingHelper.shareReview(mContext, cardReview);
                    }
                }
            });
            builder.show();
        }
        // Returning true only when a dialog was shown consumes that long press. For reviews with
        // id 0, false lets the press go on as normal.
        return cardReview.getReviewId() != 0;
    }

    /**
     * Hands the sticky header library the same list the adapter binds from, so its positions line
     * up with the adapter's.
     */
    @Override
    public List<?> getAdapterData() {
        return reviews;
    }

    /**
     * Looks up every field for both layouts at once. Fields whose id is missing from the inflated
     * layout stay null, which is why the header path checks monthYearTextView before use.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder{

        protected View mView;
        protected TextView monthYearTextView;
        protected TextView countTextView;
        protected RelativeLayout reviewRow;
        protected RelativeLayout restaurantRow;
        protected RelativeLayout leftSection;
        protected RelativeLayout rightSection;
        protected ShimmerFrameLayout shimmerFrameLayout;
        protected TextView deckName;
        protected TextView reviewTitle;
        protected TextView reviewDescription;
        protected TextView likeNumber;
        protected TextView viewNumber;
        protected TextView commentNumber;
        protected TextView reviewTime;
        protected ImageView likeIcon;
        protected ImageView viewIcon;
        protected ImageView commentIcon;
        protected ImageView photo0;
        protected ImageView photo1;
        protected ImageView photo2;
        protected ImageView photo3;
        protected LinearLayout photosLayout;
        protected View photo3Mask;
        protected View imagesFrame;
        protected TextView photoNumber;
        protected TextView restaurantName;
        protected TextView restaurantLocation;
        protected Button shareButton;
        protected ImageView emotionIcon;

        public CustomViewHolder(View itemView) {
            super(itemView);

            mView = itemView.findViewById(R.id.item_facebook_foodies_root);
            monthYearTextView = (TextView) itemView.findViewById(R.id.item_review_header_month_year);
            countTextView = (TextView) itemView.findViewById(R.id.item_review_header_count);
            reviewRow = (RelativeLayout) itemView.findViewById(R.id.item_user_stat_review_review_frame);
            restaurantRow = (RelativeLayout) itemView.findViewById(R.id.item_user_stat_review_restaurant_frame);
            leftSection = (RelativeLayout) itemView.findViewById(R.id.item_user_stat_review_left_section);
            rightSection = (RelativeLayout) itemView.findViewById(R.id.item_user_stat_review_right_section);
            shimmerFrameLayout = (ShimmerFrameLayout) itemView.findViewById(R.id.item_user_stat_review_shimmer_container);
            deckName = (TextView) itemView.findViewById(R.id.item_user_stat_review_deck_name);
            reviewTitle = (TextView) itemView.findViewById(R.id.item_user_stat_review_title);
            reviewDescription = (TextView) itemView.findViewById(R.id.item_user_stat_review_description);
            likeNumber = (TextView) itemView.findViewById(R.id.item_user_stat_review_like_number);
            viewNumber = (TextView) itemView.findViewById(R.id.item_user_stat_review_view_number);
            commentNumber = (TextView) itemView.findViewById(R.id.item_user_stat_review_comment_number);
            reviewTime = (TextView) itemView.findViewById(R.id.item_user_stat_review_time);
            likeIcon = (ImageView) itemView.findViewById(R.id.item_user_stat_review_like_icon);
            viewIcon = (ImageView) itemView.findViewById(R.id.item_user_stat_review_view_icon);
            commentIcon = (ImageView) itemView.findViewById(R.id.item_user_stat_review_comment_icon);
            photo0 = (ImageView) itemView.findViewById(R.id.item_user_stat_review_image_0);
            photo1 = (ImageView) itemView.findViewById(R.id.item_user_stat_review_image_1);
            photo2 = (ImageView) itemView.findViewById(R.id.item_user_stat_review_image_2);
            photo3 = (ImageView) itemView.findViewById(R.id.item_user_stat_review_image_3);
            photosLayout = (LinearLayout) itemView.findViewById(R.id.item_user_stat_review_3_images_layout);
            photo3Mask = itemView.findViewById(R.id.item_user_stat_review_image_3_mask);
            imagesFrame = itemView.findViewById(R.id.item_user_stat_review_images_frame);
            photoNumber = (TextView) itemView.findViewById(R.id.item_user_stat_review_image_3_number);
            restaurantName = (TextView) itemView.findViewById(R.id.item_user_stat_review_restaurant_name);
            restaurantLocation = (TextView) itemView.findViewById(R.id.item_user_stat_review_restaurant_location);
            shareButton = (Button) itemView.findViewById(R.id.item_user_stat_review_share_button);
            emotionIcon = (ImageView) itemView.findViewById(R.id.item_user_stat_review_emotion_icon);

            // Comment count is hidden
            if(commentIcon!= null)commentIcon.setVisibility(View.GONE);
            // The null checks matter because header holders are built from a layout where these
            // comment views are not found.
            if(commentNumber!= null)commentNumber.setVisibility(View.GONE);

        }
    }

}
