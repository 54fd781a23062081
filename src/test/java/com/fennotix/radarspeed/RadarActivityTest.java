/*
 * Launches the app, lets it run for half a second and checks the starting screen: the fragment
 * type in each of the title, speed and guide containers, the visibility of the speed and guide
 * containers, the clock and GPS texts, the radar background and guide images, and the app label.
 */
package com.fennotix.radarspeed;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.fennotix.alert.GuideFragment;
import com.fennotix.alert.SpeedFragment;
import com.fennotix.alert.TitleFragment;
import com.fennotix.launcher.AppLauncher;
import com.fennotix.launcher.NoExit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi")
public class RadarActivityTest {

    @BeforeClass
    public static void noExit() {
        NoExit.install();
    }

    @Test
    public void startShowsTitleSpeedScreenAndGuideBar() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppLauncher.launch();
        // Gives the startup work 500 ms of run time so the fragments and their first texts are in
        // place before the checks.
        AppLauncher.run(500);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.titleContent) instanceof TitleFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.speedContent) instanceof SpeedFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.guideContent) instanceof GuideFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speedContent).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guideContent).getVisibility());

        // The title clock must read as two digits, a colon and two digits.
        assertTrue(TestState.text(activity, R.id.title_time_txt).matches("\\d\\d:\\d\\d"));
        assertEquals("GPS on, no fix yet", "GPS搜索中", TestState.text(activity, R.id.speed_gps_txt));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guide_weather_img).getVisibility());
        // The radar background must have been set as a bitmap, not left empty or set to another
        // kind of drawable.
        assertTrue(((ImageView) activity.findViewById(R.id.radarBg)).getDrawable() instanceof BitmapDrawable);
        assertNotNull(((ImageView) activity.findViewById(R.id.guide_setting_img)).getDrawable());
        assertEquals(activity.getString(R.string.app_name), activity.getPackageManager()
                .getApplicationLabel(activity.getApplicationInfo()).toString());
    }
}
