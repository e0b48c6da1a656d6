/*
 * Lets the user write a new review of a restaurant or edit an existing one; which mode is used
 * depends on the arguments set by one of the two factory methods. The view is inflated once and
 * cached. It is filled from the restaurant and, in edit mode, from copies of the review's photos.
 * The photo list is later replaced through updateImageItems, which in edit mode compares it with
 * the original photos to build added and deleted lists. Posting checks that something was entered,
 * decodes newly picked photos on a background AsyncTask, sends a create or edit request, and
 * parses the JSON reply into a CardReview handed to the host listener.
 */
package com.ralrivio.food.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.adapter.WriteReviewPhotoRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.ApiErrorHandler;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.StringHelper;
import com.ralrivio.food.view.MyToolbar;
import com.ralrivio.food.view.animation.BounceAnimation;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts must implement OnFragmentInteractionListener. The listener drives the loading indicator,
 * receives the created or edited review, and is passed on to the photo adapter.
 */
public class WriteReviewFragment extends BaseFragment {

    private static final int REQUEST_CAMERA = 0;
    private static final int SELECT_FILE = 1;
    /**
     * Request code matched in onRequestPermissionsResult. A grant for it leads to the camera roll
     * on the next onResume.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 100;

    private OnFragmentInteractionListener mListener;

    private static final String ARG_RESTAURANT = "restaurant";
    private static final String ARG_EDITING = "param2";
    private static final String ARG_REVIEW = "param3";

    private Restaurant restaurant;
    /**
     * True when the fragment was built by newEditInstance. It selects the toolbar title, the
     * prefilled fields, the photo comparison and the edit request instead of the create request.
     */
    private boolean isEditing;
    /**
     * The review being edited, read from the arguments. It stays null in create mode.
     */
    private CardReview editingReview;

    private EditText reviewTitleView;
    private EditText reviewDescriptionView;
    private TextView characterLengthView;

    private RecyclerView mRecyclerView;

    /**
     * Rating sent with the review: 1 for the good button and -1 for the bad one, taken from their
     * tags. In edit mode it starts as the edited review's emotion; for a new review it stays 0 if
     * no button is ever checked.
     */
    private int reviewExperience;

    /**
     * Current photo list shown in the recycler and submitted with the review. updateImageItems
     * replaces the whole list, so a new adapter is built whenever it changes.
     */
    private ArrayList<CardReviewPhoto> imageItems;
    /**
     * Photos of the edited review as they were when the view was built. scanChanges compares
     * against this list; it stays empty in create mode.
     */
    private ArrayList<CardReviewPhoto> originalImageItems;
    private ArrayList<CardReviewPhoto> editingItems;
    /**
     * Original photos whose url no longer appears in the current list, filled by scanChanges and
     * sent with an edit.
     */
    private ArrayList<CardReviewPhoto> deletedItems;
    /**
     * Current photos whose url matches no original photo, filled by scanChanges and sent with an
     * edit.
     */
    private ArrayList<CardReviewPhoto> addedItems;

    /**
     * Cached root view, kept across onCreateView calls so the entered text, photos and rating
     * survive a return to this fragment.
     */
    private View mView;
    /**
     * Ensures the photo hint snackbar appears at most once per fragment instance.
     */
    private boolean isHintShowed;

    private RadioButton emotionGoodButton;
    private RadioButton emotionBadButton;
    private Deck inDeck;

    /**
     * Set when the storage permission is granted, then read and cleared by onResume.
     */
    private boolean shouldGoToCameraRoll;

