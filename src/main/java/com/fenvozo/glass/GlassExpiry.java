package com.fenvozo.glass;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats a YYYY-MM-DD date into the system's date format,
 * with "(N days left)" or "(expired)" suffix.
 */
public class GlassExpiry {
    public static String fmt(Context context, String yyyyMmDd) {
        // Null or empty input gives "", and input that will not parse is returned as is.
        if (yyyyMmDd == null || yyyyMmDd.length() == 0) return "";
        try {
            // The date is parsed at midnight local time, e.g. 2026-05-24 means 00:00 on that day.
            Date expiryDate = new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMmDd);
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            String formattedDate = dateFormat.format(expiryDate);

            // Start of the day after the expiry date
            Date endOfDay = new Date(expiryDate.getTime() + 24L * 60 * 60 * 1000);
            long now = System.currentTimeMillis();
            // Integer division rounds down, so a date ending in under a day counts as expired.
            long days = (endOfDay.getTime() - now) / (24L * 60 * 60 * 1000);

            if (days > 0) {
                return formattedDate + " (" + days + " days left)";
            } else {
                return formattedDate + " (expired)";
            }
        } catch (Throwable t) {
            return yyyyMmDd;
        }
    }
}
