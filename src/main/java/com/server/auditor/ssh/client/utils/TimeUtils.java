/*
 * Converts between timestamp strings and epoch milliseconds, mostly in UTC, and turns stored
 * subscription data into whole days or hours remaining. The two subscription methods read an
 * expiry string and an optional server time from shared preferences and parse both with
 * parseIsoUtcMillis. When no server time is stored they measure against the device clock instead.
 * Each helper builds a new SimpleDateFormat per call, so no formatter instance is shared between
 * callers.
 */
package com.server.auditor.ssh.client.utils;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.crashlytics.android.Crashlytics;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.synchronization.SyncConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtils
{

	/**
	 * Uses one-day resolution; when the platform renders the span as "0 days ago", the app's
	 * localized "today" string is returned instead, and any other value passes through unchanged.
	 */
	public static CharSequence formatRelativeTime(long time)
	{
		CharSequence value = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS);
		return value.equals("0 days ago") ? TermiusApplication.getAppContext().getString(R.string.relative_day_today) : value;
	}

	/**
	 * Returns -1 when the expiry is missing or unparseable (an empty string makes the parser
	 * throw, which is logged) or when the expiry is not after the reference time.
	 */
	public static long getSubscriptionDaysLeft()
	{
		long hoursLeft = -1;
		SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
		String subscriptionValidToDate = preferences.getString("SA_SUB_VALID", "");
		String serverTime = preferences.getString("SA_SERV_TIME", "");
		try
		{
			long diff;
			if (TextUtils.isEmpty(serverTime))
			{
				//server time not available, calculate time difference based on what we have
				diff = parseIsoUtcMillis(subscriptionValidToDate) - System.currentTimeMillis();
			}
			else
			{
				//server time available, let's base time diff on that
				diff = parseIsoUtcMillis(subscriptionValidToDate) - parseIsoUtcMillis(serverTime);
			}
			if (diff > 0)
			{
				// Integer division truncates, then 1 is added: 36 hours gives 1 + 1 = 2, and 1
				// hour gives 0 + 1 = 1, so any positive remainder counts as at least one day.
				hoursLeft = (diff / 1000 / 60 / 60 / 24) + 1;
			}
		}
		catch (ParseException e)
		{
			Crashlytics.logException(e);
		}
		return hoursLeft;
	}

	/**
	 * Same inputs and -1 cases as getSubscriptionDaysLeft, but the result is truncated whole hours
	 * with nothing added: 90 minutes gives 1, 59 minutes gives 0.
	 */
	public static long getSubscriptionHoursLeft()
	{
		long hoursLeft = -1;
		SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
		String subscriptionValidToDate = preferences.getString("SA_SUB_VALID", "");
		String serverTime = preferences.getString("SA_SERV_TIME", "");
		try
		{
			long diff;
			if (TextUtils.isEmpty(serverTime))
			{
				//server time not available, calculate time difference based on what we have
				diff = parseIsoUtcMillis(subscriptionValidToDate) - System.currentTimeMillis();
			}
			else
			{
				//server time available, let's base time diff on that
				diff = parseIsoUtcMillis(subscriptionValidToDate) - parseIsoUtcMillis(serverTime);
			}
			if (diff > 0)
			{
				hoursLeft = diff / 1000 / 60 / 60;
			}
		}
		catch (ParseException e)
		{
			Crashlytics.logException(e);
		}
		return hoursLeft;
	}

	public static long millisToDays(long difference)
	{
		// Truncates toward zero, so 36 hours of milliseconds gives 1 and -36 hours gives -1.
		return ((difference / 1000) / 60) / 60 / 24;
	}

	public static String formatSyncTime(String datestamp)
	{
		try {
			// On a successful parse the input string is returned unchanged unless the date falls
			// on the current day of the year, in which case the "today" format replaces it; a
			// parse failure returns an empty string.
			Date date = SyncConstants.LastSyncTime.sLastSyncFormat.parse(datestamp);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			if(cal.get(Calendar.DAY_OF_YEAR) == currentCalendar().get(Calendar.DAY_OF_YEAR)){
				datestamp = SyncConstants.LastSyncTime.sLastSyncFomratToday.format(date);
			}
		} catch (ParseException e) {
			datestamp = "";
			ThrowableExtension.printStackTrace(e);
		}
		return datestamp;
	}

	@Nullable
	public static String formatTimestamp(Date date)
	{
		final String pattern = "yyyy-MM-dd HH:mm:ss";
		return createUtcFormat(pattern).format(date);
	}

	public static Date parseTimestamp(String dateStr)
	{
		Date date;
		String pattern = "yyyy-MM-dd HH:mm:ss";
		try
		{
			// A failed parse yields the current time rather than null, so callers cannot tell bad
			// input from a timestamp of now.
			date = createUtcFormat(pattern).parse(dateStr);
		}
		catch (ParseException e)
		{
			date = new Date();
		}

		return date;
	}

    public static long parseUtcMillis(String dateStr) {
        long date = 0;
        if (dateStr != null) {
            final String pattern = "yyyy-MM-dd HH:mm:ss";
            // Every "T" becomes a space so an ISO value such as "2020-01-02T03:04:05" matches the
            // space-separated pattern; the position-based parse does not throw, and text after the
            // seconds is ignored.
            dateStr = dateStr.replaceAll("T", " ");
            ParsePosition pos = new ParsePosition(0);
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date ret = formatter.parse(dateStr, pos);
            // A string that does not match yields a null date here, so 0 is returned.
            if (ret != null) {
                date = ret.getTime();
            }
        }
        return date;
    }

    private static Calendar currentCalendar(){
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		return cal;
	}

	@Nullable
	public static String reformatIsoTimestamp(String isoTimestamp)
	{
		String result = null;
		if (!TextUtils.isEmpty(isoTimestamp))
		{
			// Both patterns are applied in UTC, so only the separator changes:
			// "2020-01-02T03:04:05" becomes "2020-01-02 03:04:05"; empty input or a parse failure
			// gives null.
			final String isoPattern = "yyyy-MM-dd'T'HH:mm:ss";
			SimpleDateFormat format = createUtcFormat(isoPattern);
			try
			{
				Date parsedDate = format.parse(isoTimestamp);
				result = formatTimestamp(parsedDate);
			}
			catch (ParseException e)
			{
				ThrowableExtension.printStackTrace(e);
			}
		}
		return result;
	}

	@NonNull
	public static SimpleDateFormat createUtcFormat(String pattern)
	{
		// The default locale affects how digits and text fields are rendered, while the zone is
		// fixed to UTC.
		Locale locale = Locale.getDefault();
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	@SuppressLint("SimpleDateFormat")
	public static long parseIsoUtcMillis(String isoTimestamp) throws ParseException
	{
		// The pattern has no zone field, so the text is always read as UTC; empty or non-matching
		// input throws ParseException to the caller.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date parsedDate = dateFormat.parse(isoTimestamp);
		return parsedDate.getTime();
	}

}
