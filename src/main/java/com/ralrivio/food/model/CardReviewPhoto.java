package com.ralrivio.food.model;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.Serializable;

/**
 * One photo of a review. Server photos carry photoId and url; photos picked on the device carry
 * the picker state (id, uri, thumbnailUri, selectionIndex) and the bitmap to upload, and have a
 * null url until uploaded. Uri and Bitmap are not Serializable, so those three fields are
 * transient and null after deserialization.
 */
public class CardReviewPhoto implements Serializable {
    // Picker state
    /**
     * MediaStore _ID of a picked image; identifies it in the camera roll.
     */
    public int id;
    /**
     * 0-based order of picking; shown as 1-based.
     */
    public int selectionIndex;
    public transient Uri uri;
    public transient Uri thumbnailUri;
    public transient Bitmap bitmap;
    // Editable fields
    public String photoName;
    public String photoDescription;
    public int photoPrice;
    public int photoRating;
    // Server
    private long photoId;
    private String url;
    private long reviewId;
    private String createdAt;
    private String updatedAt;

    public CardReviewPhoto() {
    }

    /**
     * A separate copy of every field, so edits to it leave the original unchanged. The bitmap
     * object itself is shared.
     */
    public CardReviewPhoto(CardReviewPhoto other) {
        this.id = other.id;
        this.selectionIndex = other.selectionIndex;
        this.uri = other.uri;
        this.thumbnailUri = other.thumbnailUri;
        this.bitmap = other.bitmap;
        this.photoName = other.photoName;
        this.photoDescription = other.photoDescription;
        this.photoPrice = other.photoPrice;
        this.photoRating = other.photoRating;
        this.photoId = other.photoId;
        this.url = other.url;
        this.reviewId = other.reviewId;
        this.createdAt = other.createdAt;
        this.updatedAt = other.updatedAt;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public String getPhotoName() {
        return photoName;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public String getPhotoDescription() {
        return photoDescription;
    }

    public void setPhotoDescription(String photoDescription) {
        this.photoDescription = photoDescription;
    }

    public int getPhotoPrice() {
        return photoPrice;
    }

    public void setPhotoPrice(int photoPrice) {
        this.photoPrice = photoPrice;
    }

    public int getPhotoRating() {
        return photoRating;
    }

    public void setPhotoRating(int photoRating) {
        this.photoRating = photoRating;
    }

    /**
     * Server picture path, or null when the photo is not uploaded yet.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setReviewId(long reviewId) {
        this.reviewId = reviewId;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
