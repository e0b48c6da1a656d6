package com.ralrivio.food.model;

import android.content.Context;

import com.ralrivio.food.util.SettingsManager;

import java.io.Serializable;

/**
 * A type of food.
 */
public final class Food implements Serializable {

	// Identification
	private static final long serialVersionUID = -3990737586169612990L;

	// Fields
	private final int id;
	/**
	 * Only the id of the cuisine is held, not the cuisine object.
	 */
	private final int cuisineId;
	private final String nameEn;
	private final String nameZh;
	private final String nameSc;
	private final String createdDate;
	private final String updatedDate;
	private final String deletedDate;
	private final int useCount;
	/**
	 * Stored as given; this class does no ordering by this value.
	 */
	private final int popOrder;
	/**
	 * Kept as an int, not a boolean; getIsPromoted returns the raw value.
	 */
	private final int isPromoted;
	
	/**
	 * Creates a new Food with the given data.
	 * 
	 * @param mId The id of the food.
	 * @param mCuisineId The id of the cuisine this food belongs to.
	 * @param mCreated When the food was created.
	 * @param mUpdated When the food was updated.
	 * @param mDeleted When the food was deleted.
	 * @param mNameEn The English name of the food.
	 * @param mNameZh The Chinese name of the food.
	 * @param mNameSc The simplified Chinese name of the food.
	 * @param mUseCount How often the food has been used.
	 * @param mPopOrder The popularity order of this food.
	 * @param mIsPromoted Whether this food is promoted.
	 */
	public Food(int mId, int mCuisineId, String mCreated, String mUpdated, String mDeleted, String mNameEn, String mNameZh, String mNameSc, int mUseCount, int mPopOrder, int mIsPromoted) {
		// Every argument is stored as given. Neighbouring parameters share a type (the three date
		// strings, the three names, the three trailing ints), so swapped arguments still compile.
		this.id = mId;
		this.cuisineId = mCuisineId;
		this.createdDate = mCreated;
		this.updatedDate = mUpdated;
		this.deletedDate = mDeleted;
		this.nameEn = mNameEn;
		this.nameZh = mNameZh;
		this.nameSc = mNameSc;
		this.useCount = mUseCount;
		this.popOrder = mPopOrder;
		this.isPromoted = mIsPromoted;
	}

	/**
	 * @return The id of the food.
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * @return The id of the cuisine this food belongs to.
	 */
	public int getCuisineId() {
		return this.cuisineId;
	}

	/**
	 * @return When the food was created.
	 */
	public String getCreatedDate() {
		return this.createdDate;
	}

	/**
	 * @return When the food was updated.
	 */
	public String getUpdatedDate() {
		return this.updatedDate;
	}

	/**
	 * @return When the food was deleted.
	 */
	public String getDeletedDate() {
		return this.deletedDate;
	}

	/**
	 * @param context The application context.
	 * @return The name of this food.
	 */
	public String getName(Context context) {
		// Same choice as the other models: "tc" gives nameZh, "sc" gives nameSc, anything else
		// English. A null code throws when equals is called, and a null chosen name is returned as
		// is.
		String lang = SettingsManager.getInstance(context).getLanguageCodeForApiError();
		
		if (lang.equals("tc")) {
			return this.getNameZh();
		} else if (lang.equals("sc")) {
			return this.getNameSc();
		} else {
			return this.getNameEn();
		}
	}
	
	/**
	 * @return The English name of this Food.
	 */
	public String getNameEn() {
		return this.nameEn;
	}

	/**
	 * @return The Chinese name of this Food.
	 */
	public String getNameZh() {
		return this.nameZh;
	}
	
	/**
	 * @return The simplified Chinese name of this Food.
	 */
	public String getNameSc() {
		return this.nameSc;
	}

	/**
	 * @return How often this food has been used.
	 */
	public int getUseCount() {
		return this.useCount;
	}

	/**
	 * @return The popularity order of this food.
	 */
	public int getPopOrder() {
		return this.popOrder;
	}

	/**
	 * @return Whether this food is promoted.
	 */
	public int getIsPromoted() {
		return this.isPromoted;
	}
}
