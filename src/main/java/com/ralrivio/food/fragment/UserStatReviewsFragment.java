/*
 * Lists a user's reviews grouped under sticky month-and-year headers, then fills in like and view
 * counts from the server. onCreate reads the user and reviews from the arguments and builds
 * adapterList by placing a CardReviewHeader before each run of reviews from the same month.
 * onCreateView hands that list to the adapter and, when there are reviews, calls
 * apiGetReviewsStat. The reply is merged into the same review objects by review id on the network
 * callback thread, and only the redraw is posted to the UI thread.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brandongogetap.stickyheaders.StickyLayoutManager;
import com.ralrivio.food.R;
import com.ralrivio.food.adapter.UserStatReviewRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.CardReviewHeader;
import com.ralrivio.food.model.User;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.StringHelper;
import com.ralrivio.food.view.MyToolbar;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStatReviewsFragment extends BaseFragment implements View.OnClickListener
{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private User mUser;
    /**
     * Reviews as passed in; their order sets the header grouping and the order of ids sent to the
     * server.
     */
    private ArrayList<CardReview> cardReviews;
    /**
     * Flat list the adapter shows, headers mixed with reviews, since CardReviewHeader is stored as
     * a CardReview. It holds the same review objects as cardReviews, so counts set later appear
     * through both lists.
     */
    private ArrayList<CardReview> adapterList;
    /**
     * Header of the run being filled; it lives in a field and is carried from one review to the
     * next while organizeHeaders walks the list.
     */
    private CardReviewHeader currentHeader;

    private View mView;
    private OnFragmentInteractionListener mListener;
    private UserStatReviewRecyclerViewAdapter adapter;

    public UserStatReviewsFragment()
    {
    }

    public static UserStatReviewsFragment newInstance(User user, ArrayList<CardReview> reviews)
    {
        UserStatReviewsFragment fragment = new UserStatReviewsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, user);
        args.putSerializable(ARG_PARAM2, reviews);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mUser = (User) getArguments().getSerializable(ARG_PARAM1);
            cardReviews = (ArrayList<CardReview>) getArguments().getSerializable(ARG_PARAM2);
        }
        // Runs in onCreate so adapterList is complete before onCreateView builds the adapter from
        // it.
        organizeHeaders();
    }

    private void organizeHeaders()
    {
        adapterList = new ArrayList<>();
        for (CardReview review : cardReviews)
        {
            String createdAt = review.getCreatedAt();
            // Month and year come back as a two-element array, month at index 0 and year at index
            // 1.
            int[] monthYear = StringHelper.getMonthYearFromDate(getContext(), createdAt);

            int month = monthYear[0];
            int year = monthYear[1];

            if (currentHeader == null)
            {
                CardReviewHeader header = new CardReviewHeader();

                header.setMonth(month);
                header.setYear(year);

                adapterList.add(header);
                currentHeader = header;
            } else
            {
                // A new header starts only when the pair differs from the previous review's, so
                // grouping follows input order: pairs A, A, B give header A, r1, r2, header B, r3,
                // while A, B, A give three headers.
                if (currentHeader.getMonth() != month || currentHeader.getYear() != year)
                {
                    CardReviewHeader header = new CardReviewHeader();

                    header.setMonth(month);
                    header.setYear(year);

                    adapterList.add(header);
                    currentHeader = header;
                }

            }
            adapterList.add(review);

            // Each review raises the count of the header just above it, so in the example header A
            // ends at 2 and header B at 1.
            currentHeader.setReviewCount(currentHeader.getReviewCount() + 1);
        }
    }

    private void addSocialLikesToList(JSONArray likeArray)
    {
        // For each real review, scans the like array and takes the first entry whose review_id
        // equals its id; a review with no entry keeps its current like count. The work grows as
        // reviews times entries.
        for (CardReview cardReview : adapterList)
        {
            if (cardReview instanceof CardReviewHeader)
            {

            } else
            {
                int len = likeArray.length();
                for (int i = 0; i < len; i++)
                {
                    JSONObject likeObj = likeArray.optJSONObject(i);
                    if (likeObj.optLong("review_id") == cardReview.getReviewId())
                    {
                        cardReview.setLikeCount(likeObj.optInt("like_count"));
                        break;
                    }
                }
            }
        }
    }

    private void addSocialViewsToList(JSONArray viewArray)
    {
        // Same matching as addSocialLikesToList, but copies view_count into each review's view
        // count.
        for (CardReview cardReview : adapterList)
        {
            if (cardReview instanceof CardReviewHeader)
            {

            } else
            {
                int len = viewArray.length();
                for (int i = 0; i < len; i++)
                {
                    JSONObject viewObj = viewArray.optJSONObject(i);
                    if (viewObj.optLong("review_id") == cardReview.getReviewId())
                    {
                        cardReview.setViewCount(viewObj.optInt("view_count"));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_user_stat_reviews, container, false);
        initViews(mView);
        configBars(mView);
        // The stats request is skipped for a null or empty list, so no network call is made and
        // the counts stay as passed in.
        if (cardReviews != null && cardReviews.size() > 0)
            getReviewsStat();
        return mView;
    }

    private void configBars(View view)
    {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        canBack = true;
        configToolBar(true, mUser.getName() + " " + getString(R.string.sreviews));
        configBackButton(true, false);
        configTabBar();
    }

    private void initViews(View view)
    {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fragment_user_stat_reviews_recycler_view);
        // mListener is already set here because onAttach runs before onCreateView.
        adapter = new UserStatReviewRecyclerViewAdapter(getActivity(), adapterList, mListener);
        // The sticky layout manager keeps the current month header pinned while scrolling;
        // elevateHeaders(true) gives that pinned header elevation.
        StickyLayoutManager layoutManager = new StickyLayoutManager(getContext(), adapter);
        layoutManager.elevateHeaders(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void getReviewsStat()
    {
        // Ids are sent in the same order as cardReviews.
        JSONArray ids = new JSONArray();
        for (CardReview review : cardReviews)
        {
            ids.put(review.getReviewId());
        }
        try
        {
            // The access token is read from the stored current user; OkHttp runs both callbacks on
            // a background thread.
            ApiCenter.getInstance().apiGetReviewsStat(LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(), ids, new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    // isActive, an activity and a listener are all checked so nothing is shown
                    // after the fragment has left the screen; the dialog has to be posted to the
                    // UI thread.
                    if (isActive)
                    {
                        if (getActivity() != null && mListener != null)
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DialogHelper.showErrorDialog(getActivity(), getString(R.string.error), getString(R.string.network_error));
                                }
                            });
                            Debug.log("getReviewsStat onFailure");
                        }
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    if (isActive)
                    {
                        if (getActivity() != null && mListener != null)
                        {
                            // The body can be read only once, so it is kept as a string for both
                            // logging and parsing.
                            String responseString = response.body().string();
                            Debug.log("getReviewsStat onResponse: " + responseString);

                            try
                            {
                                JSONObject jsonObj = new JSONObject(responseString);
                                boolean success = jsonObj.optBoolean("success");
                                if (success)
                                {
                                    // getJSONObject throws when "data" is missing, which lands in
                                    // the JSONException handler below and leaves all counts
                                    // unchanged.
                                    JSONObject dataObject = jsonObj.getJSONObject("data");
                                    if (dataObject != null)
                                    {
                                        JSONArray likesArray = dataObject.optJSONArray("review_likes");
                                        JSONArray viewsArray = dataObject.optJSONArray("review_views");
                                        // Either array may be absent or empty; each merge runs on
                                        // its own, so likes can be filled in without views and the
                                        // other way round.
                                        if (likesArray != null && likesArray.length() > 0)
                                        {
                                            addSocialLikesToList(likesArray);
                                        }

                                        if (viewsArray != null && viewsArray.length() > 0)
                                        {
                                            addSocialViewsToList(viewsArray);
                                        }

                                        // Checked again because parsing and merging take time and
                                        // the fragment may have left the screen meanwhile.
                                        if (isActive)
                                        {
                                            if (getActivity() != null)
                                            {
                                                getActivity().runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        if (adapter != null) {
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Closes the response in every path that reaches here, including when the
                    // fragment was inactive and the body was never read.
                    response.close();
                }
            });
        } catch (JSONException e)
        {
            // Reached when building the request throws; the host is told loading finished without
            // success.
            mListener.onFragmentFinishLoading(false);
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (!(context instanceof OnFragmentInteractionListener))
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v)
    {

    }
}
