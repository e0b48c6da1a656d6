package com.ralrivio.food.model;

import android.content.Context;

import com.ralrivio.food.util.SettingsManager;

import java.io.Serializable;

/**
 * A district with localized names.
 */
public final class District implements Serializable {

	// Identification
	private static final long serialVersionUID = 8793204006305468534L;
	
	// Fields
	private final int id;
	/**
	 * Timestamps are kept as the strings they were given; nothing here parses or compares them.
	 */
	private final String createdDate;
	private final String updatedDate;
	private final String deletedDate;
	private final String nameEn;
	private final String nameZh;
	private final String nameSc;
	
	/**
	 * Creates a new District with the given attributes.
	 * 
	 * @param mId The id of the district.
	 * @param mCreated When the district was created.
	 * @param mUpdated When the district was updated.
	 * @param mDeleted When the district was deleted.
	 * @param mNameEn The English name of the district.
	 * @param mNameZh The Chinese name of the district.
	 * @param mNameSc The simplified Chinese name of the district.
	 */
	public District(int mId, String mCreated, String mUpdated, String mDeleted, String mNameEn, String mNameZh, String mNameSc) {
		// Assignment only: no value is checked, so null names pass straight through to the
		// getters.
		this.id = mId;
		this.createdDate = mCreated;
		this.updatedDate = mUpdated;
		this.deletedDate = mDeleted;
		this.nameEn = mNameEn;
		this.nameZh = mNameZh;
		this.nameSc = mNameSc;
	}
	
	/**
	 * @return The id of the District.
	 */
	public int getId() {
		return this.id;
	}
	
	/**
	 * @return When the District was created.
	 */
	public String getCreatedDate() {
		return this.createdDate;
	}
	
	/**
	 * @return When the District was updated.
	 */
	public String getUpdatedDate() {
		return this.updatedDate;
	}
	
	/**
	 * @return When the District was deleted.
	 */
	public String getDeletedDate() {
		return this.deletedDate;
	}
	
	/**
	 * @return The English name of this District.
	 */
	public String getNameEn() {
		return this.nameEn;
	}
	
	/**
	 * @return The Chinese name of this District.
	 */
	public String getNameZh() {
		return this.nameZh;
	}
	
	/**
	 * @return The Simplified Chinese name of this District.
	 */
	public String getNameSc() {
		return this.nameSc;
	}
	
	/**
	 * @param context The context to determine user language.
	 * @return The name of this District.
	 */
	public String getName(Context context) {
		// Only "tc" and "sc" pick a Chinese name; any other code, unknown ones included, falls
		// back to English. The code must not be null, since equals is called on it.
		String lang = SettingsManager.getInstance(context).getLanguageCodeForApiError();
		
		// The "tc" code maps to the field named Zh.
		if (lang.equals("tc")) {
			return this.getNameZh();
		} else if (lang.equals("sc")) {
			return this.getNameSc();
		} else {
			return this.getNameEn();
		}
	}
}
