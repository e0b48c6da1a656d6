/*
 * Models a user profile as Serializable data: identity, profile strings, timestamps, an owned
 * decks list and two counters, plus six relation lists marked transient that serialization skips
 * and that read back as null. The add methods lazily create their list and append; the remove
 * methods scan for the first entry whose id matches the argument and drop it; isFollowingUser
 * scans followings by id. setFollowings and setFollowers sort the list they receive with
 * UserAlphabetComparator, while later additions are appended unsorted.
 */
package com.ralrivio.food.model;

import com.ralrivio.food.model.comparator.UserAlphabetComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Represents a user.
 */
public class User implements Serializable {

    /**
     * Fixed version id; changing it makes previously serialized User objects fail to deserialize.
     */
    private static final long serialVersionUID = 2422155661012586079L;

    // The unique identifier of the user.
    protected long userId;

    // The attributes of the user.
    protected String name;
    protected String facebookName;
    protected String email;
    protected String gender;
    protected String ageRange;
    protected String telephone;
    protected int isVisitor;
    protected String profilePic;
    protected String bannerPic;
    protected String quote;

    // The timestamps of the user record.
    protected String createdAt;
    protected String updatedAt;
    protected String deletedAt;

    // The decks of this user
    protected ArrayList<Deck> decks;

    // Counters for decks/followers
    protected int deckCount, followerCount;

    // Relations that are not serialized
    protected transient ArrayList<Deck> followingDecks;
    protected transient ArrayList<Deck> likingDecks;
    protected transient ArrayList<Card> likingCards;
    protected transient ArrayList<CardReview> likingReviews;
    protected transient ArrayList<User> followings;
    protected transient ArrayList<User> followers;

    /**
     * Relation getters return the stored list itself, not a copy, so changes by a caller alter
     * this User; each returns null until its setter or an add method fills it.
     */
    public ArrayList<Deck> getFollowingDecks() {
		return this.followingDecks;
	}

	public void setFollowingDecks(ArrayList<Deck> followingDecks) {
		this.followingDecks = followingDecks;
	}

	public ArrayList<Deck> getLikingDecks() {
        return this.likingDecks;
    }

    public void setLikingDecks(ArrayList<Deck> likingDecks) {
        this.likingDecks = likingDecks;
    }
    
    public ArrayList<Card> getLikingCards() {
		return this.likingCards;
	}

	public void setLikingCards(ArrayList<Card> likingCards) {
		this.likingCards = likingCards;
	}

	public ArrayList<CardReview> getLikingReviews() {
		return this.likingReviews;
	}

	public void setLikingReviews(ArrayList<CardReview> likingReviews) {
		this.likingReviews = likingReviews;
	}

	public ArrayList<User> getFollowings() {
        return this.followings;
    }

    /**
     * Keeps the caller's list, not a copy, and sorts it in place, so the caller sees the new order
     * too; a null argument makes Collections.sort throw NullPointerException.
     */
    public void setFollowings(ArrayList<User> followings) {
        this.followings = followings;
        Collections.sort(this.followings, new UserAlphabetComparator());
    }

    public ArrayList<User> getFollowers() {
        return this.followers;
    }

    /**
     * Same in-place alphabetical sort as setFollowings, applied to followers.
     */
    public void setFollowers(ArrayList<User> followers) {
        this.followers = followers;
        Collections.sort(this.followers, new UserAlphabetComparator());
    }

    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFacebookName() {
		return facebookName;
	}

	public void setFacebookName(String fbusername) {
		this.facebookName = fbusername;
	}
	
