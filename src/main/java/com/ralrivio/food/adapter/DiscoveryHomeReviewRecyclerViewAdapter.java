/*
 * Binds a list of CardReview objects into RecyclerView rows. Each row is an outer feed frame, with
 * an avatar and a linked line of text, that wraps an inner review card. onBindViewHolder fills
 * both parts and stores the card, deck and row position as view tags. The single onClick and
 * onLongClick handlers read those tags back to open a restaurant or user profile screen through
 * AppFlowController, or to share the review through SharingHelper. The review list is held by
 * reference, so binding, the click handlers and getAdapterData all read the list the caller passed
 * in. RootViewHolder's constructor must run before CustomViewHolder inflates the inner card into
 * its frame.
 */
package com.ralrivio.food.adapter;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.fragment.restaurant.RestaurantDetailFragment;
import com.ralrivio.food.model.Card;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.SharingHelper;
import com.ralrivio.food.util.StringHelper;
import com.ralrivio.food.view.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * One adapter instance is the click and long-click listener for every row, so the handlers tell
 * rows apart by view id and tags, not by captured variables.
 */
public class DiscoveryHomeReviewRecyclerViewAdapter extends RecyclerView.Adapter<DiscoveryHomeReviewRecyclerViewAdapter.CustomViewHolder> implements View.OnClickListener, StickyHeaderHandler, View.OnLongClickListener {

    /**
     * The Activity serves as the Picasso context, the source of resources and strings, the
     * LocalDataCenter context, and the AlertDialog context in onLongClick.
     */
    private final Activity mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * The caller's list is kept as is, not copied, so positions stored in tags index this same
     * list when a click arrives.
     */
    private ArrayList<CardReview> reviews;

    private OnFragmentInteractionListener mListener;



    public DiscoveryHomeReviewRecyclerViewAdapter(Activity context, ArrayList<CardReview> reviewList, OnFragmentInteractionListener listener) {
        this.mContext = context;
        this.reviews = reviewList;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mListener = listener;
    }

