/*
 * Supplies a ViewPager with one page per entry in a fixed drawable array. The pager asks for the
 * count, builds each page on demand by inflating a layout and setting that page's image, and later
 * removes it again; the inflated view itself serves as the page's key object.
 */
package com.ralrivio.food.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrivio.food.R;

/**
 * The three first-launch walkthrough pages, one image each.
 */
public class WalkThroughPagerAdapter extends PagerAdapter {

    /**
     * The array order is the page order, and getCount follows its length, so adding an entry here
     * adds a page.
     */
    private static final int[] PAGE_IMAGES = {
            R.drawable.walkthrough_page_0,
            R.drawable.walkthrough_page_1,
            R.drawable.walkthrough_page_2};

    private final LayoutInflater mLayoutInflater;

    public WalkThroughPagerAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // MainActivity draws one dot per page and shows the start button on page 2.
        return PAGE_IMAGES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // attachToRoot is false because the view is added to the pager below; with true, inflate
        // would return the container instead of the page.
        View view = mLayoutInflater.inflate(R.layout.item_walk_through_page, collection, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.item_walk_through_page_image);
        imageView.setImageResource(PAGE_IMAGES[position]);
        collection.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This holds because instantiateItem returns the page view itself as its key.
        return view == object;
    }
}
