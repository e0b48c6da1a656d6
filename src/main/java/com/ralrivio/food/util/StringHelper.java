/*
 * Formats and parses strings for display: server timestamps become a month and year or a localized
 * "time ago" phrase, and restaurant fields, price tiers and lists become display text. Server
 * strings pass through checkDatabaseNull first, so placeholder texts such as "null" count as
 * absent values. Timestamps are read in the pattern yyyy-MM-dd'T'HH:mm:ss as GMT. Localized words
 * come from string resources reached through the given Context.
 */
package com.ralrivio.food.util;

import android.content.Context;
import android.text.Spannable;
import android.text.style.URLSpan;

import com.ralrivio.food.R;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.view.URLSpanNoUnderline;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class StringHelper {

    /**
     * Returns {month, year}, with the month taken from Calendar and therefore zero-based (January
     * is 0). Calendar.getInstance uses the device's default time zone, so a GMT time near midnight
     * can land in a different month on the device. For null, placeholder, empty or unparsable
     * input the result stays {0, 0}.
     */
    public static int[] getMonthYearFromDate(Context context, String timeFormat) {
        int[] monthYear = {0, 0};
        // The null check runs first and && short-circuits, so timeFormat.equals is never called on
        // a null reference.
        if (checkDatabaseNull(timeFormat) != null && !timeFormat.equals("")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
            try {
                Date convertedDate = simpleDateFormat.parse(timeFormat);
                Calendar calTarget = Calendar.getInstance();
                calTarget.setTime(convertedDate);
                int month = calTarget.get(Calendar.MONTH);
                int year = calTarget.get(Calendar.YEAR);
                monthYear[0] = month;
                monthYear[1] = year;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return monthYear;
    }

    /**
     * This method displays the approximate difference between current time and
     * specified date
     *
     * @param context    activity context
     * @param timeFormat time in format yyyy-MM-dd'T'HH:mm:ss
     * @return difference in (years/months/days/hours/minutes/)
     */
    public static String getTimeBeforeCurrentTime(Context context, String timeFormat) {
        // This stays null when parsing fails, while null-like or empty input returns "" instead.
        // Callers can therefore receive either value.
        String differenceTime = null;
        if (checkDatabaseNull(timeFormat) != null && !timeFormat.equals("")) {

            long difference;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
            Date currentDate = new Date();

            try {
                Date convertedDate = simpleDateFormat.parse(timeFormat);
                Date currentDateTime = new Date();
                // The difference is in milliseconds. A future timestamp makes it negative, and
                // because long division truncates toward zero, a timestamp 30 seconds ahead gives
                // minute 0 and falls through to the "now" text.
                difference = currentDateTime.getTime() - convertedDate.getTime();

                //get difference in seconds
                long seconds = TimeUnit.MILLISECONDS.toSeconds(difference);

                //calculate number of years
                long year = seconds / (12 * 30 * 24 * 60 * 60l);

                //calculate number of months
                long month = seconds / (30 * 24 * 60 * 60l);

                //calculate number of days
                long day = seconds / (24 * 60 * 60l);

                //calculate number of hours
                long hour = seconds / (60 * 60l);

                //calculate number of minutes
                long minute = seconds / 60l;

                //compute the difference time from long to string
                if (year > 0) {
                    // The first non-zero unit from years down to minutes is reported, and the
                    // units are approximate: a month is 30 days and a year is 360 days. For
                    // example, 400 days gives year 1 and so "1" plus the singular year word, while
                    // 359 days gives month 11.
                    if (year == 1) {
                        differenceTime = year + " " + context.getResources().getString(R.string.time_year) + " "
                                + context.getResources().getString(R.string.time_before);
                    } else {
                        differenceTime = year + " " + context.getResources().getString(R.string.time_years) + " "
                                + context.getResources().getString(R.string.time_before);
                    }
                } else if (month > 0) {
                    if (month == 1) {
                        differenceTime = month + " " + context.getResources().getString(R.string.time_month) + " "
                                + context.getResources().getString(R.string.time_before);
                    } else {
                        differenceTime = month + " " + context.getResources().getString(R.string.time_months) + " "
                                + context.getResources().getString(R.string.time_before);
                    }
                } else if (day > 0) {
                    if (day == 1) {
                        differenceTime = day + " " + context.getResources().getString(R.string.time_day) + " "
                                + context.getResources().getString(R.string.time_before);
                    } else {
                        differenceTime = day + " " + context.getResources().getString(R.string.time_days) + " "
                                + context.getResources().getString(R.string.time_before);
                    }
                } else if (hour > 0) {
                    if (hour == 1) {
                        differenceTime = hour + " " + context.getResources().getString(R.string.time_hour) + " "
                                + context.getResources().getString(R.string.time_before);
                    } else {
                        differenceTime = hour + " " + context.getResources().getString(R.string.time_hours) + " "
                                + context.getResources().getString(R.string.time_before);
                    }
                } else if (minute > 0) {
                    if (minute == 1) {
                        differenceTime = minute + " " + context.getResources().getString(R.string.time_minute) + " "
                                + context.getResources().getString(R.string.time_before);
                    } else {
                        differenceTime = minute + " " + context.getResources().getString(R.string.time_minutes) + " "
                                + context.getResources().getString(R.string.time_before);
                    }
                } else {
                    // This covers gaps under one minute, and also future timestamps that are less
                    // than 60 seconds ahead or that produce negative counts.
                    differenceTime = context.getResources().getString(R.string.time_now);
                }


            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            differenceTime = "";
        }

        return differenceTime;
    }

    /**
     * Joins address, city, state and country with ", ", leaving out only null parts. Empty strings
     * still add a separator, and a null address with city "Lyon" and country "France" gives ",
     * Lyon, France".
     */
    public static String getRestaurantAddress(Context context, Restaurant restaurant) {
        String address = "";
        if (restaurant.getAddress(context) != null) {
            address += restaurant.getAddress(context);
        }
        if (restaurant.getCity(context) != null) {
            address += ", " + restaurant.getCity(context);
        }
        if (restaurant.getState(context) != null) {
            address += ", " + restaurant.getState(context);
        }
        if (restaurant.getCountry(context) != null) {
            address += ", " + restaurant.getCountry(context);
        }
        return address;
    }

    /**
     * Tiers 1 to 4 map to price resources. Tier 0, negative values and anything above 4 all give
     * "-".
     */
    public static String getPriceFromTier(Context context, int priceTier) {
        String priceTierString;
        switch (priceTier) {
            case 0:
                priceTierString = "-";
                break;
            case 1:
                priceTierString = context.getResources().getString(R.string.price_t1);
                break;
            case 2:
                priceTierString = context.getResources().getString(R.string.price_t2);
                break;
            case 3:
                priceTierString = context.getResources().getString(R.string.price_t3);
                break;
            case 4:
                priceTierString = context.getResources().getString(R.string.price_t4);
                break;
            default:
                priceTierString = "-";
                break;
        }
        return priceTierString;
    }

    /**
     * Turns the literal placeholders "null", "(null)" and "<null>", in any letter case, into a
     * real null. Every other string is returned unchanged, so "NULL" becomes null but "" stays "".
     */
    public static String checkDatabaseNull(String response){
        String responseFinal = response;
        if(responseFinal == null){
            responseFinal = null;
        } else {
            String temp = responseFinal.toLowerCase();
            if(temp.equals("null") || temp.equals("(null)") || temp.equals("<null>")){
                responseFinal = null;
            }
        }

        return responseFinal;
    }

    public static boolean isNullOrEmpty(String input) {
        return input == null || input.equals("");
    }

    /**
     * Strips the underline from HTML URL snippets.
     * 
     * @param p_Text
     *            Text to remove underline from
     * @return Text with removed underlines
     */
    public static Spannable removeUnderlines(Spannable p_Text, Context context) {
        // getSpans returns an array snapshot, so removing and adding spans inside the loop does
        // not change what is iterated.
        URLSpan[] spans = p_Text
                .getSpans(0, p_Text.length(), URLSpan.class);

        for (URLSpan span : spans) {
            int start = p_Text.getSpanStart(span);
            int end = p_Text.getSpanEnd(span);
            // Each URLSpan is swapped for a URLSpanNoUnderline with the same URL over the same
            // range, and the new span is set with flags 0 rather than the old span's flags. The
            // passed Spannable is changed in place, and the same object is returned.
            p_Text.removeSpan(span);
            URLSpan span2 = new URLSpanNoUnderline(span.getURL(),context);
            p_Text.setSpan(span2, start, end, 0);
        }

        return p_Text;
    }

    /**
     * The first element is always appended as given. Each later element is skipped when it is made
     * only of spaces, including "", and tabs do not count as spaces. For example, implode(", ",
     * "a", "", "b", "  ") gives "a, b". A null array or no arguments gives "". A null element
     * after the first throws NullPointerException when matches is called on it.
     */
    public static String implode(String delimiter, String... data) {
        StringBuilder result = new StringBuilder();
        if (data != null && data.length > 0) {
            result.append(data[0]);
            for (int i = 1; i < data.length; i++) {
                if (!data[i].matches(" *")) {
                    result.append(delimiter);
                    result.append(data[i]);
                }
            }
        }
        return result.toString();
    }
}
