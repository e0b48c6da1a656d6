/*
 * Shows one editing page per review photo in a swipeable pager, with fields for dish name, price,
 * description and a rating. onCreate builds the working list editingImageItems from new
 * CardReviewPhoto objects made from the passed-in items. initViews wires each field so that every
 * change is written into the item at the pager's current position. Selecting a page loads that
 * item's values back into the fields. The toolbar's Done button hands the working list to the host
 * activity's listener from onAttach, and Cancel goes back a transaction; removePhotoItem shrinks
 * the list and refreshes the fields, or goes back once nothing is left.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.adapter.WriteReviewPhotoPagerAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.UIConfig;
import com.ralrivio.food.view.MyToolbar;

import java.util.ArrayList;

public class WriteReviewPhotosFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";

    /**
     * Puts the list into the arguments bundle as a Serializable; onCreate reads it back under the
     * same key.
     */
    public static WriteReviewPhotosFragment newCreateInstance(ArrayList<CardReviewPhoto> item) {
        WriteReviewPhotosFragment fragment = new WriteReviewPhotosFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, item);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The list as received from the arguments; after onCreate it is only read, to build the
     * working list.
     */
    private ArrayList<CardReviewPhoto> selectedImageItems;

    /**
     * Working copy whose indexes match pager positions; every field listener, the adapter and the
     * Done button use this list, so removals and edits land here rather than in the list that was
     * passed in.
     */
    private ArrayList<CardReviewPhoto> editingImageItems;

    /**
     * Kept across onCreateView calls so the layout is inflated and wired only once per fragment
     * instance, even when the view is re-created after returning from the back stack.
     */
    private View mView;
    private OnFragmentInteractionListener mListener;

    private EditText dishNameView;
    private EditText priceView;
    private EditText descriptionText;
    private TextView pageIndexView;
    private TextView characterLengthView;
    private ViewPager photoViewPager;
    private RatingBar ratingBar;

    private WriteReviewPhotoPagerAdapter adapter;

    public WriteReviewPhotosFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selectedImageItems = (ArrayList<CardReviewPhoto>) getArguments().getSerializable(ARG_PARAM1);
            // Sized to the source list and filled in the same order, so page i edits the item
            // built from selectedImageItems entry i.
            editingImageItems = new ArrayList<CardReviewPhoto>(selectedImageItems.size());
            for (CardReviewPhoto itemToBeCloned : selectedImageItems) {
                editingImageItems.add(new CardReviewPhoto(itemToBeCloned));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_write_review_photos, container, false);
            initViews(mView);
        }
        // Runs on every onCreateView, not only the first, so the toolbar is set up again each time
        // the view is shown.
        configBars(mView);
        UIConfig.setupHideKeyboardListener(mView, getActivity());
        return mView;
    }

    private void configBars(View view) {
        Toolbar toolBar = view.findViewById(R.id.main_activity_toolbar);
        // toolbar and canBack are not declared here, so they are inherited from BaseFragment and
        // used by its configure helpers below.
        toolbar = new MyToolbar(toolBar);
        canBack = true;
        configToolBar(true, getString(R.string.upload_photos));
        configCancelButton(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlowController.getInstance().backTransaction();
            }
        });

        configOptionTextButton(true, getString(R.string.done), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the edited copies, not selectedImageItems, so this is the only path by
                // which edits leave the fragment.
                mListener.onFragmentPhotoItemsSelect(editingImageItems);
            }
        });

        configTabBar();
    }

    private void initViews(View view) {
        dishNameView = view.findViewById(R.id.write_review_photo_dish_name_text);
        priceView = view.findViewById(R.id.write_review_photo_price_text);
        ratingBar = view.findViewById(R.id.write_review_photo_rating_bar);
        descriptionText = view.findViewById(R.id.write_review_photo_description_edit_text);
        characterLengthView = view.findViewById(R.id.write_review_photo_description_size_view);
        pageIndexView = view.findViewById(R.id.write_review_photo_view_pager_index);
        photoViewPager = view.findViewById(R.id.write_review_photo_view_pager);

        // A step of 1 keeps ratings whole, so the (int) cast in the rating listener drops no
        // fraction.
        ratingBar.setStepSize(1);

        dishNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The pager position picks the item, so text typed on page 2 is stored in
                // editingImageItems.get(2).
                editingImageItems.get(photoViewPager.getCurrentItem()).photoName = s.toString();
            }
        });

        priceView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field is stored as 0. Otherwise Integer.parseInt must parse the whole
                // text, and it throws NumberFormatException on text such as "12a" or "3000000000",
                // which is beyond int range.
                if (s.length() == 0) {
                    editingImageItems.get(photoViewPager.getCurrentItem()).photoPrice = 0;
                } else {
                    editingImageItems.get(photoViewPager.getCurrentItem()).photoPrice = Integer.parseInt(s.toString());
                }
            }
        });

        descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                editingImageItems.get(photoViewPager.getCurrentItem()).photoDescription = s.toString();
                // Shows the description's current length, e.g. "Tasty" gives 5.
                characterLengthView.setText(s.toString().length()+"");
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                editingImageItems.get(photoViewPager.getCurrentItem()).photoRating = (int) rating;
            }
        });

        // Side padding of 100 px, with clipping turned off, lets neighbouring pages show at the
        // edges. The negative margin then draws adjacent pages 50 px closer together.
        photoViewPager.setPadding(100, 0, 100, 0);
        photoViewPager.setClipToPadding(false);
        //Margin between pages should be set
        photoViewPager.setPageMargin(-50);

        photoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called repeatedly during a swipe; taking focus off the fields keeps the cursor
                // from staying in a field while a different item comes into view.
                dishNameView.clearFocus();
                priceView.clearFocus();
                descriptionText.clearFocus();
            }

            @Override
            public void onPageSelected(int position) {
                // setText also fires the TextWatchers above, which write the shown text back into
                // the item at getCurrentItem(). Unlike the first fill in initViews, price is
                // always set here, so a price of 0 shows as "0".
                dishNameView.setText(editingImageItems.get(position).photoName);
                priceView.setText(editingImageItems.get(position).photoPrice+"");
                descriptionText.setText(editingImageItems.get(position).photoDescription);
                ratingBar.setRating(editingImageItems.get(position).photoRating);
                // Positions are 0-based and the label is 1-based, e.g. position 2 of 5 items reads
                // "3 of 5".
                pageIndexView.setText((position+1) + " of " + editingImageItems.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The adapter holds the same list object, so removePhotoItem's removals reach it once it
        // is notified.
        adapter = new WriteReviewPhotoPagerAdapter(getChildFragmentManager(), getActivity(), editingImageItems);
        photoViewPager.setAdapter(adapter);

        // The first page is filled here by hand, and skipped entirely when the list is empty,
        // leaving the fields blank.
        if (editingImageItems.size() > 0) {
            dishNameView.setText(editingImageItems.get(0).photoName);

            // A price of 0 leaves the field empty rather than showing "0"; the price watcher maps
            // an empty field back to 0 anyway.
            if (editingImageItems.get(0).photoPrice != 0) {
                priceView.setText(editingImageItems.get(0).photoPrice + "");
            }

            descriptionText.setText(editingImageItems.get(0).photoDescription);
            ratingBar.setRating(editingImageItems.get(0).photoRating);
            pageIndexView.setText(1 + " of " + editingImageItems.size());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails at once; the Done
        // button depends on it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * position must be a valid index into editingImageItems, or remove throws. The adapter is
     * notified first, then the fields and the page label are reloaded from whatever item the pager
     * now shows. An empty list closes the screen by going back a transaction.
     */
    public void removePhotoItem(int position) {
        if (editingImageItems != null) {
            editingImageItems.remove(position);

            adapter.notifyDataSetChanged();

            if (editingImageItems.size() > 0) {
                dishNameView.setText(editingImageItems.get(photoViewPager.getCurrentItem()).photoName);
                priceView.setText(editingImageItems.get(photoViewPager.getCurrentItem()).photoPrice + "");
                descriptionText.setText(editingImageItems.get(photoViewPager.getCurrentItem()).photoDescription);
                ratingBar.setRating(editingImageItems.get(photoViewPager.getCurrentItem()).photoRating);
                pageIndexView.setText((photoViewPager.getCurrentItem() + 1) + " of " + editingImageItems.size());
            } else {
                AppFlowController.getInstance().backTransaction();
            }
        }
    }
}
