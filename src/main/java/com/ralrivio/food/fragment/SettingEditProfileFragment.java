/*
 * Lets the signed-in user view and change their profile: name and intro open separate screens,
 * while the avatar and the banner can be replaced with a camera shot or a gallery image. A tap on
 * either picture opens a three-choice dialog, checks storage permissions, and then either launches
 * the camera or picker or asks for the permission, with onRequestPermissionsResult resuming the
 * same action once it is granted. onActivityResult turns the returned image into a downscaled
 * bitmap, shows it at once and hands it to an upload method. The upload callback invalidates
 * Picasso's cached copies, stores the new server path in the local Me record and redraws through
 * updateMe. The host's loading indicator is started before a result is processed and finished on
 * cancel, on decode failure or when the upload answers.
 */
package com.ralrivio.food.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Me;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.ApiErrorHandler;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.ImageUtility;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.StringHelper;
import com.ralrivio.food.view.CircleTransformation;
import com.ralrivio.food.view.MyToolbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that also serves as the click listener for every tappable view bound in initViews, so
 * onClick tells them apart by view id.
 */
public class SettingEditProfileFragment extends BaseFragment implements View.OnClickListener {
    /**
     * View references are bound once in initViews against the cached root view, so they stay valid
     * for as long as mView is reused.
     */
    private ImageView mCoverImg;
    private Button mBtnEditCoverImg;
    private ImageView mProfileImg;
    private Button mBtnEditProfileImg;
    private TextView mTxtName;
    private View mBtnName;
    private TextView mTxtIntro;
    private View mBtnIntro;

    /**
     * Activity-result request codes. Both camera and picker results arrive in onActivityResult,
     * and these four distinct values are the only thing that tells avatar from banner and camera
     * from gallery there.
     */
    private static final int REQUEST_CAMERA_PROFILE_PIC = 0;
    private static final int REQUEST_CAMERA_BANNER = 1;
    private static final int SELECT_FILE_PROFILE_PIC = 2;
    private static final int SELECT_FILE_BANNER = 3;
    /**
     * Permission request codes, delivered to onRequestPermissionsResult rather than
     * onActivityResult. The PIC and BANNER variants decide whether a grant resumes the avatar flow
     * or the banner flow.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_PIC = 99;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_BANNER = 100;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_PIC = 101;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_BANNER = 102;

    /**
     * Path of the file the camera writes into. It is set just before the camera launches and read
     * back in onActivityResult, and kept in the saved state in case the screen is rebuilt while
     * the camera is open. Avatar and banner share this one field, and the request code decides
     * which view gets the image.
     */
    String mCurrentPhotoPath;
    /**
     * Host activity cast in onAttach and cleared in onDetach. The upload callbacks test it for
     * null before use because they can finish after the fragment has detached.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Root view kept across onCreateView calls, so the layout is inflated and wired only once and
     * the same view tree is returned when the fragment's view is created again.
     */
    private View mView;

    /**
     * Takes no arguments; all state comes from LocalDataCenter when the views are filled.
     */
    public static SettingEditProfileFragment newInstance() {
        SettingEditProfileFragment fragment = new SettingEditProfileFragment();
        return fragment;
    }

    public SettingEditProfileFragment() {
    }

    /**
     * Runs on every return to this screen, so changes saved in the name and intro screens show up
     * without a reload. It also reports a screen view to the app's shared analytics tracker.
     */
    @Override
    public void onResume() {
        super.onResume();
        // initViews has already filled the views the first time; repeating it here picks up edits
        // made while another fragment was on top.
        updateMe();


        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getActivity().getApplication();
        Tracker mTracker = application.getDefaultTracker();

        mTracker.setScreenName("Edit Profile");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


    }

    /**
     * Fails fast with a RuntimeException if the host activity does not implement
     * OnFragmentInteractionListener, because the loading calls depend on it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
     * Restores the camera output path so that a camera result arriving after the fragment was
     * rebuilt can still find its file.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }
    }

    /**
     * Pairs with onCreate: the key string must match on both sides, or the restored path is null
     * and the camera result cannot be read.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mView == null) {
            // Inflated with attachToRoot false so the fragment manager attaches the view itself.
            mView =  inflater.inflate(R.layout.fragment_setting_edit_profile, container, false);
            initViews(mView);
        }
        // Runs on every call, even when the cached view is reused, so the toolbar wrapper and
        // back-button state are rebuilt each time the screen is shown.
        configBars(mView);
        return mView;
    }



    /**
     * Configure the tool bar and its title, logo, action buttons
     */
    private void configBars(View view) {
        // toolbar and canBack are fields inherited from the base class; the configure calls after
        // them read those values, so they are set first.
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        canBack = true;
        configToolBar(true, getString(R.string.setting_edit_profile));
        configBackButton(true, false);
        configTabBar();
    }

