package com.fennotix.util;

import android.icu.util.ChineseCalendar;
import android.icu.util.GregorianCalendar;
import android.icu.util.TimeZone;

/**
 * Chinese lunar date, solar terms and festivals of a Gregorian date, as shown in the title bar.
 * The lunar date comes from the platform's ChineseCalendar; solar terms are found from the sun's
 * apparent ecliptic longitude (Meeus, Astronomical Algorithms, ch. 25, about 0.01 degree, i.e. a
 * quarter of an hour); days are counted in China time (UTC+8).
 * Use: setSolarDate (zero-based month), computeLunarDate, computeLunarDetails, then the getters.
 */
public class LunarCalendar {
    /**
     * Fixed UTC+8 with no daylight saving, so days and terms follow China's civil date.
     */
    private static final TimeZone CHINA_ZONE = TimeZone.getTimeZone("GMT+08:00");

    private static final String[] MONTH_NAMES = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    /** Term k begins when the sun's longitude reaches 15 * k degrees; k = 0 is the March equinox. */
    private static final String[] SOLAR_TERMS = {"春分", "清明", "谷雨", "立夏", "小满", "芒种",
            "夏至", "小暑", "大暑", "立秋", "处暑", "白露", "秋分", "寒露", "霜降", "立冬",
            "小雪", "大雪", "冬至", "小寒", "大寒", "立春", "雨水", "惊蛰"};
    /** Gregorian festivals as month * 100 + day, with their names. */
    private static final int[] SOLAR_FESTIVAL_DATES = {101, 308, 312, 501, 504, 601, 701, 801, 910, 1001};
    /**
     * Same order as SOLAR_FESTIVAL_DATES; index i of each array describes the same festival.
     */
    private static final String[] SOLAR_FESTIVAL_NAMES = {"元旦", "妇女节", "植树节", "劳动节", "青年节",
            "儿童节", "建党节", "建军节", "教师节", "国庆节"};
    /** Lunar festivals as month * 100 + day (non-leap months); 除夕 is found from the next day. */
    private static final int[] LUNAR_FESTIVAL_DATES = {101, 115, 505, 707, 815, 909, 1208};
    private static final String[] LUNAR_FESTIVAL_NAMES = {"春节", "元宵节", "端午节", "七夕", "中秋节",
            "重阳节", "腊八节"};

    private int solarYear;
    private int solarMonth;
    private int solarDay;

    private int lunarMonth;
    private int lunarDay;
    private boolean leapMonth;

    private String lunarMonthText = "";
    private String lunarDayText = "";

    /**
     * @param month zero-based, as java.util.Calendar.MONTH
     */
    public void setSolarDate(int year, int month, int day) {
        this.solarYear = year;
        this.solarMonth = month;
        this.solarDay = day;
    }

    /**
     * Converts the solar date set last into the lunar month (one-based), day and leap flag.
     */
    public void computeLunarDate() {
        ChineseCalendar lunar = toLunar(solarYear, solarMonth, solarDay);
        // ChineseCalendar months are zero-based; adding 1 gives 1..12 for indexing MONTH_NAMES.
        lunarMonth = lunar.get(ChineseCalendar.MONTH) + 1;
        lunarDay = lunar.get(ChineseCalendar.DAY_OF_MONTH);
        // A leap month repeats the number of the month before it.
        leapMonth = lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
    }

    /**
     * Builds the Chinese names of the lunar month and day computed by computeLunarDate.
     */
    public void computeLunarDetails() {
        // Needs computeLunarDate first, so that lunarMonth is 1..12; e.g. leap month 4 gives
        // "闰四月".
        lunarMonthText = (leapMonth ? "闰" : "") + MONTH_NAMES[lunarMonth - 1] + "月";
        lunarDayText = dayName(lunarDay);
    }

    /**
     * The lunar date, e.g. "腊月廿三", "闰四月初一".
     */
    public String getLunarDateText() {
        return lunarMonthText + lunarDayText;
    }

    /**
     * The solar term that begins on the given day (China time), or "" if none does.
     *
     * @param month one-based
     */
    public String getSolarTermText(int year, int month, int day) {
        // 0h China time is 16h UT of the day before, hence minus 8 hours.
        double start = julianDay(year, month, day) - 8.0 / 24.0;
        double from = sunLongitude(start);
        double to = sunLongitude(start + 1.0);
        // Crossing 0° wraps the longitude; adding 360 keeps to above from.
        if (to < from) {
            to += 360.0;
        }
        // A term begins on the day whose span crosses a multiple of 15°; e.g. 14.6 to 15.6 gives
        // index 1, 清明. The sun moves about 1° a day, so at most one boundary is crossed.
        int index = (int) Math.floor(to / 15.0);
        if (index == (int) Math.floor(from / 15.0)) {
            return "";
        }
        // index is 24 only after the wrap at 0°; % 24 maps it back to 春分.
        return SOLAR_TERMS[index % 24];
    }

