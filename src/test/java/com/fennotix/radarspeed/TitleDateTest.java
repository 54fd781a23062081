/*
 * Checks that the title bar's clock, Gregorian date with weekday, and lunar date with its solar
 * term or festival all come from the time of a GPS location rather than the device clock. The
 * first test drives the whole path: the launched activity's location manager gets a simulated
 * location, and TestState.skipTitleWait interrupts the title fragment's sleeping threads so the
 * texts get published. The second test bypasses the location manager and hands LocationInfo values
 * straight to a fresh TitleFragment for each listed day.
 */
package com.fennotix.radarspeed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.fennotix.alert.TitleFragment;
import com.fennotix.launcher.AppLauncher;
import com.fennotix.service.SerialService;
import com.fennotix.launcher.NoExit;
import com.fennotix.model.LocationInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The title bar's clock, Gregorian date and lunar date, from the time of a GPS fix. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi")
public class TitleDateTest {

    @BeforeClass
    public static void noExit() {
        // NoExit makes a System.exit from app code throw SecurityException, so app code cannot end
        // the test JVM.
        NoExit.install();
    }

    /** A GPS fix taken at the local time given. */
    private static Location fixAt(int year, int month, int day, int hour, int minute) {
        // Calendar.getInstance uses the default time zone, so the time is local, which is why the
        // title is expected to show the given hour and minute unchanged.
        Calendar time = Calendar.getInstance();
        // clear() zeroes every field first, so seconds and milliseconds are 0 and the time is
        // exactly the given minute.
        time.clear();
        // Calendar months are 0-based, so month 2 is passed as 1, February.
        time.set(year, month - 1, day, hour, minute);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Every location built here has the same position; only its time differs between calls.
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(time.getTimeInMillis());
        return fix;
    }

    @Test
    public void titleShowsTheGpsTimeAndItsGregorianAndLunarDate() throws Exception {
        // Makes SerialService available to bind before launch, so the activity gets an instance
        // when it binds, as RadarPort also does.
        AppLauncher.bindable(SerialService.class);
        FragmentActivity activity = (FragmentActivity) AppLauncher.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // location starts after 10 s
        // Releases the title sleeps started at launch, so the location below is not left waiting
        // behind them.
        TestState.skipTitleWait();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fixAt(2024, 2, 10, 8, 5));
        // Runs again after the location so any title thread still sleeping is interrupted and the
        // texts are published before they are read.
        TestState.skipTitleWait();

        assertEquals("08:05", TestState.text(activity, R.id.title_time_txt));
        assertEquals("2024-2-10 星期六", TestState.text(activity, R.id.title_gregorian_txt));
        assertEquals("正月初一\n春节", TestState.text(activity, R.id.title_lunar_txt));
    }

    @Test
    public void lunarDateSolarTermsAndFestivalsOfKnownDays() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppLauncher.launch();
        String[][] days = {
                {"2024-2-9", "腊月三十\n除夕", "星期五"},
                {"2025-1-28", "腊月廿九\n除夕", "星期二"},
                {"2023-3-22", "闰二月初一\n", "星期三"},
                {"2024-2-4", "腊月廿五\n立春", "星期天"},
                {"2025-4-4", "三月初七\n清明", "星期五"},
                {"2024-12-21", "冬月廿一\n冬至", "星期六"},
                {"2025-10-6", "八月十五\n中秋节", "星期一"},
                {"2025-10-1", "八月初十\n国庆节", "星期三"},
        };
        for (String[] day : days) {
            // A title takes the date of its first GPS fix only, so each day gets a new one.
            TitleFragment title = new TitleFragment();
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.titleContent, title).commit();
            // Runs the commit now, so the fragment's views exist before onGpsInfo writes to them.
            activity.getSupportFragmentManager().executePendingTransactions();
            String[] ymd = day[0].split("-");
            LocationInfo fix = new LocationInfo();
            fix.updateFromGps(fixAt(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]), 12, 0));
            title.onGpsInfo(fix);
            TestState.skipTitleWait();
            // The day is the assertion message, so a failing row names itself.
            assertEquals(day[0], day[1], TestState.text(activity, R.id.title_lunar_txt));
            assertEquals(day[0] + " " + day[2], TestState.text(activity, R.id.title_gregorian_txt));
        }
    }
}
