// Store: the state and the endpoints of the stand-in replacement for the app's backend, which
// can't be had. Everything lives in memory, and every answer is computed from what earlier calls
// did; only the libraries and the restaurants come from seed.json.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {

	static final int FEED_PAGE = 10;
	static final int LIST_LIMIT = 10;
	static final double NEARBY_METRES = 3000;
	static final String[] LIBRARIES = {"theme_library", "district_library", "location_library", "food_library", "cuisine_library"};
	static final String[] RESTAURANT_KEYS = {"square_id", "name_en", "name_tc", "name_sc", "telephone",
			"address_en", "address_tc", "address_sc", "city_en", "city_tc", "city_sc", "state_en", "state_tc", "state_sc",
			"country_en", "country_tc", "country_sc", "photo_url", "opening_hour", "restaurant_url", "restaurant_category"};

	/** An error answer: {"success":false,"error":{"code":..,"msg":{"en","tc","sc","kr"}}}. */
	static class Fail extends RuntimeException {
		final String code;
		final String[] msg;

		Fail(String code, String en, String tc, String sc, String kr) {
			super(code + " " + en);
			this.code = code;
			this.msg = new String[] {en, tc, sc, kr};
		}

		JsonObject toJson() {
			JsonObject m = new JsonObject();
			m.addProperty("en", msg[0]);
			m.addProperty("tc", msg[1]);
			m.addProperty("sc", msg[2]);
			m.addProperty("kr", msg[3]);
			JsonObject error = new JsonObject();
			error.addProperty("code", code);
			error.add("msg", m);
			JsonObject out = new JsonObject();
			out.addProperty("success", false);
			out.add("error", error);
			return out;
		}
	}

	static Fail notLoggedIn() {
		return new Fail("A0001", "Please log in again.", "請重新登入。", "请重新登录。", "다시 로그인해 주세요.");
	}

	static Fail notFound(String what) {
		return new Fail("N0001", "The " + what + " can't be found.", "找不到該項目。", "找不到该项目。", "항목을 찾을 수 없습니다.");
	}

	static Fail badInput(String what) {
		return new Fail("P0001", "Invalid " + what + ".", "輸入無效。", "输入无效。", "잘못된 입력입니다.");
	}

	static Fail notYours() {
		return new Fail("F0001", "Only the owner can change this.", "只有擁有者可以更改。", "只有拥有者可以更改。", "소유자만 변경할 수 있습니다.");
	}

	static Fail facebookTaken() {
		return new Fail("U0001", "This Facebook account already belongs to another user.",
				"此 Facebook 帳戶已屬於另一位用戶。", "此 Facebook 账户已属于另一位用户。", "이 Facebook 계정은 이미 다른 사용자의 계정입니다.");
	}

	static class User {
		long id;
		String name = "";
		String facebookName = "";
		String socialToken;
		boolean visitor;
		String email = "", gender = "", ageRange = "", telephone = "", quote = "", preferredLang = "en";
		String pushToken;
		String createdAt, updatedAt;
		int viewCount;
		long favouriteDeckId;
		final Set<Long> following = new LinkedHashSet<Long>();
		final Set<Long> followingDecks = new LinkedHashSet<Long>();
	}

	static class Deck {
		long id, userId;
		String name;
		int themeId, locationId, foodId, deckOrder, isPrivate, viewCount;
		String createdAt, updatedAt;
		final List<Long> cardIds = new ArrayList<Long>();
		final Set<Long> followers = new LinkedHashSet<Long>();
	}

	static class Card {
		long id, userId, restaurantId;
		String createdAt, updatedAt;
	}

	static class Review {
		long id, userId, cardId, restaurantId;
		String name, description, createdAt, updatedAt;
		int emotion, views;
		final List<Photo> photos = new ArrayList<Photo>();
		final Set<Long> likes = new LinkedHashSet<Long>();
	}

	static class Photo {
		long id, reviewId;
		String photoName, description, url, createdAt, updatedAt;
		int price, taste;
	}

	static class Restaurant {
		long id;
		JsonObject src;
		double lat, lng;
		int views;
		final List<Long> photoIds = new ArrayList<Long>();
		final Map<Long, Integer> votes = new LinkedHashMap<Long, Integer>();
	}

	static class Feed {
		long id, userId, cardId, deckId, reviewId, targetUserId;
		int type;
		String createdAt;
	}

	private final JsonObject seed;
	private final Map<Integer, JsonObject> themes = new LinkedHashMap<Integer, JsonObject>();
	private final Map<Integer, JsonObject> locations = new LinkedHashMap<Integer, JsonObject>();
	private final Map<Integer, JsonObject> foods = new LinkedHashMap<Integer, JsonObject>();
	private final Map<Integer, JsonObject> cuisines = new LinkedHashMap<Integer, JsonObject>();
	private final Map<Long, Restaurant> restaurants = new LinkedHashMap<Long, Restaurant>();
	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final Map<String, Long> tokens = new HashMap<String, Long>();
	private final Map<Long, Deck> decks = new LinkedHashMap<Long, Deck>();
	private final Map<Long, Card> cards = new LinkedHashMap<Long, Card>();
	private final Map<Long, Review> reviews = new LinkedHashMap<Long, Review>();
	private final Map<Long, Feed> feeds = new LinkedHashMap<Long, Feed>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private long userSeq, deckSeq, cardSeq, reviewSeq, photoSeq, feedSeq;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	Store(JsonObject seed) {
		this.seed = seed;
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		index(seed.getAsJsonArray("theme_library"), themes);
		index(seed.getAsJsonArray("location_library"), locations);
		index(seed.getAsJsonArray("food_library"), foods);
		index(seed.getAsJsonArray("cuisine_library"), cuisines);
		for (JsonElement e : seed.getAsJsonArray("restaurants")) {
			JsonObject o = e.getAsJsonObject();
			Restaurant r = new Restaurant();
			r.id = o.get("id").getAsLong();
			r.src = o;
			r.lat = o.get("latitude").getAsDouble();
			r.lng = o.get("longitude").getAsDouble();
			for (JsonElement p : o.getAsJsonArray("photos")) {
				r.photoIds.add(p.getAsJsonObject().get("photo_id").getAsLong());
			}
			restaurants.put(r.id, r);
		}
	}

	private static void index(JsonArray array, Map<Integer, JsonObject> into) {
		for (JsonElement e : array) {
			into.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
		}
	}

	// ---------------------------------------------------------------- dispatch

	/** Answers one POST; path has no leading "/", root is the base URL ending in "/". */
	synchronized JsonObject handle(String path, JsonObject in, Map<String, byte[]> files, String root) {
		try {
			JsonObject out = route(path, in, files, root);
			if (!out.has("success")) {
				out.addProperty("success", true);
			}
			return out;
		} catch (Fail f) {
			return f.toJson();
		}
	}

	private JsonObject route(String path, JsonObject in, Map<String, byte[]> files, String root) {
		if (path.equals("api/user/login")) return login(in);
		User me = me(in);
		if (path.equals("api/user/bind")) return bind(me, in);
		if (path.equals("api/user/logout")) return logout(in);
		if (path.equals("api/user/read_profile")) return readProfile(me, in);
		if (path.equals("api/user/update_profile")) return updateProfile(me, in);
		if (path.equals("api/user/picture")) return upload(me, files, "uploads/image/profile/basic/");
		if (path.equals("api/user/banner")) return upload(me, files, "uploads/image/profile/banner/");
		if (path.equals("api/user/view")) return viewUser(in);
		if (path.equals("api/user/update_push_token")) return updatePushToken(me, in);
		if (path.equals("api/discovery/get_v2")) return discover(me, in);
		if (path.equals("api/discovery/get_combination")) return combination(in);
		if (path.equals("api/discovery/get_user")) return foodies(me, in);
		if (path.equals("api/social/follow_user")) return followUser(me, in, true);
		if (path.equals("api/social/unfollow_user")) return followUser(me, in, false);
		if (path.equals("api/social/follow_deck")) return followDeck(me, in, true);
		if (path.equals("api/social/unfollow_deck")) return followDeck(me, in, false);
		if (path.equals("api/social/like_review")) return likeReview(me, in, true);
		if (path.equals("api/social/cancel_like_review")) return likeReview(me, in, false);
		if (path.equals("api/social/new_get_feed")) return newsFeed(me, in);
		if (path.equals("api/restaurant/new_get")) return restaurantDetail(in, root);
		if (path.equals("api/restaurant/search")) return searchRestaurants(in, root);
		if (path.equals("api/restaurant/view")) return viewRestaurant(in);
		if (path.equals("api/restaurant/edit_restaurant_recommendation")) return recommend(me, in);
		if (path.equals("api/deck/create")) return createDeck(me, in);
		if (path.equals("api/deck/edit")) return editDeck(me, in);
		if (path.equals("api/deck/delete")) return deleteDeck(me, in);
		if (path.equals("api/deck/reorder")) return reorderDecks(me, in);
		if (path.equals("api/deck/view")) return viewDeck(in);
		if (path.equals("api/deck/new_get")) return getDeck(me, in);
		if (path.equals("api/deck/save_restaurant_to_deck")) return saveToDeck(me, in);
		if (path.equals("api/deck/add_restaurant_to_myfavourite_deck")) return saveToFavourite(me, in);
		if (path.equals("api/card/get")) return getCard(me, in);
		if (path.equals("api/card/reorder")) return reorderCards(me, in);
		if (path.equals("api/card_review/new_create")) return createReview(me, in, files);
		if (path.equals("api/card_review/edit")) return editReview(me, in, files);
		if (path.equals("api/card_review/delete")) return deleteReview(me, in);
		if (path.equals("api/card_review/get_reviews_stat")) return reviewStats(in);
		if (path.equals("api/card_review/view_review")) return viewReview(in);
		throw new Fail("P0002", "Unknown request " + path + ".", "未知的請求。", "未知的请求。", "알 수 없는 요청입니다.");
	}

	// ---------------------------------------------------------------- users

	private JsonObject login(JsonObject in) {
		String type = str(in, "login_type");
		User user;
		if (type.equals("facebook")) {
			String social = str(in, "social_token");
			if (social.isEmpty()) throw badInput("social_token");
			user = userBySocialToken(social);
			String name = str(in, "name");
			if (user == null) {
				user = newUser(false);
				user.socialToken = social;
				user.name = name.isEmpty() ? "Foodie " + user.id : name;
			}
			if (!name.isEmpty()) user.facebookName = name;
		} else if (type.equals("visitor")) {
			user = newUser(true);
			user.name = "Visitor " + user.id;
		} else {
			throw badInput("login_type");
		}
		if (!str(in, "preferred_lang").isEmpty()) user.preferredLang = str(in, "preferred_lang");
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, user.id);
		JsonObject out = new JsonObject();
		out.addProperty("success", true);
		out.addProperty("access_token", token);
		out.addProperty("name", user.name);
		out.addProperty("user_id", user.id);
		addLibraries(out);
		return out;
	}

	private User newUser(boolean visitor) {
		User u = new User();
		u.id = ++userSeq;
		u.visitor = visitor;
		u.createdAt = u.updatedAt = now();
		users.put(u.id, u);
		favouriteDeck(u);
		return u;
	}

	private User userBySocialToken(String social) {
		for (User u : users.values()) {
			if (social.equals(u.socialToken)) return u;
		}
		return null;
	}

	private User me(JsonObject in) {
		Long id = tokens.get(str(in, "access_token"));
		if (id == null) throw notLoggedIn();
		return users.get(id);
	}

	private JsonObject bind(User me, JsonObject in) {
		if (!str(in, "bind_type").equals("facebook")) throw badInput("bind_type");
		String social = str(in, "social_token");
		if (social.isEmpty()) throw badInput("social_token");
		User owner = userBySocialToken(social);
		if (owner != null && owner != me) throw facebookTaken();
		me.socialToken = social;
		me.visitor = false;
		if (me.facebookName.isEmpty()) me.facebookName = me.name;
		me.updatedAt = now();
		return new JsonObject();
	}

	private JsonObject logout(JsonObject in) {
		tokens.remove(str(in, "access_token"));
		return new JsonObject();
	}

	private JsonObject readProfile(User me, JsonObject in) {
		long userId = num(in, "user_id", false);
		User user = userId == 0 ? me : user(userId);
		boolean own = user == me;
		JsonObject userJson = userJson(user, false);
		if (own) {
			userJson.addProperty("preferred_lang", user.preferredLang);
			userJson.addProperty("push_enable", user.pushToken == null ? 0 : 1);
		}
		JsonArray newDecks = new JsonArray();
		for (Deck d : decksOf(user, own)) newDecks.add(deckJson(d));
		JsonArray newReviews = new JsonArray();
		JsonArray liked = new JsonArray();
		for (Review r : newestFirst(reviews.values())) {
			// The app shows a review with the card of its id in one of the decks sent above.
			if (r.userId == user.id && (own || firstDeckOf(cards.get(r.cardId)) != null)) newReviews.add(reviewJson(r));
			if (r.likes.contains(user.id)) liked.add(reviewJson(r));
		}
		JsonArray followers = new JsonArray();
		JsonArray followings = new JsonArray();
		for (User u : users.values()) {
			if (u.following.contains(user.id)) followers.add(userJson(u, true));
			if (user.following.contains(u.id)) followings.add(userJson(u, true));
		}
		JsonObject relationships = new JsonObject();
		relationships.add("follower", followers);
		relationships.add("following", followings);
		JsonArray followingDecks = new JsonArray();
		for (long id : user.followingDecks) {
			Deck d = decks.get(id);
			if (d.isPrivate == 0 || d.userId == me.id) followingDecks.add(deckJson(d));
		}

		JsonObject data = new JsonObject();
		data.add("user", userJson);
		data.add("new_deck", newDecks);
		data.add("new_review", newReviews);
		data.add("user_relationships", relationships);
		data.add("user_following_deck", followingDecks);
		data.add("user_liked_deck", new JsonArray());
		data.add("user_liked_card", new JsonArray());
		data.add("user_liked_review", liked);
		addLibraries(data);
		return wrap(data);
	}

	private JsonObject updateProfile(User me, JsonObject in) {
		if (in.has("name")) {
			if (str(in, "name").trim().isEmpty()) throw badInput("name");
			me.name = str(in, "name").trim();
		}
		if (in.has("quote")) me.quote = str(in, "quote");
		// The app sends "" for the fields it does not edit, so "" keeps what is stored.
		if (!str(in, "email").isEmpty()) me.email = str(in, "email");
		if (!str(in, "gender").isEmpty()) me.gender = str(in, "gender");
		if (!str(in, "age_range").isEmpty()) me.ageRange = str(in, "age_range");
		if (!str(in, "telephone").isEmpty()) me.telephone = str(in, "telephone");
		me.updatedAt = now();
		return wrap(userJson(me, false));
	}

	private JsonObject upload(User me, Map<String, byte[]> files, String folder) {
		byte[] bytes = files.get("fileUpload");
		if (bytes == null || bytes.length == 0) throw badInput("fileUpload");
		String path = folder + me.id;
		uploads.put(path, bytes);
		me.updatedAt = now();
		JsonObject out = new JsonObject();
		out.addProperty("success", true);
		out.addProperty("path", path);
		return out;
	}

	private JsonObject viewUser(JsonObject in) {
		User user = user(num(in, "user_id", true));
		user.viewCount++;
		JsonObject out = new JsonObject();
		out.addProperty("view_count", user.viewCount);
		return out;
	}

	private JsonObject updatePushToken(User me, JsonObject in) {
		String token = str(in, "push_token");
		if (token.isEmpty()) throw badInput("push_token");
		me.pushToken = token;
		return new JsonObject();
	}

	private User user(long id) {
		User u = users.get(id);
		if (u == null) throw notFound("user");
		return u;
	}

	// ---------------------------------------------------------------- discovery

	private JsonObject discover(User me, JsonObject in) {
		JsonObject out = new JsonObject();
		out.addProperty("success", true);
		JsonArray nearby = new JsonArray();
		if (in.has("latitude") && in.has("longitude")) {
			final double lat = dbl(in, "latitude");
			final double lng = dbl(in, "longitude");
			List<Card> near = new ArrayList<Card>();
			for (Card c : cards.values()) {
				Restaurant r = restaurants.get(c.restaurantId);
				if (metres(lat, lng, r.lat, r.lng) <= NEARBY_METRES) near.add(c);
			}
			Collections.sort(near, new Comparator<Card>() {
				public int compare(Card a, Card b) {
					Restaurant ra = restaurants.get(a.restaurantId);
					Restaurant rb = restaurants.get(b.restaurantId);
					return Double.compare(metres(lat, lng, ra.lat, ra.lng), metres(lat, lng, rb.lat, rb.lng));
				}
			});
			for (Card c : first(near, LIST_LIMIT)) nearby.add(cardJson(c, firstDeckOf(c), false));
		}
		out.add("nearby_card", nearby);
		if (bool(in, "nearby_only")) return out;

		JsonObject combination = new JsonObject();
		combination.add("theme", ranked(themes, 0));
		combination.add("location", ranked(locations, 1));
		combination.add("food", ranked(foods, 2));
		out.add("combination", combination);

		List<Card> popularCards = new ArrayList<Card>(cards.values());
		Collections.sort(popularCards, new Comparator<Card>() {
			public int compare(Card a, Card b) {
				int byScore = Integer.compare(cardScore(b), cardScore(a));
				return byScore != 0 ? byScore : Long.compare(b.id, a.id);
			}
		});
		JsonArray popularCardArray = new JsonArray();
		for (Card c : first(popularCards, LIST_LIMIT)) popularCardArray.add(cardJson(c, firstDeckOf(c), false));
		out.add("popular_card", popularCardArray);

		List<Deck> popularDecks = publicDecksWithCards();
		Collections.sort(popularDecks, new Comparator<Deck>() {
			public int compare(Deck a, Deck b) {
				int c = Integer.compare(b.followers.size(), a.followers.size());
				if (c == 0) c = Integer.compare(b.cardIds.size(), a.cardIds.size());
				if (c == 0) c = Integer.compare(b.viewCount, a.viewCount);
				return c != 0 ? c : Long.compare(b.id, a.id);
			}
		});
		JsonArray popularDeckArray = new JsonArray();
		for (Deck d : first(popularDecks, LIST_LIMIT)) popularDeckArray.add(deckJson(d));
		out.add("popular_deck", popularDeckArray);

		// popular_review is read as decks -> cards -> reviews: each review under the public deck
		// of its author that holds its card.
		List<Review> popularReviews = new ArrayList<Review>(reviews.values());
		Collections.sort(popularReviews, new Comparator<Review>() {
			public int compare(Review a, Review b) {
				int c = Integer.compare(b.likes.size(), a.likes.size());
				if (c == 0) c = Integer.compare(b.views, a.views);
				return c != 0 ? c : Long.compare(b.id, a.id);
			}
		});
		Map<Deck, Map<Long, JsonArray>> byDeck = new LinkedHashMap<Deck, Map<Long, JsonArray>>();
		for (Review r : first(popularReviews, LIST_LIMIT)) {
			Deck d = firstDeckOf(cards.get(r.cardId));
			if (d == null) continue;
			if (!byDeck.containsKey(d)) byDeck.put(d, new LinkedHashMap<Long, JsonArray>());
			Map<Long, JsonArray> byCard = byDeck.get(d);
			if (!byCard.containsKey(r.cardId)) byCard.put(r.cardId, new JsonArray());
			byCard.get(r.cardId).add(reviewJson(r));
		}
		JsonArray popularReviewArray = new JsonArray();
		for (Map.Entry<Deck, Map<Long, JsonArray>> deck : byDeck.entrySet()) {
			JsonObject holder = deckJson(deck.getKey());
			JsonArray cardArray = new JsonArray();
			for (Map.Entry<Long, JsonArray> entry : deck.getValue().entrySet()) {
				Card c = cards.get(entry.getKey());
				JsonObject cardObj = cardJson(c, deck.getKey(), false);
				cardObj.add("reviews", entry.getValue());
				cardArray.add(cardObj);
			}
			holder.add("card", cardArray);
			popularReviewArray.add(holder);
		}
		out.add("popular_review", popularReviewArray);
		return out;
	}

	/** Library ids most used by public decks first, then the rest by pop_order. */
	private JsonArray ranked(Map<Integer, JsonObject> library, int tag) {
		final Map<Integer, Integer> uses = new HashMap<Integer, Integer>();
		for (Deck d : decks.values()) {
			if (d.isPrivate != 0) continue;
			int id = tag == 0 ? d.themeId : tag == 1 ? d.locationId : d.foodId;
			if (library.containsKey(id)) uses.put(id, uses.containsKey(id) ? uses.get(id) + 1 : 1);
		}
		final Map<Integer, JsonObject> lib = library;
		List<Integer> ids = new ArrayList<Integer>(library.keySet());
		Collections.sort(ids, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				int ua = uses.containsKey(a) ? uses.get(a) : 0;
				int ub = uses.containsKey(b) ? uses.get(b) : 0;
				if (ua != ub) return Integer.compare(ub, ua);
				return Integer.compare(lib.get(a).get("pop_order").getAsInt(), lib.get(b).get("pop_order").getAsInt());
			}
		});
		JsonArray out = new JsonArray();
		for (Integer id : first(ids, 8)) out.add(id);
		return out;
	}

	private int cardScore(Card c) {
		int score = 0;
		for (Deck d : decks.values()) {
			if (d.isPrivate == 0 && d.cardIds.contains(c.id)) score++;
		}
		for (Review r : reviews.values()) {
			if (r.cardId == c.id) score += 1 + r.likes.size();
		}
		return score;
	}

	private List<Deck> publicDecksWithCards() {
		List<Deck> out = new ArrayList<Deck>();
		for (Deck d : decks.values()) {
			if (d.isPrivate == 0 && !d.cardIds.isEmpty()) out.add(d);
		}
		return out;
	}

	private JsonObject combination(JsonObject in) {
		int themeId = (int) num(in, "theme_id", false);
		int locationId = (int) num(in, "location_id", false);
		int foodId = (int) num(in, "food_id", false);
		final Set<Long> boosted = new LinkedHashSet<Long>();
		if (in.has("user_ids") && in.get("user_ids").isJsonArray()) {
			for (JsonElement e : in.getAsJsonArray("user_ids")) boosted.add(id(e, "user_ids"));
		}
		JsonObject food = foods.get(foodId);
		boolean wholeCuisine = food != null && food.get("pop_order").getAsInt() == 1;
		List<Deck> matches = new ArrayList<Deck>();
		for (Deck d : publicDecksWithCards()) {
			if (themeId != 0 && d.themeId != themeId) continue;
			if (locationId != 0 && d.locationId != locationId) continue;
			if (foodId != 0 && d.foodId != foodId) {
				JsonObject deckFood = foods.get(d.foodId);
				if (!wholeCuisine || deckFood == null
						|| deckFood.get("cuisine_id").getAsInt() != food.get("cuisine_id").getAsInt()) continue;
			}
			matches.add(d);
		}
		// Decks of the users the caller follows come first.
		Collections.sort(matches, new Comparator<Deck>() {
			public int compare(Deck a, Deck b) {
				int c = Boolean.compare(boosted.contains(b.userId), boosted.contains(a.userId));
				if (c == 0) c = Integer.compare(b.followers.size(), a.followers.size());
				return c != 0 ? c : Long.compare(b.id, a.id);
			}
		});
		JsonArray data = new JsonArray();
		for (Deck d : matches) data.add(deckJson(d));
		JsonObject out = new JsonObject();
		out.add("data", data);
		return out;
	}

	private JsonObject foodies(User me, JsonObject in) {
		String key = str(in, "key").trim().toLowerCase();
		List<User> suggested = new ArrayList<User>();
		JsonArray facebook = new JsonArray();
		for (User u : users.values()) {
			if (u == me) continue;
			boolean matches = u.name.toLowerCase().contains(key) || u.facebookName.toLowerCase().contains(key);
			if (!matches) continue;
			if (me.socialToken != null && u.socialToken != null) facebook.add(userJson(u, true));
			if (!key.isEmpty() || (!me.following.contains(u.id) && hasContent(u))) suggested.add(u);
		}
		Collections.sort(suggested, new Comparator<User>() {
			public int compare(User a, User b) {
				int c = Integer.compare(followerCount(b), followerCount(a));
				return c != 0 ? c : Long.compare(b.id, a.id);
			}
		});
		JsonArray suggestedArray = new JsonArray();
		for (User u : first(suggested, 30)) suggestedArray.add(userJson(u, true));
		JsonObject out = new JsonObject();
		out.add("suggested", suggestedArray);
		out.add("facebook", facebook);
		return out;
	}

	private boolean hasContent(User u) {
		for (Deck d : decks.values()) {
			if (d.userId == u.id && d.isPrivate == 0 && !d.cardIds.isEmpty()) return true;
		}
		for (Review r : reviews.values()) {
			if (r.userId == u.id) return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- social

	private JsonObject followUser(User me, JsonObject in, boolean follow) {
		User target = user(num(in, "target_user_id", true));
		if (target == me) throw badInput("target_user_id");
		if (follow) {
			if (me.following.add(target.id)) addFeed(2, me.id, 0, 0, 0, target.id);
		} else {
			me.following.remove(target.id);
			removeFeeds(2, me.id, 0, target.id);
		}
		return new JsonObject();
	}

	private JsonObject followDeck(User me, JsonObject in, boolean follow) {
		Deck deck = deck(num(in, "deck_id", true));
		if (deck.userId == me.id) throw badInput("deck_id");
		if (follow) {
			if (deck.isPrivate != 0) throw notFound("deck");
			if (me.followingDecks.add(deck.id)) {
				deck.followers.add(me.id);
				addFeed(3, me.id, 0, deck.id, 0, 0);
			}
		} else {
			me.followingDecks.remove(deck.id);
			deck.followers.remove(me.id);
			removeFeeds(3, me.id, deck.id, 0);
		}
		return new JsonObject();
	}

	private JsonObject likeReview(User me, JsonObject in, boolean like) {
		Review r = review(num(in, "review_id", true));
		if (like) r.likes.add(me.id);
		else r.likes.remove(me.id);
		JsonObject out = new JsonObject();
		out.addProperty("like_count", r.likes.size());
		return out;
	}

	// ---------------------------------------------------------------- feed

	private Feed addFeed(int type, long userId, long cardId, long deckId, long reviewId, long targetUserId) {
		Feed f = new Feed();
		f.id = ++feedSeq;
		f.type = type;
		f.userId = userId;
		f.cardId = cardId;
		f.deckId = deckId;
		f.reviewId = reviewId;
		f.targetUserId = targetUserId;
		f.createdAt = now();
		feeds.put(f.id, f);
		return f;
	}

	/** Removes the feeds of the type by userId about deckId or targetUserId (0 = any). */
	private void removeFeeds(int type, long userId, long deckId, long targetUserId) {
		for (Iterator<Feed> it = feeds.values().iterator(); it.hasNext(); ) {
			Feed f = it.next();
			if (f.type == type && f.userId == userId && (deckId == 0 || f.deckId == deckId)
					&& (targetUserId == 0 || f.targetUserId == targetUserId)) it.remove();
		}
	}

	private boolean visibleTo(Feed f, User me) {
		Deck d = decks.get(f.deckId);
		return d == null || d.isPrivate == 0 || d.userId == me.id;
	}

	private JsonObject newsFeed(User me, JsonObject in) {
		List<Feed> mine = new ArrayList<Feed>();
		List<Feed> everyone = new ArrayList<Feed>();
		for (Feed f : feeds.values()) {
			if (!visibleTo(f, me)) continue;
			everyone.add(f);
			if (f.userId == me.id || me.following.contains(f.userId)) mine.add(f);
		}
		// A user whose own circle has done nothing yet sees what everyone did.
		List<Feed> list = mine.isEmpty() ? everyone : mine;
		Collections.sort(list, new Comparator<Feed>() {
			public int compare(Feed a, Feed b) {
				int c = b.createdAt.compareTo(a.createdAt);
				return c != 0 ? c : Long.compare(b.id, a.id);
			}
		});
		long lastId = num(in, "last_feed_id", false);
		String lastCreatedAt = str(in, "last_feed_created_at");
		List<Feed> older = new ArrayList<Feed>();
		for (Feed f : list) {
			if (lastId == 0 && lastCreatedAt.isEmpty()) {
				older.add(f);
			} else if (!lastCreatedAt.isEmpty()) {
				int c = f.createdAt.compareTo(lastCreatedAt);
				if (c < 0 || (c == 0 && (lastId == 0 || f.id < lastId))) older.add(f);
			} else if (f.id < lastId) {
				older.add(f);
			}
		}
		JsonArray data = new JsonArray();
		for (Feed f : first(older, FEED_PAGE)) data.add(feedJson(f));
		JsonObject out = new JsonObject();
		out.addProperty("success", true);
		out.addProperty("nextpage", older.size() > FEED_PAGE);
		out.add("data", data);
		return out;
	}

	private JsonObject feedJson(Feed f) {
		User actor = users.get(f.userId);
		JsonObject o = new JsonObject();
		o.addProperty("id", f.id);
		o.addProperty("type_id", f.type);
		o.addProperty("user_id", actor.id);
		o.addProperty("user_name", actor.name);
		o.addProperty("profile_pic", profilePic(actor));
		o.addProperty("created_at", f.createdAt);
		o.addProperty("updated_at", f.createdAt);
		if (f.type == 0) {
			Deck d = decks.get(f.deckId);
			o.add("card", cardJson(cards.get(f.cardId), d, true));
			o.add("deck", deckJson(d));
		} else if (f.type == 1) {
			o.add("review", reviewJson(reviews.get(f.reviewId)));
		} else if (f.type == 2) {
			o.add("followed_user", userJson(users.get(f.targetUserId), true));
		} else {
			o.add("followed_deck", deckJson(decks.get(f.deckId)));
		}
		return o;
	}

	// ---------------------------------------------------------------- restaurants

	private Restaurant restaurant(long id) {
		Restaurant r = restaurants.get(id);
		if (r == null) throw notFound("restaurant");
		return r;
	}

	private JsonObject restaurantDetail(JsonObject in, String root) {
		Restaurant r = restaurant(num(in, "restaurant_id", true));
		JsonArray photos = new JsonArray();
		for (long photoId : r.photoIds) {
			JsonObject p = new JsonObject();
			p.addProperty("photo_id", photoId);
			p.addProperty("square_id", r.src.get("square_id").getAsString());
			p.addProperty("square_photo_id", "sqp" + photoId);
			p.addProperty("photo_url", root + r.src.get("photo_url").getAsString() + "/photos/" + photoId + ".jpg");
			photos.add(p);
		}
		JsonArray reviewArray = new JsonArray();
		for (Review rv : newestFirst(reviews.values())) {
			if (rv.restaurantId != r.id) continue;
			reviewArray.add(reviewJson(rv));
			for (Photo p : rv.photos) {
				JsonObject o = new JsonObject();
				o.addProperty("photo_id", p.id);
				o.addProperty("square_id", "");
				o.addProperty("square_photo_id", "");
				o.addProperty("photo_url", root + p.url + "/0.jpg");
				photos.add(o);
			}
		}
		JsonArray like = new JsonArray();
		JsonArray dislike = new JsonArray();
		for (Map.Entry<Long, Integer> vote : r.votes.entrySet()) {
			if (vote.getValue() == 1) like.add(vote.getKey());
			if (vote.getValue() == -1) dislike.add(vote.getKey());
		}
		JsonObject recommendations = new JsonObject();
		recommendations.add("1", like);
		recommendations.add("-1", dislike);
		JsonObject data = restaurantJson(r);
		data.add("photos", photos);
		data.add("reviews", reviewArray);
		data.add("recommendations", recommendations);
		return wrap(data);
	}

	private JsonObject searchRestaurants(JsonObject in, String root) {
		String key = str(in, "key").trim().toLowerCase();
		double lat = in.has("latitude") ? dbl(in, "latitude") : 0;
		double lng = in.has("longitude") ? dbl(in, "longitude") : 0;
		double radius = num(in, "radius", false);
		boolean located = lat != 0 || lng != 0;
		if (located && radius <= 0) radius = 1000;
		JsonArray venues = new JsonArray();
		for (Restaurant r : restaurants.values()) {
			boolean named = key.isEmpty();
			for (String lang : new String[] {"name_en", "name_tc", "name_sc"}) {
				named |= r.src.get(lang).getAsString().toLowerCase().contains(key);
			}
			if (!named) continue;
			if (located && metres(lat, lng, r.lat, r.lng) > radius) continue;
			JsonObject venue = restaurantJson(r);
			// The result list loads photo_url as it is, so venues carry a whole picture URL.
			venue.addProperty("photo_url", root + r.src.get("photo_url").getAsString() + "/2.jpg");
			venues.add(venue);
		}
		JsonObject out = new JsonObject();
		out.add("venues", venues);
		return out;
	}

	private JsonObject viewRestaurant(JsonObject in) {
		Restaurant r = restaurant(num(in, "restaurant_id", true));
		r.views++;
		JsonObject out = new JsonObject();
		out.addProperty("view_count", r.views);
		return out;
	}

	private JsonObject recommend(User me, JsonObject in) {
		Restaurant r = restaurant(num(in, "restaurant_id", true));
		long value = num(in, "recommendation", false);
		if (value < -1 || value > 1) throw badInput("recommendation");
		r.votes.put(me.id, (int) value);
		return new JsonObject();
	}

	// ---------------------------------------------------------------- decks

	private Deck deck(long id) {
		Deck d = decks.get(id);
		if (d == null) throw notFound("deck");
		return d;
	}

	private Deck ownDeck(User me, long id) {
		Deck d = deck(id);
		if (d.userId != me.id) throw notYours();
		return d;
	}

	/** The user's decks in display order; others' private decks are left out. */
	private List<Deck> decksOf(User u, boolean withPrivate) {
		List<Deck> out = new ArrayList<Deck>();
		for (Deck d : decks.values()) {
			if (d.userId == u.id && (withPrivate || d.isPrivate == 0)) out.add(d);
		}
		Collections.sort(out, new Comparator<Deck>() {
			public int compare(Deck a, Deck b) {
				int c = Integer.compare(a.deckOrder, b.deckOrder);
				return c != 0 ? c : Long.compare(a.id, b.id);
			}
		});
		return out;
	}

	private Deck newDeck(User owner, String name, int themeId, int locationId, int foodId) {
		Deck d = new Deck();
		d.id = ++deckSeq;
		d.userId = owner.id;
		d.name = name;
		d.themeId = themeId;
		d.locationId = locationId;
		d.foodId = foodId;
		for (Deck other : decksOf(owner, true)) d.deckOrder = Math.max(d.deckOrder, other.deckOrder + 1);
		d.createdAt = d.updatedAt = now();
		decks.put(d.id, d);
		return d;
	}

	/** Every user has a favourite deck; one deleted is made again when next needed. */
	private Deck favouriteDeck(User u) {
		Deck d = decks.get(u.favouriteDeckId);
		if (d == null) {
			d = newDeck(u, "My Favourites", 0, 0, 0);
			u.favouriteDeckId = d.id;
		}
		return d;
	}

	private int[] tags(JsonObject in) {
		int themeId = (int) num(in, "theme_id", false);
		int locationId = (int) num(in, "location_id", false);
		int foodId = (int) num(in, "food_id", false);
		if (themeId != 0 && !themes.containsKey(themeId)) throw badInput("theme_id");
		if (locationId != 0 && !locations.containsKey(locationId)) throw badInput("location_id");
		if (foodId != 0 && !foods.containsKey(foodId)) throw badInput("food_id");
		return new int[] {themeId, locationId, foodId};
	}

	private JsonObject createDeck(User me, JsonObject in) {
		String name = str(in, "name").trim();
		if (name.isEmpty()) throw badInput("name");
		int[] tags = tags(in);
		Deck d = newDeck(me, name, tags[0], tags[1], tags[2]);
		return wrap(deckJson(d));
	}

	private JsonObject editDeck(User me, JsonObject in) {
		Deck d = ownDeck(me, num(in, "deck_id", true));
		if (in.has("name")) {
			if (str(in, "name").trim().isEmpty()) throw badInput("name");
			d.name = str(in, "name").trim();
		}
		int[] tags = tags(in);
		d.themeId = tags[0];
		d.locationId = tags[1];
		d.foodId = tags[2];
		if (in.has("deck_order")) d.deckOrder = (int) num(in, "deck_order", false);
		if (in.has("is_private")) d.isPrivate = num(in, "is_private", false) == 0 ? 0 : 1;
		d.updatedAt = now();
		return wrap(deckJson(d));
	}

	private JsonObject deleteDeck(User me, JsonObject in) {
		Deck d = ownDeck(me, num(in, "deck_id", true));
		decks.remove(d.id);
		for (User u : users.values()) u.followingDecks.remove(d.id);
		for (Iterator<Feed> it = feeds.values().iterator(); it.hasNext(); ) {
			if (it.next().deckId == d.id) it.remove();
		}
		for (long cardId : d.cardIds) {
			dropIfOrphan(cardId);
			if (cards.containsKey(cardId)) keepInDeck(cards.get(cardId));
		}
		return new JsonObject();
	}

	private JsonObject reorderDecks(User me, JsonObject in) {
		JsonArray orders = orders(in, "deck_orders");
		for (int i = 0; i < orders.size(); i++) {
			Deck d = decks.get(orders.get(i).getAsLong());
			if (d != null && d.userId == me.id) d.deckOrder = i;
		}
		return new JsonObject();
	}

	/** Reads {"orders":[id...]} (or a bare array), sent as a JSON string or as JSON. */
	private JsonArray orders(JsonObject in, String key) {
		JsonElement e = in.get(key);
		try {
			if (e != null && e.isJsonPrimitive()) e = JsonParser.parseString(e.getAsString());
			if (e != null && e.isJsonObject()) e = e.getAsJsonObject().get("orders");
			if (e != null && e.isJsonArray()) {
				for (JsonElement id : e.getAsJsonArray()) id.getAsLong();
				return e.getAsJsonArray();
			}
		} catch (RuntimeException ex) {
			// falls through to the error below
		}
		throw badInput(key);
	}

	private JsonObject viewDeck(JsonObject in) {
		Deck d = deck(num(in, "deck_id", true));
		d.viewCount++;
		JsonObject out = new JsonObject();
		out.addProperty("view_count", d.viewCount);
		return out;
	}

	private JsonObject getDeck(User me, JsonObject in) {
		Deck d = deck(num(in, "deck_id", true));
		if (d.isPrivate != 0 && d.userId != me.id) throw notFound("deck");
		// The caller parses the whole body as the deck, so the deck's keys are at the top.
		return deckJson(d);
	}

	private JsonObject saveToDeck(User me, JsonObject in) {
		Deck d = ownDeck(me, num(in, "deck_id", true));
		Restaurant r = restaurant(num(in, "restaurant_id", true));
		addToDeck(me, d, r);
		return new JsonObject();
	}

	private JsonObject saveToFavourite(User me, JsonObject in) {
		Restaurant r = restaurant(num(in, "restaurant_id", true));
		Deck d = favouriteDeck(me);
		addToDeck(me, d, r);
		JsonObject out = new JsonObject();
		out.addProperty("success", true);
		out.addProperty("deck_id", d.id);
		return out;
	}

	private void addToDeck(User me, Deck d, Restaurant r) {
		Card c = cardFor(me, r);
		if (!d.cardIds.contains(c.id)) {
			d.cardIds.add(c.id);
			d.updatedAt = now();
			addFeed(0, me.id, c.id, d.id, 0, 0);
		}
	}

	// ---------------------------------------------------------------- cards

	/** One card per user and restaurant, shared by the user's decks and reviews. */
	private Card cardFor(User u, Restaurant r) {
		for (Card c : cards.values()) {
			if (c.userId == u.id && c.restaurantId == r.id) return c;
		}
		Card c = new Card();
		c.id = ++cardSeq;
		c.userId = u.id;
		c.restaurantId = r.id;
		c.createdAt = c.updatedAt = now();
		cards.put(c.id, c);
		return c;
	}

	/** A card its owner reviewed stays in one of the owner's decks: the favourite one when none holds it. */
	private void keepInDeck(Card c) {
		for (Deck d : decks.values()) {
			if (d.cardIds.contains(c.id)) return;
		}
		favouriteDeck(users.get(c.userId)).cardIds.add(c.id);
	}

	private void dropIfOrphan(long cardId) {
		for (Deck d : decks.values()) {
			if (d.cardIds.contains(cardId)) return;
		}
		for (Review r : reviews.values()) {
			if (r.cardId == cardId) return;
		}
		cards.remove(cardId);
	}

	private Deck firstDeckOf(Card c) {
		for (Deck d : decks.values()) {
			if (d.cardIds.contains(c.id) && d.isPrivate == 0) return d;
		}
		return null;
	}

	private JsonObject getCard(User me, JsonObject in) {
		Card c = cards.get(num(in, "card_id", true));
		if (c == null) throw notFound("card");
		Deck d = firstDeckOf(c);
		JsonObject data = new JsonObject();
		data.add("card", cardJson(c, d, true));
		if (bool(in, "get_deck") && d != null) data.add("deck", deckJson(d));
		return wrap(data);
	}

	private JsonObject reorderCards(User me, JsonObject in) {
		Deck d = ownDeck(me, num(in, "deck_id", true));
		List<Long> ordered = new ArrayList<Long>();
		// The app sends the deck's restaurant ids in their new order; each stands for its card.
		for (JsonElement e : orders(in, "card_orders")) {
			for (long id : d.cardIds) {
				if (cards.get(id).restaurantId == e.getAsLong() && !ordered.contains(id)) ordered.add(id);
			}
		}
		for (long id : d.cardIds) {
			if (!ordered.contains(id)) ordered.add(id);
		}
		d.cardIds.clear();
		d.cardIds.addAll(ordered);
		d.updatedAt = now();
		return new JsonObject();
	}

	// ---------------------------------------------------------------- reviews

	private Review review(long id) {
		Review r = reviews.get(id);
		if (r == null) throw notFound("review");
		return r;
	}

	private int emotion(JsonObject in) {
		long emotion = num(in, "emotion", false);
		if (emotion < -1 || emotion > 1) throw badInput("emotion");
		return (int) emotion;
	}

	private JsonArray jsonArrayField(JsonObject in, String key) {
		if (!in.has(key) || str(in, key).isEmpty()) return new JsonArray();
		try {
			JsonElement e = in.get(key).isJsonArray() ? in.get(key) : JsonParser.parseString(str(in, key));
			if (e.isJsonArray()) return e.getAsJsonArray();
		} catch (RuntimeException ex) {
			// falls through to the error below
		}
		throw badInput(key);
	}

	private static JsonArray objects(JsonArray array, String key) {
		for (JsonElement e : array) {
			if (!e.isJsonObject()) throw badInput(key);
		}
		return array;
	}

	private Photo newPhoto(Review r, JsonObject meta, byte[] bytes) {
		Photo p = new Photo();
		p.id = ++photoSeq;
		p.reviewId = r.id;
		applyPhotoMeta(p, meta);
		p.url = "uploads/image/review/" + p.id;
		p.createdAt = p.updatedAt = now();
		uploads.put(p.url, bytes);
		return p;
	}

	private void applyPhotoMeta(Photo p, JsonObject meta) {
		// The app leaves out the keys whose value is null.
		p.photoName = meta.has("photo_name") ? str(meta, "photo_name") : null;
		p.description = meta.has("description") ? str(meta, "description") : null;
		p.taste = (int) num(meta, "photo_taste", false);
		p.price = (int) num(meta, "photo_price", false);
	}

	private JsonObject createReview(User me, JsonObject in, Map<String, byte[]> files) {
		Restaurant rest = restaurant(num(in, "restaurant_id", true));
		int emotion = emotion(in);
		JsonArray metas = jsonArrayField(in, "review_photo");
		Card card = cardFor(me, rest);
		keepInDeck(card);
		Review r = new Review();
		r.id = ++reviewSeq;
		r.userId = me.id;
		r.cardId = card.id;
		r.restaurantId = rest.id;
		r.name = str(in, "name");
		r.description = str(in, "description");
		r.emotion = emotion;
		r.createdAt = r.updatedAt = now();
		for (int i = 0; files.containsKey("file_upload" + i); i++) {
			JsonObject meta = i < metas.size() && metas.get(i).isJsonObject() ? metas.get(i).getAsJsonObject() : new JsonObject();
			r.photos.add(newPhoto(r, meta, files.get("file_upload" + i)));
		}
		reviews.put(r.id, r);
		card.updatedAt = r.createdAt;
		addFeed(1, me.id, card.id, 0, r.id, 0);
		JsonObject data = reviewJson(r);
		data.add("review_photo", data.get("photos"));
		return wrap(data);
	}

	private JsonObject editReview(User me, JsonObject in, Map<String, byte[]> files) {
		Review r = review(num(in, "review_id", true));
		if (r.userId != me.id) throw notYours();
		int emotion = emotion(in);
		JsonArray added = objects(jsonArrayField(in, "add_review_photo"), "add_review_photo");
		JsonArray edited = objects(jsonArrayField(in, "edit_review_photo"), "edit_review_photo");
		JsonArray deleted = jsonArrayField(in, "delete_review_photo_id");
		for (JsonElement e : added) {
			String key = str(e.getAsJsonObject(), "photo_key");
			if (!files.containsKey(key)) throw badInput("photo_key " + key);
		}
		r.name = str(in, "name");
		r.description = str(in, "description");
		r.emotion = emotion;
		r.updatedAt = now();
		for (JsonElement e : deleted) {
			for (Iterator<Photo> it = r.photos.iterator(); it.hasNext(); ) {
				Photo p = it.next();
				if (p.id == id(e, "delete_review_photo_id")) {
					uploads.remove(p.url);
					it.remove();
				}
			}
		}
		for (JsonElement e : edited) {
			JsonObject meta = e.getAsJsonObject();
			for (Photo p : r.photos) {
				if (p.id == num(meta, "id", false)) {
					applyPhotoMeta(p, meta);
					p.updatedAt = r.updatedAt;
				}
			}
		}
		JsonArray keptArray = new JsonArray();
		for (Photo p : r.photos) keptArray.add(photoJson(p));
		JsonArray addedArray = new JsonArray();
		for (JsonElement e : added) {
			Photo p = newPhoto(r, e.getAsJsonObject(), files.get(str(e.getAsJsonObject(), "photo_key")));
			r.photos.add(p);
			addedArray.add(photoJson(p));
		}
		JsonObject data = reviewJson(r);
		data.add("add_review_photo", addedArray);
		data.add("edit_review_photo", keptArray);
		return wrap(data);
	}

	private JsonObject deleteReview(User me, JsonObject in) {
		Review r = review(num(in, "review_id", true));
		if (r.userId != me.id) throw notYours();
		reviews.remove(r.id);
		for (Photo p : r.photos) uploads.remove(p.url);
		for (Iterator<Feed> it = feeds.values().iterator(); it.hasNext(); ) {
			if (it.next().reviewId == r.id) it.remove();
		}
		dropIfOrphan(r.cardId);
		return new JsonObject();
	}

	private JsonObject reviewStats(JsonObject in) {
		JsonArray likes = new JsonArray();
		JsonArray views = new JsonArray();
		if (in.has("review_ids") && !in.get("review_ids").isJsonArray()) throw badInput("review_ids");
		JsonArray ids = in.has("review_ids") ? in.getAsJsonArray("review_ids") : new JsonArray();
		for (JsonElement e : ids) {
			long id = id(e, "review_ids");
			Review r = reviews.get(id);
			JsonObject like = new JsonObject();
			like.addProperty("review_id", id);
			like.addProperty("like_count", r == null ? 0 : r.likes.size());
			likes.add(like);
			JsonObject view = new JsonObject();
			view.addProperty("review_id", id);
			view.addProperty("view_count", r == null ? 0 : r.views);
			views.add(view);
		}
		JsonObject data = new JsonObject();
		data.add("review_likes", likes);
		data.add("review_views", views);
		return wrap(data);
	}

	private JsonObject viewReview(JsonObject in) {
		Review r = review(num(in, "review_id", true));
		r.views++;
		JsonObject out = new JsonObject();
		out.addProperty("view_count", r.views);
		return out;
	}

	// ---------------------------------------------------------------- JSON shapes

	private String profilePic(User u) {
		return "uploads/image/profile/basic/" + u.id;
	}

	private int followerCount(User u) {
		int n = 0;
		for (User other : users.values()) {
			if (other.following.contains(u.id)) n++;
		}
		return n;
	}

	private JsonObject userJson(User u, boolean withDecks) {
		JsonObject o = new JsonObject();
		o.addProperty("id", u.id);
		o.addProperty("name", u.name);
		o.addProperty("facebook_name", u.facebookName);
		o.addProperty("email", u.email);
		o.addProperty("gender", u.gender);
		o.addProperty("age_range", u.ageRange);
		o.addProperty("telephone", u.telephone);
		o.addProperty("profile_pic", profilePic(u));
		o.addProperty("banner_pic", "uploads/image/profile/banner/" + u.id);
		o.addProperty("quote", u.quote);
		o.addProperty("is_visitor", u.visitor ? 1 : 0);
		o.addProperty("created_at", u.createdAt);
		o.addProperty("updated_at", u.updatedAt);
		List<Deck> publicDecks = decksOf(u, false);
		o.addProperty("deck_count", publicDecks.size());
		o.addProperty("follower_count", followerCount(u));
		o.addProperty("following_count", u.following.size());
		o.addProperty("view_count", u.viewCount);
		if (withDecks) {
			JsonArray deckArray = new JsonArray();
			for (Deck d : publicDecks) deckArray.add(deckJson(d));
			o.add("decks", deckArray);
		}
		return o;
	}

	private JsonObject deckJson(Deck d) {
		User owner = users.get(d.userId);
		JsonObject o = new JsonObject();
		o.addProperty("id", d.id);
		o.addProperty("deck_id", d.id);
		o.addProperty("user_id", d.userId);
		o.addProperty("user_name", owner.name);
		o.addProperty("profile_pic", profilePic(owner));
		o.addProperty("name", d.name);
		o.addProperty("theme_id", d.themeId);
		o.addProperty("location_id", d.locationId);
		o.addProperty("food_id", d.foodId);
		o.addProperty("deck_order", d.deckOrder);
		o.addProperty("is_private", d.isPrivate);
		o.addProperty("banned", 0);
		o.addProperty("view_count", d.viewCount);
		o.addProperty("deck_description", "");
		o.addProperty("created_at", d.createdAt);
		o.addProperty("updated_at", d.updatedAt);
		o.addProperty("card_count", d.cardIds.size());
		o.addProperty("follower_count", d.followers.size());
		JsonArray restaurantArray = new JsonArray();
		JsonArray cardArray = new JsonArray();
		String photo = null;
		for (long cardId : d.cardIds) {
			Card c = cards.get(cardId);
			restaurantArray.add(restaurantJson(restaurants.get(c.restaurantId)));
			JsonObject cardObj = cardJson(c, d, true);
			if (photo == null) photo = cardObj.get("card_photo_url").getAsString();
			cardArray.add(cardObj);
		}
		// A null photo_url lets the app fall back to the first card's photo; empty decks have none.
		o.add("photo_url", photo == null ? JsonNull.INSTANCE : new JsonPrimitive(photo));
		o.add("restaurant", restaurantArray);
		o.add("card", cardArray);
		// The deck screen counts this array and doesn't reload a deck it is handed.
		JsonArray followers = new JsonArray();
		for (long id : d.followers) followers.add(userJson(users.get(id), false));
		o.add("followers", followers);
		return o;
	}

	private JsonObject restaurantJson(Restaurant r) {
		JsonObject o = new JsonObject();
		o.addProperty("id", r.id);
		for (String key : RESTAURANT_KEYS) o.addProperty(key, r.src.get(key).getAsString());
		o.addProperty("latitude", r.lat);
		o.addProperty("longitude", r.lng);
		o.addProperty("is_terminated", r.src.get("is_terminated").getAsInt());
		o.addProperty("price_tier", r.src.get("price_tier").getAsInt());
		o.addProperty("view_count", r.views);
		return o;
	}

	/** deck gives card_order_in_deck (may be null); reviews adds the owner's reviews of it. */
	private JsonObject cardJson(Card c, Deck deck, boolean withReviews) {
		Restaurant r = restaurants.get(c.restaurantId);
		User owner = users.get(c.userId);
		JsonObject o = restaurantJson(r);
		o.addProperty("id", c.id);
		o.addProperty("card_id", c.id);
		o.addProperty("restaurant_id", r.id);
		o.addProperty("owner_id", owner.id);
		o.addProperty("user_name", owner.name);
		o.addProperty("created_at", c.createdAt);
		o.addProperty("updated_at", c.updatedAt);
		o.addProperty("card_order_in_deck", deck == null ? 0 : deck.cardIds.indexOf(c.id));
		for (String range : new String[] {"price_range", "taste_range", "lineup_range", "env_range", "serve_range", "banned"}) {
			o.addProperty(range, 0);
		}
		Integer vote = r.votes.get(owner.id);
		o.addProperty("recommendation", vote == null ? 0 : vote);
		// Cards count good as "1", ok as "-1" and bad as "-2"; a taken-back vote counts as ok.
		int good = 0, ok = 0, bad = 0;
		for (int v : r.votes.values()) {
			if (v == 1) good++;
			else if (v == 0) ok++;
			else bad++;
		}
		JsonObject recommendation = new JsonObject();
		recommendation.addProperty("1", good);
		recommendation.addProperty("-1", ok);
		recommendation.addProperty("-2", bad);
		o.add("restaurant_recommendation", recommendation);
		// The card shows the newest photo its owner's reviews have, else the restaurant's.
		String photo = null;
		int reviewCount = 0;
		JsonArray reviewArray = new JsonArray();
		for (Review rv : newestFirst(reviews.values())) {
			if (rv.cardId != c.id) continue;
			reviewCount++;
			reviewArray.add(reviewJson(rv));
			if (photo == null && !rv.photos.isEmpty()) photo = rv.photos.get(0).url;
		}
		o.addProperty("card_photo_url", photo != null ? photo : r.src.get("photo_url").getAsString());
		o.addProperty("review_count", reviewCount);
		if (withReviews) o.add("reviews", reviewArray);
		return o;
	}

	private JsonObject reviewJson(Review r) {
		User author = users.get(r.userId);
		Restaurant rest = restaurants.get(r.restaurantId);
		JsonObject o = new JsonObject();
		o.addProperty("id", r.id);
		o.addProperty("review_id", r.id);
		o.addProperty("user_id", r.userId);
		o.addProperty("card_id", r.cardId);
		o.addProperty("restaurant_id", r.restaurantId);
		o.addProperty("name", r.name);
		o.addProperty("description", r.description);
		o.addProperty("emotion", r.emotion);
		o.addProperty("created_at", r.createdAt);
		o.addProperty("updated_at", r.updatedAt);
		o.addProperty("user_name", author.name);
		o.addProperty("profile_pic", profilePic(author));
		o.addProperty("name_en", rest.src.get("name_en").getAsString());
		o.addProperty("name_tc", rest.src.get("name_tc").getAsString());
		o.addProperty("name_sc", rest.src.get("name_sc").getAsString());
		JsonArray photos = new JsonArray();
		for (Photo p : r.photos) photos.add(photoJson(p));
		o.add("photos", photos);
		return o;
	}

	private JsonObject photoJson(Photo p) {
		JsonObject o = new JsonObject();
		o.addProperty("id", p.id);
		o.addProperty("review_id", p.reviewId);
		if (p.photoName != null) o.addProperty("photo_name", p.photoName);
		if (p.description != null) o.addProperty("description", p.description);
		o.addProperty("photo_price", p.price);
		o.addProperty("photo_taste", p.taste);
		o.addProperty("photo_url", p.url);
		o.addProperty("created_at", p.createdAt);
		o.addProperty("updated_at", p.updatedAt);
		return o;
	}

	private void addLibraries(JsonObject out) {
		for (String library : LIBRARIES) out.add(library, seed.get(library));
	}

	// ---------------------------------------------------------------- pictures

	private static final Pattern LIBRARY_PIC = Pattern.compile("uploads/image/(theme|food|cuisine)/(\\d+)/(land|square)/\\d+\\.jpg");
	private static final Pattern RESTAURANT_PIC = Pattern.compile("uploads/image/restaurant/(\\d+)/(?:photos/(\\d+)|\\d+)\\.jpg");
	private static final Pattern USER_PIC = Pattern.compile("uploads/image/profile/(basic|banner)/(\\d+)/\\d+\\.jpg");
	private static final Pattern UPLOADED = Pattern.compile("(.+)/\\d+\\.jpg");

	/** The bytes served for a GET of path (no leading "/"), or null when there is no picture. */
	synchronized byte[] picture(String path) {
		Matcher m = UPLOADED.matcher(path);
		if (m.matches() && uploads.containsKey(m.group(1))) return uploads.get(m.group(1));
		m = LIBRARY_PIC.matcher(path);
		if (m.matches()) {
			Map<Integer, JsonObject> library = m.group(1).equals("theme") ? themes : m.group(1).equals("food") ? foods : cuisines;
			return library.containsKey(Integer.parseInt(m.group(2))) ? Placeholders.jpeg(m.group(1), m.group(3).equals("land")) : null;
		}
		m = RESTAURANT_PIC.matcher(path);
		if (m.matches()) {
			Restaurant r = restaurants.get(Long.parseLong(m.group(1)));
			if (r == null) return null;
			if (m.group(2) == null) return Placeholders.jpeg("restaurant", true);
			return r.photoIds.contains(Long.parseLong(m.group(2))) ? Placeholders.jpeg("photo", true) : null;
		}
		// A user who uploaded no picture yet shows the default one.
		m = USER_PIC.matcher(path);
		if (m.matches() && users.containsKey(Long.parseLong(m.group(2)))) {
			return m.group(1).equals("basic") ? Placeholders.jpeg("profile", false) : Placeholders.jpeg("banner", true);
		}
		return null;
	}

	// ---------------------------------------------------------------- helpers

	private String now() {
		return dateFormat.format(new Date());
	}

	private static JsonObject wrap(JsonObject data) {
		JsonObject out = new JsonObject();
		out.addProperty("success", true);
		out.add("data", data);
		return out;
	}

	private static <T> List<T> first(List<T> list, int n) {
		return list.size() <= n ? list : list.subList(0, n);
	}

	private static List<Review> newestFirst(java.util.Collection<Review> all) {
		List<Review> list = new ArrayList<Review>(all);
		Collections.sort(list, new Comparator<Review>() {
			public int compare(Review a, Review b) {
				return Long.compare(b.id, a.id);
			}
		});
		return list;
	}

	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** A string field; missing or null gives "", other values their text. */
	static String str(JsonObject in, String key) {
		JsonElement e = in.get(key);
		if (e == null || e.isJsonNull()) return "";
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** A whole number sent as a number or a numeric string; missing gives 0 unless required. */
	static long num(JsonObject in, String key, boolean required) {
		String s = str(in, key).trim();
		if (s.isEmpty()) {
			if (required) throw badInput(key);
			return 0;
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			try {
				double d = Double.parseDouble(s);
				if (d == Math.rint(d)) return (long) d;
			} catch (NumberFormatException ignored) {
				// reported below
			}
			throw badInput(key);
		}
	}

	/** An id inside an array; anything but a whole number is bad input. */
	static long id(JsonElement e, String key) {
		JsonObject holder = new JsonObject();
		holder.add(key, e);
		return num(holder, key, true);
	}

	static double dbl(JsonObject in, String key) {
		try {
			double d = Double.parseDouble(str(in, key).trim());
			if (Double.isNaN(d) || Double.isInfinite(d)) throw badInput(key);
			return d;
		} catch (NumberFormatException e) {
			throw badInput(key);
		}
	}

	static boolean bool(JsonObject in, String key) {
		String s = str(in, key);
		return s.equals("true") || s.equals("1");
	}
}
