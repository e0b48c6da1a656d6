/*
 * Turns a list of Feed entries into RecyclerView rows for four activity kinds (a card added to a
 * deck, a review written, a user followed, a deck followed), plus a looping loader row that is
 * appended when there are more than five entries. getItemViewType picks a holder class from each
 * entry's type id, and each holder inflates its own inner layout into a shared outer frame.
 * Binding fills the common header first, then the kind-specific part, using follow and like lists
 * cached from LocalDataCenter until updateFollowings reloads them. Most clicks reach this
 * adapter's onClick, which reads back view tags set during binding and opens a fragment.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.DeckListFollowButtonsOnClickListener;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.callback.ReviewListLikeButtonsOnClickListener;
import com.ralrivio.food.callback.UserListFollowButtonsOnClickListener;
import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.fragment.restaurant.RestaurantDetailFragment;
import com.ralrivio.food.model.Card;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.Feed;
import com.ralrivio.food.model.User;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.SettingsManager;
import com.ralrivio.food.util.SharingHelper;
import com.ralrivio.food.util.StringHelper;
import com.ralrivio.food.view.BoldClickableSpan;
import com.ralrivio.food.view.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Serves as the one OnClickListener for the avatar, deck name, card view and followed-user views
 * of every row, so each view it is set on must carry exactly the tag types that onClick casts back
 * to.
 */
