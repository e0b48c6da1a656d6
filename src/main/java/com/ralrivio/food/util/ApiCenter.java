/*
 * Builds and sends this app's HTTP calls to its backend, one method per endpoint, through a shared
 * singleton that holds one OkHttp client. Most methods put an access token and a few ids into a
 * JSONObject and hand it to apiRequestWithJSONAndCallback, which POSTs it as JSON to domain plus a
 * relative endpoint path. Methods that upload images build multipart forms instead, compressing
 * each Bitmap to JPEG in memory. Every call is asynchronous: it returns at once, and the caller's
 * OkHttp Callback receives the response or failure later. The base URL lives in the static domain
 * field, which the constructor sets, so it must run before any request URL is built.
 */
package com.ralrivio.food.util;

import android.graphics.Bitmap;
import android.os.Build;

import com.ralrivio.food.model.Card;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.model.Restaurant;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static endpoint paths and upload folder paths, plus one instance that owns the HTTP
 * client; request methods take no state other than that client and the static fields.
 */
public class ApiCenter {

    /**
     * Cached singleton, created lazily by getInstance on its first call.
     */
    private static ApiCenter instance;

    /**
     * Content type of every JSON request body built by apiRequestWithJSONAndCallback; multipart
     * methods set their own types per part.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static String server_pro = "https://app-server.example/";

    /**
     * Alternative base URL over plain HTTP on a private network address; the constructor assigns
     * only server_pro to domain.
     */
    public static String server_dev = "http://10.10.10.176:3000/";

    /**
     * Sent as device_id at login. MyApplication sets it to the device's ANDROID_ID, as
     * Build.SERIAL reads "unknown", the same on every device, on current Android versions.
     */
    public static String device_id = Build.SERIAL;

    /**
     * Base URL shared by all instances, empty until the constructor runs; URLs built while it is
     * empty are bare relative paths with no scheme or host.
     */
    public static String domain = "";

    /**
     * Endpoint paths below are relative to domain and are joined to it by plain string
     * concatenation at request time.
     */
    public static String discover = "api/discovery/get_v2";

    public static String discover_combination = "api/discovery/get_combination";

    public static String discover_foodies = "api/discovery/get_user";

    public static String follow_user = "api/social/follow_user";

    public static String unfollow_user = "api/social/unfollow_user";

    public static String follow_deck = "api/social/follow_deck";

    public static String unfollow_deck = "api/social/unfollow_deck";

    public static String like_review = "api/social/like_review";

    public static String cancel_like_review = "api/social/cancel_like_review";

    public static String view_review = "api/card_review/view_review";

    //news feed
    public static String getNewsFeed = "api/social/new_get_feed";

    //user
    public static String loginVisitor = "api/user/login";

    /**
     * Same path as userBind; apiBindFacebook posts here.
     */
    public static String bindVisitor = "api/user/bind";

    public static String userResume = "api/user/resume";

    public static String userLogout = "api/user/logout";

    public static String userBind= "api/user/bind";

    public static String userUpdate= "api/user/update";

    public static String userForgetPassword= "api/user/forget_password";

    public static String userProfile = "api/user/read_profile";

    public static String userProfileUpdate = "api/user/update_profile";

    public static String userProfilePicture = "api/user/picture";

    public static String userProfileBanner = "api/user/banner";

    public static String userProfileView = "api/user/view";

    /**
     * Path for storing a device push token; updateFcmToken posts here.
     */
    public static String updateFcmToken = "api/user/update_push_token";

    //restaurant
    public static String restGet = "api/restaurant/new_get";

    public static String restSearch = "api/restaurant/search";

    public static String restPhoto = "api/restaurant/search_photo";

    public static String restView = "api/restaurant/view";

    /**
     * Static map image URL with zoom, size and map type already set; getMapView appends markers,
     * center and key as further query parameters.
     */
    public static String googleMapViewUrl = "https://maps.googleapis.com/maps/api/staticmap?zoom=18&size=350x200&maptype=roadmap";

    public static String restRecommendationEdit = "api/restaurant/edit_restaurant_recommendation";

    //deck
    public static String deckCreate = "api/deck/create";

    public static String deckEdit = "api/deck/edit";

    public static String deckDelete = "api/deck/delete";

    public static String deckReorder = "api/deck/reorder";

    public static String deckView = "api/deck/view";

    public static String deckGet = "api/deck/new_get";

