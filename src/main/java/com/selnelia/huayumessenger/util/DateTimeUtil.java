package com.selnelia.huayumessenger.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times are kept in the database as "yyyy-MM-dd HH:mm:ss" text, which sorts in time order, and on
 * the backend as epoch milliseconds.
 */
public class DateTimeUtil {

    private static final String TAG = DateTimeUtil.class.getSimpleName();

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String getDateTime() {
        return convertTimeToStr(System.currentTimeMillis());
    }

    /**
     * Text that is missing or not in the database format gives 0.
     */
    public static long getDateTimeInMilliSecond(String dateTime) {
        try {
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(dateTime).getTime();
        } catch (ParseException | NullPointerException e) {
            Log.d(TAG, "Invalid date time: " + dateTime, e);
            return 0;
        }
    }

    public static String convertTimeToStr(long timeInMilliSecond) {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date(timeInMilliSecond));
    }
}
