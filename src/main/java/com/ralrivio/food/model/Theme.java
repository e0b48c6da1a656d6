package com.ralrivio.food.model;

import android.content.Context;

import com.ralrivio.food.util.SettingsManager;

import java.io.Serializable;

/**
 * A theme with localized names.
 */
public final class Theme implements Serializable {
	// Identification
	private static final long serialVersionUID = -736874660967364325L;
	
	// Fields
	private final int id;
	private final String createdDate;
	private final String updatedDate;
	private final String deletedDate;
	private final String nameEn;
	private final String nameZh;
	private final String nameSc;
	private final int useCount;
	/**
	 * Stored as given; nothing in this class orders themes by it.
	 */
	private final int popOrder;
	/**
	 * An int rather than a boolean; getIsPromoted hands back the raw number.
	 */
	private final int isPromoted;
	
	/**
	 * Creates a new Theme with the given data.
	 * 
	 * @param mId The id of the theme.
	 * @param mCreated When the theme was created.
	 * @param mUpdated When the theme was updated.
	 * @param mDeleted When the theme was deleted.
	 * @param mNameEn The English name of the theme.
	 * @param mNameZh The Chinese name of the theme.
	 * @param mNameSc The simplified Chinese name of the theme.
	 * @param mUseCount How often the theme has been used.
	 * @param mPopOrder The popularity order of this theme.
	 * @param mIsPromoted Is this theme promoted?
	 */
	public Theme(int mId, String mCreated, String mUpdated, String mDeleted, String mNameEn, String mNameZh, String mNameSc, int mUseCount, int mPopOrder, int mIsPromoted) {
		// All values are stored as given, with no checks. The three dates, three names and three
		// trailing ints are positional and same-typed, so swapping two still compiles.
		this.id = mId;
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
	 * @return The id of this theme.
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * @return When this theme was created.
	 */
	public String getCreatedDate() {
		return this.createdDate;
	}

	/**
	 * @return When this theme was updated.
	 */
	public String getUpdatedDate() {
		return this.updatedDate;
	}

	/**
	 * @return When this theme was deleted.
	 */
	public String getDeletedDate() {
		return this.deletedDate;
	}

	/**
	 * @param context The application context.
	 * @return The name of this theme.
	 */
	public String getName(Context context) {
		// Only "tc" and "sc" pick a Chinese name; any other code gives English. There is no
		// fallback when the chosen name is null, and a null code throws on equals.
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
	 * @return The English name of this Theme.
	 */
	public String getNameEn() {
		return this.nameEn;
	}

	/**
	 * @return The Chinese name of this Theme.
	 */
	public String getNameZh() {
		return this.nameZh;
	}
	
	/**
	 * @return The simplified Chinese name of this Theme.
	 */
	public String getNameSc() {
		return this.nameSc;
	}

	/**
	 * @return How often this theme has been used.
	 */
	public int getUseCount() {
		return this.useCount;
	}

	/**
	 * @return The popularity order of this theme.
	 */
	public int getPopOrder() {
		return this.popOrder;
	}

	/**
	 * @return Whether this theme is promoted.
	 */
	public int getIsPromoted() {
		return this.isPromoted;
	}
}
