/*
 * Pages through the review photos being edited, with one WriteReviewPhotoPagerFragment per
 * CardReviewPhoto, built from that photo and its index. getItemPosition returns POSITION_NONE, so
 * after notifyDataSetChanged the pager drops and rebuilds each page, and the pages keep up with
 * edits to the list.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ralrivio.food.fragment.pager.WriteReviewPhotoPagerFragment;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.util.Debug;

import java.util.ArrayList;

public class WriteReviewPhotoPagerAdapter extends FragmentStatePagerAdapter {

    private Activity activity;
    private ArrayList<CardReviewPhoto> editingImageItems;
    public WriteReviewPhotoPagerAdapter(FragmentManager fm, Activity act, ArrayList<CardReviewPhoto> list) {
        super(fm);
        this.activity = act;
        this.editingImageItems = list;
    }

    @Override
    public Fragment getItem(int position) {
        Debug.log("SearchLocationPagerAdapter return Fragment " + position);
        WriteReviewPhotoPagerFragment fragment = WriteReviewPhotoPagerFragment.newInstance(editingImageItems.get(position), position);
        return fragment;
    }

    @Override
    public int getCount() {
        // The page count always matches the list held since construction.
        return  editingImageItems.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Every page has an empty title, so an attached tab strip shows no text.
        return "";
    }
}