    /**
     * Binds every view, registers this fragment as their click handler and fills them once. The
     * avatar image itself is clickable as well as its edit button.
     */
    private void initViews(View view) {
        mTxtName = (TextView) view.findViewById(R.id.setting_edit_profile_name_txt);
        mTxtIntro = (TextView) view.findViewById(R.id.setting_edit_profile_intro_txt);
        mBtnName = view.findViewById(R.id.setting_edit_profile_name_btn);
        mBtnIntro = view.findViewById(R.id.setting_edit_profile_intro_btn);
        mBtnName.setOnClickListener(this);
        mBtnIntro.setOnClickListener(this);
        mBtnEditProfileImg = (Button) view.findViewById(R.id.setting_edit_profile_img_btn);
        mBtnEditProfileImg.setOnClickListener(this);
        mBtnEditCoverImg = (Button) view.findViewById(R.id.setting_edit_cover_img_btn);
        mBtnEditCoverImg.setOnClickListener(this);
        mCoverImg = (ImageView) view.findViewById(R.id.setting_edit_cover_img);
        mProfileImg = (ImageView) view.findViewById(R.id.setting_edit_profile_img);
        mProfileImg.setOnClickListener(this);

        updateMe();
    }

    /**
     * Reads the cached Me record from LocalDataCenter and builds image URLs as root URL plus
     * stored path plus a fixed file name. Picasso shows the placeholder both while loading and on
     * error, so an empty or bad path just leaves the placeholder visible.
     */
    private void updateMe() {
        Me me = LocalDataCenter.getInstance(getActivity()).getMe();
        mTxtName.setText(me.getName());
        mTxtIntro.setText(me.getQuote());

        // load profile img
        String url = ApiCenter.getInstance().getRootURL() + me.getProfilePic() + "/2.jpg";
        // The avatar is cropped to a circle by CircleTransformation before it is placed in the
        // view.
        Picasso.with(getActivity()).load(url).
                transform(new CircleTransformation()).
                placeholder(R.drawable.bg_placeholder_avatar).error(R.drawable.bg_placeholder_avatar).
                into(mProfileImg);

        // load banner
        String urlBanner = ApiCenter.getInstance().getRootURL() + me.getBannerPic() + "/0.jpg";
        Picasso.with(getActivity()).load(urlBanner).
                placeholder(R.drawable.bg_placeholder_profile_cover_photo).error(R.drawable.bg_placeholder_profile_cover_photo).
                into(mCoverImg);
    }

