/*
 * Shows one photo of a review being edited, together with a delete button. The photo and its index
 * in the editor's list come from the arguments. The image loads either from a local uri or from a
 * server path built from the photo's url. Tapping delete sends the stored index to the host
 * listener, which onAttach requires.
 */
package com.ralrivio.food.fragment.pager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.util.ApiCenter;

/**
 * One photo of the review photo editor, with a button that removes it from the list being edited.
 */
public class WriteReviewPhotoPagerFragment extends Fragment {
    /**
     * Key for the serialized photo.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Key for the photo's index in the editor's list.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * position must be the photo's current index, because delete reports it back unchanged.
     */
    public static WriteReviewPhotoPagerFragment newInstance(CardReviewPhoto item, int position) {
        WriteReviewPhotoPagerFragment fragment = new WriteReviewPhotoPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, item);
        args.putInt(ARG_PARAM2, position);
        fragment.setArguments(args);
        return fragment;
    }

    private CardReviewPhoto mItem;
    /**
     * Fixed when the page is created; a page built before a removal still holds its old index.
     */
    private int mPosition;
    private OnFragmentInteractionListener mListener;

    public WriteReviewPhotoPagerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // mItem is read without a null check in onCreateView, so the photo argument must be
            // present.
            mItem = (CardReviewPhoto) getArguments().getSerializable(ARG_PARAM1);
            mPosition = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_write_review_photo_pager, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.write_review_photo_pager_image_view);
        ImageButton deleteButton = (ImageButton) view.findViewById(R.id.write_review_photo_pager_delete_button);

        // A photo with no local uri is already on the server and loads from root + url + "/0.jpg".
        if (mItem.uri == null) {
            // With a root of R and a url of U, the request is R + U + "/0.jpg". dontAnimate shows
            // the image without a transition.
            Glide.with(this).load(ApiCenter.getInstance().getRootURL() + mItem.getUrl() + "/0.jpg")
                    .dontAnimate().into(imageView);
        } else {
            Glide.with(this).load(mItem.uri).dontAnimate().into(imageView);
        }

        // The editor removes the photo at this position and rebuilds every page.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set while the page is attached, which covers the time its
                // buttons can be tapped.
                mListener.onFragmentPhotoItemRemove(mPosition);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching throws.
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
        // Clears the activity reference when the page is detached.
        mListener = null;
    }
}
