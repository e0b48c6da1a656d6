/*
 * Lists users with an avatar, a name, a deck count line and a follow button. The signed-in user
 * and their followings come from LocalDataCenter. The followings are read once in the constructor,
 * while the signed-in user is read again on every bind to hide the button on their own row. The
 * follow button carries the User as its plain tag and a followed flag under a keyed tag, and its
 * taps go to one shared UserListFollowButtonsOnClickListener. Taps elsewhere on the row open that
 * user's profile.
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

public class FacebookFoodiesRecyclerViewAdapter extends RecyclerView.Adapter<FacebookFoodiesRecyclerViewAdapter.CustomViewHolder>
        implements View.OnClickListener {

    private ArrayList<User> users;
    private final LayoutInflater mLayoutInflater;
    private final Activity mContext;
    private OnFragmentInteractionListener mListener;
    /**
     * Read once in the constructor and reused on every bind to decide each row's followed look.
     */
    private ArrayList<User> myFollowings;
    /**
     * A single instance serves the follow button of every row.
     */
    private UserListFollowButtonsOnClickListener followListener;

    public FacebookFoodiesRecyclerViewAdapter(Activity context, ArrayList<User> userList, OnFragmentInteractionListener listener) {
        mContext = context;
        users = userList;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
        myFollowings = LocalDataCenter.getInstance(mContext).getMe().getFollowings();
        followListener = new UserListFollowButtonsOnClickListener(mContext);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomViewHolder customViewHolder = new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_facebook_foodies, parent, false));
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        User user = users.get(position);

        user.getUserId();

        // A value containing .jpg or .png is loaded as a full link; anything else is treated as a
        // server path, so p becomes the root URL + p + "/2.jpg". Both paths crop the image to a
        // circle and fall back to the avatar placeholder on error.
        if (user.getProfilePic() != null && (user.getProfilePic().contains(".jpg") || user.getProfilePic().contains(".png"))) {
            Picasso.with(mContext).load(user.getProfilePic()).transform(new CircleTransformation()).error(R.drawable.bg_placeholder_avatar).into(holder.userPic);
        } else {
            String url = ApiCenter.getInstance().getRootURL() + user.getProfilePic() + "/" + 2 + ".jpg";
            Picasso.with(mContext).load(url).transform(new CircleTransformation()).error(R.drawable.bg_placeholder_avatar).into(holder.userPic);
        }

        holder.userName.setText(user.getName());

        ArrayList<Deck> decks = user.getDecks();
        if (decks != null) {
            // The Facebook name follows the deck count only when it is non-empty. With 3 decks and
            // no name, the line is "3 " followed by the decks string.
            if (user.getFacebookName() != null && !user.getFacebookName().equals("")) {
                holder.userDescription.setText(decks.size() + " " + mContext.getString(R.string.decks) + "    " + mContext.getString(R.string.facebook_id) + " " + user.getFacebookName());
            } else {
                holder.userDescription.setText(decks.size() + " " + mContext.getString(R.string.decks));
            }


        } else {
            // Cleared so a recycled row does not keep the previous user's text.
            holder.userDescription.setText("");
        }

        // The tag and click listener go on the root child view, so taps on it map back to this
        // position.
        holder.mView.setTag(Integer.valueOf(position));
        holder.mView.setOnClickListener(this);

        displayFollowingRelationship(holder, user);
    }


    private void displayFollowingRelationship(CustomViewHolder holder, User user) {
        User me = LocalDataCenter.getInstance(mContext).getMe();
        // Users are compared by id, so the signed-in user's own row never shows a follow button.
        if (user.getUserId() == me.getUserId()) {
            holder.followButton.setVisibility(View.GONE);
        } else {
            holder.followButton.setVisibility(View.VISIBLE);
            // The plain tag holds the user, kept apart from the keyed followed flag set by the two
            // helpers below.
            holder.followButton.setTag(user);
            holder.followButton.setOnClickListener(followListener);
            // Show following
            if (myFollowings != null) {
                long targetUserId = user.getUserId();
                // A linear scan by id. The first match marks the button as followed and returns,
                // so an id listed twice has no extra effect.
                for (User myFollowing : myFollowings) {
                    if (myFollowing.getUserId() == targetUserId) {
                        // Already followed the user
                        setButtonFollowed(holder.followButton);
                        return;
                    }
                }
                // didn't follow this user yet
                setButtonUnfollowed(holder.followButton);
            } else {
                // With no followings list, every other user shows as unfollowed.
                setButtonUnfollowed(holder.followButton);
            }
        }
    }

    private void setButtonFollowed(Button button) {
        // The keyed tag records the followed state on the button itself: true here and false in
        // setButtonUnfollowed, so it always matches the button's current look.
        button.setTag(R.id.item_facebook_foodies_user_follow_button, true);

        button.setBackground(mContext.getResources().getDrawable(
                R.drawable.background_gray_stroke_frame));
        button.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(
                R.drawable.icon_following_gray), null, null, null);
        button.setTextColor(mContext.getResources().getColor(R.color.color_ddd));
        button.setText(mContext.getString(R.string.following));
    }

    /**
     * Reverses each change made by setButtonFollowed, because a recycled button may still wear the
     * followed style.
     */
    private void setButtonUnfollowed(Button button) {

        button.setBackground(mContext.getResources().getDrawable(
                R.drawable.selector_orange_small_button));
        // Clears the left icon that setButtonFollowed may have set on this recycled button.
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        button.setTextColor(Color.WHITE);
        button.setText(mContext.getString(R.string.follow));
        button.setTag(R.id.item_facebook_foodies_user_follow_button, false);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        User user = users.get(position);
        // Opens the profile of the user at the tapped position; the id is cast to int for the
        // fragment factory.
        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                UserProfileFragment.newInstance(false, (int) user.getUserId()));
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected ImageView userPic;
        protected TextView userName;
        protected TextView userDescription;
        protected Button followButton;

        public CustomViewHolder(View itemView) {
            super(itemView);
            // mView is the root child found by id rather than itemView, so the row click is
            // attached to that view.
            mView = itemView.findViewById(R.id.item_facebook_foodies_root);
            userPic = (ImageView) itemView.findViewById(R.id.item_facebook_foodies_pic);
            userName = (TextView) itemView.findViewById(R.id.item_facebook_foodies_user_name);
            userDescription = (TextView) itemView.findViewById(R.id.item_facebook_foodies_user_description);
            followButton = (Button) itemView.findViewById(R.id.item_facebook_foodies_follow_button);
        }

    }
}
