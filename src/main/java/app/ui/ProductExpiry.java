/*
 * Decides whether purchased plans are still running and formats their end dates. Each plan code is
 * also the SharedPreferences key for a stored start time in milliseconds. A plan ends at that
 * start plus a fixed length chosen per code. formatExpiry and isExpired apply the same
 * code-to-length table to a time passed in. The is…Valid methods read the stored times themselves
 * and take the latest end among the plans they cover.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.R;

public class ProductExpiry {
    /**
     * Plan codes, which the is…Valid methods also use as preference keys.
     */
    private static String adbPlan100 = "adb.100";
    private static String adbPlan180 = "adb.180";
    private static String ntbcpPlan180 = "ntbcp.180";
    private static String webcalPlan30 = "webcal.30";
    private static String webcalPlan100 = "webcal.100";
    private static String webcalPlan180 = "webcal.180";
    private static String webcalPlan360 = "webcal.360";

    /**
     * Returns an empty string for a null or empty code, or for an end that has already passed. An
     * unrecognised code adds nothing, so the raw expires value is formatted.
     */
    public static String formatExpiry(Context context, String code, long expires) {
        if (code == null || code.isEmpty()) {
            return "";
        }
        if (code.equals(ntbcpPlan180)) {
            expires += 15811200000L;
        } else if (code.equals(adbPlan100)) {
            expires += 8640000000L;
        } else if (code.equals(adbPlan180)) {
            expires += 15811200000L;
        } else if (code.equals(webcalPlan30)) {
            expires += 2764800000L;
        } else if (code.equals(webcalPlan100)) {
            expires += 8640000000L;
        } else if (code.equals(webcalPlan180)) {
            expires += 15811200000L;
        } else if (code.equals(webcalPlan360)) {
            expires += 31622400000L;
        }
        if (expires < System.currentTimeMillis()) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(expires);
        return DateFormatUtil.formatDate(context, calendar);
    }

    public static String getAdbPlan100() {
        return adbPlan100;
    }

    public static String getNtbcpPlan180() {
        return ntbcpPlan180;
    }

    public static String getAdbPlan180() {
        return adbPlan180;
    }

    public static String getWebcalPlan100() {
        return webcalPlan100;
    }

    public static String getWebcalPlan180() {
        return webcalPlan180;
    }

    public static boolean isAdb180Valid(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), 0);
        // Reads the rc_start value that PromoRemoteConfig saves from remote config, with a default
        // of 0.
        long flag_original_release = settings.getLong(context.getString(R.string.rc_start), 0);
        long until = 0;
        // until starts at 0, so it becomes the stored adb.180 time plus 15811200000. A missing key
        // gives 0, and so an end 15811200000 ms after the epoch. That is long past, so the plan
        // counts as expired.
        until = until > (15811200000L + settings.getLong(adbPlan180, 0)) ? until : (15811200000L + settings.getLong(adbPlan180, 0));
        until = until > (15811200000L + settings.getLong(adbPlan180, 0)) ? until : (15811200000L + settings.getLong(adbPlan180, 0));
        // valid if not expired
        if (until < System.currentTimeMillis()) {
            // Once expired, the result falls back to rc_start: it is true only when that value is
            // 0 or below, which includes the case where it was never saved.
            return flag_original_release < 1;
        }
        return true;
    }

    public static boolean isAdb100Valid(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), 0);
        long until = 0;
        // The 100 plan also counts as valid while an adb.180 purchase is running, because the
        // later of the two ends wins.
        until = until > (8726400000L + settings.getLong(adbPlan100, 0)) ? until : (8726400000L + settings.getLong(adbPlan100, 0));
        until = until > (15811200000L + settings.getLong(adbPlan180, 0)) ? until : (15811200000L + settings.getLong(adbPlan180, 0));
        // valid if not expired
        return until >= System.currentTimeMillis();
    }

    public static boolean isNtbcpValid(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), 0);
        long until = 0;
        until = until > (15811200000L + settings.getLong(ntbcpPlan180, 0)) ? until : (15811200000L + settings.getLong(ntbcpPlan180, 0));
        // valid if not expired
        return until >= System.currentTimeMillis();
    }

    public static boolean isWebcalValid(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), 0);
        long until = 0;
        // Takes the latest end across all four webcal plan keys, so any one plan still running
        // makes the result true.
        until = until > (2764800000L + settings.getLong(webcalPlan30, 0)) ? until : (2764800000L + settings.getLong(webcalPlan30, 0));
        until = until > (8640000000L + settings.getLong(webcalPlan100, 0)) ? until : (8640000000L + settings.getLong(webcalPlan100, 0));
        until = until > (15811200000L + settings.getLong(webcalPlan180, 0)) ? until : (15811200000L + settings.getLong(webcalPlan180, 0));
        until = until > (31622400000L + settings.getLong(webcalPlan360, 0)) ? until : (31622400000L + settings.getLong(webcalPlan360, 0));

        // invalid only if expired
        return until >= System.currentTimeMillis();
    }

    /**
     * Uses the same code-to-length table as formatExpiry. Null or empty codes count as expired,
     * and unknown codes are compared with no length added.
     */
    public boolean isExpired(String code, long expires) {
        if (code == null || code.isEmpty()) {
            return true;
        }
        if (code.equals(ntbcpPlan180)) {
            expires += 15811200000L;
        } else if (code.equals(adbPlan100)) {
            expires += 8640000000L;
        } else if (code.equals(adbPlan180)) {
            expires += 15811200000L;
        } else if (code.equals(webcalPlan30)) {
            expires += 2764800000L;
        } else if (code.equals(webcalPlan100)) {
            expires += 8640000000L;
        } else if (code.equals(webcalPlan180)) {
            expires += 15811200000L;
        } else if (code.equals(webcalPlan360)) {
            expires += 31622400000L;
        }
        return expires < System.currentTimeMillis();
    }

    /**
     * Returns a new raw-typed list of five plan codes in this fixed order. webcal.30 and
     * webcal.360 are not among them.
     */
    public List getAllPlans() {
        List<String> plans = new ArrayList<String>();
        plans.add(getAdbPlan100());
        plans.add(getAdbPlan180());
        plans.add(getWebcalPlan100());
        plans.add(getWebcalPlan180());
        plans.add(getNtbcpPlan180());

        return plans;
    }
}
