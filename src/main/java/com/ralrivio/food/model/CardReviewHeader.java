package com.ralrivio.food.model;

import com.brandongogetap.stickyheaders.exposed.StickyHeader;

/**
 * A month header in a list of reviews. It is not a server review; lists tell it apart with
 * instanceof, and the sticky layout manager keeps it at the top while its month scrolls.
 */
public class CardReviewHeader extends CardReview implements StickyHeader {
    /**
     * 0-based, as Calendar.MONTH (0 is January).
     */
    private int month;
    private int year;
    private int reviewCount;

    public CardReviewHeader() {
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }
}
