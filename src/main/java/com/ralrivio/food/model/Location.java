package com.ralrivio.food.model;

import android.content.Context;

import com.ralrivio.food.util.SettingsManager;

import java.io.Serializable;

/**
 * A named location with coordinates and a radius.
 */
public final class Location implements Serializable {
	
	// Identification
	private static final long serialVersionUID = -1673492755330787468L;

	// Fields
	private final int id;
	/**
	 * Dates stay unparsed strings.
	 */
	private final String createdDate;
	private final String updatedDate;
	private final String deletedDate;
	private final String nameEn;
	private final String nameZh;
	private final String nameSc;
	/**
	 * Holds the number returned by District.getId, not the District itself.
	 */
	private final int districtId;
	private final int useCount;
	private final int popOrder;
	/**
	 * An int flag, returned raw by getIsPromoted.
	 */
	private final int isPromoted;
	/**
	 * Coordinates are stored as given, with no range check.
	 */
	private final double latitude;
	private final double longitude;
	/**
	 * Stored as an int with no unit conversion or bounds check here.
	 */
	private final int radius;
	
	/**
	 * Creates a Location with the given data.
	 * 
	 * @param mId The id of the location.
	 * @param mCreated When the location was created.
	 * @param mUpdated When the location was updated.
	 * @param mDeleted When the location was deleted.
	 * @param mNameEn The English name of the location.
	 * @param mNameZh The Chinese name of the location.
	 * @param mNameSc The simplified Chinese name of the location.
	 * @param mDistrictId The id of the District the location belongs to.
	 * @param lat The latitude of the location.
	 * @param lng The longitude of the location.
	 * @param mRadius The radius of the location.
	 * @param mUseCount How often the location has been used.
	 * @param mPopOrder The popularity order of this location.
	 * @param mIsPromoted Whether this location is promoted.
	 */
	public Location(int mId, String mCreated, String mUpdated, String mDeleted, String mNameEn, String mNameZh, String mNameSc, int mDistrictId, double lat, double lng, int mRadius, int mUseCount, int mPopOrder, int mIsPromoted) {
		// Parameter order differs from field order: lat, lng and radius come between the district
		// id and the use count. Six parameters are ints, so a misplaced int argument compiles
		// without complaint.
		this.id = mId;
		this.createdDate = mCreated;
		this.updatedDate = mUpdated;
		this.deletedDate = mDeleted;
		this.nameEn = mNameEn;
		this.nameZh = mNameZh;
		this.nameSc = mNameSc;
		this.districtId = mDistrictId;
		this.latitude = lat;
		this.longitude = lng;
		this.radius = mRadius;
		this.useCount = mUseCount;
		this.popOrder = mPopOrder;
		this.isPromoted = mIsPromoted;
	}
	
	/**
	 * @return The id of this location.
	 */
	public int getId() {
		return this.id;
	}
	
	/**
	 * @return When this location was created.
	 */
	public String getCreatedDate() {
		return this.createdDate;
	}

	/**
	 * @return When this location was updated.
	 */
	public String getUpdatedDate() {
		return this.updatedDate;
	}
	
	/**
	 * @return When this location was deleted.
	 */
	public String getDeletedDate() {
		return this.deletedDate;
	}
	
	/**
	 * @return The English name of this Location.
	 */
	public String getNameEn() {
		return this.nameEn;
	}

	/**
	 * @return The Chinese name of this Location.
	 */
	public String getNameZh() {
		return this.nameZh;
	}
	
	/**
	 * @return The simplified Chinese name of this Location.
	 */
	public String getNameSc() {
		return this.nameSc;
	}
	
	/**
	 * @param context The application context.
	 * @return The name of this location.
	 */
	public String getName(Context context) {
		// Only "tc" and "sc" select a Chinese name; any other code gives the English one. The code
		// must not be null, and a null chosen name is returned without falling back.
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
	 * @return The latitude of this Location.
	 */
	public double getLatitude() {
		return this.latitude;
	}
	
	/**
	 * @return The longitude of this Location.
	 */
	public double getLongitude() {
		return this.longitude;
	}

	/**
	 * @return The id of the District this Location belongs to.
	 */
	public int getDistrictId() {
		return this.districtId;
	}
	
	/**
	 * @return The radius of this Location.
	 */
	public int getRadius() {
		return this.radius;
	}
	
	/**
	 * @return How often this Location has been used.
	 */
	public int getUseCount() {
		return this.useCount;
	}
	
	/**
	 * @return The popularity order of this Location.
	 */
	public int getPopOrder() {
		return this.popOrder;
	}

	/**
	 * @return Whether this Location is promoted.
	 */
	public int getIsPromoted() {
		return this.isPromoted;
	}
}
