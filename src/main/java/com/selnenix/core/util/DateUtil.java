/*
 * Formats instants as "yyyy-MM-dd HH:mm:ss" text and compares "yyyy-MM-dd" strings with today or
 * with each other, in the zone named by the caller's ID. Each method that formats or parses builds
 * its own SimpleDateFormat, so no formatter is shared between threads. TimeZone.getTimeZone falls
 * back to GMT for an unknown ID, so a misspelt zone yields GMT results without an error.
 */
package com.selnenix.core.util;

import com.selnenix.core.model.DateOpeningTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class DateUtil
{

	private DateUtil()
	{
	}
	
	//validate mm/dd
	public static boolean validateMMSlashDDFormat(String value) {

		// A null value throws NullPointerException here. The length test does not fix where the
		// slash sits, so "1/123" gets through it and is rejected only by the day range check.
		if(value.length()!=5){
			return false;
		}
	    int month = 0;
	    try {
	        String value2 = value.split("/")[0];
	        month = Integer.parseInt(value2);
	    } catch (NumberFormatException e) {
	        e.printStackTrace();
	        return false;
	    }

	    // Month check accepts 1 to 12, and a leading sign such as "+1/01" also
	    // parses.
	    if ((month >= 1) && (month <= 12 ))

	    {
	        int day = 0;
	        try {
	            // The day part must be numeric and in the range 1 to 31, so
	            // "02/99" returns false.
	            String value3 = value.split("/")[1];
	            day = Integer.parseInt(value3);
	        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
	            e.printStackTrace();
	            return false;
	        }
	        // The day range ignores the month, so "02/31" and "04/31" return true.
	        return (day >= 1) && (day <= 31);

	    }

	    return false;
	}

	
	
	public static String getCurrentDate(String timeZoneId)
	{
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(timeZone);
		return dateFormat.format(new Date());
	}
	
	public static String getDate(Date myDate,String timeZoneId) throws ParseException
	{
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(timeZone);
		return dateFormat.format(myDate);
	}
	
	public static Date getENGBDateToDate(Date myDate,String timeZoneId) throws ParseException
	{
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(timeZone);
		// Formatting and then parsing with the same pattern and zone returns the same instant cut
		// to whole seconds. A time ending in .750 seconds comes back ending in .000.
		return dateFormat.parse(dateFormat.format(myDate));
	}
	
	
	public static boolean isENGBSameDateAsToday(String dateOpeningDateFormat,String timeZoneId) throws ParseException
	{
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(timeZone);
		Calendar current = new GregorianCalendar(timeZone);
		current.setTime(new Date());
		
		Calendar myDate = new GregorianCalendar(timeZone);
		// The parse yields midnight of that day in the zone. The pattern is lenient by default, so
		// an out-of-range month or day rolls into a later date instead of throwing.
		myDate.setTime(dateFormat.parse(dateOpeningDateFormat));
		return isSameDayMonthYear(current,myDate);
		
	}
	
	public static boolean isSameDayMonthYear(String specificDate, int value,String timeZoneId) throws ParseException {// value = number of days added to today before comparing
		
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
		
		Calendar today = Calendar.getInstance(timeZone);
		// Calendar is lenient, so a day past the month end rolls forward. Day 30 plus value 3 in a
		// 30-day month becomes the 3rd of the next month, and a negative value moves back.
		today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH) + value);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(timeZone);
		Calendar myDate = new GregorianCalendar(timeZone);
		myDate.setTime(dateFormat.parse(specificDate));
		
        
		return ((today.get(Calendar.DAY_OF_MONTH) == myDate.get(Calendar.DAY_OF_MONTH))
				&& (today.get(Calendar.MONTH) == myDate.get(Calendar.MONTH))
						&& (today.get(Calendar.YEAR) == myDate
								.get(Calendar.YEAR)));
				
	}

	public static boolean isNextDayDateOpeningTime(DateOpeningTime currentDateOpeningTime,DateOpeningTime previousDateOpeningTime,String timeZoneId) throws ParseException{
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(timeZone);
		
		Calendar day1ScheduleTime = new GregorianCalendar(timeZone);
		day1ScheduleTime.setTime(dateFormat.parse(currentDateOpeningTime.getSpecificDate()));
		// One day is added to the current entry's date, so the result is true when the previous
		// entry's date is the day after it. For the 31st of a 31-day month, the target becomes the
		// 1st of the next month.
		day1ScheduleTime.set(day1ScheduleTime.get(Calendar.YEAR), day1ScheduleTime.get(Calendar.MONTH),
				day1ScheduleTime.get(Calendar.DAY_OF_MONTH) + 1);//Adding 1 day
		
		Calendar day2ScheduleTime = new GregorianCalendar(timeZone);
		day2ScheduleTime.setTime(dateFormat.parse(previousDateOpeningTime.getSpecificDate()));
		
		return ((day1ScheduleTime.get(Calendar.DAY_OF_MONTH) == day2ScheduleTime.get(Calendar.DAY_OF_MONTH))
				&& (day1ScheduleTime.get(Calendar.MONTH) == day2ScheduleTime.get(Calendar.MONTH))
						&& (day1ScheduleTime.get(Calendar.YEAR) == day2ScheduleTime
								.get(Calendar.YEAR)));
				
	}
	
	public static boolean isSameDayMonthYear(Calendar firsttDay, Calendar secondDay) {
		
		return ((firsttDay.get(Calendar.DAY_OF_MONTH) == secondDay.get(Calendar.DAY_OF_MONTH))
				&& (firsttDay.get(Calendar.MONTH) == secondDay.get(Calendar.MONTH))
						&& (firsttDay.get(Calendar.YEAR) == secondDay
								.get(Calendar.YEAR)));
	}
}