    /**
     * Every row inflates the same outer frame; viewType is ignored, so the adapter has a single
     * row type.
     */
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = mLayoutInflater.inflate(R.layout.item_feed_outter_frame, parent, false);
        CustomViewHolder customViewHolder = new CustomViewHolder(rootView);
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, int position) {

        // getCard() must return a non-null card here, because getDeck() is called on it straight
        // away.
        final CardReview cardReview = reviews.get(position);
        Card card = cardReview.getCard();
        Deck deck = card.getDeck();

        String reviewTitle = cardReview.getName();
        String description = cardReview.getDescription();
        String createdAt = cardReview.getCreatedAt();
        int likeCount = cardReview.getLikeCount();
        int viewCount = cardReview.getViewCount();

        ArrayList<CardReviewPhoto> photos = cardReview.getPhotoList();

        // A value that already names a .jpg or .png file is loaded as a full URL. Any other value
        // is treated as a path under the API root.
        if (card.getOwnerPhotoUrl() != null && (card.getOwnerPhotoUrl().contains(".jpg") || card.getOwnerPhotoUrl().contains(".png"))) {
            Picasso.with(mContext)
                    .load(card.getOwnerPhotoUrl()).transform(new CircleTransformation())
                    .error(R.drawable.bg_placeholder_avatar)
                    .into(holder.userPic);
        } else {
            // For example, an owner photo value of "/photos/42" becomes the root URL followed by
            // "/photos/42/2.jpg".
            String url = ApiCenter.getInstance().getRootURL() + card.getOwnerPhotoUrl() + "/2.jpg";
            Picasso.with(mContext)
                    .load(url).transform(new CircleTransformation())
                    .error(R.drawable.bg_placeholder_avatar)
                    .into(holder.userPic);
        }

        // The id is boxed as a Long so that onClick can cast the tag back to a long.
        holder.userPic.setTag(Long.valueOf(card.getOwnerId()));
        holder.userPic.setOnClickListener(this);
        // The text is set, but this view stays hidden because RootViewHolder sets it to GONE and
        // binding never changes its visibility.
        holder.userDescription.setText(StringHelper.getTimeBeforeCurrentTime(mContext, createdAt));



        // The owner name and card name become links carrying the owner id and card id. Both
        // names are escaped, so markup in them shows as text and adds no links. The cast relies
        // on Html.fromHtml returning a Spannable object, which removeUnderlines then processes.
        Spannable spannedText = (Spannable) Html.fromHtml(
                "<b><a href='ralrivio_user_schema://view_user?id=" + card.getOwnerId() + "'>"
                        + TextUtils.htmlEncode(String.valueOf(card.getOwnerName()))
                        + "</a></b> "
                        + mContext.getResources().getString(R.string.wrote_a_review) + " "
                        + "<b><a href='ralrivio_user_schema://view_card?id=" + card.getCardId() + "'>"
                        + TextUtils.htmlEncode(String.valueOf(card.getName(mContext))) + "</a></b> "
        );

        Spannable processedText = StringHelper.removeUnderlines(spannedText, mContext);

        holder.userAction.setText(processedText);
        // LinkMovementMethod makes the anchors built above react to taps. Without it, the owner
        // and card names would render as links but do nothing.
        holder.userAction.setMovementMethod(LinkMovementMethod.getInstance());

        // When the card has a deck, its name is shown and the shimmer loops with no end and no
        // pause, one pass every 2500 ms, over a base alpha of 0.6.
        if (deck != null) {
            holder.deckName.setText(deck.getName());

            holder.shimmerFrameLayout.setVisibility(View.VISIBLE);
            holder.shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
            holder.shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE);
            holder.shimmerFrameLayout.setDuration(2500);
            holder.shimmerFrameLayout.setRepeatDelay(0);
            holder.shimmerFrameLayout.setBaseAlpha(0.6f);
            holder.shimmerFrameLayout.startShimmerAnimation();
        }

        // A null or empty title collapses the view with GONE, so the title takes no space in the
        // layout.
        if (reviewTitle != null && !reviewTitle.equals("")) {
            holder.reviewTitle.setText(reviewTitle);
            holder.reviewTitle.setVisibility(View.VISIBLE);
        } else {
            holder.reviewTitle.setVisibility(View.GONE);
        }

        holder.reviewDescription.setText(description);

        // Once laid out, let the description fill the height of the right section
        holder.reviewDescription.post(new Runnable(){
            public void run() {

                // This runs after layout, so the section bottoms are real pixel positions. The
                // line limit grows only when the left section ends above the right. For example, a
                // right bottom of 400, a left bottom of 300 and a line height of 40 give diff 100,
                // which yields 2 lines, so maxLines becomes 3.
                if (holder.leftSection.getBottom() < holder.rightSection.getBottom()) {
                    int diff = holder.rightSection.getBottom() - holder.leftSection.getBottom();
                    int lineHeight = holder.reviewDescription.getLineHeight();
                    int newLineNumber = diff / lineHeight;
                    holder.reviewDescription.setMaxLines(newLineNumber + 1);
                }

            }
        });

        // The same relative-time string is shown here as in the hidden user description above.
        holder.reviewTime.setText(StringHelper.getTimeBeforeCurrentTime(mContext, createdAt));

        if (card != null) {
            holder.restaurantName.setText(card.getName(mContext));
            holder.restaurantLocation.setText(card.getAddress(mContext));
        }

        // The photo count picks the layout: one photo uses the single large photo0; two, three or
        // more use the row of photo1 to photo3; no photos hides the whole frame.
        if (photos != null && photos.size() > 0) {
            holder.imagesFrame.setVisibility(View.VISIBLE);

            if (photos.size() == 1) {
                holder.photosLayout.setVisibility(View.GONE);
                holder.photo0.setVisibility(View.VISIBLE);

                // Every photo URL is the API root, plus the photo's path, plus "/2.jpg", matching
                // the avatar rule above.
                String url = ApiCenter.getInstance().getRootURL() + photos.get(0).getUrl() + "/2.jpg";
                Picasso.with(mContext)
                        .load(url)
                        .placeholder(R.drawable.bg_placeholder_write_review)
                        .into(holder.photo0);
            } else {
                holder.photosLayout.setVisibility(View.VISIBLE);
                holder.photo0.setVisibility(View.GONE);

                // Only the first three photos are shown; the third slot gets an overlay that
                // counts the rest.
                if (photos.size() > 3) {
                    String url = ApiCenter.getInstance().getRootURL() + photos.get(0).getUrl() + "/2.jpg";
                    Picasso.with(mContext)
                            .load(url)
                            .placeholder(R.drawable.bg_placeholder_write_review)
                            .into(holder.photo1);

                    String url2 = ApiCenter.getInstance().getRootURL() + photos.get(1).getUrl() + "/2.jpg";
                    Picasso.with(mContext)
                            .load(url2)
                            .placeholder(R.drawable.bg_placeholder_write_review)
                            .into(holder.photo2);

                    String url3 = ApiCenter.getInstance().getRootURL() + photos.get(2).getUrl() + "/2.jpg";

                    Picasso.with(mContext)
                            .load(url3)
                            .placeholder(R.drawable.bg_placeholder_write_review)
                            .into(holder.photo3);

                    holder.photo3Mask.setVisibility(View.VISIBLE);
                    holder.photoNumber.setVisibility(View.VISIBLE);
                    // The overlay counts the photos that are not shown; for example, 7 photos
                    // display "4+".
                    holder.photoNumber.setText((photos.size() - 3) + "+");
                } else if (photos.size() == 3) {
                    String url = ApiCenter.getInstance().getRootURL() + photos.get(0).getUrl() + "/2.jpg";
                    Picasso.with(mContext)
                            .load(url)
                            .placeholder(R.drawable.bg_placeholder_write_review)
                            .into(holder.photo1);

                    String url2 = ApiCenter.getInstance().getRootURL() + photos.get(1).getUrl() + "/2.jpg";
                    Picasso.with(mContext)
                            .load(url2)
                            .placeholder(R.drawable.bg_placeholder_write_review)
                            .into(holder.photo2);

                    String url3 = ApiCenter.getInstance().getRootURL() + photos.get(2).getUrl() + "/2.jpg";

                    Picasso.with(mContext)
                            .load(url3)
                            .placeholder(R.drawable.bg_placeholder_write_review)
                            .into(holder.photo3);

                    // Holders are recycled, so the overlay and count must be hidden here in case
                    // this view earlier showed a review with more than three photos.
                    holder.photo3Mask.setVisibility(View.GONE);
                    holder.photoNumber.setVisibility(View.GONE);
                } else {
                    String url = ApiCenter.getInstance().getRootURL() + photos.get(0).getUrl() + "/2.jpg";
                    Picasso.with(mContext)
                            .load(url)
                            .placeholder(R.drawable.bg_placeholder_write_review)
                            .into(holder.photo1);

                    String url2 = ApiCenter.getInstance().getRootURL() + photos.get(1).getUrl() + "/2.jpg";
                    Picasso.with(mContext)
                            .load(url2)
                            .placeholder(R.drawable.bg_placeholder_write_review)
                            .into(holder.photo2);

                    // The third slot is reset to the placeholder so that a recycled view does not
                    // keep a picture from an earlier review.
                    holder.photo3.setImageResource(R.drawable.bg_placeholder_write_review);
                    holder.photo3Mask.setVisibility(View.GONE);
                    holder.photoNumber.setVisibility(View.GONE);
                }
            }
        } else {
            holder.imagesFrame.setVisibility(View.GONE);
        }

        int emotion = cardReview.getEmotion();

        // An emotion of 0 hides the icon, 1 shows the great icon, -1 shows the so-so icon, and any
        // other value shows the bad icon.
        if (emotion == 0) {
            holder.emotionIcon.setVisibility(View.GONE);
        } else {
            holder.emotionIcon.setVisibility(View.VISIBLE);
            if (emotion == 1) {
                holder.emotionIcon.setImageResource(R.drawable.icon_great_review_large_orange);
            } else if (emotion == -1) {
                holder.emotionIcon.setImageResource(R.drawable.icon_soso_review_large_gray);
            } else {
                holder.emotionIcon.setImageResource(R.drawable.icon_bad_review_large_gray);
            }
        }


        // Appending "" turns the count into a String; passing a bare int to setText would be read
        // as a string resource id.
        holder.likeNumber.setText(likeCount + "");
        holder.viewNumber.setText(viewCount + "");

        // The untagged slot holds the card that onClick reads. The keyed slots use resource ids
        // only as unique keys, here to store the position read by onLongClick and the deck.
        holder.reviewRow.setTag(card);
        holder.reviewRow.setTag(R.id.item_facebook_foodies_root, position);
        holder.reviewRow.setTag(R.id.item_user_stat_review_review_frame, deck);

        // The restaurant row needs only the card, which onClick passes to
        // RestaurantDetailFragment.
        holder.restaurantRow.setTag(card);

        holder.reviewRow.setOnClickListener(this);
        holder.reviewRow.setOnLongClickListener(this);

        holder.restaurantRow.setOnClickListener(this);

        // The share button stores the position under the same key as the review row, so both
        // handlers look up the review the same way.
        holder.shareButton.setTag(R.id.item_facebook_foodies_root, position);
        holder.shareButton.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be created before any data exists.
        return reviews == null ? 0 : reviews.size();
    }


    /**
     * Holds the views of the inner review card, resolved once per holder and reused on each bind.
     */
    public class CustomViewHolder extends RootViewHolder {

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
        protected View mView;
        protected ImageView emotionIcon;

        public CustomViewHolder(View rootView) {
            super(rootView);
            // frameLayout has already been set by the RootViewHolder constructor. Because
            // attachToRoot is true, inflate returns that frame, so the lookups below search only
            // inside it.
            View itemView = mLayoutInflater.inflate(R.layout.item_user_stat_review, frameLayout, true);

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

            // These views are checked for null because the layout may lack them. They are hidden
            // once here, and binding never shows them again.
            if (commentIcon != null) {
                commentIcon.setVisibility(View.GONE);
            }

            if (commentNumber != null) {
                commentNumber.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Holds the outer feed-frame views shared by the row: the avatar, the action line, the option
     * button and the inner frame that takes the review card.
     */
    public class RootViewHolder extends RecyclerView.ViewHolder {

        protected FrameLayout frameLayout;

        protected RelativeLayout topRow;
        protected ImageView userPic;
        protected TextView userAction;
        protected TextView userDescription;
        protected ImageButton optionButton;
        protected Button followButton;

        protected View tempDivider;

        protected View mView;


        public RootViewHolder() {
            super(null);
        }

        /**
         * The outer layout must contain the divider and user-description views, since both are
         * used below without a null check.
         */
        public RootViewHolder(View itemView) {
            super(itemView);

            mView = itemView;

            topRow = (RelativeLayout) itemView.findViewById(R.id.item_feed_top_row);
            userPic = (ImageView) itemView.findViewById(R.id.item_feed_foodies_pic);
            userAction = (TextView) itemView.findViewById(R.id.item_feed_foodies_action);
            userDescription = (TextView) itemView.findViewById(R.id.item_feed_foodies_user_description);

            optionButton = (ImageButton) itemView.findViewById(R.id.item_feed_option_button);

            frameLayout = (FrameLayout) itemView.findViewById(R.id.item_feed_inner_frame_layout);

            tempDivider = itemView.findViewById(R.id.item_feed_foodies_divider);
            tempDivider.setVisibility(View.VISIBLE);

            userDescription.setVisibility(View.GONE);
        }


    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by the clicked view's id, and each branch reads the tags that
        // onBindViewHolder stored on that view.
        int id = v.getId();
        if (id == R.id.item_user_stat_review_review_frame) {
            Card card = (Card) v.getTag();
            if (card != null) {
                // The review-row branch opens the detail screen only when its card tag is
                // non-null; the restaurant-row branch passes its tag straight through.
                AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(RestaurantDetailFragment.fromCard(card));
            }
        } else if (id == R.id.item_user_stat_review_restaurant_frame) {
            Card mCard = (Card) v.getTag();
            AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(RestaurantDetailFragment.fromCard(mCard));
        } else if (id == R.id.item_feed_foodies_pic) {
            // The tag is the boxed Long set during binding. The (int) cast below keeps only the
            // low 32 bits of the id that is passed to UserProfileFragment.
            long userPicUserId = (long) v.getTag();
            if (LocalDataCenter.getInstance(mContext).getMe().getUserId() == userPicUserId) {
                AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(UserProfileFragment.newInstance(false, (int) userPicUserId));
            } else {
                AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(UserProfileFragment.newInstance(false, (int) userPicUserId));
            }
        } else if (id == R.id.item_user_stat_review_share_button) {
            // The position was stored at bind time and indexes the shared reviews list directly.
            int position = (int) v.getTag(R.id.item_facebook_foodies_root);
            CardReview cardReview = reviews.get(position);
            SharingHelper.shareReview(mContext, cardReview);
        }
    }

    @Override
    public boolean onLongClick(View v) {

        // Only the review row registers this listener, and that row always carries the position
        // under this key.
        int position = (int) v.getTag(R.id.item_facebook_foodies_root);
        final CardReview cardReview = reviews.get(position);

        // A review whose id is 0 gets no dialog.
        if (cardReview.getReviewId() != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // The dialog lists a single item, the share label. The chosen entry is matched by
            // comparing its text with the resource strings.
            final CharSequence[] items = {mContext.getResources().getString(R.string.card_share)};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (items[item].equals(mContext.getResources().getString(R.string.card_review_edit))) {

                    } else if (items[item].equals(mContext.getResources().getString(R.string.card_review_delete))) {

                    } else if (items[item].equals(mContext.getResources().getString(R.string.card_review_report))) {

                    } else if (items[item].equals(mContext.getResources().getString(R.string.card_share))) {
                        SharingHelper.shareReview(mContext, cardReview);
                    }
                }
            });
            builder.show();
        }

        // A shown dialog consumes the long press, so lifting the finger does not also deliver the
        // click behind it. Without a dialog the press stays unconsumed.
        return cardReview.getReviewId() != 0;
    }


    /**
     * Gives the sticky-headers library the same list that backs the rows, so the positions it
     * checks line up with the adapter's positions.
     */
    @Override
    public List<?> getAdapterData() {
        return reviews;
    }
}
