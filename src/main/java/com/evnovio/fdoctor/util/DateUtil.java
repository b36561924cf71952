/*
 * Formats and parses times for display. It builds relative "ago" strings from a millisecond
 * interval and "MM-dd HH:mm" labels in which today's date becomes a "今天" prefix. It also converts
 * between strings, Dates and epoch milliseconds with fixed patterns. The seconds-string getDate
 * feeds the millisecond version, and both it and the Date version pass their month-day part to
 * isToday. Every pattern uses the default locale and time zone.
 */
package com.evnovio.fdoctor.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtil {

    /**
     * Only getDate(Long) uses this formatter; the other methods create their own per call.
     */
    private static SimpleDateFormat dateFormater = new SimpleDateFormat("MM-dd HH:mm");

    private DateUtil() {

    }

    /**
     * 格式化时间间隔
     *
     * @param timeInterval
     * @return
     */
    public static String formatTimeInterval(Long timeInterval) {
        // Each unit is the total minus the larger units already taken. For example, 90061000 ms
        // gives day 1, hour 25-24=1, min 1501-1440-60=1 and sec 1, and only the largest nonzero
        // unit is shown, so the result is "1天前". Intervals under one second, or negative ones,
        // give an empty string with no "前". A null argument throws on unboxing.
        StringBuilder sb = new StringBuilder();

        long day = timeInterval / (24 * 60 * 60 * 1000);

        long hour = (timeInterval / (60 * 60 * 1000) - day * 24);
        long min = ((timeInterval / (60 * 1000)) - day * 24 * 60 - hour * 60);
        long sec = (timeInterval / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);


        if (day > 0) {
            sb.append(day + "天");
        } else if (hour > 0) {
            sb.append(hour + "小时");
        } else if (min > 0) {
            sb.append(min + "分钟");
        } else if (sec > 0) {
            sb.append(sec + "秒");
        }

        if (sb.toString().trim().length() > 0) {
            sb.append("前");
        }
        return sb.toString();
    }

    /**
     * @details 按照MM-dd HH:mm格式化，参数为秒级时间戳
     * @param time
     * @return
     */
    public static String getDate(String time) {
		// Input is whole seconds, so "1500000000" becomes 1500000000000 ms. Non-numeric text
		// throws NumberFormatException.
		long seconds = Long.valueOf(time);
		return getDate(seconds * 1000L);
    }
    
    /**
     * @details 按照MM-dd HH:mm格式化
     * @param lTime
     * @return
     */
    public static String getDate(Long lTime) {
        String format = dateFormater.format(lTime);
        // The pattern has exactly one space, so the split always yields a date part and a time
        // part.
        String[] strArr = format.split(" ");
        String MMdd = strArr[0];
        String HHmm = strArr[1];

        if (isToday(MMdd)) {
            format = "今天 " + HHmm;
        }
        return format;
    }
    
    @Deprecated
    public static String getDate(Date lTime) {
        // Builds the label by hand. Calendar.MONTH is zero-based, hence the +1. Month, day and
        // hour are not zero-padded, so the result looks like "3-5 9:07".
        Calendar c = Calendar.getInstance();
		c.setTime(lTime);
		
		String year = String.valueOf(c.get(Calendar.YEAR));
		String month = String.valueOf(c.get(Calendar.MONTH) + 1);
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));

		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		int minuteTemp = c.get(Calendar.MINUTE);
		String minute;
		// Only minutes are padded to two digits. isToday parses the numbers, so the unpadded month
		// and day still match.
		if (minuteTemp > 9) {
			minute = String.valueOf(minuteTemp);
		} else {
			minute = "0" + minuteTemp;
		}

        String MMdd = month + "-" + day;
        String HHmm = hour + ":" + minute;
        String format = MMdd + " " + HHmm;

        if (isToday(MMdd)) {
            // This prefix has two spaces, while getDate(Long) uses one.
            format = "今天  " + HHmm;
        }
        return format;
    }
    
    /**
     * @details 该日期是否是今天
     * @param MMdd
     * @return
     */
    private static boolean isToday(String MMdd) {
        // 获取当前时间
        Calendar c = Calendar.getInstance();
        // Compares the month and day as numbers in the default time zone, so "03-05" and "3-5"
        // both match. The year is ignored.
        String[] md = MMdd.split("-");
        return Integer.parseInt(md[0]) == c.get(Calendar.MONTH) + 1
                && Integer.parseInt(md[1]) == c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 将字符串转换为时间戳
     *
     * @param user_time
     * @return
     */
    public static long dayConvertToTimeMillisUtil(String user_time) {
        // Returns 0 when the text does not match "yyyy-MM-dd HH:mm:ss"; the error is only printed.
        // Text after a successful match is ignored.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d;
        long lon = 0;
        try {
            d = sdf.parse(user_time);
            lon = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return lon;
    }

    /**
     * 将时间戳转换为日期YYYY-MM-dd
     *
     * @param currentTimeMillis
     * @return
     */
    public static String dayConvertUtilYear(long currentTimeMillis) {
        // Formats in the default time zone, so the same millis can give different days on devices
        // in different zones.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(currentTimeMillis));
    }

    /**
     * 将时间戳转换为日期HH:mm
     *
     * @param currentTimeMillis
     * @return
     */
    public static String dayConvertUtilDay(long currentTimeMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(new Date(currentTimeMillis));
    }
    
    /**
     * 将字符串日期转换为Date
     * @param dateStr
     * @return
     */
    public static Date stringToDate(String dateStr){ 
    	// The ParsePosition form returns null on a mismatch instead of throwing. There are no
    	// seconds in the pattern, so parsed dates land on whole minutes.
    	ParsePosition pos = new ParsePosition(0); 
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
    	return format.parse(dateStr,pos); 
    	} 

}