	public long getUserId() {
		return this.userId;
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getAgeRange() {
		return ageRange;
	}

	public void setAgeRange(String age) {
		this.ageRange = age;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String phone) {
		this.telephone = phone;
	}

	public int getIsVisitor() {
		return isVisitor;
	}

	public void setIsVisitor(int isVisitor) {
		this.isVisitor = isVisitor;
	}

	public String getProfilePic() {
		return profilePic;
	}

	public void setProfilePic(String profilePic) {
		this.profilePic = profilePic;
	}

	public String getBannerPic() {
		return bannerPic;
	}

	public void setBannerPic(String bannerPic) {
		this.bannerPic = bannerPic;
	}

	public String getQuote() {
		return quote;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getDeletedAt() {
		return deletedAt;
	}

	public void setDeletedAt(String deletedAt) {
		this.deletedAt = deletedAt;
	}

	/**
	 * Unlike the relation lists, decks is serialized with the user.
	 */
	public ArrayList<Deck> getDecks() {
		return decks;
	}

	public void setDecks(ArrayList<Deck> decks) {
		this.decks = decks;
	}

	/**
	 * deckCount and followerCount are stored separately and are never adjusted by the add or
	 * remove methods below, so they can differ from the list sizes.
	 */
	public int getDeckCount() {
		return deckCount;
	}

	public void setDeckCount(int deckCount) {
		this.deckCount = deckCount;
	}

	public int getFollowerCount() {
		return followerCount;
	}


	public void setFollowerCount(int followerCount) {
		this.followerCount = followerCount;
	}

    /**
     * Creates the list on first use, then appends without re-sorting or checking for duplicates;
     * adding the same user twice leaves two entries.
     */
    public void addFollowing(User user) {
        if (followings == null) {
            followings = new ArrayList<>();
        }
        followings.add(user);
    }

    /**
     * Reads the target id before the null check, then walks followings until an entry with that id
     * appears and removes that entry. Only the first match goes: with ids [3, 7, 7], removing id 7
     * leaves [3, 7]. No match, or a null list, leaves everything unchanged.
     */
    public void removeFollowing(User user) {
        long targetUserId = user.getUserId();
        if (followings != null) {
            Iterator<User> iterator = followings.iterator();
            User following;
            // The hasNext test sits at the top of the loop so an empty list or a miss returns
            // before next() would throw NoSuchElementException.
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                following = iterator.next();
            } while (targetUserId != following.getUserId());
            followings.remove(following);
        }
    }

    public void addFollower(User user) {
        if (followers == null) {
            followers = new ArrayList<>();
        }
        followers.add(user);
    }

    /**
     * Same first-match-by-id removal as removeFollowing, applied to followers.
     */
    public void removeFollower(User user) {
        long targetUserId = user.getUserId();
        if (followers != null) {
            Iterator<User> iterator = followers.iterator();
            User follower;
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                follower = iterator.next();
            } while (targetUserId != follower.getUserId());
            followers.remove(follower);
        }
    }

	/**
	 * Lazily creates followingDecks and appends with no duplicate check.
	 */
	public void addFollowingDeck(Deck deck) {
		if (followingDecks == null) {
			followingDecks = new ArrayList<>();
		}
		followingDecks.add(deck);
	}
	
	/**
	 * Matches on deck id rather than object identity, stopping at the first match; an id absent
	 * from the list, or a null list, changes nothing.
	 */
	public void removeFollowingDeck(Deck deck) {
		long targetDeckId = deck.getDeckId();
		if (followingDecks != null) {
			Iterator<Deck> iterator = followingDecks.iterator();
			Deck followingDeck;
			do {
				if (!iterator.hasNext()) {
					return;
				}
				followingDeck = iterator.next();
			} while (targetDeckId != followingDeck.getDeckId());
			followingDecks.remove(followingDeck);
		}
	}

	public void addLikingReview(CardReview review) {
		if (likingReviews == null) {
			likingReviews = new ArrayList<>();
		}
		likingReviews.add(review);
	}
	
	/**
	 * Removes the first liked review whose review id equals the argument's, using the same scan as
	 * removeFollowing.
	 */
	public void removeLikingReview(CardReview review) {
		long reviewId = review.getReviewId();
		if (likingReviews != null) {
			Iterator<CardReview> iterator = likingReviews.iterator();
			CardReview likingReview;
			do {
				if (!iterator.hasNext()) {
					return;
				}
				likingReview = iterator.next();
			} while (reviewId != likingReview.getReviewId());
			likingReviews.remove(likingReview);
		}
	}
	
	/**
	 * Linear scan of followings comparing ids, so a different object for the same user still
	 * counts; a null list gives false.
	 */
	public boolean isFollowingUser(User otherUser) {
		if (getFollowings() != null) {
			for (User user : getFollowings()) {
				if (user.getUserId() == otherUser.getUserId()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same scan keyed by a raw id: with followings ids [2, 5], passing 5 gives true and 9 gives
	 * false.
	 */
	public boolean isFollowingUser(long userId) {
		if (getFollowings() != null) {
			for (User user : getFollowings()) {
				if (user.getUserId() == userId) {
					return true;
				}
			}
		}
		return false;
	}
}