    /**
     * Name and intro open their own fragments through AppFlowController. The cover button and the
     * avatar (image or button) each open a take-photo / choose-from-library / cancel dialog whose
     * results come back under banner or avatar codes.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.setting_edit_profile_name_btn) {
            AppFlowController.getInstance().nextFragment(SettingEditProfileNameFragment.newInstance());
        }

        else if (v.getId() == R.id.setting_edit_profile_intro_btn) {
            AppFlowController.getInstance().nextFragment(SettingEditProfileIntroFragment.newInstance());
        }

        else if (v.getId() == R.id.setting_edit_cover_img_btn) {

            // The dialog labels come from string resources, and the handler below finds the chosen
            // action by comparing the label text with those resources, not by position.
            final CharSequence[] items = {
                    getResources().getString(R.string.setting_edit_profile_take_photo),
                    getResources().getString(R.string.setting_edit_profile_choose_from_library),
                    getResources().getString(R.string.cancel)};

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.setting_edit_profile));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (items[item].equals(getResources().getString(R.string.setting_edit_profile_take_photo))) {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) { // Only use WRITE_EXTERNAL_STORAGE under KITKAT version
                            // On old platform versions both permissions are needed. Read is only
                            // checked when write is granted, so permissionCheck ends up DENIED if
                            // either one is missing.
                            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

                            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                                permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                            }
                            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                                // Both permissions are requested in one call, and only
                                // grantResults[0] (the write permission) is looked at when the
                                // answer comes back.
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_BANNER);
                            }
                            else {
                                prepareCaptureBannerIntent();
                            }
                        }
                        else {
                            // On newer versions only read access is checked. The request still
                            // uses the write-banner code, so a grant goes straight to
                            // prepareCaptureBannerIntent.
                            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

                            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_BANNER);
                            }
                            else {
                                prepareCaptureBannerIntent();
                            }
                        }
                    } else if (items[item].equals(getResources().getString(R.string.setting_edit_profile_choose_from_library))) {
                        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

                        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_BANNER);
                        }
                        else {
                            // Opens the gallery picker on external images. The result under
                            // SELECT_FILE_BANNER comes back with a content Uri in data.getData().
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.setting_edit_profile_select_file)), SELECT_FILE_BANNER);
                        }
                    } else if (items[item].equals(getResources().getString(R.string.cancel))) {
                        // Cancel tells the host to finish loading before closing the dialog.
                        mListener.onFragmentFinishLoading(true);
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
        else if (v.getId() == R.id.setting_edit_profile_img_btn || v.getId() == R.id.setting_edit_profile_img) {

            final CharSequence[] items = {
                    getResources().getString(R.string.setting_edit_profile_take_photo),
                    getResources().getString(R.string.setting_edit_profile_choose_from_library),
                    getResources().getString(R.string.cancel)};

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.setting_edit_profile));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (items[item].equals(getResources().getString(R.string.setting_edit_profile_take_photo))) {
                        // The version split matches the banner branch: write plus read on old
                        // versions, read only on newer ones, and both lead to
                        // prepareCaptureThumbnailIntent.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) { // Only use WRITE_EXTERNAL_STORAGE under KITKAT version
                            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

                            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                                permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                            }
                            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_PIC);
                            }
                            else {
                                prepareCaptureThumbnailIntent();
                            }
                        }
                        else {
                            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

                            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_PIC);
                            }
                            else {
                                prepareCaptureThumbnailIntent();
                            }
                        }
                    } else if (items[item].equals(getResources().getString(R.string.setting_edit_profile_choose_from_library))) {
                        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

                        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                            // When denied, the picker is not opened here; the
                            // READ_EXTERNAL_STORAGE_PIC result resumes it on grant.
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_PIC);
                        }
                        else {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.setting_edit_profile_select_file)), SELECT_FILE_PROFILE_PIC);
                        }
                    } else if (items[item].equals(getResources().getString(R.string.cancel))) {
                        mListener.onFragmentFinishLoading(true);
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Resumes the action that was blocked by a missing permission. Only the first grant result is
     * checked, and an empty array (request interrupted) counts as denied. Each denial shows a long
     * Snackbar with a read or write error text, styled in the primary dark color.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_BANNER:
            {
                // On grant this starts the same gallery picker the dialog would have opened, so
                // the picked image is handled under SELECT_FILE_BANNER.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.setting_edit_profile_select_file)), SELECT_FILE_BANNER);
                }
                else {
                    Snackbar snackbar = Snackbar.make(mView, getString(R.string.permission_error_read_external_storage), Snackbar.LENGTH_LONG);

                    // ContextCompat.getColor is used from Marshmallow on and the older
                    // Resources.getColor before it; both resolve the same color resource.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                    else
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

                    snackbar.setActionTextColor(Color.WHITE);
                    snackbar.show();
                }
            } break;

            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_PIC:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.setting_edit_profile_select_file)), SELECT_FILE_PROFILE_PIC);
                }
                else {
                    Snackbar snackbar = Snackbar.make(mView, getString(R.string.permission_error_read_external_storage), Snackbar.LENGTH_LONG);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                    else
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

                    snackbar.setActionTextColor(Color.WHITE);
                    snackbar.show();
                }
            } break;

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_BANNER:
            {
                // For the two-permission request this is the write result. A grant launches the
                // camera for the banner.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    prepareCaptureBannerIntent();
                }
                else {
                    Snackbar snackbar = Snackbar.make(mView, getString(R.string.permission_error_write_external_storage), Snackbar.LENGTH_LONG);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                    else
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

                    snackbar.setActionTextColor(Color.WHITE);
                    snackbar.show();
                }
            } break;

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_PIC:
            {
                // Avatar counterpart of the banner camera case; it also handles the read-only
                // request made on newer versions.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    prepareCaptureThumbnailIntent();
                }
                else {
                    Snackbar snackbar = Snackbar.make(mView, getString(R.string.permission_error_write_external_storage), Snackbar.LENGTH_LONG);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                    else
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

                    snackbar.setActionTextColor(Color.WHITE);
                    snackbar.show();
                }
            } break;
        }
    }

    /**
     * Launches the camera for the avatar only when some activity can handle the capture intent and
     * an output file could be created. In any other case nothing is launched and no message is
     * shown.
     */
    private void prepareCaptureThumbnailIntent() {

        Intent mCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (mCaptureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // This file be used for capture image from camera
            File photoFile = null;
            try {
                // The file is created in the public DCIM directory. An IOException leaves
                // photoFile null, which skips the launch below, and keeps the earlier
                // mCurrentPhotoPath.
                photoFile = ImageUtility.createImageFile(Environment.DIRECTORY_DCIM);
                // Stored before launching because the camera writes to this file and
                // onActivityResult reads the picture back from this path, not from the result
                // intent.
                mCurrentPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                mCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(mCaptureIntent, REQUEST_CAMERA_PROFILE_PIC);
            }
        }
    }