    /**
     * Kept private, like the two fields below, so these paths are reachable only through
     * apiGetDeckByUser, apiSaveRestaurantToDeck and apiSaveRestaurantToFavouriteDeck.
     */
    private static String deckByUser = "api/deck/new_get_all_by_user";

    private static String deckSaveRest = "api/deck/save_restaurant_to_deck";

    private static String deckSaveRestToFav = "api/deck/add_restaurant_to_myfavourite_deck";

    //card
    public static String cardCreateFromRestaurant = "api/deck/add_standard_card";

    public static String cardEdit = "api/card/edit";

    public static String cardDelete = "api/card/delete";

    public static String cardReorder = "api/card/reorder";

    public static String cardView = "api/card/view";

    public static String cardRecommendationEdit = "api/card/edit_card_recommendation";

    //card_review
    @Deprecated
    public static String cardReviewCreate = "api/card_review/create";

    /**
     * Target of apiCreateReview, which sends restaurant_id where the older create call sent
     * card_id.
     */
    private static String newReviewCreate = "api/card_review/new_create";

    public static String cardReviewEdit = "api/card_review/edit";

    /**
     * Shared by apiGetCardReviewByCard and apiGetCardReviewWithDeckByCard, which differ only by
     * the get_deck flag.
     */
    public static String cardReviewGet = "api/card/get";

    public static String cardReviewDelete = "api/card_review/delete";

    public static String cardReviewStats = "api/card_review/get_reviews_stat";

    /**
     * Relative image folder paths with no leading slash, so each one fits directly after a root
     * URL that ends in a slash; THEME_PIC_PATH and LOCATION_PIC_PATH hold the same folder.
     */
    public static String PROFILE_PIC_PATH = "uploads/image/profile/basic/";

    public static String THEME_PIC_PATH = "uploads/image/theme/";

    public static String LOCATION_PIC_PATH = "uploads/image/theme/";

    public static String FOOD_PIC_PATH = "uploads/image/food/";

    /**
     * One client serves every request, so its connection pool and its 60-second connect, write and
     * read timeouts apply to all calls.
     */
    private OkHttpClient client;

