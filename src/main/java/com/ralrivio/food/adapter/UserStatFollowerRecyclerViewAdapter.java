/*
 * Lists users, each with a round avatar, their name, a deck-count line and a follow button. Follow
 * state is found by matching each row's user id against the viewer's followings, which the
 * constructor reads once from LocalDataCenter. The follow button carries the row's User as its tag
 * and a Boolean followed flag under a keyed tag, and it hands clicks to a shared
 * UserListFollowButtonsOnClickListener. A tap anywhere else on a row reads the bound position from
 * the row's tag and opens that user's profile through AppFlowController.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.callback.UserListFollowButtonsOnClickListener;
import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.User;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.view.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;

public class UserStatFollowerRecyclerViewAdapter extends RecyclerView.Adapter<UserStatFollowerRecyclerViewAdapter.CustomViewHolder> implements View.OnClickListener {

    /**
     * @param mContext The current running Activity
     * @param users    The users to list
     * @param listener The fragment interaction listener
     */
    public UserStatFollowerRecyclerViewAdapter(Activity mContext, ArrayList<User> users, OnFragmentInteractionListener listener) {
        this.mContext = mContext;
        this.users = users;
        mLayoutInflater = LayoutInflater.from(mContext);
        this.mListener = listener;
        // Read once here and never fetched again in this adapter. Every row's follow state is
        // checked against this list.
        this.myFollowings = LocalDataCenter.getInstance(mContext).getMe().getFollowings();
        // One listener instance is shared by every row's follow button. It tells rows apart by the
        // User stored as the button's tag.
        followListener = new UserListFollowButtonsOnClickListener(mContext);
    }

    private final Activity mContext;
    private final LayoutInflater mLayoutInflater;
    private OnFragmentInteractionListener mListener;
    private ArrayList<User> users;
    private UserListFollowButtonsOnClickListener followListener;

    private ArrayList<User> myFollowings;

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View mView;

        protected ImageView userPic;
        protected TextView userName;
        protected TextView userDescription;
        protected Button followButton;

        public CustomViewHolder(View itemView) {
            super(itemView);

            // The click target is this inner root view found by id, not itemView, so only taps on
            // this view open the profile.
            mView = itemView.findViewById(R.id.item_facebook_foodies_root);

            userPic = (ImageView) itemView.findViewById(R.id.item_facebook_foodies_pic);
            userName = (TextView) itemView.findViewById(R.id.item_facebook_foodies_user_name);
            userDescription = (TextView) itemView.findViewById(R.id.item_facebook_foodies_user_description);
            followButton = (Button) itemView.findViewById(R.id.item_facebook_foodies_user_follow_button);

        }
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        CustomViewHolder customViewHolder = new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_user_stat_followers, viewGroup, false));

        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        User aUser = users.get(i);
        aUser.getUserId();


        // [!] begin user pic displaying.
        if (aUser.getProfilePic()!=null
                && (aUser.getProfilePic().contains(".jpg") || aUser.getProfilePic().contains(".png"))) {
            // As in the deck cards, a value holding ".jpg" or ".png" is loaded as a full URL.
            // Anything else is turned into a server path ending in "/2.jpg". Both cases are
            // cropped to a circle and fall back to the avatar placeholder on error.
            Picasso.with(mContext).load(aUser.getProfilePic()).transform(new CircleTransformation()).error(R.drawable.bg_placeholder_avatar).into(customViewHolder.userPic);
        } else {
            String url = ApiCenter.getInstance().getRootURL() + aUser.getProfilePic() + "/2.jpg";
            Picasso.with(mContext).load(url).transform(new CircleTransformation()).error(R.drawable.bg_placeholder_avatar).into(customViewHolder.userPic);
        }
        // [!] finish user pic displaying stuff.

        customViewHolder.userName.setText(aUser.getName());

        // [!] begin user description setting.
        ArrayList<Deck> userDecks = aUser.getDecks();
        // When the user object carries its deck list, its size is shown. Otherwise the separate
        // deck count is used.
        if (userDecks != null) {
            // A null or empty Facebook name leaves only the deck count. A non-empty name is added
            // after four spaces.
            if (aUser.getFacebookName() == null || aUser.getFacebookName().equals("")) {
                customViewHolder.userDescription.setText(userDecks.size() + " " + mContext.getString(R.string.decks));
            } else {
                customViewHolder.userDescription.setText(userDecks.size() + " " + mContext.getString(R.string.decks) + "    " + mContext.getString(R.string.facebook_id) + " " + aUser.getFacebookName());
            }
        } else {
            customViewHolder.userDescription.setText(aUser.getDeckCount() + " " + mContext.getString(R.string.decks));
        }
        // [!] finish user description setting.


        // [!] begin following/ follow button displaying.
        displayFollowingRelationship(customViewHolder, aUser);

        // The position from bind time is stored as an Integer, and onClick reads it back to pick
        // the user.
        customViewHolder.mView.setTag(Integer.valueOf(i));
        customViewHolder.mView.setOnClickListener(this);

    }

    private void displayFollowingRelationship(CustomViewHolder customViewHolder, User aFriend) {
        // determine whether is follow or following
        if (aFriend.getUserId() == LocalDataCenter.getInstance(mContext).getMe().getUserId()) {
            customViewHolder.followButton.setVisibility(View.GONE);
        }else{
            customViewHolder.followButton.setVisibility(View.VISIBLE);
            customViewHolder.followButton.setTag(aFriend);
            customViewHolder.followButton.setOnClickListener(followListener);
            // A linear search by id stops at the first match. With no followings list, every other
            // user is shown as not followed.
            if (myFollowings != null) {
                boolean followByMe = false;
                long aFriendId = aFriend.getUserId();
                Iterator<User> iterator = myFollowings.iterator();
                while (iterator.hasNext()) {
                    User followedUser = iterator.next();
                    if (followedUser.getUserId() == aFriendId) {
                        followByMe = true;
                        break;
                    }
                }
                if (followByMe) {
                    // following
                    setButtonFollowed(customViewHolder.followButton);
                } else {
                    // follow
                    setButtonUnfollowed(customViewHolder.followButton);
                }
            } else {
                // follow
                setButtonUnfollowed(customViewHolder.followButton);
            }
        }
    }

    private void setButtonFollowed(Button followButton) {
        // The keyed tag records the current state on the button itself, next to the plain tag that
        // holds the User.
        followButton.setTag(R.id.item_facebook_foodies_user_follow_button, Boolean.valueOf(true));

        followButton.setBackground(mContext.getResources().getDrawable(R.drawable.background_gray_stroke_frame));
        followButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_following_gray), null, null, null);

        followButton.setTextColor(mContext.getResources().getColor(R.color.color_ddd));
        followButton.setText(mContext.getString(R.string.following));

    }

    private void setButtonUnfollowed(Button followButton) {
        // The drawable is cleared so a recycled button does not keep the "following" icon. The
        // keyed tag is set to false to match.
        followButton.setBackground(mContext.getResources().getDrawable(R.drawable.selector_orange_small_button));
        followButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        followButton.setTextColor(Color.WHITE);
        followButton.setText(mContext.getString(R.string.follow));
        followButton.setTag(R.id.item_facebook_foodies_user_follow_button, Boolean.valueOf(false));

    }

    @Override
    public int getItemCount() {
        return users == null ? 0 : users.size();
    }


    @Override
    public void onClick(View v) {
        // The tag is the Integer set in onBindViewHolder, so it indexes the current users list.
        int position = (Integer) v.getTag();
        User user = users.get(position);

        if (user.getUserId() == LocalDataCenter.getInstance(mContext).getMe().getUserId()) {
            // The user id is cast to int for UserProfileFragment.newInstance, and the first
            // argument is false in both cases.
            AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(UserProfileFragment.newInstance(false, (int) user.getUserId()));
        } else {
            AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(UserProfileFragment.newInstance(false, (int) user.getUserId()));
        }
    }
}
