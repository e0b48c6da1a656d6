package com.ralrivio.food.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrivio.food.R;
import com.ralrivio.food.adapter.CameraRollRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.ImageUtility;
import com.ralrivio.food.view.MyToolbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Picks review photos from the device's images, or takes a new one with the camera. Done hands
 * the picked photos to the host, and Cancel just goes back.
 */
public class MyCameraRollFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";

    private static final int REQUEST_CAMERA = 0;

    /**
     * The photos already picked start out selected, in their order.
     */
    public static MyCameraRollFragment newInstance(ArrayList<CardReviewPhoto> selectedItems) {
        MyCameraRollFragment fragment = new MyCameraRollFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, selectedItems);
        fragment.setArguments(args);
        return fragment;
    }

    private ArrayList<CardReviewPhoto> selectedImageItems;

    private View mView;
    private OnFragmentInteractionListener mListener;

    private CameraRollRecyclerViewAdapter adapter;

    /**
     * The camera writes its picture to this file, because the result carries no path.
     */
    private String mCurrentPhotoPath;

    public MyCameraRollFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selectedImageItems = (ArrayList<CardReviewPhoto>) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and the selection are kept when the fragment returns from the camera. The bars
        // are still set up on every call.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_my_camera_roll, container, false);
            initViews(mView);
        }
        configBars(mView);
        return mView;
    }

    private void configBars(View view) {
        Toolbar toolBar = view.findViewById(R.id.main_activity_toolbar);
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
                mListener.onFragmentPhotoItemsSelect(adapter.getPostingImageItems());
            }
        });

        configTabBar();
    }

    private void initViews(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.fragment_my_camera_roll_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));
        adapter = new CameraRollRecyclerViewAdapter(getActivity(), this, selectedImageItems, mListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Starts the camera. It does nothing if no camera app can handle the intent or the output file
     * cannot be created.
     */
    public void openCamera() {
        Intent mCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (mCaptureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = ImageUtility.createImageFile(Environment.DIRECTORY_DCIM);
                mCurrentPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            if (photoFile != null) {
                mCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(mCaptureIntent, REQUEST_CAMERA);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            // The adapter takes the newest image from the media store, so the new file is scanned
            // into it first. The scan reports back on another thread.
            MediaScannerConnection.scanFile(getActivity(), new String[]{mCurrentPhotoPath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.prependNewImage();
                                    }
                                });
                            }
                        }
                    });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails at once.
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
}
