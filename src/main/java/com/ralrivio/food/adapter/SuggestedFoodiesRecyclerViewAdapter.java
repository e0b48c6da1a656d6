/*
 * Shows suggested users under a header cell that counts them. Each user row has a circular avatar,
 * name, deck count, a horizontal list of the user's decks and a follow button. Adapter position 0
 * is the header, and every later position p shows users[p - 1]. Follow buttons are styled by
 * comparing each user's id with the followings list read once from local data at construction.
 * Their taps all go to one shared UserListFollowButtonsOnClickListener. Tapping a row opens that
 * user's profile fragment.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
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

public class SuggestedFoodiesRecyclerViewAdapter extends
        RecyclerView.Adapter<SuggestedFoodiesRecyclerViewAdapter.CustomViewHolder>
                implements View.OnClickListener{
    private ArrayList<User> users;
    private final Activity mContext;
    private final LayoutInflater mLayoutInflater;
    private OnFragmentInteractionListener mListener;
    /**
     * A snapshot taken once in the constructor; follows made later are not seen here unless the
     * same list object is updated. When it is null, every other user's button shows as not
     * followed.
     */
    private ArrayList<User> myFollowings;
    /**
     * One listener serves every follow button; it is given no user, and each button carries its
     * user in its tag.
     */
    private UserListFollowButtonsOnClickListener followListener;

    public SuggestedFoodiesRecyclerViewAdapter(Activity context, ArrayList<User> userList,
                                               OnFragmentInteractionListener listener) {
        mContext = context;
        users = userList;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
        myFollowings = LocalDataCenter.getInstance(context).getMe().getFollowings();
        followListener = new UserListFollowButtonsOnClickListener(mContext);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomViewHolder customViewHolder;
        // View type 0 is the header layout and type 1 is a user row, matching getItemViewType.
        if (viewType == 0)
            customViewHolder = new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_number_of_suggestions, parent, false));
        else
            customViewHolder = new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_suggested_foodies, parent, false));

        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        if (position == 0) {
            // For example, 5 users gives "5 " followed by the localized suggestions string.
            holder.userNumber.setText(users.size() + " " + mContext.getString(R.string.suggestions));
        } else {
            // This undoes the header offset: adapter position 3 shows users.get(2).
            int i = position - 1;
            User user = users.get(i);

            user.getUserId();
            // A value containing ".jpg" or ".png" is loaded as it stands. Any other value is
            // treated as a path under the root URL with "/2.jpg" appended. Either way a failed
            // load shows the placeholder avatar.
            if (user.getProfilePic() != null && (user.getProfilePic().contains(".jpg") || user.getProfilePic().contains(".png")))
                Picasso.with(mContext).load(user.getProfilePic())
                        .transform(new CircleTransformation())
                        .error(R.drawable.bg_placeholder_avatar)
                        .into(holder.userPic);
            else {
                String url = ApiCenter.getInstance().getRootURL() + user.getProfilePic() + "/2.jpg";
                Picasso.with(mContext).load(url)
                        .transform(new CircleTransformation())
                        .error(R.drawable.bg_placeholder_avatar)
                        .into(holder.userPic);
            }
            holder.userName.setText(user.getName());

            ArrayList<Deck> decks = user.getDecks();
            if (decks != null)
                holder.userDescription.setText(decks.size() + " " + mContext.getString(R.string.decks));

            // The nested deck list is rebound on every bind with this user's decks and the user,
            // so a recycled row doesn't keep another user's decks.
            holder.adapter.updateDataSource(decks, user);

            // The tag holds the index into users, not the adapter position, so onClick can use it
            // without subtracting the header.
            holder.mView.setTag(i);
            holder.mView.setOnClickListener(this);

            displayFollowingRelationship(holder, user);
        }
    }

    private void displayFollowingRelationship(CustomViewHolder holder, User user) {
        // The signed-in user's own row gets no follow button.
        if (user.getUserId() == LocalDataCenter.getInstance(mContext).getMe().getUserId()) {
            // this is me himself
            holder.followButton.setVisibility(View.GONE);
        } else {
            holder.followButton.setVisibility(View.VISIBLE);
            // Two tags are kept: the plain tag holds the User, and the tag keyed by
            // item_facebook_foodies_user_follow_button holds the followed flag set by
            // setButtonFollowed or setButtonUnfollowed.
            holder.followButton.setTag(user);
            holder.followButton.setOnClickListener(followListener);

            // setup follow button UI
            if (myFollowings != null) {
                long targetUserId = user.getUserId();
                // A linear scan by user id; the first match styles the button as followed and
                // returns, and no match falls through to not followed.
                for (User myFollowing : myFollowings) {
                    if (myFollowing.getUserId() == targetUserId) {
                        setButtonFollowed(holder.followButton);
                        return;
                    }
                }
                setButtonUnfollowed(holder.followButton);
            } else {
                setButtonUnfollowed(holder.followButton);
            }
        }
    }

    private void setButtonFollowed(Button button) {
        // The keyed tag records the followed state on the button itself, next to the user stored
        // in its plain tag.
        button.setTag(R.id.item_facebook_foodies_user_follow_button, true); // set followed tag
        button.setBackground(mContext.getResources().getDrawable(R.drawable.background_gray_stroke_frame));
        button.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_following_gray),
                null, null, null);
        button.setTextColor(mContext.getResources().getColor(R.color.color_ddd));
        button.setText(mContext.getString(R.string.following));
    }

    private void setButtonUnfollowed(Button button) {
        button.setBackground(mContext.getResources().getDrawable(R.drawable.selector_orange_small_button));
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        button.setTextColor(Color.WHITE);
        button.setText(mContext.getString(R.string.follow));
        button.setTag(R.id.item_facebook_foodies_user_follow_button, false); // set not followed tag
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header cell at position 0.
        return users.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        User user = users.get(position);

        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(UserProfileFragment.newInstance(false,
                (int) user.getUserId()));
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected ImageView userPic;
        protected TextView userName;
        protected TextView userDescription;
        protected TextView userNumber;
        protected Button followButton;
        protected RecyclerView deckRecyclerView;
        protected DiscoveryHomePopularDeckRecyclerViewAdapter adapter;

        /**
         * The same holder serves both layouts. In the header layout the row views are absent, so
         * findViewById leaves them null. In a user row userNumber is null. As an inner class the
         * holder uses the adapter's mContext and mListener.
         */
        public CustomViewHolder(View itemView) {
            super(itemView);
            this.mView = itemView.findViewById(R.id.item_suggested_foodies_root);
            this.userPic = (ImageView) itemView.findViewById(R.id.item_suggested_foodies_pic);
            this.userName = (TextView) itemView.findViewById(R.id.item_suggested_foodies_user_name);
            this.userDescription = (TextView) itemView.findViewById(R.id.item_suggested_foodies_user_description);
            this.userNumber = (TextView) itemView.findViewById(R.id.suggested_foodies_number);
            this.followButton = (Button) itemView.findViewById(R.id.item_suggested_foodies_follow_button);
            this.deckRecyclerView = (RecyclerView) itemView.findViewById(R.id.item_suggested_foodies_deck_recycler_view);
            // Only user rows have the deck list, so the header holder gets no layout manager and
            // no nested adapter.
            if (deckRecyclerView != null) {
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
                deckRecyclerView.setLayoutManager(linearLayoutManager);
                // Each holder gets its own nested adapter. It starts with null data, and
                // onBindViewHolder fills it through updateDataSource.
                adapter = new DiscoveryHomePopularDeckRecyclerViewAdapter(mContext, null, mListener, true);
                deckRecyclerView.setAdapter(adapter);
            }
        }
    }
}