    /**
     * Returns the cached instance, creating it on the first call; that creation also runs the
     * constructor, which sets domain.
     */
    public static ApiCenter getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new ApiCenter();
            return instance;
        }
    }

    /**
     * Besides building the client, assigns the static domain, so every new instance, including any
     * created outside getInstance, resets the base URL for all callers to server_pro.
     */
    public ApiCenter() {
        domain = server_pro;
        client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Full login URL for callers that send their own request; it reads domain at call time, so it
     * is empty of host until an instance exists.
     */
    public String getApiLoginVisitor() {
        return domain + loginVisitor;
    }

    /**
     * Returns the current base URL including its trailing slash, ready for a relative path to be
     * appended.
     */
    public String getRootURL(){
        return domain;
    }

    /**
     * Common path for every JSON call: serializes json, POSTs it to url and enqueues it on the
     * shared client. The method returns before any network work; responseCallback runs later on an
     * OkHttp worker thread with the response, or with an IOException on connection failure or
     * timeout.
     */
    public void apiRequestWithJSONAndCallback(String url,
                                               JSONObject json,
                                               Callback responseCallback){
        // The body is the JSONObject's text at this moment, so changes the caller makes to json
        // after this call do not reach the request.
        RequestBody body = RequestBody.create(JSON, json.toString());
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // enqueue rather than execute keeps the calling thread, such as the UI thread, from
        // blocking for up to the 60-second timeouts.
        client.newCall(request).enqueue(responseCallback);
    }

    /**
     * First page of the feed: only the token is sent, so the server picks the starting point.
     */
    public void apiReadNewsFeed(String access_token,
                                Callback responseCallback) throws JSONException{
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        apiRequestWithJSONAndCallback(domain + getNewsFeed, json, responseCallback);
    }

    /**
     * Later page of the feed: the id and timestamps of the last item already shown are sent so the
     * server can continue after it; the timestamps pass through as given strings.
     */
    public void apiReadNewsFeed(String access_token,
                                String last_feed_created_at,
                                String last_feed_updated,
                                long last_feed_id,
                                Callback responseCallback) throws JSONException{
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("last_feed_id", last_feed_id);
        json.put("last_feed_created_at", last_feed_created_at);
        json.put("last_feed_updated", last_feed_updated);
        apiRequestWithJSONAndCallback(domain + getNewsFeed, json, responseCallback);
    }

    /**
     * Builds the discovery request, adding location and the nearby filter only when they carry
     * information.
     */
    public void apiDiscoverHome(String access_token,
                                double latitude,
                                double longitude,
                                boolean nearbyOnly,
                                Callback responseCallback) throws JSONException{
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        // Both coordinates must be non-zero for either to be sent; for example latitude 0.0 with
        // longitude 114.2 sends no location, so 0 stands for "no fix" here.
        if(latitude != 0 && longitude != 0){
            json.put("latitude", latitude);
            json.put("longitude", longitude);
        }
        // A false flag is left out rather than sent as false, so the request then looks the same
        // as one that never had the flag.
        if(nearbyOnly){
            json.put("nearby_only", nearbyOnly);
        }
        apiRequestWithJSONAndCallback(domain + discover, json, responseCallback);
    }

    /**
     * Asks for discovery results matching a theme, location and food selection, optionally limited
     * to some users.
     */
    public void apiDiscoverCombination(String access_token,
                                       int theme_id,
                                       int location_id,
                                       int food_id,
                                       JSONArray userIds,
                                       Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        // The three ids are sent as strings, so theme_id 3 goes out as "3" rather than the number
        // 3.
        json.put("theme_id", String.valueOf(theme_id));
        json.put("location_id", String.valueOf(location_id));
        json.put("food_id", String.valueOf(food_id));
        // user_ids is sent as a nested JSON array, and only when it holds at least one id; null
        // and empty arrays both leave the key out.
        if(userIds != null && userIds.length() > 0){
            json.put("user_ids", userIds);
        }
        apiRequestWithJSONAndCallback(domain + discover_combination, json, responseCallback);
    }

    /**
     * Searches for users; the search key is optional.
     */
    public void apiDiscoverFoodies(String access_token,
                                   String social_token,
                                   String key,
                                   Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        // org.json's put removes the key when the value is null, so a null social_token sends no
        // social_token field rather than a JSON null.
        json.put("social_token", social_token);
        if(key != null){
            json.put("key", key);
        }
        apiRequestWithJSONAndCallback(domain + discover_foodies, json, responseCallback);
    }

    /**
     * The review id travels as a JSON number; the like, unlike, follow and unfollow methods below
     * follow the same token-plus-id pattern, differing only in endpoint and id field.
     */
    public void apiViewReview(String access_token,
                              long review_id,
                              Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("review_id", review_id);
        apiRequestWithJSONAndCallback(domain + view_review, json, responseCallback);
    }

    public void apiLikeReview(String access_token,
                              long review_id,
                              Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("review_id", review_id);
        apiRequestWithJSONAndCallback(domain + like_review, json, responseCallback);
    }

    public void apiUnLikeReview(String access_token,
                              long review_id,
                              Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("review_id", review_id);
        apiRequestWithJSONAndCallback(domain + cancel_like_review, json, responseCallback);
    }

    /**
     * Follow and unfollow send the same body, target_user_id, to two different endpoints, so only
     * the URL decides the action.
     */
    public void apiFollowUser(String access_token,
                              long target_user_id,
                              Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("target_user_id", target_user_id);
        apiRequestWithJSONAndCallback(domain + follow_user, json, responseCallback);
    }

    public void apiUnfollowUser(String access_token,
                              long target_user_id,
                              Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("target_user_id", target_user_id);
        apiRequestWithJSONAndCallback(domain + unfollow_user, json, responseCallback);
    }

    /**
     * Deck follow and unfollow likewise share the deck_id body and differ only by endpoint.
     */
    public void apiFollowDeck(String access_token,
                              long deck_id,
                              Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("deck_id", deck_id);
        apiRequestWithJSONAndCallback(domain + follow_deck, json, responseCallback);
    }

    public void apiUnfollowDeck(String access_token,
                              long deck_id,
                              Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("deck_id", deck_id);
        apiRequestWithJSONAndCallback(domain + unfollow_deck, json, responseCallback);
    }

    /**
     * Visitor login sends no credentials, only device_id, so the server can tell devices apart
     * only by that field.
     */
    public void apiLoginVisitor(Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        // The language is fixed to "en" and the platform to "android" for every login.
        json.put("device_id", device_id);
        json.put("login_type", "visitor");
        json.put("preferred_lang", "en");
        json.put("platform", "android");
        apiRequestWithJSONAndCallback(domain + loginVisitor, json, responseCallback);
    }

    /**
     * Facebook login posts to the same endpoint as visitor login; login_type "facebook" plus the
     * social token and display name set it apart.
     */
    public void apiLoginFacebook(String social_token,
                                 String username,
                                 Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("device_id", device_id);
        json.put("login_type", "facebook");
        json.put("preferred_lang", "en");
        json.put("platform", "android");
        json.put("social_token", social_token);
        json.put("name", username);
        apiRequestWithJSONAndCallback(domain + loginVisitor, json, responseCallback);
    }

    /**
     * Links a social account to the account behind access_token; bind_type is passed through as
     * given, so the caller chooses the provider value.
     */
    public void apiBindFacebook(String social_token,
                                 String access_token,
                                 String bind_type,
                                 Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("bind_type", bind_type);
        json.put("social_token", social_token);
        apiRequestWithJSONAndCallback(domain + bindVisitor, json, responseCallback);
    }

    /**
     * Only the token is sent; the server decides which session to end from it.
     */
    public void apiLogout(String access_token,
            Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        apiRequestWithJSONAndCallback(domain + userLogout, json, responseCallback);
    }

    /**
     * Own profile: token only, no user_id, on the same endpoint that apiReadOtherProfile uses with
     * a user_id.
     */
    public void apiReadMyProfile(String access_token,
            Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        apiRequestWithJSONAndCallback(domain + userProfile, json, responseCallback);
    }

    /**
     * Another user's profile: same endpoint as apiReadMyProfile, told apart only by the user_id
     * field.
     */
    public void apiReadOtherProfile(String access_token,
                                  long user_id,
                                  Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("user_id", user_id);
        apiRequestWithJSONAndCallback(domain + userProfile, json, responseCallback);
    }

    /**
     * Sends the caller's JSONObject as is, so the caller must include access_token and the changed
     * fields itself.
     */
    public void apiUpdateMyProfile(JSONObject json,
            Callback responseCallback) throws JSONException {
        apiRequestWithJSONAndCallback(domain + userProfileUpdate, json, responseCallback);
    }

    /**
     * Uploads a profile picture as a multipart form, since binary image data does not fit the JSON
     * body used elsewhere.
     */
    public void apiUploadMyProfilePic(String access_token,
                                    Bitmap bm,
                                    Callback responseCallback) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Encodes the whole Bitmap to JPEG at quality 90 in memory before the request is built, so
        // a large image costs that much heap until the request is sent.
        bm.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
        final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");

        // The server receives the token as a plain form field and the image as a file part named
        // fileUpload with filename image.jpg.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("access_token", access_token)
                .addFormDataPart("fileUpload", "image.jpg",
                        RequestBody.create(MEDIA_TYPE_JPG, outStream.toByteArray()))
                .build();
        Request request = new Request.Builder()
                .url(domain + userProfilePicture)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(responseCallback);
    }

    /**
     * Same steps as apiUploadMyProfilePic, including the fileUpload part name and quality 90; only
     * the endpoint differs, so it sets the banner instead.
     */
    public void apiUploadMyProfileBanner(String access_token,
                                         Bitmap bm,
                                         Callback responseCallback) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
        final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("access_token", access_token)
                .addFormDataPart("fileUpload", "image.jpg",
                        RequestBody.create(MEDIA_TYPE_JPG, outStream.toByteArray()))
                .build();
        Request request = new Request.Builder()
                .url(domain + userProfileBanner)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(responseCallback);
    }

    /**
     * Sends to the user view endpoint, which differs from the profile read endpoint used by
     * apiReadOtherProfile.
     */
    public void apiViewProfile(String access_token,
                               long user_id,
                                    Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("user_id", user_id);
        apiRequestWithJSONAndCallback(domain + userProfileView, json, responseCallback);
    }

    /**
     * The token passed in as fcm_token goes out under the field name push_token.
     */
    public void updateFcmToken(String access_token,
                             String fcm_token,
                             Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("push_token", fcm_token);
        apiRequestWithJSONAndCallback(domain + updateFcmToken, json, responseCallback);

    }

    /**
     * Edits a card through a multipart form so an optional new picture can go with the rating
     * fields.
     */
    public void apiEditCard(String access_token,
                            Card card,
                            Bitmap bm,
                            Callback responseCallback) {
        final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");

        // Each numeric card value is turned into text by concatenating an empty string, since
        // multipart form fields carry only strings; for example a price range of 2 becomes "2".
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("access_token", access_token)
                .addFormDataPart("card_id", card.getCardId() + "")
                .addFormDataPart("price_tier", card.getPriceRange() + "")
                .addFormDataPart("taste_range", card.getTasteRange() + "")
                .addFormDataPart("lineup_range", card.getLineRange() + "")
                .addFormDataPart("env_range", card.getEnvRange() + "")
                .addFormDataPart("serve_range", card.getServiceRange() + "");
        // With no bitmap the form holds only the text fields, so the card's existing picture is
        // not touched by this request.
        if (bm != null) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
            // "file_upload" + 0 yields the part name "file_upload0", the same name the first photo
            // gets in the review create methods.
            requestBodyBuilder.addFormDataPart("file_upload" + 0, "image.jpg",
                    RequestBody.create(MEDIA_TYPE_JPG, outStream.toByteArray()));
        }
        RequestBody requestBody = requestBodyBuilder.build();
        Request request = new Request.Builder()
                .url(domain + cardEdit)
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(responseCallback);
    }

    /**
     * Sends both deck_id and card_id, so the card is named inside a specific deck.
     */
    public void apiDeleteCard(String access_token,
                              long deck_id,
                              long card_id,
                              Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("deck_id", deck_id);
        json.put("card_id", card_id);
        apiRequestWithJSONAndCallback(domain + cardDelete, json, responseCallback);
    }

    /**
     * Sends a new card order for one deck; the order's format is whatever orderObj holds.
     */
    public void apiReorderCard(String access_token,
                             long deck_id,
                             JSONObject orderObj,
                             Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        // card_orders goes out as a JSON string holding serialized JSON, not as a nested object,
        // so the server must parse it a second time.
        json.put("card_orders", orderObj.toString());
        json.put("deck_id", deck_id);
        apiRequestWithJSONAndCallback(domain + cardReorder, json, responseCallback);
    }

    public void apiViewCard(String access_token,
                                  long card_id,
                                  Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("card_id", card_id);
        apiRequestWithJSONAndCallback(domain + cardView, json, responseCallback);
    }

    /**
     * Sends restaurant_id, not card_id, even though it targets the card recommendation endpoint;
     * apiEditRestaurantRecommendation sends the same body to a different path.
     */
    public void apiEditCardRecommendation(String access_token,
                               long restaurant_id,
                               int recommendation,
                               Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("restaurant_id", restaurant_id);
        json.put("recommendation", recommendation);
        apiRequestWithJSONAndCallback(domain + cardRecommendationEdit, json, responseCallback);
    }

    /**
     * Older review creation keyed by card; apiCreateReview does the same by restaurant.
     */
    @Deprecated
    public void apiCreateCardReview(String access_token,
                              Card card,
                              List<CardReviewPhoto> imageItems,
                              String review_name,
                              String review_description,
                              int emotion,
                              Callback responseCallback) {
        final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");

        // Text fields of the review; a null name or description would be passed straight to
        // OkHttp's form builder.
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("access_token", access_token)
                .addFormDataPart("card_id", card.getCardId() + "")
                .addFormDataPart("name", review_name)
                .addFormDataPart("description", review_description)
                .addFormDataPart("emotion", String.valueOf(emotion));

        // Collects one metadata object per photo, in list order, to send as the review_photo
        // field.
        JSONArray itemArray = new JSONArray();

        if(imageItems != null){
            // Photo index that names each file part; the nth photo in the list becomes
            // file_uploadn.
            int i = 0;
            for(CardReviewPhoto item: imageItems){
                try {
                    JSONObject itemObj = new JSONObject();
                    // Optional name and description are left out when null rather than sent as
                    // JSON null.
                    if(item.photoName != null) {
                        itemObj.put("photo_name", item.photoName);
                    }
                    if(item.photoDescription != null){
                        itemObj.put("description", item.photoDescription);
                    }
                    itemObj.put("photo_taste", item.photoRating);
                    itemObj.put("photo_price", item.photoPrice);
                    // The metadata is added before the image is compressed, so array position and
                    // part index match while no step throws.
                    itemArray.put(itemObj);

                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    // Review photos use JPEG quality 70, lower than the 90 used for profile images
                    // and card pictures.
                    item.bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
                    // For example two photos give parts file_upload0 and file_upload1, and
                    // review_photo then holds two objects in the same order.
                    requestBodyBuilder.addFormDataPart("file_upload" + i, "image.jpg",
                            RequestBody.create(MEDIA_TYPE_JPG, outStream.toByteArray()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    // Advancing the index in finally keeps each part name tied to the photo's
                    // position in the list even when building that photo's metadata throws.
                    i++;
                }
            }
            // Added whenever imageItems is non-null, so an empty list sends review_photo as "[]",
            // while a null list leaves the field out.
            requestBodyBuilder.addFormDataPart("review_photo", itemArray.toString());
        }


        RequestBody requestBody = requestBodyBuilder.build();
        Request request = new Request.Builder()
                .url(domain + cardReviewCreate)
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(responseCallback);
    }


    /**
     * Creates a review for a restaurant; the photo handling is the same as in apiCreateCardReview,
     * with file_upload<i> parts and a review_photo metadata array.
     */
    public void apiCreateReview(String access_token,
                                    Restaurant restaurant,
                                    List<CardReviewPhoto> imageItems,
                                    String review_name,
                                    String review_description,
                                    int emotion,
                                    Callback responseCallback) {
        final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");

        // The restaurant id comes from the Restaurant object, so restaurant must be non-null.
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("access_token", access_token)
                .addFormDataPart("restaurant_id", String.valueOf(restaurant.getRestaurantId()))
                .addFormDataPart("name", review_name)
                .addFormDataPart("description", review_description)
                .addFormDataPart("emotion", String.valueOf(emotion));

        // Metadata objects in the same order as the file parts added in the loop below.
        JSONArray itemArray = new JSONArray();

        if(imageItems != null){
            int i = 0;
            // Each photo adds one metadata entry and one JPEG part named file_upload plus its list
            // index.
            for(CardReviewPhoto item: imageItems){
                try {
                    JSONObject itemObj = new JSONObject();
                    if(item.photoName != null) {
                        itemObj.put("photo_name", item.photoName);
                    }
                    if(item.photoDescription != null){
                        itemObj.put("description", item.photoDescription);
                    }
                    itemObj.put("photo_taste", item.photoRating);
                    itemObj.put("photo_price", item.photoPrice);
                    itemArray.put(itemObj);

                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    item.bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
                    requestBodyBuilder.addFormDataPart("file_upload" + i, "image.jpg",
                            RequestBody.create(MEDIA_TYPE_JPG, outStream.toByteArray()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    i++;
                }
            }
            // As in the older create call, a non-null but empty list still sends review_photo as
            // "[]".
            requestBodyBuilder.addFormDataPart("review_photo", itemArray.toString());
        }


        RequestBody requestBody = requestBodyBuilder.build();
        Request request = new Request.Builder()
                .url(domain + newReviewCreate)
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(responseCallback);
    }


    /**
     * Edits a review: updates its text and emotion, uploads new photos, updates metadata of
     * existing ones and deletes removed ones, all in one multipart request.
     */
    public void apiEditReview(String access_token,
                            CardReview review,
                            List<CardReviewPhoto> imageItems,
                            ArrayList<CardReviewPhoto> addedItems,
                            ArrayList<CardReviewPhoto> deletedItems,
                            String review_name,
                            String review_description,
                            int emotion,
                            Callback responseCallback) {
        final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");

        // taste_range and price are always sent as empty strings, whatever the review held before.
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("access_token", access_token)
                .addFormDataPart("review_id", review.getReviewId() + "")
                .addFormDataPart("name", review_name)
                .addFormDataPart("description", review_description)
                .addFormDataPart("taste_range", "")
                .addFormDataPart("price", "")
                .addFormDataPart("emotion", String.valueOf(emotion));

        // New photos and already stored photos are sent in separate arrays because the server
        // needs file parts for the first and ids for the second.
        JSONArray addItemArray = new JSONArray();
        JSONArray editItemArray = new JSONArray();
        if(imageItems != null){
            // Counts every photo in the list, new or stored, so part names follow list position:
            // for [stored, new, new] the parts are add_file_upload1 and add_file_upload2, with no
            // add_file_upload0.
            int i = 0;
            for(CardReviewPhoto item: imageItems){
                try {
                    JSONObject itemObj = new JSONObject();
                    if(item.photoName != null) {
                        itemObj.put("photo_name", item.photoName);
                    }
                    if(item.photoDescription != null){
                        itemObj.put("description", item.photoDescription);
                    }
                    itemObj.put("photo_taste", item.photoRating);
                    itemObj.put("photo_price", item.photoPrice);

                    // A photo with no URL has not been uploaded yet, so it is treated as new; one
                    // with a URL already exists on the server.
                    if(item.getUrl() == null){
                        addItemArray.put(itemObj);
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        item.bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
                        requestBodyBuilder.addFormDataPart("add_file_upload" + i, "image.jpg",
                                RequestBody.create(MEDIA_TYPE_JPG, outStream.toByteArray()));
                        // photo_key gives the name of the file part that holds this photo's image,
                        // linking metadata to file; it is put after the object joined the array,
                        // and still appears because the array is serialized only after the loop.
                        itemObj.put("photo_key", "add_file_upload" + i);
                    }else{
                        editItemArray.put(itemObj);
                        itemObj.put("photo_key", null);
                        // Stored photos are named by their server id, so their metadata can change
                        // without sending their image again.
                        itemObj.put("id", item.getPhotoId());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    i++;
                }
            }
            // Each array is sent only when it has entries, so an edit that touches no photos of
            // that kind omits the field.
            if(addItemArray.length() > 0){
                requestBodyBuilder.addFormDataPart("add_review_photo", addItemArray.toString());
            }
            if(editItemArray.length() > 0){
                requestBodyBuilder.addFormDataPart("edit_review_photo", editItemArray.toString());
            }
        }

        // Only photo ids are sent for deletion; the photos' other fields and bitmaps are not read.
        if(deletedItems != null && deletedItems.size() > 0){
            JSONArray deletedItemArray = new JSONArray();
            for(CardReviewPhoto item: deletedItems){
                // For example deleting photos with ids 12 and 15 sends delete_review_photo_id as
                // "[12,15]".
                deletedItemArray.put(item.getPhotoId());
            }
            requestBodyBuilder.addFormDataPart("delete_review_photo_id", deletedItemArray.toString());
        }


        RequestBody requestBody = requestBodyBuilder.build();
        Request request = new Request.Builder()
                .url(domain + cardReviewEdit)
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(responseCallback);
    }

    /**
     * Reads a card's reviews; card_id is an int here while most other ids in this class are long.
     */
    public void apiGetCardReviewByCard(String access_token,
                                       int card_id,
                                       Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("card_id", card_id);
        apiRequestWithJSONAndCallback(domain + cardReviewGet, json, responseCallback);
    }

    /**
     * Same request as apiGetCardReviewByCard with get_deck set to true, asking the same endpoint
     * to return the deck data too.
     */
    public void apiGetCardReviewWithDeckByCard(String access_token,
                                       int card_id,
                                       Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("card_id", card_id);
        json.put("get_deck", true);
        apiRequestWithJSONAndCallback(domain + cardReviewGet, json, responseCallback);
    }

    /**
     * Deletes one review by id.
     */
    public void apiDeleteCardReview(String access_token,
                                    long review_id,
                                              Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("review_id", review_id);
        apiRequestWithJSONAndCallback(domain + cardReviewDelete, json, responseCallback);
    }

    /**
     * Passes the caller's search JSON through unchanged; token and filters are the caller's job.
     */
    public void apiRestSearch(JSONObject json,
                              Callback responseCallback) throws JSONException {
        apiRequestWithJSONAndCallback(domain + restSearch, json, responseCallback);
    }

    /**
     * Fetches restaurant details from the restGet path, which is separate from the restView path
     * that apiViewRestaurant uses.
     */
    public void apiRestGetDetail(String access_token,
                               long restaurant_id,
                               Callback responseCallback) throws JSONException {
        JSONObject requestBody = new JSONObject();
        requestBody.put("access_token", access_token);
        requestBody.put("restaurant_id", restaurant_id);
        apiRequestWithJSONAndCallback(domain + restGet, requestBody, responseCallback);
    }

    /**
     * Photo search, with the caller building the whole body as in apiRestSearch.
     */
    public void apiRestPhoto(JSONObject json,
                              Callback responseCallback) throws JSONException {
        apiRequestWithJSONAndCallback(domain + restPhoto, json, responseCallback);
    }

    /**
     * Views a restaurant by id; the parameter named id goes out as restaurant_id.
     */
    public void apiViewRestaurant(String access_token,
                                      long id,
                                      Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("restaurant_id", id);
        apiRequestWithJSONAndCallback(domain + restView, json, responseCallback);
    }

    /**
     * Builds a static map image URL centered on latLng with a red marker labelled S; %7C is the
     * URL-encoded "|" that separates the marker's style settings from its location. latLng is
     * inserted twice and not encoded, so the caller must pass it in URL-ready form.
     */
    public static String getMapView(String latLng) {
        return googleMapViewUrl + "&markers=color:red%7Clabel:S%7C" + latLng + "&center=" + latLng
                + "&key=" + Constants.GOOGLE_API_KEY_WEB;
    }

    /**
     * Same body as apiEditCardRecommendation, sent to the restaurant recommendation endpoint
     * instead of the card one.
     */
    public void apiEditRestaurantRecommendation(String access_token,
                                      long restaurant_id,
                                      int recommendation,
                                      Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("restaurant_id", restaurant_id);
        json.put("recommendation", recommendation);
        apiRequestWithJSONAndCallback(domain + restRecommendationEdit, json, responseCallback);
    }

    //deck
    public void apiCreateDeck(JSONObject json,
                                        Callback responseCallback) throws JSONException {
        apiRequestWithJSONAndCallback(domain + deckCreate, json, responseCallback);
    }

    public void apiEditDeck(JSONObject json,
                                        Callback responseCallback) throws JSONException {
        apiRequestWithJSONAndCallback(domain + deckEdit, json, responseCallback);
    }

    /**
     * Reads a deck from the deckGet path; apiViewDeck sends the same body to the deckView path.
     */
    public void apiGetDeck(String access_token,
                                  long deck_id,
                                  Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("deck_id", deck_id);
        apiRequestWithJSONAndCallback(domain + deckGet, json, responseCallback);
    }

    /**
     * Deletes a deck by id.
     */
    public void apiDeleteDeck(String access_token,
                              long deck_id,
                              Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("deck_id", deck_id);
        apiRequestWithJSONAndCallback(domain + deckDelete, json, responseCallback);
    }

    /**
     * As in apiReorderCard, the order object goes out as a serialized string under deck_orders,
     * not as nested JSON.
     */
    public void apiReorderDeck(String access_token,
                               JSONObject orderObj,
                               Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("deck_orders", orderObj.toString());
        apiRequestWithJSONAndCallback(domain + deckReorder, json, responseCallback);
    }

    public void apiViewDeck(String access_token,
                            long deck_id,
                              Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("deck_id", deck_id);
        apiRequestWithJSONAndCallback(domain + deckView, json, responseCallback);
    }

    /**
     * Needs only the restaurant id, since the target is the favourite deck rather than a chosen
     * deck id.
     */
    public void apiSaveRestaurantToFavouriteDeck(String access_token,
                                        long restaurant_id,
                                        Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("restaurant_id", restaurant_id);
        apiRequestWithJSONAndCallback(domain + deckSaveRestToFav, json, responseCallback);
    }

    /**
     * deck_id, user_id and restaurant_id are all long, so passing them in the wrong order still
     * compiles and only shows up in the server's response.
     */
    public void apiSaveRestaurantToDeck(String access_token,
                                        long deck_id,
                                        long user_id,
                                        long restaurant_id,
                                   Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("user_id", user_id);
        json.put("deck_id", deck_id);
        json.put("restaurant_id", restaurant_id);
        apiRequestWithJSONAndCallback(domain + deckSaveRest, json, responseCallback);
    }

    /**
     * Lists the decks belonging to user_id through the private deckByUser path.
     */
    public void apiGetDeckByUser(String access_token,
                         long user_id,
                         Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("user_id", user_id);
        apiRequestWithJSONAndCallback(domain + deckByUser, json, responseCallback);
    }

    /**
     * Passes the caller's JSON to the standard card creation path unchanged.
     */
    @Deprecated
    public void apiAddRestaurantToCard(JSONObject json,
                             Callback responseCallback) throws JSONException {
        apiRequestWithJSONAndCallback(domain + cardCreateFromRestaurant, json, responseCallback);
    }

    /**
     * Requests stats for several reviews at once; review_ids goes out as a nested JSON array, and
     * a null array drops the key, as org.json's put does for null values.
     */
    public void apiGetReviewsStat(String access_token,
                                     JSONArray reviewIds,
                              Callback responseCallback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", access_token);
        json.put("review_ids", reviewIds);
        apiRequestWithJSONAndCallback(domain + cardReviewStats, json, responseCallback);
    }
}
