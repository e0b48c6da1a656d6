/*
 * Mutable Serializable holder for one restaurant photo record: a numeric photoId plus squareId,
 * squarePhotoId and photoUrl strings, each read and written through a plain getter and setter pair
 * with no checks.
 */
package com.ralrivio.food.model;

import java.io.Serializable;

/**
 * The photo of a restaurant.
 */
public class RestaurantPhoto implements Serializable {

    /**
     * photoId defaults to 0 and the strings to null until their setters run.
     */
    private long photoId;
    private String squareId;
    private String squarePhotoId;
    private String photoUrl;

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public String getSquareId() {
        return squareId;
    }

    public void setSquareId(String squareId) {
        this.squareId = squareId;
    }

    public String getSquarePhotoId() {
        return squarePhotoId;
    }

    public void setSquarePhotoId(String squarePhotoId) {
        this.squarePhotoId = squarePhotoId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
}