public class NewsFeedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
implements OnClickListener  {
    
    /**
     * Used as the Context for inflating, resources and the Picasso and Glide loaders, and as the
     * Activity the options AlertDialog is built on.
     */
    private final Activity mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Snapshot of the users the signed-in user follows, searched by id to draw follow buttons on
     * user rows. It is taken in the constructor and replaced only by updateFollowings, so follow
     * changes made elsewhere are not shown until that call.
     */
    private ArrayList<User> myFollowings;
    /**
     * Decks the signed-in user follows, matched by deck id for the follow button on card and deck
     * rows. It follows the same refresh rule as myFollowings.
     */
    private ArrayList<Deck> myFollowingDecks;
    /**
     * Reviews the signed-in user has liked. configLikeButton scans it by review id to choose the
     * liked or unliked look.
     */
    private ArrayList<CardReview> mLikingList;
    /**
     * The backing list is kept by reference, so changes the caller makes to it appear after a
     * notify call rather than on their own.
     */
    private ArrayList<Feed> feeds;
    private OnFragmentInteractionListener mListener;
    /**
     * These click handlers are created once and shared by every follow and like button, so per-row
     * data has to travel on the button tags instead of in the listener.
     */
    private UserListFollowButtonsOnClickListener followListener;
    private DeckListFollowButtonsOnClickListener followDeckListener;
    private ReviewListLikeButtonsOnClickListener likeListener;
    
    /**
     * Takes the follow, followed-deck and liked-review snapshots of the signed-in user from
     * LocalDataCenter. It also builds the three shared button listeners with the Activity.
     */
    public NewsFeedRecyclerViewAdapter(Activity context, ArrayList<Feed> feedList,
            OnFragmentInteractionListener listener) {
        mContext = context;
        feeds = feedList;
        mLayoutInflater = LayoutInflater.from(mContext);
        mListener = listener;
        myFollowings = LocalDataCenter.getInstance(context).getMe().getFollowings();
        mLikingList = LocalDataCenter.getInstance(context).getMe().getLikingReviews();
        followListener = new UserListFollowButtonsOnClickListener(mContext);
        myFollowingDecks = LocalDataCenter.getInstance(context).getMe().getFollowingDecks();
        followDeckListener = new DeckListFollowButtonsOnClickListener(mContext);
        likeListener = new ReviewListLikeButtonsOnClickListener(mContext);
    }
    
    @Override
    public int getItemCount() {
        // Adds one extra slot for the loader only when there are more than five feeds. For
        // example, 8 feeds give 9 items with the loader at position 8, while 5 feeds give exactly
        // 5 items and no loader. A null list gives an empty view.
        return feeds == null ? 0 : feeds.size() > 5 ? feeds.size() + 1 : feeds.size();
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        
        RecyclerView.ViewHolder holder = null;
        
        // If the viewType is loader, we only care about setting the animation
        if (viewType == 10) { // Loader
            // Loader rows use their own small layout instead of the outer feed frame, since they
            // carry no header.
            View rootView = mLayoutInflater.inflate(R.layout.item_feeds_loader, parent, false);
            LoaderViewHolder loaderHolder = new LoaderViewHolder(rootView);
            //set Animation
            loaderHolder.imageView.setBackgroundResource(R.drawable.animation_loading);
            // The animation-list background is read back as an AnimationDrawable and kept on the
            // holder. This lets onBindViewHolder start it and onViewDetachedFromWindow stop it
            // without looking it up again.
            loaderHolder.aSyncAnimation =
                    (AnimationDrawable) loaderHolder.imageView.getBackground();
            holder = loaderHolder;
        }
        else { // Other feeds
            // All four content kinds share this outer frame of header plus inner FrameLayout. Each
            // holder constructor then inflates its kind-specific layout into that FrameLayout, so
            // the frame has to be inflated first.
            View rootView = mLayoutInflater.inflate(R.layout.item_feed_outter_frame, parent, false);
            // Type ids map as 0 for card added, 1 for review written, 2 for user followed and 3
            // for deck followed. These must match the values Feed.getTypeId returns.
            switch (viewType) {
                case 0:
                    AddOneCardViewHolder addCardHolder = new AddOneCardViewHolder(rootView);
                    holder = addCardHolder;
                    break;
                case 1:
                    WriteOneReviewViewHolder reviewHolder = new WriteOneReviewViewHolder(rootView);
                    holder = reviewHolder;
                    break;
                case 2:
                    FollowOneUserViewHolder followUserHolder = new FollowOneUserViewHolder(rootView);
                    holder = followUserHolder;
                    break;
                case 3:
                    FollowOneDeckViewHolder followDeckHolder = new FollowOneDeckViewHolder(rootView);
                    holder = followDeckHolder;
                    break;
                default:
                    // logically, this should never happen;
                    break;
            }
        }
        
        return holder;
    }
    
    @Override
    public int getItemViewType(int position) {
        int viewType;
        // Position feeds.size() exists only when getItemCount added the loader slot, so it is the
        // loader. Every other position takes its type id straight from its Feed.
        if (position == feeds.size()) { // Last item on list
            viewType = 10;
        }
        else {
            Feed feed = feeds.get(position);
            viewType = feed.getTypeId();
        }
        return viewType;
    }
    
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Stops the loader's frame animation when its row leaves the window. onBindViewHolder
        // restarts it the next time the row is bound.
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof LoaderViewHolder) {
            ((LoaderViewHolder) holder).aSyncAnimation.stop();
        }
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder generalHolder, int position) {
        
        // Loader. only its animation needs to be started
        if (generalHolder instanceof LoaderViewHolder) {
            ((LoaderViewHolder) generalHolder).aSyncAnimation.start();
        }
        // Other feeds
        else {
            
            // Parse out common information about a feed (user, time)
            CustomViewHolder holder = (CustomViewHolder) generalHolder;
            // Every non-loader row gets the poster's avatar, a tap target to their profile and a
            // relative time line. These use the shared CustomViewHolder fields before the
            // kind-specific branch runs.
            Feed feed = feeds.get(position);
            final long userId = feed.getUserId();
            String createdAt = feed.getCreatedAt();
            
            // Set common information of a feed
            if (feed.getUserPic() == null ||
                    (!feed.getUserPic().contains(".jpg") && !feed.getUserPic().contains(".png"))) {
                // An avatar value that is null or contains neither ".jpg" nor ".png" is treated as
                // a server path and built as root URL + value + "/2.jpg". A value with either
                // extension is loaded as given. The same rule is repeated below for card photos
                // and deck owner avatars, and all avatars get a circle crop with a placeholder on
                // error.
                String url = ApiCenter.getInstance().getRootURL() + feed.getUserPic() + "/2.jpg";
                Picasso.with(mContext).load(url)
                .transform(new CircleTransformation())
                .error(R.drawable.bg_placeholder_avatar)
                .into(holder.userPic);
            }
            else {
                Picasso.with(mContext).load(feed.getUserPic())
                .transform(new CircleTransformation())
                .error(R.drawable.bg_placeholder_avatar)
                .into(holder.userPic);
            }
            // userId is a long, so the tag is boxed as a Long. The item_feed_foodies_pic case in
            // onClick depends on this when it unboxes the tag with a long cast.
            holder.userPic.setTag(userId);
            holder.userPic.setOnClickListener(this);
            // StringHelper computes how long ago the feed was created from the createdAt string.
            holder.userDescription.setText(
                    StringHelper.getTimeBeforeCurrentTime(mContext, createdAt));
            
            // Set up information of user's action. holder may hold different UI elements
            // depending on the view type
            if (holder instanceof AddOneCardViewHolder) {
                
                // Setup all UI
                final Card cardAdded = feed.getCardAdded();
                // Card-added rows use both the added card and the deck it went into.
                // deckCardAddedTo is dereferenced without a check, so feeds of this type must
                // carry a deck.
                final Deck deckCardAddedTo = feed.getDeckCardAddedTo();
                final AddOneCardViewHolder viewHolder = (AddOneCardViewHolder) holder;
                // The header is built as HTML so the poster's name becomes a bold custom-scheme
                // user link. The name is HTML-escaped so any markup in it stays plain text. The
                // cast to Spannable is needed because removeUnderlines takes a Spannable.
                Spannable spannedText = (Spannable) Html.fromHtml(
                        "<b><a href='ralrivio_user_schema://view_user?id=" + userId + "'>" +
                        escapeHtml(feed.getUserName()) + "</a></b> " +
                        mContext.getResources().getString(R.string.added_a_card));
                Spannable processedText = StringHelper.removeUnderlines(spannedText, mContext);
                viewHolder.userAction.setText(processedText);
                // LinkMovementMethod makes the links inside the header respond to taps. Without it
                // they would render but not react.
                viewHolder.userAction.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.intoDeckName.setText(deckCardAddedTo.getName());
                // The Deck object itself is the tag. onClick casts it back to open
                // DeckOverviewFragment for that deck.
                viewHolder.intoDeckName.setTag(deckCardAddedTo);
                viewHolder.intoDeckName.setOnClickListener(this);
                // The card view carries two tags: the Card as the default tag, which onClick uses
                // to open the restaurant detail, and the Deck under the card-view id key.
                viewHolder.mCardView.setTag(cardAdded);
                viewHolder.mCardView.setTag(R.id.inner_item_feed_add_a_card_card_view,
                        deckCardAddedTo);
                viewHolder.mCardView.setOnClickListener(this);
                // The follower part is left out when the count is zero. For example, 4 cards with
                // 0 followers shows "4 cards", and 4 cards with 3 followers shows "4 cards 3
                // followers", with the words coming from localized strings.
                if (deckCardAddedTo.getFollowerCount() == 0) {
                    viewHolder.intoDeckDesc.setText(
                            deckCardAddedTo.getCardCount() + " " +
                                    mContext.getResources().getString(R.string.cards));
                }
                else {
                    viewHolder.intoDeckDesc.setText(
                            deckCardAddedTo.getCardCount() + " " +
                                    mContext.getResources().getString(R.string.cards) + " " +
                                    deckCardAddedTo.getFollowerCount() + " " +
                                    mContext.getResources().getString(R.string.followers));
                }
                // This uses the Deck overload, so the follow button here follows the deck and is
                // hidden when the signed-in user owns it.
                displayFollowingRelationship(holder, deckCardAddedTo);
                viewHolder.addedCardName.setText(cardAdded.getName(mContext));
                // Falls back to the card's state when it has no city. getCity is called twice,
                // once for the test and once for the value.
                String cityOrLocation = cardAdded.getCity(mContext) != null
                        ? cardAdded.getCity(mContext) : cardAdded.getState(mContext);
                viewHolder.addedCardLocation.setText(cityOrLocation);
                
                // Load a full or a server-relative photo URL for deck image and card image
                if (cardAdded.getCardPhotoUrl() == null ||
                        (!cardAdded.getCardPhotoUrl().contains(".png")
                                && !cardAdded.getCardPhotoUrl().contains(".jpg"))) {
                    String thumbUrl = ApiCenter.getInstance().getRootURL() +
                            cardAdded.getCardPhotoUrl() + "/0.jpg";
                    String url = ApiCenter.getInstance().getRootURL() +
                            cardAdded.getCardPhotoUrl() + "/2.jpg";
                    // The deck image is center-cropped, with the deck-cover placeholder shown
                    // while loading and on error. The card image is decoded at 450 by 300 pixels
                    // with no fade-in and no placeholder.
                    Glide.with(mContext).load(url).centerCrop()
                    .placeholder(R.drawable.bg_placeholder_deck_cover_photo)
                    .error(R.drawable.bg_placeholder_deck_cover_photo)
                    .into(viewHolder.intoDeckImage);
                    Glide.with(mContext).load(url).centerCrop().dontAnimate()
                    .override(450, 300)
                    .into(viewHolder.addedCardImage);
                }
                else {
                    // Full URLs go through the same two loads without the root prefix or "/2.jpg"
                    // suffix.
                    Glide.with(mContext).load(cardAdded.getCardPhotoUrl()).centerCrop()
                    .placeholder(R.drawable.bg_placeholder_deck_cover_photo)
                    .error(R.drawable.bg_placeholder_deck_cover_photo)
                    .into(viewHolder.intoDeckImage);
                    Glide.with(mContext).load(cardAdded.getCardPhotoUrl()).centerCrop().dontAnimate()
                    .override(450, 300)
                    .into(viewHolder.addedCardImage);
                }
                
                // Dynamically set the deck photo height to match card view height
                ViewTreeObserver obs = viewHolder.mInnerView.getViewTreeObserver();
                // The inner view's height is only known after layout, so this global layout
                // listener copies it onto the deck image and its mask. Passes where the measured
                // height is still 0 are skipped and the listener stays registered. The first
                // positive height, say 320 px, sets both views to 320 px, requests a new layout
                // and removes the listener. Each bind of a recycled holder adds a fresh listener.
                obs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                    
                    @Override
                    public void onGlobalLayout() {
                        if (mContext != null) {
                            int viewHeight = viewHolder.mInnerView.getMeasuredHeight();
                            if (viewHeight > 0) {
                                viewHolder.intoDeckImage.getLayoutParams().height  = viewHeight;
                                viewHolder.intoDeckImageMask.getLayoutParams().height = viewHeight;
                                viewHolder.intoDeckImage.requestLayout();
                                viewHolder.intoDeckImageMask.requestLayout();
                                // removeOnGlobalLayoutListener exists only from API 16 (Jelly
                                // Bean). Older versions need the deprecated
                                // removeGlobalOnLayoutListener name, which does the same thing.
                                if (android.os.Build.VERSION.SDK_INT >=
                                        android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    viewHolder.mInnerView.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                                }
                                else {
                                    viewHolder.mInnerView.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                                }
                            }
                        }
                    }
                });
            }
            
            else if (holder instanceof WriteOneReviewViewHolder) {
                
                // Setup all UI
                final CardReview review = feed.getReviewWritten();
                // The review header is plain text with two clickable spans rather than HTML, so
                // the names need no escaping here.
                final String wroteAReview = mContext.getString(R.string.wrote_a_review);
                // The restaurant name is picked using the language code SettingsManager gives for
                // API errors.
                final String restaurantName =
                        review.getRestaurantName(SettingsManager.getInstance(mContext)
                                .getLanguageCodeForApiError());
                // The span offsets below depend on this exact layout: name, one space,
                // wroteAReview, one space, then the restaurant name.
                SpannableString headerSpannable = new SpannableString(feed.getUserName() + " "
                        + wroteAReview + " " + restaurantName);
                // Tapping the poster's name opens their profile. The long id is narrowed to int
                // for UserProfileFragment.
                headerSpannable.setSpan(new BoldClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        AppFlowController.getInstance().nextFragment(
                                UserProfileFragment.newInstance(false, (int)userId));
                    }
                }, 0, feed.getUserName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                // The restaurant span starts after the name, the phrase and the two spaces, and
                // runs to the end. For example, with a 3-letter name and a 14-character phrase it
                // starts at 3 + 14 + 2 = 19, the first letter of the restaurant name.
                headerSpannable.setSpan(new BoldClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        showRestaurantFromCardId(review.getCardId());
                    }
                }, feed.getUserName().length() + wroteAReview.length() + 2, headerSpannable.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                // LinkMovementMethod sends taps to the ClickableSpans, and setClickable keeps the
                // TextView accepting touches so the spans receive them.
                holder.userAction.setMovementMethod(LinkMovementMethod.getInstance());
                holder.userAction.setText(headerSpannable);
                holder.userAction.setClickable(true);
                
                // Only review rows make the options button visible. The other row kinds never
                // change its visibility.
                holder.optionButton.setVisibility(FrameLayout.VISIBLE);
                holder.optionButton.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        // Dialog items are matched by their localized text rather than by index.
                        // The list offers only the share entry, and choosing it calls
                        // SharingHelper.shareReview for this review.
                        final CharSequence[] items = {mContext.getResources()
                                .getString(R.string.card_share)};
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int itemIndex) {
                                if (items[itemIndex].equals(mContext.getResources()
                                        .getString(R.string.card_review_edit))) {
                                }
                                else if (items[itemIndex].equals(mContext.getResources()
                                        .getString(R.string.card_review_delete))) {
                                }
                                else if (items[itemIndex].equals(mContext.getResources()
                                        .getString(R.string.card_review_report))) {
                                }
                                else if (items[itemIndex].equals(mContext.getResources()
                                        .getString(R.string.card_share))) {
                                    SharingHelper.shareReview(mContext, review);
                                }
                            }
                        });
                        builder.show();
                    }
                });
                int viewCount = review.getViewCount();
                
                // Review-specific views live only on WriteOneReviewViewHolder, so the shared
                // holder is cast here once the header is done.
                final WriteOneReviewViewHolder viewHolder = (WriteOneReviewViewHolder) holder;

                viewHolder.reviewTitle.setText(review.getName());
                // The review id is tagged on the title, but the click listener captures the review
                // directly. It opens restaurant detail built from both the card id and the review
                // id.
                viewHolder.reviewTitle
                        .setTag(review.getReviewId());
                // The left icon comes from getEmotionRes. Any emotion other than 1 or -1 yields 0,
                // which this setter treats as no drawable.
                viewHolder.reviewTitle.setCompoundDrawablesWithIntrinsicBounds(
                        getEmotionRes(review.getEmotion()), 0, 0, 0);
                viewHolder.reviewTitle.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View view) {
                        showRestaurantWithReview(review.getCardId(), review.getReviewId());
                    }
                });
                
                viewHolder.reviewMessage.setText(review.getDescription());
                
                // With a null or empty photo list the pager is hidden. Otherwise a new
                // CardDetailFeedPagerAdapter is set on every bind, so a recycled holder does not
                // keep the previous review's photos.
                if (review.getPhotoList() == null || review.getPhotoList().size() == 0) {
                    viewHolder.reviewViewPager.setVisibility(View.GONE);
                } else {
                    viewHolder.reviewViewPager.setVisibility(View.VISIBLE);
                    viewHolder.reviewViewPager.setAdapter(
                            new CardDetailFeedPagerAdapter(mContext, review));
                    // Padding of 100 px on each side with clipToPadding off lets the neighboring
                    // pages show at the edges. The -50 page margin then pulls those neighbors 50
                    // px closer, so more of each is visible.
                    viewHolder.reviewViewPager.setPadding(100, 0, 100, 0);
                    viewHolder.reviewViewPager.setClipToPadding(false);
                    viewHolder.reviewViewPager.setPageMargin(-50);
                }

                // The like count is shown as a plain number. configLikeButton below sets the
                // button's look and attaches this TextView to the button for the shared like
                // listener.
                viewHolder.likeNumber.setText(String.valueOf(review.getLikeCount()));
                viewHolder.viewNumber.setText(viewCount + "");
                configLikeButton(review, viewHolder.likeButton,
                        viewHolder.likeNumber);
                
                // The share button does the same as the dialog's share entry and calls
                // SharingHelper.shareReview for this review.
                viewHolder.shareButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SharingHelper.shareReview(mContext, review);
                    }
                });

                viewHolder.emotionAndTime.setText(
                        StringHelper.getTimeBeforeCurrentTime(mContext, createdAt));
            }

            else if (holder instanceof FollowOneUserViewHolder) {
                
                // Setup all UI
                final User userFollowed = feed.getUserFollowed();
                final FollowOneUserViewHolder viewHolder = (FollowOneUserViewHolder) holder;
                // Uses the same HTML header pattern as card rows, with a second bold link to the
                // followed user. Both names are escaped before they go into the markup.
                Spannable spannedText = (Spannable) Html.fromHtml(
                        "<b><a href='ralrivio_user_schema://view_user?id=" + userId + "'>" +
                        escapeHtml(feed.getUserName()) + "</a></b> " +
                        mContext.getResources().getString(R.string.started_following) +
                        " <b><a href='ralrivio_user_schema://view_user?id=" +
                        userFollowed.getUserId() + "'>" + escapeHtml(userFollowed.getName()) + "</a></b> ");
                Spannable processedText = StringHelper.removeUnderlines(spannedText, mContext);
                viewHolder.userAction.setText(processedText);
                viewHolder.userAction.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.followedUserName.setText(userFollowed.getName());
                // The subline reads like "12 followers 3 decks", with localized words. Both counts
                // are shown even when they are zero.
                viewHolder.followedUserDesc.setText(
                        userFollowed.getFollowerCount() + " " +
                                mContext.getResources().getString(R.string.followers) + " " +
                                userFollowed.getDeckCount() + " " +
                                mContext.getResources().getString(R.string.decks));
                
                String followedUserUrl = userFollowed.getProfilePic();
                // The banner URL is built from the followed user's id under the root URL with
                // "/0.jpg" as the file name, not from any URL on the user object.
                String followedUserBannerUrl = ApiCenter.getInstance().getRootURL() +
                        "uploads/image/profile/banner/" + userFollowed.getUserId() + "/0.jpg";
                // The followed user's avatar uses the same relative-or-full URL rule and circle
                // crop as the poster's avatar.
                if (followedUserUrl == null ||
                        (!followedUserUrl.contains(".jpg") && !followedUserUrl.contains(".png"))) {
                    String url = ApiCenter.getInstance().getRootURL() +
                            followedUserUrl + "/2.jpg";
                    Picasso.with(mContext).load(url)
                    .transform(new CircleTransformation())
                    .error(R.drawable.bg_placeholder_avatar)
                    .into(viewHolder.followedUserPic);
                }
                else {
                    Picasso.with(mContext).load(followedUserUrl)
                    .transform(new CircleTransformation())
                    .error(R.drawable.bg_placeholder_avatar)
                    .into(viewHolder.followedUserPic);
                }

                // The banner is center-cropped and shows the profile-cover placeholder while
                // loading and when the file cannot be loaded.
                Glide.with(mContext).load(followedUserBannerUrl).centerCrop().dontAnimate()
                        .placeholder(R.drawable.bg_placeholder_profile_cover_photo)
                        .error(R.drawable.bg_placeholder_profile_cover_photo)
                        .into(viewHolder.followedUserBanner);
                // This id tag drives the item_feed_follow_user_root case in onClick, which unboxes
                // it with a long cast.
                viewHolder.mInnerView.setTag(userFollowed.getUserId());
                viewHolder.mInnerView.setOnClickListener(this);
                
                // Dynamically set the header photo height to match card view height
                ViewTreeObserver obs = viewHolder.mInnerView.getViewTreeObserver();
                // Uses the same height sync as card rows, but stretches the banner and its mask to
                // the inner view's measured height. The listener removes itself after the first
                // positive height.
                obs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                    
                    @Override
                    public void onGlobalLayout() {
                        if (mContext != null) {
                            int viewHeight = viewHolder.mInnerView.getMeasuredHeight();
                            if (viewHeight > 0) {
                                viewHolder.followedUserBanner.getLayoutParams()
                                        .height  = viewHeight;
                                viewHolder.followedUserBannerMask.getLayoutParams()
                                        .height = viewHeight;
                                viewHolder.followedUserBanner.requestLayout();
                                viewHolder.followedUserBannerMask.requestLayout();
                                if (android.os.Build.VERSION.SDK_INT >=
                                        android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    viewHolder.mInnerView.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                                }
                                else {
                                    viewHolder.mInnerView.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                                }
                            }
                        }
                    }
                });

                // This uses the User overload, so the follow button targets the followed user and
                // is hidden when that user is the signed-in user.
                displayFollowingRelationship(holder, userFollowed);
            }
            
            else if (holder instanceof FollowOneDeckViewHolder) {
                
                // Setup UI
                final Deck deckFollowed = feed.getDeckFollowed();
                // cardsInDeck may be null, and only its first two cards are pictured.
                ArrayList<Card> cardsInDeck = deckFollowed.getCards();
                FollowOneDeckViewHolder viewHolder = (FollowOneDeckViewHolder) holder;
                // The deck link carries the deck id and the owner's name. The name is URI-encoded
                // for the query string and then HTML-escaped for the attribute, so "Jo Ann"
                // becomes "Jo%20Ann".
                Spannable spannedText = (Spannable) Html.fromHtml(
                        "<b><a href='ralrivio_user_schema://view_user?id=" + userId + "'>" +
                        escapeHtml(feed.getUserName()) + "</a></b> " +
                        mContext.getResources().getString(R.string.started_following) +
                        " <b><a href='ralrivio_user_schema://view_deck?id=" +
                        deckFollowed.getDeckId() + "&user_name=" + escapeHtml(Uri.encode(deckFollowed.getUserName())) + "'>" +
                        escapeHtml(deckFollowed.getName()) + "</a></b> ");
                Spannable processedText = StringHelper.removeUnderlines(spannedText, mContext);
                viewHolder.userAction.setText(processedText);
                viewHolder.userAction.setMovementMethod(LinkMovementMethod.getInstance());
                
                // Setup card images in the deck
                viewHolder.cardImage1.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
                // Both image slots are reset to the placeholder first. This way a recycled holder
                // never keeps the previous deck's images when this deck has fewer than two cards
                // or none.
                viewHolder.cardImage2.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
                if (cardsInDeck != null) {
                    // Slot 1 is filled from card 0 using the same relative-or-full URL rule as
                    // avatars, decoded at 450 by 300 pixels without fade-in.
                    if (cardsInDeck.size() > 0) {
                        Card card1 = cardsInDeck.get(0);
                        if (card1.getCardPhotoUrl() == null ||
                                (!card1.getCardPhotoUrl().contains(".png")
                                && !card1.getCardPhotoUrl().contains(".jpg"))) {
                            String url = ApiCenter.getInstance().getRootURL() +
                                    card1.getCardPhotoUrl() + "/2.jpg";
                            Glide.with(mContext).load(url).centerCrop().dontAnimate()
                            .override(450, 300)
                            .into(viewHolder.cardImage1);
                        }
                        else {
                            Glide.with(mContext).load(card1.getCardPhotoUrl()).centerCrop().dontAnimate()
                            .override(450, 300)
                            .into(viewHolder.cardImage1);
                        }
                    }
                    // Slot 2 is filled from card 1 in the same way, and only when the deck has at
                    // least two cards.
                    if (cardsInDeck.size() > 1) {
                        Card card2 = cardsInDeck.get(1);
                        if (card2.getCardPhotoUrl() == null ||
                                (!card2.getCardPhotoUrl().contains(".png")
                                && !card2.getCardPhotoUrl().contains(".jpg"))) {
                            String url = ApiCenter.getInstance().getRootURL() +
                                    card2.getCardPhotoUrl() + "/2.jpg";
                            Glide.with(mContext).load(url).centerCrop()
                            .dontAnimate()
                            .override(450, 300)
                            .into(viewHolder.cardImage2);
                        }
                        else {
                            Glide.with(mContext).load(card2.getCardPhotoUrl()).centerCrop()
                            .dontAnimate()
                            .override(450, 300)
                            .into(viewHolder.cardImage2);
                        }
                    }
                }
                // The deck owner's avatar follows the same URL rule and circle crop as the
                // poster's avatar.
                if (deckFollowed.getUserPic() == null ||
                        (!deckFollowed.getUserPic().contains(".jpg")
                                && !deckFollowed.getUserPic().contains(".png"))) {
                    String url = ApiCenter.getInstance().getRootURL() +
                            deckFollowed.getUserPic() + "/2.jpg";
                    Picasso.with(mContext).load(url)
                    .transform(new CircleTransformation())
                    .error(R.drawable.bg_placeholder_avatar)
                    .into(viewHolder.deckOwnerImage);
                }
                else {
                    Picasso.with(mContext).load(deckFollowed.getUserPic())
                    .transform(new CircleTransformation())
                    .error(R.drawable.bg_placeholder_avatar)
                    .into(viewHolder.deckOwnerImage);
                }
                viewHolder.deckOwnerNameView.setText(deckFollowed.getUserName());
                // Two cards are already pictured, so the badge counts the rest. For example, 7
                // cards show "5+" and 3 cards show "1+". Decks with fewer than 3 cards hide the
                // badge; "0+" is set on it but not shown.
                if (deckFollowed.getCardCount() < 3) {
                    viewHolder.cardNumberView.setText("0+");
                    viewHolder.cardNumberView.setVisibility(View.GONE);
                }
                else {
                    viewHolder.cardNumberView.setText((deckFollowed.getCardCount() - 2)+"" + '+');
                    viewHolder.cardNumberView.setVisibility(View.VISIBLE);
                }
                viewHolder.deckTitleView.setText(deckFollowed.getName());
                viewHolder.deckFollowNumberView.setText(deckFollowed.getFollowerCount()+"");
                // This uses the Deck overload, so the follow button is hidden when the signed-in
                // user owns the deck.
                displayFollowingRelationship(viewHolder, deckFollowed);
                // Theme, location and food ids of 0 hide their chips. A non-zero id is looked up
                // in LocalDataCenter's local lists to get its localized name, so that id must
                // exist in the matching list.
                if (deckFollowed.getThemeId() == 0) {
                    viewHolder.deckThemeButton.setVisibility(View.GONE);
                }
                else {
                    viewHolder.deckThemeButton.setVisibility(View.VISIBLE);
                    viewHolder.deckThemeButton.setCompoundDrawablesWithIntrinsicBounds(
                            mContext.getResources().getDrawable(R.drawable.icon_deck_theme),
                            null, null, null);
                    viewHolder.deckThemeButton.setText(LocalDataCenter.getInstance(mContext)
                            .getThemeList().getThemeById(deckFollowed.getThemeId()).getName(mContext));
                }
                if (deckFollowed.getLocationId() == 0) {
                    viewHolder.deckLocationButton.setVisibility(View.GONE);
                }
                else {
                    viewHolder.deckLocationButton.setVisibility(View.VISIBLE);
                    viewHolder.deckLocationButton.setCompoundDrawablesWithIntrinsicBounds(
                            mContext.getResources().getDrawable(R.drawable.icon_deck_location),
                            null, null, null);
                    viewHolder.deckLocationButton.setText(LocalDataCenter.getInstance(mContext)
                            .getLocationList().getLocationById(deckFollowed.getLocationId()).getName(mContext));
                }
                if (deckFollowed.getFoodId() == 0) {
                    viewHolder.deckFoodButton.setVisibility(View.GONE);
                }
                else {
                    viewHolder.deckFoodButton.setVisibility(View.VISIBLE);
                    viewHolder.deckFoodButton.setCompoundDrawablesWithIntrinsicBounds(
                            mContext.getResources().getDrawable(R.drawable.icon_deck_dishtype),
                            null, null, null);
                    viewHolder.deckFoodButton.setText(LocalDataCenter.getInstance(mContext)
                            .getFoodList().getFoodById(deckFollowed.getFoodId()).getName(mContext));
                }
                // The cast to long makes the tag a boxed Long, which matches the long unboxing
                // cast in onClick. The owner's name is stored under the card-view key so
                // DeckOverviewFragment gets both values.
                viewHolder.mCardView.setTag((long) deckFollowed.getDeckId());
                viewHolder.mCardView.setTag(R.id.inner_item_feed_follow_deck_card_view,
                        deckFollowed.getUserName());
                viewHolder.mCardView.setOnClickListener(this);
            }
        }
    }
    
    /**
     * Escape text before putting it into the HTML of a feed header.
     *
     * @param text Text to escape, may be null
     */
    private static String escapeHtml(String text) {
        // String.valueOf turns null into the text "null", so the encoder always receives a string.
        // htmlEncode then replaces characters such as & and < with entities; for example, "A&B"
        // becomes "A&amp;B".
        return TextUtils.htmlEncode(String.valueOf(text));
    }
    
    /**
     * Opens restaurant detail from a card id alone. It is used by the restaurant-name span in
     * review headers.
     */
    private void showRestaurantFromCardId(long cardId) {
        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                RestaurantDetailFragment.fromCardId(cardId));
    }
    
    /**
     * Opens restaurant detail with both the card id and the review id. It is used when the review
     * title is tapped.
     */
    private void showRestaurantWithReview(long cardId, long reviewId) {
        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                RestaurantDetailFragment.fromCardReview(cardId, reviewId));
    }
    
    /**
     * Set the relationship between me and the user fetched from server on UI.
     * The follow button is hidden if the user is me.
     *
     * @param holder    View holder
     * @param user      The user to show the relationship with
     */
    private void displayFollowingRelationship(CustomViewHolder holder, User user) {
        // Compares against the signed-in user's id. On a match the button is only hidden, and its
        // tag and listener are left as they were.
        if (user.getUserId() == LocalDataCenter.getInstance(mContext).getMe().getUserId()) {
            holder.followButton.setVisibility(View.GONE);
        }
        else {
            holder.followButton.setVisibility(View.VISIBLE);
            // The User goes in the default tag and followListener is set on every bind, since a
            // recycled button may still hold a different user.
            holder.followButton.setTag(user);
            holder.followButton.setOnClickListener(followListener);
            // Scans followings linearly by id, and the first match sets the followed look and
            // returns. A null snapshot or no match gives the unfollowed look.
            if (myFollowings != null) {
                long targetUserId = user.getUserId();
                for (User myFollowing : myFollowings) {
                    if (myFollowing.getUserId() == targetUserId) {
                        setButtonFollowed(holder.followButton);
                        return;
                    }
                }
                setButtonUnfollowed(holder.followButton);
            }
            else {
                setButtonUnfollowed(holder.followButton);
            }
        }
    }
    
    /**
     * Set the relationship between me and the deck fetched from server on UI.
     * The follow button is hidden if the deck is mine.
     *
     * @param holder    View holder
     * @param deck      The deck to show the relationship with
     */
    private void displayFollowingRelationship(CustomViewHolder holder, Deck deck) {
        // Ownership is tested with the deck's owner id, not the deck id, against the signed-in
        // user.
        if (deck.getUserId() == LocalDataCenter.getInstance(mContext).getMe().getUserId()) {
            holder.followButton.setVisibility(View.GONE);
        }
        else {
            holder.followButton.setVisibility(View.VISIBLE);
            // The Deck goes in the default tag and the deck listener is set on every bind, so a
            // recycled button reflects only this deck.
            holder.followButton.setTag(deck);
            holder.followButton.setOnClickListener(followDeckListener);
            // Scans followed decks linearly by deck id. A null snapshot or no match gives the
            // unfollowed look.
            if (myFollowingDecks != null) {
                long targetDeckId = deck.getDeckId();
                for (Deck myFollowing : myFollowingDecks) {
                    if (myFollowing.getDeckId() == targetDeckId) {
                        setButtonFollowed(holder.followButton);
                        return;
                    }
                }
                setButtonUnfollowed(holder.followButton);
            }
            else {
                setButtonUnfollowed(holder.followButton);
            }
        }
    }
    
    /**
     * Set the UI of a button to follow.
     *
     * @param button The button to be set
     */
    private void setButtonFollowed(Button button) {
        // Stores true under the follow-button key next to the look change, so the flag and the
        // look move together. setButtonUnfollowed stores false under the same key.
        button.setTag(
                R.id.item_facebook_foodies_user_follow_button, true);
        button.setBackground(
                mContext.getResources().getDrawable(R.drawable.background_gray_stroke_frame));
        button.setCompoundDrawablesWithIntrinsicBounds(
                mContext.getResources().getDrawable(R.drawable.icon_following_gray),
                null, null, null);
        button.setTextColor(mContext.getResources().getColor(R.color.color_ddd));
        button.setText(mContext.getString(R.string.following));
    }
    
    /**
     * Set the UI of a button to unfollow.
     *
     * @param button The button to be set
     */
    private void setButtonUnfollowed(Button button) {
        
        // Set up ui
        button.setBackground(mContext.getResources()
                .getDrawable(R.drawable.selector_orange_small_button));
        // Clears any following icon that setButtonFollowed left on a recycled button.
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        button.setTextColor(Color.WHITE);
        button.setText(mContext.getString(R.string.follow));
             
        // Tag with flag indicating that you are not following
        button.setTag(R.id.item_facebook_foodies_user_follow_button, false);
    }
    
    /**
     * Re-reads all three lists from the signed-in user and rebinds every row with
     * notifyDataSetChanged. Call it after a follow or like changes elsewhere, because the cached
     * snapshots do not update on their own.
     */
    public void updateFollowings() {
        myFollowings = LocalDataCenter.getInstance(mContext).getMe().getFollowings();
        myFollowingDecks = LocalDataCenter.getInstance(mContext).getMe().getFollowingDecks();
        mLikingList = LocalDataCenter.getInstance(mContext).getMe().getLikingReviews();
        notifyDataSetChanged();
    }
    
    /**
     * Set the UI of a like button for a review.
     *
     * @param review The review the button is on
     * @param button The button to be set
     */
    private void configLikeButton(CardReview review, Button button, TextView likeCountView) {
        
        // Set up ui
        boolean liked = false;
        // Scans liked reviews linearly by review id. A null or empty list means the review is not
        // liked.
        if (mLikingList != null && mLikingList.size() > 0) {
            for (CardReview mLikingReview : mLikingList) {
                if (mLikingReview.getReviewId() == review.getReviewId()) {
                    liked = true;
                    break;
                }
            }
        }
        
        if (liked) { // liked
            button.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources()
                    .getDrawable(R.drawable.icon_nav_like_filled_orange), null, null, null);
            // The liked flag is stored under the like-button key, separate from the review and
            // count tags set below.
            button.setTag(R.id.card_detail_feed_like_button, true);
            button.setTextColor(
                    mContext.getResources().getColor(R.color.colorPrimaryDark));
            button.setText(R.string.liked);
        }
        else {
            button.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources()
                    .getDrawable(R.drawable.ic_heart_empty_gray), null, null, null);
            button.setTag(R.id.card_detail_feed_like_button, false);
            button.setTextColor(
                    mContext.getResources().getColor(R.color.color_999));
            button.setText(R.string.like);
        }
        
        // Tag with the like count view and the review for the click listener
        button.setTag(R.id.card_detail_feed_like_number, likeCountView);
        // Setting the default tag replaces only the untagged slot, so the keyed liked flag and the
        // like-count view set above are kept.
        button.setTag(review);
        
        button.setOnClickListener(likeListener);
    }

    /**
     * Maps 1 to a thumb-up icon and -1 to a thumb-down icon. Anything else returns 0, which the
     * compound-drawable setter treats as no icon.
     */
    private int getEmotionRes(int emotion) {

        int emotionRes = 0;
        switch (emotion) {
            case 1:
                emotionRes = R.drawable.ic_thumb_up_small_outline;
                break;
            case -1:
                emotionRes = R.drawable.ic_thumb_down_small_outline;
                break;
        }
        return emotionRes;
    }

    /**
     * A base RecyclerView.ViewHolder for the outer frame shared by all feed items
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        // user's header
        protected View mView;
        protected RelativeLayout topRow;
        protected ImageView userPic;
        protected TextView userAction;
        protected TextView userDescription;
        protected ImageButton optionButton;
        // user's card information
        protected FrameLayout frameLayout;
        // user's footer
        protected Button followButton;

        /**
         * Finds only the header views and the inner FrameLayout. followButton is left for each
         * subclass to assign from its inner layout, and review holders leave it null; review rows
         * never call displayFollowingRelationship.
         */
        public CustomViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            topRow = (RelativeLayout) itemView.findViewById(R.id.item_feed_top_row);
            userPic = (ImageView) itemView.findViewById(R.id.item_feed_foodies_pic);
            userAction = (TextView) itemView.findViewById(R.id.item_feed_foodies_action);
            userDescription = (TextView) itemView
                    .findViewById(R.id.item_feed_foodies_user_description);
            optionButton = (ImageButton) itemView.findViewById(R.id.item_feed_option_button);
            frameLayout = (FrameLayout) itemView.findViewById(R.id.item_feed_inner_frame_layout);
        }

        public CustomViewHolder() {
            super(null);
        }
    }

    /**
     * RecyclerView.ViewHolder for the loading indicator at the end of the feed
     */
    public class LoaderViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected ImageView imageView;
        protected AnimationDrawable aSyncAnimation;

        /**
         * The animation drawable is attached in onCreateViewHolder, not here, so aSyncAnimation is
         * null until that step runs.
         */
        public LoaderViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            imageView = (ImageView) itemView.findViewById(R.id.feed_progress_bar_image_view);
        }
    }

    /**
     * RecyclerView.ViewHolder for Card added
     */
    public class AddOneCardViewHolder extends CustomViewHolder {

        protected View mInnerView;
        protected TextView intoDeckName;
        protected TextView intoDeckDesc;
        protected ImageView intoDeckImage;
        protected View intoDeckImageMask;
        protected CardView mCardView;
        protected ImageView addedCardImage;
        protected TextView addedCardName;
        protected TextView addedCardLocation;

        public AddOneCardViewHolder(View itemView) {
            super(itemView);
            // Inflating with attachToRoot true adds the inner layout to frameLayout and returns
            // frameLayout itself. The lookups below therefore search the inner layout through that
            // parent.
            View view = mLayoutInflater.inflate(R.layout.inner_item_feed_add_a_card_to_deck,
                    frameLayout, true);
            mInnerView = view.findViewById(R.id.inner_item_feed_add_a_card_root);
            intoDeckName = (TextView) view.findViewById(R.id.inner_item_feed_add_a_card_deck_name);
            intoDeckDesc = (TextView) view
                    .findViewById(R.id.inner_item_feed_add_a_card_deck_description);
            intoDeckImage = (ImageView) view.findViewById(R.id.inner_item_feed_add_a_card_deck_image);
            intoDeckImageMask = view.findViewById(R.id.inner_item_feed_add_a_card_deck_image_mask);
            mCardView = (CardView) view.findViewById(R.id.inner_item_feed_add_a_card_card_view);
            addedCardImage = (ImageView) view.findViewById(R.id.inner_item_feed_add_a_card_card_image);
            addedCardName = (TextView) view.findViewById(R.id.inner_item_feed_add_a_card_card_title);
            addedCardLocation = (TextView) view
                    .findViewById(R.id.inner_item_feed_add_a_card_card_location_text_view);
            followButton = (Button) view.findViewById(R.id.inner_item_feed_add_a_card_follow_button);
        }
    }

    /**
     * RecyclerView.ViewHolder for Review written
     */
    public class WriteOneReviewViewHolder extends CustomViewHolder {

        protected ImageView feedOwnerPic;
        protected TextView feedOwnerName;
        protected TextView feedOwnerDescription;
        protected Button feedOwnerButton;
        protected ImageButton feedOwnerMoreButton;
        protected TextView reviewTitle;
        protected TextView reviewMessage;
        protected ViewPager reviewViewPager;
        protected TextView emotionAndTime;
        protected Button likeButton;
        protected Button shareButton;
        protected TextView likeNumber;
        protected TextView viewNumber;
        protected TextView commentNumber;
        protected ImageView likeIcon;
        protected ImageView viewIcon;
        protected ImageView commentIcon;

        public WriteOneReviewViewHolder(View itemView) {
            super(itemView);
            // The review layout is inflated into the shared frame, so its views sit below the
            // outer header.
            View view = mLayoutInflater.inflate(R.layout.item_restaurant_review,
                    frameLayout, true);
            feedOwnerPic = (ImageView)
                    view.findViewById(R.id.card_detail_feed_user_pic);
            feedOwnerName = (TextView)
                    view.findViewById(R.id.card_detail_feed_user_name);
            feedOwnerDescription = (TextView)
                    view.findViewById(R.id.card_detail_feed_time);
            feedOwnerButton = (Button)
                    view.findViewById(R.id.card_detail_feed_user_is_owner);
            feedOwnerMoreButton = (ImageButton)
                    view.findViewById(R.id.card_detail_feed_more_button);
            reviewTitle = (TextView)
                    view.findViewById(R.id.card_detail_feed_title);
            reviewMessage = (TextView)
                    view.findViewById(R.id.card_detail_feed_message);
            reviewViewPager = (ViewPager)
                    view.findViewById(R.id.card_detail_feed_review_photo_view_pager);
            emotionAndTime = (TextView) itemView.findViewById(R.id.card_detail_feed_time);

            // Hides the review layout's own author block, since the outer frame's header already
            // shows the poster.
            feedOwnerPic.setVisibility(View.GONE);
            feedOwnerName.setVisibility(View.GONE);
            feedOwnerDescription.setVisibility(View.GONE);
            feedOwnerMoreButton.setVisibility(View.GONE);

            // These views are looked up from itemView, the whole row. The inner layout is already
            // attached at this point, so the lookup reaches its views.
            likeButton = (Button)
                    itemView.findViewById(R.id.card_detail_feed_like_button);
            shareButton = (Button)
                    itemView.findViewById(R.id.card_detail_feed_share_button);
            likeNumber = (TextView)
                    itemView.findViewById(R.id.card_detail_feed_like_number);
            viewNumber = (TextView)
                    itemView.findViewById(R.id.card_detail_feed_view_number);
            commentNumber = (TextView)
                    itemView.findViewById(R.id.card_detail_feed_comment_number);

            likeIcon = (ImageView)
                    itemView.findViewById(R.id.card_detail_feed_like_icon);
            viewIcon = (ImageView)
                    itemView.findViewById(R.id.card_detail_feed_view_icon);
            commentIcon = (ImageView)
                    itemView.findViewById(R.id.card_detail_feed_comment_icon);

            // The comment views are hidden when the layout has them. The null checks allow the
            // layout to omit them.
            if (commentIcon != null) commentIcon.setVisibility(View.GONE);
            if (commentNumber != null) commentNumber.setVisibility(View.GONE);
        }
    }
    
    /**
     * RecyclerView.ViewHolder for User followed
     */
    public class FollowOneUserViewHolder extends CustomViewHolder {
        
        protected View mInnerView;
        protected ImageView followedUserBanner;
        protected View followedUserBannerMask;
        protected ImageView followedUserPic;
        protected TextView followedUserName;
        protected TextView followedUserDesc;
        
        public FollowOneUserViewHolder(View itemView) {
            super(itemView);
            // Inflates the follow-user layout into the shared frame and keeps its root as
            // mInnerView for the banner height sync.
            View view = mLayoutInflater.inflate(R.layout.inner_item_feed_follow_user,
                    frameLayout, true);
            mInnerView = view.findViewById(R.id.inner_item_feed_follow_user_root);
            followedUserBanner = (ImageView) view.findViewById(R.id.inner_item_feed_follow_user_banner);
            followedUserBannerMask = view.findViewById(R.id.inner_item_feed_follow_user_banner_mask);
            followedUserPic = (ImageView) view.findViewById(R.id.inner_item_feed_follow_user_profile_image);
            followedUserName = (TextView) view.findViewById(R.id.inner_item_feed_follow_user_name);
            followedUserDesc = (TextView) view.findViewById(R.id.inner_item_feed_follow_user_desc);
            followButton = (Button) view.findViewById(R.id.inner_item_feed_follow_user_follow_button);
        }
    }
    
    /**
     * RecyclerView.ViewHolder for Deck followed
     */
    public class FollowOneDeckViewHolder extends CustomViewHolder {
        
        protected View mInnerView;
        protected CardView mCardView;
        protected ImageView cardImage1;
        protected ImageView cardImage2;
        protected ImageView deckOwnerImage;
        protected TextView deckOwnerNameView;
        protected TextView cardNumberView;
        protected TextView deckTitleView;
        protected TextView deckFollowNumberView;
        protected Button deckThemeButton;
        protected Button deckLocationButton;
        protected Button deckFoodButton;
        protected View otherFollowerRow;
        protected ImageButton otherFollower1;
        protected ImageButton otherFollower2;
        protected ImageButton otherFollower3;
        protected TextView otherFollowerText;
        
        public FollowOneDeckViewHolder(View itemView) {
            super(itemView);
            // Inflates the follow-deck layout into the shared frame. The views below come from
            // that inner layout.
            View view = mLayoutInflater.inflate(R.layout.inner_item_feed_follow_deck,
                    frameLayout, true);
            mInnerView = view.findViewById(R.id.inner_item_feed_follow_deck_root);
            mCardView = (CardView) view.findViewById(R.id.inner_item_feed_follow_deck_card_view);
            cardImage1 = (ImageView) view.findViewById(R.id.inner_item_feed_follow_deck_image_1);
            cardImage2 = (ImageView) view.findViewById(R.id.inner_item_feed_follow_deck_image_2);
            deckOwnerImage = (ImageView) view.findViewById(R.id.inner_item_feed_follow_deck_owner_pic);
            deckOwnerNameView = (TextView) view.findViewById(R.id.inner_item_feed_follow_deck_owner_name);
            cardNumberView = (TextView) view.findViewById(R.id.inner_item_feed_follow_deck_number_text);
            deckTitleView = (TextView) view.findViewById(R.id.inner_item_feed_follow_deck_title);
            deckFollowNumberView = (TextView) view.findViewById(R.id.item_popular_deck_follower_number);
            followButton = (Button) view.findViewById(R.id.inner_item_feed_follow_deck_follow_button);
            deckThemeButton = (Button) view.findViewById(R.id.inner_item_feed_follow_deck_theme_button);
            deckLocationButton = (Button) view.findViewById(R.id.inner_item_feed_follow_deck_location_button);
            deckFoodButton = (Button) view.findViewById(R.id.inner_item_feed_follow_deck_food_button);
            otherFollowerRow = view.findViewById(R.id.inner_item_feed_follow_deck_other_user_row);
            otherFollower1 = (ImageButton) view.findViewById(R.id.inner_item_feed_follow_deck_other_user_1);
            otherFollower2 = (ImageButton) view.findViewById(R.id.inner_item_feed_follow_deck_other_user_2);
            otherFollower3 = (ImageButton) view.findViewById(R.id.inner_item_feed_follow_deck_other_user_3);
            otherFollowerText = (TextView) view.findViewById(R.id.inner_item_feed_follow_deck_other_user_text);
        }
    }
    
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Each case depends on the tag type set during
        // binding, so a different tag type would throw ClassCastException.
        switch (v.getId()) {
            
            case R.id.inner_item_feed_add_a_card_deck_name: {
                // The whole Deck was tagged on the deck name, so the overview opens directly from
                // that object.
                Deck deckACardAdded = (Deck) v.getTag();
                AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                        DeckOverviewFragment.newInstance(deckACardAdded));
                break;
            }
            
            case R.id.inner_item_feed_add_a_card_card_view: {
                
                // Opens restaurant detail built from the Card stored in the default tag.
                Card aCardAdded = (Card) v.getTag();
                Deck deck = (Deck) v.getTag(R.id.inner_item_feed_add_a_card_card_view);
                AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                        RestaurantDetailFragment.fromCard(aCardAdded));
                break;
            }
            
            case R.id.inner_item_feed_follow_deck_card_view: {
                
                // Unboxes the Long deck id tagged in the follow-deck branch and reads the owner's
                // name from the keyed tag.
                long deckFollowedId = (long) v.getTag();
                String deckUserName = (String) v.getTag(
                        R.id.inner_item_feed_follow_deck_card_view);
                AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                        DeckOverviewFragment.newInstance(deckFollowedId, deckUserName));
                break;
            }
            
            case R.id.inner_item_feed_follow_user_root: {
                
                // Opens the followed user's profile from the tagged id, narrowed to int for
                // UserProfileFragment. The same call is made whether or not it is the signed-in
                // user.
                long useFollowUserId = (long) v.getTag();
                if (LocalDataCenter.getInstance(mContext).getMe().getUserId() == useFollowUserId) {
                    AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                            UserProfileFragment.newInstance(false, (int)useFollowUserId));
                }
                else {
                    AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                            UserProfileFragment.newInstance(false, (int)useFollowUserId));
                }
                break;
            }
            
            case R.id.item_feed_foodies_pic: {
                
                // Avatar taps open the poster's profile from the Long tag set in the common
                // header. The id is narrowed to int, and the same call is made whether or not it
                // is the signed-in user.
                long userPicUserId = (long) v.getTag();
                if (LocalDataCenter.getInstance(mContext).getMe().getUserId() == userPicUserId) {
                    AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                            UserProfileFragment.newInstance(false, (int)userPicUserId));
                }
                else {
                    AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                            UserProfileFragment.newInstance(false, (int)userPicUserId));
                }
                break;
            }
            
            default:
                break;
        }
    }
    
}