    /**
     * The Gregorian and lunar festivals of the given day, separated by spaces, or "" if none.
     *
     * @param month one-based
     */
    public String getFestivalText(int year, int month, int day) {
        StringBuilder text = new StringBuilder();
        int solarKey = month * 100 + day;
        for (int i = 0; i < SOLAR_FESTIVAL_DATES.length; i++) {
            if (SOLAR_FESTIVAL_DATES[i] == solarKey) {
                append(text, SOLAR_FESTIVAL_NAMES[i]);
            }
        }

        ChineseCalendar lunar = toLunar(year, month - 1, day);
        // Festivals fall in regular months only; a leap month with the same number is skipped.
        if (lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 0) {
            int lunarKey = (lunar.get(ChineseCalendar.MONTH) + 1) * 100 + lunar.get(ChineseCalendar.DAY_OF_MONTH);
            for (int i = 0; i < LUNAR_FESTIVAL_DATES.length; i++) {
                if (LUNAR_FESTIVAL_DATES[i] == lunarKey) {
                    append(text, LUNAR_FESTIVAL_NAMES[i]);
                }
            }
        }
        // 除夕 is the last day of the year, whether the twelfth month has 29 or 30 days.
        lunar.add(ChineseCalendar.DATE, 1);
        if (lunar.get(ChineseCalendar.MONTH) == 0 && lunar.get(ChineseCalendar.DAY_OF_MONTH) == 1
                && lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 0) {
            append(text, "除夕");
        }
        return text.toString();
    }

    private static void append(StringBuilder text, String name) {
        if (text.length() > 0) {
            text.append(' ');
        }
        text.append(name);
    }

    /**
     * 初一..初十, 十一..十九, 二十, 廿一..廿九, 三十.
     */
    private static String dayName(int day) {
        // Whole tens have their own names; other days join a tens prefix and a digit, e.g. 23 = 廿
        // + 三. Valid for days 1..30.
        if (day == 10) {
            return "初十";
        } else if (day == 20) {
            return "二十";
        } else if (day == 30) {
            return "三十";
        }
        String[] tens = {"初", "十", "廿"};
        return tens[day / 10] + DIGITS[day % 10 - 1];
    }

    /**
     * The Chinese calendar at noon, China time, of a Gregorian date (zero-based month).
     */
    private static ChineseCalendar toLunar(int year, int month, int day) {
        GregorianCalendar solar = new GregorianCalendar(CHINA_ZONE);
        // clear() drops the current milliseconds, so the instant is exactly noon, clear of either
        // midnight.
        solar.clear();
        solar.set(year, month, day, 12, 0, 0);
        ChineseCalendar lunar = new ChineseCalendar(CHINA_ZONE);
        lunar.setTimeInMillis(solar.getTimeInMillis());
        return lunar;
    }

    /**
     * Julian day of 0h UT of a Gregorian date (one-based month), Meeus ch. 7.
     */
    private static double julianDay(int year, int month, int day) {
        // January and February count as months 13 and 14 of the previous year.
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        int a = year / 100;
        int b = 2 - a + a / 4;
        // e.g. 2000-01-01: year 1999, month 13, a = 19, b = -13, giving 2451544.5.
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    /**
     * Apparent ecliptic longitude of the sun in degrees [0, 360) at a Julian day (UT).
     */
    private static double sunLongitude(double jd) {
        // Terrestrial time runs about 69 s ahead of UT in this era.
        double t = (jd + 69.0 / 86400.0 - 2451545.0) / 36525.0;
        double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
        double m = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
        // The equation of the centre turns the mean longitude into the true one.
        double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m)
                + (0.019993 - 0.000101 * t) * Math.sin(2 * m)
                + 0.000289 * Math.sin(3 * m);
        double omega = Math.toRadians(125.04 - 1934.136 * t);
        // Subtracts aberration and nutation (omega is the Moon's node) to give the apparent
        // longitude.
        double lambda = l0 + c - 0.00569 - 0.00478 * Math.sin(omega);
        // Java's % keeps the sign of the dividend, so negative results are moved up into [0, 360).
        lambda %= 360.0;
        return lambda < 0 ? lambda + 360.0 : lambda;
    }
}