    /**
     * Both emotion buttons share this listener. Only the button being checked acts, so the uncheck
     * event from the other button never overwrites the value.
     */
    private CompoundButton.OnCheckedChangeListener emotionCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                reviewExperience = (int) buttonView.getTag();
                BounceAnimation.animate(buttonView);
            }
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment for writing a new review.
     *
     * @param restaurant The restaurant being reviewed.
     * @return A new instance of fragment WriteReviewFragment.
     */
    public static WriteReviewFragment newCreateInstance(Restaurant restaurant) {
        // The editing flag is stored explicitly as false, so readArguments takes the create path.
        WriteReviewFragment fragment = new WriteReviewFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RESTAURANT, restaurant);
        args.putBoolean(ARG_EDITING, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fragment in edit mode. The restaurant and review are stored as serializable
     * arguments, and readArguments seeds the rating from the review's emotion.
     */
    public static WriteReviewFragment newEditInstance(Restaurant restaurant, CardReview cardReview) {
        WriteReviewFragment fragment = new WriteReviewFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RESTAURANT, restaurant);
        args.putBoolean(ARG_EDITING, true);
        args.putSerializable(ARG_REVIEW, cardReview);
        fragment.setArguments(args);
        return fragment;
    }

    public WriteReviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments decide between create and edit mode before any view exists.
        if (getArguments() != null) {
            readArguments(getArguments());
        }

        // The lists are created once per fragment instance, before onCreateView, so initViews and
        // updateImageItems can rely on them being non-null.
        imageItems = new ArrayList<>();
        originalImageItems = new ArrayList<>();
        editingItems = new ArrayList<>();
        deletedItems = new ArrayList<>();
        addedItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated and filled only on the first call. Later calls reuse the same
        // view together with its entered text, photos and rating.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_write_review, container, false);
            initViews(mView);
        }

        // configBars runs on every call, not only after the first inflation, so the toolbar and
        // tab bar are set up again each time the cached view is returned.
        configBars(mView);

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here with a RuntimeException.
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
        // Cleared so that network callbacks arriving after detach find null and skip their
        // handling.
        mListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only a flag is set here. The next onResume opens the camera roll and clears
                    // the flag.
                    shouldGoToCameraRoll = true;

                } else {
                    // A denial, or a cancelled request with empty result arrays, shows a long
                    // snackbar instead.
                    Snackbar snackbar = Snackbar.make(mView, getString(R.string.permission_error_read_external_storage), Snackbar.LENGTH_LONG);
                    // ContextCompat.getColor is used from API 23 up, and the older
                    // Resources.getColor below it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                    } else {
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                    snackbar.setActionTextColor(Color.WHITE);
                    snackbar.show();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shouldGoToCameraRoll) {
            // The current photo list is handed to the camera roll. The flag is reset afterwards,
            // so each grant navigates only once.
            MyCameraRollFragment fragment = MyCameraRollFragment.newInstance(imageItems);
            AppFlowController.getInstance().nextFragment(fragment);
            shouldGoToCameraRoll = false;
        }

        // A screen view is reported on every resume, including returns from the camera roll.
        Tracker mTracker = ((MyApplication)getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Write Review");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Reads the restaurant and the mode, plus the review in edit mode. Seeding reviewExperience
     * from the review means an unchanged rating is sent again as it was.
     */
    private void readArguments(Bundle bundle) {
        restaurant = (Restaurant) bundle.getSerializable(ARG_RESTAURANT);
        isEditing = bundle.getBoolean(ARG_EDITING);
        if (isEditing) {
            editingReview = (CardReview) bundle.getSerializable(ARG_REVIEW);
            if (editingReview != null) {
                reviewExperience = editingReview.getEmotion();
            }
        }
    }

    private void configBars(View view) {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        canBack = true;

        // The toolbar title depends on the mode; the back button is enabled in both modes.
        if (isEditing) {
            configToolBar(true, getString(R.string.edit_review));
        } else {
            configToolBar(true, getString(R.string.write_review));
        }
        // Cancel leaves by popping the back transaction and posts nothing.
        configCancelButton(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlowController.getInstance().backTransaction();
            }
        });
        // Post starts validateAndSubmitReview.
        configOptionTextButton(true, getString(R.string.post), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmitReview();
            }
        });
        configTabBar();
    }

    /**
     * Rejects the review only when the title, the description and the photo list are all empty.
     * For example, an empty title and description with one photo still posts. Otherwise it starts
     * the host's loading indicator, decodes picked photos off the main thread, and in the decode
     * callback sends either the edit or the create request. Loading is finished on a decode
     * failure and on any network outcome that arrives while the fragment is active.
     */
    private void validateAndSubmitReview() {
        // The text is captured now as final locals, so edits made while photos decode or the
        // request runs do not change what is sent.
        final String reviewTitle = reviewTitleView.getText().toString();
        final String reviewDescription = reviewDescriptionView.getText().toString();

        if (StringHelper.isNullOrEmpty(reviewTitle) &&
                StringHelper.isNullOrEmpty(reviewDescription) &&
                (imageItems == null || imageItems.size() == 0)) {
            DialogHelper.showErrorDialog(getActivity(), getString(R.string.error_review_content_title), getString(R.string.error_review_content));
        } else {
            mListener.onFragmentStartLoading(true);

            // Decode picked photos off the UI thread before sending the review
            ImageDecodeAsyncTask.ImageDecodeCallback callback = new ImageDecodeAsyncTask.ImageDecodeCallback() {
                @Override
                public void onImageDecoded(List<CardReviewPhoto> imageItems) {
                    // A picked photo that could not be read has no bitmap to send: the user is told
                    // and nothing is posted.
                    for (CardReviewPhoto item : imageItems) {
                        // Items copied from the edited review carry a url and pass this check.
                        // Only newly picked photos that have a uri but no decoded bitmap stop the
                        // post.
                        if (item.bitmap == null && item.getUrl() == null && item.uri != null) {
                            mListener.onFragmentFinishLoading(true);
                            DialogHelper.showErrorDialog(getActivity(), getString(R.string.error), getString(R.string.error_null_photo));
                            return;
                        }
                    }
                    // The imageItems parameter here is the list returned by the decode task. It
                    // holds the same CardReviewPhoto objects as the field, now with their bitmaps
                    // set.
                    if (isEditing) {
                        // Edit mode sends the original review, the full current list, and the
                        // added and deleted lists from the last scanChanges. If the photos were
                        // never changed, both of those lists are empty.
                        ApiCenter.getInstance().apiEditReview(
                                LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(),
                                editingReview,
                                imageItems,
                                addedItems,
                                deletedItems,
                                reviewTitle,
                                reviewDescription,
                                reviewExperience,
                                new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Debug.log("apiEditReview onFailure: " + e.toString());

                                        // OkHttp runs this callback off the main thread, so the
                                        // dialog is posted with runOnUiThread. The guard skips all
                                        // handling once the fragment is inactive or detached.
                                        if (isActive && getActivity() != null && mListener != null) {
                                            mListener.onFragmentFinishLoading(true);
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DialogHelper.showErrorDialog(getActivity(), getString(R.string.error), getString(R.string.network_error));
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        String responseString = response.body().string();
                                        Debug.log("apiEditReview onResponse: " + responseString);
                                        if (isActive && getActivity() != null && mListener != null) {
                                            // Loading ends before parsing. When parsing throws
                                            // JSONException, loading has therefore already ended,
                                            // and the exception is only printed.
                                            mListener.onFragmentFinishLoading(true);
                                            try {
                                                JSONObject jsonObject = new JSONObject(responseString);

                                                // optBoolean gives false when the key is missing,
                                                // which sends the reply to the error branch.
                                                boolean success = jsonObject.optBoolean("success");
                                                if (success) {
                                                    // On success the data object must exist, since
                                                    // getJSONObject throws otherwise. The fields inside
                                                    // use opt getters, which give 0 or an empty string
                                                    // for missing keys instead of throwing.
                                                    JSONObject dataObj = jsonObject.getJSONObject("data");
                                                    long reviewId = dataObj.optLong("id");
                                                    String createdAt = StringHelper.checkDatabaseNull(dataObj.optString("created_at"));
                                                    String updatedAt = StringHelper.checkDatabaseNull(dataObj.optString("updated_at"));
                                                    long userId = dataObj.optLong("user_id");
                                                    long cardId = dataObj.optLong("card_id");
                                                    String reviewName = StringHelper.checkDatabaseNull(dataObj.optString("name"));
                                                    String reviewDescription = StringHelper.checkDatabaseNull(dataObj.optString("description"));
                                                    int emotion = dataObj.optInt("emotion");

                                                    final CardReview cardReview = new CardReview();
                                                    cardReview.setReviewId(reviewId);
                                                    cardReview.setCreatedAt(createdAt);
                                                    cardReview.setUpdatedAt(updatedAt);
                                                    cardReview.setUserId(userId);
                                                    cardReview.setCardId(cardId);
                                                    cardReview.setName(reviewName);
                                                    cardReview.setDescription(reviewDescription);
                                                    cardReview.setIsComment(false);
                                                    cardReview.setEmotion(emotion);

                                                    // Photos reported as added and photos reported as
                                                    // edited are appended to the same review, added ones
                                                    // first. Each takes the review's id rather than a
                                                    // review_id of its own.
                                                    JSONArray addedPhotoArray = dataObj.optJSONArray("add_review_photo");
                                                    if (addedPhotoArray != null) {
                                                        for (int i = 0; i < addedPhotoArray.length(); i++) {
                                                            JSONObject photoObj = addedPhotoArray.getJSONObject(i);
                                                            long photoId = photoObj.optLong("id");
                                                            String photoCreatedAt = StringHelper.checkDatabaseNull(photoObj.optString("created_at"));
                                                            String photoUpdatedAt = StringHelper.checkDatabaseNull(photoObj.optString("updated_at"));
                                                            String photoName = StringHelper.checkDatabaseNull(photoObj.optString("photo_name"));
                                                            String photoDescription = StringHelper.checkDatabaseNull(photoObj.optString("description"));
                                                            int photoPrice = photoObj.optInt("photo_price");
                                                            int photoTaste = photoObj.optInt("photo_taste");
                                                            String photoUrl = StringHelper.checkDatabaseNull(photoObj.optString("photo_url"));

                                                            CardReviewPhoto cardReviewPhoto = new CardReviewPhoto();
                                                            cardReviewPhoto.setPhotoId(photoId);
                                                            cardReviewPhoto.setCreatedAt(photoCreatedAt);
                                                            cardReviewPhoto.setUpdatedAt(photoUpdatedAt);
                                                            cardReviewPhoto.setPhotoName(photoName);
                                                            cardReviewPhoto.setPhotoDescription(photoDescription);
                                                            cardReviewPhoto.setPhotoPrice(photoPrice);
                                                            cardReviewPhoto.setPhotoRating(photoTaste);
                                                            cardReviewPhoto.setUrl(photoUrl);

                                                            cardReviewPhoto.setReviewId(reviewId);

                                                            cardReview.addPhoto(cardReviewPhoto);
                                                        }
                                                    }

                                                    // Edited photos follow the added ones in the
                                                    // review's photo list and are built the same way.
                                                    JSONArray editedPhotoArray = dataObj.optJSONArray("edit_review_photo");
                                                    if (editedPhotoArray != null) {
                                                        for (int i = 0; i < editedPhotoArray.length(); i++) {
                                                            JSONObject photoObj = editedPhotoArray.getJSONObject(i);
                                                            long photoId = photoObj.optLong("id");
                                                            String photoCreatedAt = StringHelper.checkDatabaseNull(photoObj.optString("created_at"));
                                                            String photoUpdatedAt = StringHelper.checkDatabaseNull(photoObj.optString("updated_at"));
                                                            String photoName = StringHelper.checkDatabaseNull(photoObj.optString("photo_name"));
                                                            String photoDescription = StringHelper.checkDatabaseNull(photoObj.optString("description"));
                                                            int photoPrice = photoObj.optInt("photo_price");
                                                            int photoTaste = photoObj.optInt("photo_taste");
                                                            String photoUrl = StringHelper.checkDatabaseNull(photoObj.optString("photo_url"));

                                                            CardReviewPhoto cardReviewPhoto = new CardReviewPhoto();
                                                            cardReviewPhoto.setPhotoId(photoId);
                                                            cardReviewPhoto.setCreatedAt(photoCreatedAt);
                                                            cardReviewPhoto.setUpdatedAt(photoUpdatedAt);
                                                            cardReviewPhoto.setPhotoName(photoName);
                                                            cardReviewPhoto.setPhotoDescription(photoDescription);
                                                            cardReviewPhoto.setPhotoPrice(photoPrice);
                                                            cardReviewPhoto.setPhotoRating(photoTaste);
                                                            cardReviewPhoto.setUrl(photoUrl);

                                                            cardReviewPhoto.setReviewId(reviewId);

                                                            cardReview.addPhoto(cardReviewPhoto);
                                                        }
                                                    }
                                                    // The host receives the edited review on the main
                                                    // thread.
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            mListener.onFragmentReviewEdited(cardReview);
                                                        }
                                                    });
                                                } else {
                                                    // getJSONObject throws JSONException when the reply
                                                    // has no error object; the catch below then only
                                                    // prints it.
                                                    ApiErrorHandler.checkApiError(getActivity(), jsonObject.getJSONObject("error"));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                        );
                    } else {
                        // Create mode sends the restaurant and the full photo list. No added or
                        // deleted lists are needed because no earlier photos exist.
                        ApiCenter.getInstance().apiCreateReview(
                                LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(),
                                restaurant,
                                imageItems,
                                reviewTitle,
                                reviewDescription,
                                reviewExperience,
                                new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // Same guard as in the edit path. Here the failure is also
                                        // logged only while the fragment is active.
                                        if (isActive && getActivity() != null && mListener != null) {
                                            mListener.onFragmentFinishLoading(true);
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DialogHelper.showErrorDialog(getActivity(), getString(R.string.error), getString(R.string.network_error));
                                                }
                                            });
                                            Debug.log("apiCreateCardReview onFailure: " + e.toString());
                                        }
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // As in the edit path, the body is read before the
                                        // activity check, so it is consumed even when the fragment
                                        // is gone.
                                        String responseString = response.body().string();
                                        if (isActive && getActivity() != null && mListener != null) {
                                            mListener.onFragmentFinishLoading(true);

                                            Debug.log("apiCreateCardReview onResponse: " + responseString);

                                            try {
                                                JSONObject jsonObject = new JSONObject(responseString);

                                                boolean success = jsonObject.optBoolean("success");
                                                if (success) {
                                                    JSONObject dataObj = jsonObject.getJSONObject("data");
                                                    long reviewId = dataObj.optLong("id");
                                                    String createdAt = StringHelper.checkDatabaseNull(dataObj.optString("created_at"));
                                                    String updatedAt = StringHelper.checkDatabaseNull(dataObj.optString("updated_at"));
                                                    long userId = dataObj.optLong("user_id");
                                                    long cardId = dataObj.optLong("card_id");
                                                    String reviewName = StringHelper.checkDatabaseNull(dataObj.optString("name"));
                                                    String reviewDescription = StringHelper.checkDatabaseNull(dataObj.optString("description"));
                                                    int emotion = dataObj.optInt("emotion");

                                                    final CardReview cardReview = new CardReview();
                                                    cardReview.setReviewId(reviewId);
                                                    cardReview.setCreatedAt(createdAt);
                                                    cardReview.setUpdatedAt(updatedAt);
                                                    cardReview.setUserId(userId);
                                                    cardReview.setCardId(cardId);
                                                    cardReview.setName(reviewName);
                                                    cardReview.setDescription(reviewDescription);
                                                    cardReview.setIsComment(false);
                                                    cardReview.setEmotion(emotion);

                                                    // A new review's photos come from a single
                                                    // review_photo array. Unlike the edit path, each
                                                    // photo takes its review_id from the photo object
                                                    // itself.
                                                    JSONArray photoArray = dataObj.optJSONArray("review_photo");
                                                    if (photoArray != null) {
                                                        for (int i = 0; i < photoArray.length(); i++) {
                                                            JSONObject photoObj = photoArray.getJSONObject(i);
                                                            long photoId = photoObj.optLong("id");
                                                            String photoCreatedAt = StringHelper.checkDatabaseNull(photoObj.optString("created_at"));
                                                            String photoUpdatedAt = StringHelper.checkDatabaseNull(photoObj.optString("updated_at"));
                                                            String photoName = StringHelper.checkDatabaseNull(photoObj.optString("photo_name"));
                                                            String photoDescription = StringHelper.checkDatabaseNull(photoObj.optString("description"));
                                                            int photoPrice = photoObj.optInt("photo_price");
                                                            int photoTaste = photoObj.optInt("photo_taste");
                                                            String photoUrl = StringHelper.checkDatabaseNull(photoObj.optString("photo_url"));
                                                            long photoReviewId = photoObj.optLong("review_id");

                                                            CardReviewPhoto cardReviewPhoto = new CardReviewPhoto();
                                                            cardReviewPhoto.setPhotoId(photoId);
                                                            cardReviewPhoto.setCreatedAt(photoCreatedAt);
                                                            cardReviewPhoto.setUpdatedAt(photoUpdatedAt);
                                                            cardReviewPhoto.setPhotoName(photoName);
                                                            cardReviewPhoto.setPhotoDescription(photoDescription);
                                                            cardReviewPhoto.setPhotoPrice(photoPrice);
                                                            cardReviewPhoto.setPhotoRating(photoTaste);
                                                            cardReviewPhoto.setUrl(photoUrl);

                                                            cardReviewPhoto.setReviewId(photoReviewId);

                                                            cardReview.addPhoto(cardReviewPhoto);
                                                        }
                                                    }
                                                    // The activity and listener are checked again just
                                                    // before the result is posted to the main thread.
                                                    if (getActivity() != null && mListener != null) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                mListener.onFragmentReviewCreated(cardReview);
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    ApiErrorHandler.checkApiError(getActivity(), jsonObject.getJSONObject("error"));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                    }
                }
            };

            // The task receives an array of the current photos. Its elements are the same objects
            // held by imageItems, so the bitmaps decoded there are set on the listed items as
            // well.
            new ImageDecodeAsyncTask(getContext(), callback).execute(imageItems.toArray(new CardReviewPhoto[imageItems.size()]));
        }
    }

    /**
     * Runs once per cached view. It binds the widgets, tags the emotion buttons with their rating
     * values, and shows the restaurant header. In edit mode it fills the title, description and
     * photos from the review. Finally it wires the photo recycler, the character counter and the
     * emotion listener.
     */
    private void initViews(View view) {
        reviewTitleView = (EditText) view.findViewById(R.id.write_review_title_edit_text);
        reviewDescriptionView = (EditText) view.findViewById(R.id.write_review_description_edit_text);
        characterLengthView = (TextView) view.findViewById(R.id.write_review_description_size_view);
        ImageView restaurantImageView = (ImageView) view.findViewById(R.id.write_review_card_thumbnail);
        TextView restaurantName = (TextView) view.findViewById(R.id.write_review_card_name);
        TextView restaurantLocation = (TextView) view.findViewById(R.id.write_review_card_location);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.write_review_photo_recycler_view);
        emotionGoodButton = (RadioButton) view.findViewById(R.id.write_review_emotion_good);
        emotionBadButton = (RadioButton) view.findViewById(R.id.write_review_emotion_bad);

        // These tags are the values the emotion listener copies into reviewExperience.
        emotionGoodButton.setTag(1);
        emotionBadButton.setTag(-1);

        String restaurantPhotoUrl = restaurant.getPhotoUrl();
        // A url containing .png or .jpg is loaded as it is. Anything else is treated as a path
        // under the API root with /0.jpg appended, so "/photos/7" becomes getRootURL() +
        // "/photos/7/0.jpg". Both branches fall back to the placeholder on a load error.
        if (restaurantPhotoUrl != null && (restaurantPhotoUrl.contains(".png") || restaurantPhotoUrl.contains(".jpg"))) {
            Picasso.with(getActivity()).load(restaurantPhotoUrl).error(R.drawable.bg_placeholder_deck_cover_photo).into(restaurantImageView);
        } else {
            String url = ApiCenter.getInstance().getRootURL() + restaurantPhotoUrl + "/0.jpg";
            Picasso.with(getActivity()).load(url).error(R.drawable.bg_placeholder_deck_cover_photo).into(restaurantImageView);
        }

        restaurantName.setText(restaurant.getName(getActivity()));
        restaurantLocation.setText(restaurant.getAddress(getActivity()));

        if (isEditing) {
            reviewTitleView.setText(editingReview.getName());
            reviewDescriptionView.setText(editingReview.getDescription());

            // Each photo is copied separately into both lists. The working list and the original
            // list therefore hold distinct objects, and changing one list's items does not touch
            // the other's.
            ArrayList<CardReviewPhoto> items = editingReview.getPhotoList();
            if (items != null) {
                imageItems.clear();
                originalImageItems.clear();
                for (CardReviewPhoto item : items) {
                    imageItems.add(new CardReviewPhoto(item));
                    originalImageItems.add(new CardReviewPhoto(item));
                }
            }
        }

        // The adapter receives this fragment, the same list instance stored in imageItems, and the
        // host listener.
        WriteReviewPhotoRecyclerViewAdapter adapter = new WriteReviewPhotoRecyclerViewAdapter(this, imageItems, mListener);

        // Photos are laid out in a single horizontal row.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.setAdapter(adapter);

        reviewDescriptionView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the description length in characters after every change; for example,
                // "Tasty" shows 5.
                characterLengthView.setText(s.toString().length() + "");
            }
        });

        // The listener is attached after the tags are set, so a check event always finds a tag to
        // read.
        emotionGoodButton.setOnCheckedChangeListener(emotionCheckListener);
        emotionBadButton.setOnCheckedChangeListener(emotionCheckListener);
    }

    /**
     * Replaces the photo list with the caller's list and builds a new adapter, because the old
     * adapter still refers to the previous list. In edit mode the comparison with the original
     * photos runs first. The hint snackbar appears on the first call that asks for it and not
     * again for this instance.
     */
    public void updateImageItems(ArrayList<CardReviewPhoto> items, boolean showHint) {
        if (isEditing) {
            // Runs before the assignment and compares against the original photos, not the
            // previous list. The added and deleted lists therefore describe the total change since
            // editing began.
            scanChanges(items);
        }
        imageItems = items;

        WriteReviewPhotoRecyclerViewAdapter adapter = new WriteReviewPhotoRecyclerViewAdapter(this, imageItems, mListener);
        mRecyclerView.setAdapter(adapter);

        if (showHint && !isHintShowed) {
            Snackbar snackbar = Snackbar.make(mView, getContext().getString(R.string.hint_click_on_photo_to_write_more), Snackbar.LENGTH_LONG);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            } else {
                snackbar.getView().setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimaryDark));
            }
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.show();
            isHintShowed = true;
        }
    }

    /**
     * Matches photos by url only, in two nested passes. A current item with no original of equal
     * url goes to addedItems, and an original with no current item of equal url goes to
     * deletedItems. For example, originals with urls A and B and a current list of A and C give
     * added C and deleted B, while A is in neither. A newly picked photo whose url is null matches
     * no original, so it counts as added.
     */
    private void scanChanges(ArrayList<CardReviewPhoto> items) {
        // Clearing first makes each call reflect only the latest list.
        editingItems.clear();
        deletedItems.clear();
        addedItems.clear();

        for (CardReviewPhoto item : items) {
            boolean isAdded = true;
            for (CardReviewPhoto originalItem : originalImageItems) {

                if (originalItem.getUrl().equals(item.getUrl())) {
                    isAdded = false;
                    break;
                }
            }
            if (isAdded) {
                addedItems.add(item);
            }
        }

        for (CardReviewPhoto originalItem : originalImageItems) {
            boolean isDeleted = true;
            for (CardReviewPhoto item : items) {

                if (originalItem.getUrl().equals(item.getUrl())) {
                    isDeleted = false;
                    break;
                }
            }
            if (isDeleted) {
                deletedItems.add(originalItem);
            }
        }
    }

    /**
     * Decodes newly picked photos from their content uri into downsampled bitmaps on a background
     * thread, then hands the whole list back on the main thread. Items that already have a bitmap
     * or a url are passed through unchanged.
     */
    private static class ImageDecodeAsyncTask extends AsyncTask<CardReviewPhoto, Void, List<CardReviewPhoto>> {

        interface ImageDecodeCallback {
            void onImageDecoded(List<CardReviewPhoto> items);
        }

        /**
         * The context is only used to get the ContentResolver and is held weakly; the callback is
         * held strongly until the task finishes.
         */
        private WeakReference<Context> contextRef;

        private ImageDecodeCallback callback;

        private ImageDecodeAsyncTask(Context context, ImageDecodeCallback callback) {
            contextRef = new WeakReference<>(context);
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<CardReviewPhoto> doInBackground(CardReviewPhoto... params) {
            for (CardReviewPhoto item : params) {
                try {
                    // Same condition as the check in the submit callback: only items with a uri,
                    // no url and no bitmap yet are decoded.
                    if (item.bitmap == null && item.getUrl() == null && item.uri != null) {
                        ContentResolver cr = contextRef.get().getContentResolver();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first pass reads only the image size into options.outWidth and
                        // options.outHeight, without allocating a bitmap.
                        options.inJustDecodeBounds = true;
                        InputStream in = cr.openInputStream(item.uri);
                        BitmapFactory.decodeStream(in, null, options);
                        // The size pass consumes the stream. The full decode then reuses it
                        // through reset when marks are supported, or closes it and opens the uri
                        // again.
                        if (in.markSupported()) {
                            in.reset();
                        } else {
                            in.close();
                            in = cr.openInputStream(item.uri);
                        }
                        // Halve the sample size until either side would drop below 1242 px
                        int scale = 1;
                        // Worked case: for a 5000x4000 image, scale 1 gives 2500 and 2000, both at
                        // least 1242, so scale becomes 2. Next, 1250 passes but 1000 does not, so
                        // the loop stops at 2 and the image decodes near 2500x2000. A 2000x2000
                        // image stays at scale 1.
                        while (options.outWidth / scale / 2 >= 1242 && options.outHeight / scale / 2 >= 1242) {
                            scale *= 2;
                        }
                        // The scale is always a power of two, and each side is divided by it
                        // during decoding.
                        options.inSampleSize = scale;
                        options.inJustDecodeBounds = false;
                        // decodeStream returns null for data it cannot decode. The bitmap then
                        // stays null, and the submit callback reports the photo as unreadable.
                        item.bitmap = BitmapFactory.decodeStream(in, null, options);
                        in.close();
                    }
                } catch (IOException e) {
                    // An IOException skips only this item. It keeps a null bitmap, which the
                    // submit callback then catches.
                    e.printStackTrace();
                }
            }
            // Arrays.asList wraps the same array, so the returned list holds exactly the objects
            // passed in, in the same order.
            return Arrays.asList(params);
        }

        @Override
        protected void onPostExecute(List<CardReviewPhoto> result) {
            // AsyncTask calls onPostExecute on the main thread, so the callback and the request it
            // starts begin there.
            callback.onImageDecoded(result);
        }

    }

}
