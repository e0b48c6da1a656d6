package com.ralrivio.food.fragment.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrivio.food.R;
import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.util.LocalDataCenter;

/**
 * Tab 4. Holds user_profile_tab_container, into which AppFlowController pushes the screens opened
 * from this tab. The signed-in user's own profile is the root screen.
 */
public class UserProfileTabFragment extends Fragment {

    private UserProfileFragment userProfileFragment;

    public static UserProfileTabFragment newInstance() {
        return new UserProfileTabFragment();
    }

    public UserProfileTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile_tab, container, false);
        // The root screen is added only once. When the pager attaches this tab again, the child
        // fragment manager puts back whatever screen was on top.
        if (userProfileFragment == null) {
            userProfileFragment = UserProfileFragment.newInstance(true,
                    (int) LocalDataCenter.getInstance(getActivity()).getMe().getUserId());
            getChildFragmentManager().beginTransaction()
                    .add(R.id.user_profile_tab_container, userProfileFragment)
                    .commit();
        }
        return view;
    }

    /**
     * Reloads the own profile.
     */
    public void updateMe() {
        if (userProfileFragment != null) {
            userProfileFragment.updateUIContent();
        }
    }
}