    /**
     * Identical to prepareCaptureThumbnailIntent apart from the request code, which sends the
     * result to the banner branch. Both write their path into the shared mCurrentPhotoPath.
     */
    private void prepareCaptureBannerIntent() {

        Intent mCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (mCaptureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // This file be used for capture image from camera
            File photoFile = null;
            try {
                photoFile = ImageUtility.createImageFile(Environment.DIRECTORY_DCIM);
                mCurrentPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                mCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(mCaptureIntent, REQUEST_CAMERA_BANNER);
            }
        }
    }

    /**
     * Starts the loading indicator first. Successful images are shown at once and passed to an
     * upload method, which starts loading again and finishes it in its callback. A non-OK result
     * finishes loading straight away.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Debug.log("onActivityResult onActivityResult onActivityResult onActivityResult");

        mListener.onFragmentStartLoading(true);
        Activity activity = getActivity();
        // RESULT_OK is a static constant read through the instance. A cancelled camera or picker
        // lands in the else branch at the end.
        if (resultCode == activity.RESULT_OK) {

            if (requestCode == REQUEST_CAMERA_PROFILE_PIC) {
                // Broadcasts a media scan so the new photo appears in the device gallery; it does
                // not affect the upload.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(new File(mCurrentPhotoPath));
                mediaScanIntent.setData(contentUri);
                getActivity().sendBroadcast(mediaScanIntent);

                //Get a scaled image from the filePath
                Bitmap mBitmap = ImageUtility.getScaledBitmap(mCurrentPhotoPath, 1242);
                if (mBitmap != null) {
                    mProfileImg.setImageBitmap(mBitmap);
                    uploadProfileToServer(mBitmap);
                } else {
                    mListener.onFragmentFinishLoading(true);
                }
            }
            else if (requestCode == REQUEST_CAMERA_BANNER) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(new File(mCurrentPhotoPath));
                mediaScanIntent.setData(contentUri);
                getActivity().sendBroadcast(mediaScanIntent);

                //Get a scaled image from the filePath
                Bitmap mBitmap = ImageUtility.getScaledBitmap(mCurrentPhotoPath, 1242);
                if (mBitmap != null) {
                    mCoverImg.setImageBitmap(mBitmap);
                    uploadBannerToServer(mBitmap);
                } else {
                    mListener.onFragmentFinishLoading(true);
                }
            }
            else if (requestCode == SELECT_FILE_PROFILE_PIC) {
                // The picker returns a content Uri. Querying its DATA column gives the file system
                // path that BitmapFactory needs.
                Uri selectedImageUri = data.getData();

                String[] projection = { MediaStore.MediaColumns.DATA };
                CursorLoader cursorLoader = new CursorLoader(getActivity(), selectedImageUri, projection, null, null,
                        null);
                // loadInBackground runs the query synchronously on the calling thread. A null
                // cursor skips this result entirely without ending the loading state.
                Cursor cursor = cursorLoader.loadInBackground();

                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    // Only the first row is read, since a single picked image gives one row.
                    cursor.moveToFirst();
                    String selectedImagePath = cursor.getString(column_index);
                    cursor.close();

                    // Target size for the sampling loop. Both dimensions must stay at or above
                    // 1242 after halving for another halving to happen.
                    int actualWidth = 1242;
                    int actualHeight = 1242;

                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels,
                    // so the scale can be chosen before the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(selectedImagePath, options);
                    // Doubles scale while halving again still leaves both sides at least 1242. For
                    // 5000x4000: scale 1 gives 2500 and 2000, both at least 1242, so scale becomes
                    // 2; then 1250 and 1000 fail on height, so scale stays 2. An image under 2484
                    // on either side keeps scale 1.
                    int scale = 1;
                    while ((options.outWidth / scale / 2) >= actualWidth
                            && (options.outHeight / scale / 2) >= actualHeight) {
                        scale *= 2;
                    }
                    // inSampleSize is a power of two here, so the 5000x4000 example decodes at
                    // about 2500x2000.
                    options.inSampleSize = scale;
                    options.inJustDecodeBounds = false;
                    // Second decode with bounds-only off returns the real bitmap, or null if the
                    // file cannot be decoded.
                    Bitmap bm = BitmapFactory.decodeFile(selectedImagePath,options);

                    if (bm!= null) {
                        mProfileImg.setImageBitmap(bm);
                        uploadProfileToServer(bm);
                    }
                    else {
                        // A decode failure ends loading and shows the null-photo Snackbar instead
                        // of uploading.
                        mListener.onFragmentFinishLoading(true);
                        Snackbar snackbar = Snackbar.make(mView, getString(R.string.error_null_photo), Snackbar.LENGTH_LONG);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                        else
                            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

                        snackbar.setActionTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }
            }
            else if (requestCode == SELECT_FILE_BANNER) {
                // Same path lookup and sampling as the avatar case; only the target view and the
                // upload method differ.
                Uri selectedImageUri = data.getData();

                String[] projection = { MediaStore.MediaColumns.DATA };
                CursorLoader cursorLoader = new CursorLoader(getActivity(), selectedImageUri, projection, null, null,
                        null);
                Cursor cursor = cursorLoader.loadInBackground();

                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String selectedImagePath = cursor.getString(column_index);
                    cursor.close();


                    int actualWidth = 1242;
                    int actualHeight = 1242;

                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(selectedImagePath, options);
                    int scale = 1;
                    // Same power-of-two sampling against 1242 as the avatar branch above.
                    while ((options.outWidth / scale / 2) >= actualWidth
                            && (options.outHeight / scale / 2) >= actualHeight) {
                        scale *= 2;
                    }
                    options.inSampleSize = scale;
                    options.inJustDecodeBounds = false;
                    Bitmap bm = BitmapFactory.decodeFile(selectedImagePath,options);

                    if (bm!= null) {
                        mCoverImg.setImageBitmap(bm);
                        uploadBannerToServer(bm);
                    }
                    else {
                        mListener.onFragmentFinishLoading(true);
                        Snackbar snackbar = Snackbar.make(mView, getString(R.string.error_null_photo), Snackbar.LENGTH_LONG);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                        else
                            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

                        snackbar.setActionTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }
            }

        } else {
            // Any result other than RESULT_OK, for every request code, only ends the loading
            // state.
            mListener.onFragmentFinishLoading(true);
        }
    }

    /**
     * Sends the bitmap with the stored access token through ApiCenter. OkHttp calls the callback
     * on a background thread, so UI work is posted back with runOnUiThread.
     */
    public void uploadProfileToServer(Bitmap bm) {

        mListener.onFragmentStartLoading(true);

        ApiCenter.getInstance().apiUploadMyProfilePic(LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(),
                bm, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Debug.log("uploadProfileToServer onFailure");
                // isActive comes from the base class. Returning here drops the result if the user
                // left the screen while the upload was running.
                if (!isActive || getActivity() == null || mListener == null)
                    return;

                mListener.onFragmentFinishLoading(true);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showErrorDialog(getActivity(),  getString(R.string.error),getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The body is read before the activity check, so the response is consumed even
                // when the result is then dropped.
                String responseString = response.body().string();
                Debug.log("uploadProfileToServer onResponse: " + responseString);
                if (!isActive || getActivity() == null || mListener == null)
                    return;

                // Loading ends before parsing, so a JSON error or an API error never leaves the
                // indicator running.
                mListener.onFragmentFinishLoading(true);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // optBoolean gives false for a missing or non-boolean field, so such responses
                    // take the error branch.
                    boolean success = jsonObject.optBoolean("success");
                    if (success) {

                        Me me = LocalDataCenter.getInstance(getActivity()).getMe();
                        // These URLs use the old profile path, so Picasso's cache is cleared
                        // before setProfilePic overwrites it. Doing it after would invalidate the
                        // new URLs and leave the old images cached.
                        String url0 = ApiCenter.getInstance().getRootURL() + me.getProfilePic() + "/0.jpg";
                        String url1 = ApiCenter.getInstance().getRootURL() + me.getProfilePic() + "/1.jpg";
                        String url2 = ApiCenter.getInstance().getRootURL() + me.getProfilePic() + "/2.jpg";
                        Picasso.with(getActivity()).invalidate(url0);
                        Picasso.with(getActivity()).invalidate(url1);
                        Picasso.with(getActivity()).invalidate(url2);
                        // The stored path is updated whatever checkDatabaseNull returns, but the
                        // views are only redrawn when the result is non-null.
                        String path = StringHelper.checkDatabaseNull(jsonObject.optString("path"));
                        LocalDataCenter.getInstance(getActivity()).getMe().setProfilePic(path);
                        if (path != null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // updateMe touches views, which is why it is posted to the UI
                                    // thread instead of running in this callback.
                                    updateMe();
                                }
                            });
                        }
                    }
                    else {
                        // A missing error object is passed on as null; the API error handler
                        // decides what to show.
                        JSONObject errorObj = jsonObject.optJSONObject("error");
                        ApiErrorHandler.checkApiError(getActivity(), errorObj);
                    }
                } catch (JSONException e) {
                    // A malformed body is only printed; loading has already been finished above.
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Banner counterpart of uploadProfileToServer: same token, same guards and same
     * invalidate-then-store order, but it calls apiUploadMyProfileBanner and updates the banner
     * path.
     */
    public void uploadBannerToServer(Bitmap bm) {

        mListener.onFragmentStartLoading(true);

        ApiCenter.getInstance().apiUploadMyProfileBanner(LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(),
                bm, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Debug.log("uploadBannerToServer onFailure");
                // Drops the result when the fragment is inactive, has no activity or has lost its
                // listener.
                if (!isActive || getActivity() == null || mListener == null)
                    return;

                mListener.onFragmentFinishLoading(true);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showErrorDialog(getActivity(),  getString(R.string.error),getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String responseString = response.body().string();
                Debug.log("uploadBannerToServer onResponse: " + responseString);
                // The same guard as in the failure path, applied after the response body has been
                // read.
                if (!isActive || getActivity() == null || mListener == null)
                    return;

                mListener.onFragmentFinishLoading(true);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    boolean success = jsonObject.optBoolean("success");
                    if (success) {

                        Me me = LocalDataCenter.getInstance(getActivity()).getMe();
                        // Built from the banner path before setBannerPic replaces it, so the
                        // cached images that get cleared are the old ones.
                        String url0 = ApiCenter.getInstance().getRootURL() + me.getBannerPic() + "/0.jpg";
                        String url1 = ApiCenter.getInstance().getRootURL() + me.getBannerPic() + "/1.jpg";
                        String url2 = ApiCenter.getInstance().getRootURL() + me.getBannerPic() + "/2.jpg";
                        Picasso.with(getActivity()).invalidate(url0);
                        Picasso.with(getActivity()).invalidate(url1);
                        Picasso.with(getActivity()).invalidate(url2);
                        String path = StringHelper.checkDatabaseNull(jsonObject.optString("path"));
                        // The cached Me record now holds the new banner path, and the next
                        // updateMe loads "0.jpg" under it into mCoverImg.
                        LocalDataCenter.getInstance(getActivity()).getMe().setBannerPic(path);

                        if (path != null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateMe();
                                }
                            });
                        }
                    }
                    else {
                        // A false or missing success flag hands the error object to
                        // ApiErrorHandler along with the current activity.
                        JSONObject errorObj = jsonObject.optJSONObject("error");
                        ApiErrorHandler.checkApiError(getActivity(), errorObj);
                    }
                } catch (JSONException e) {
                    // Parse errors are only printed, as in the avatar upload.
                    e.printStackTrace();
                }
            }
        });

    }
}
