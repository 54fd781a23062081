/*
 * Tests the alert rules without a running activity: distance and bounding-box maths, the
 * traffic-facility code tables, the alarm range by speed and facility type, the heading cone,
 * bearing and lock angle, alert text built through private methods reached by reflection, and the
 * road database query after the asset is extracted. An AlertFragment is used as a plain object for
 * its calculations, and the database singleton is cleared around every test.
 */
package com.fennotix.alert;

import com.fennotix.db.DatabaseExtractor;
import com.fennotix.db.RoadInfoDatabase;
import com.fennotix.launcher.NoExit;
import com.fennotix.model.LocationInfo;
import com.fennotix.trafficfacility.TrafficFacilityMap;
import com.fennotix.util.GeoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the speed-camera alerts rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi")
public class AlertRulesTest {

    /**
     * Created directly and never attached to an activity; only its calculation methods are called.
     */
    private final AlertFragment alerts = new AlertFragment();

    @BeforeClass
    public static void noExit() {
        NoExit.install();
    }

    @Before
    @After
    public void resetDatabase() {
        // Clearing the singleton before and after every test makes each test open its own database
        // instance instead of reusing one left by an earlier test.
        ReflectionHelpers.setStaticField(RoadInfoDatabase.class, "instance", null);
    }

    /** A road point as the database gives it. */
    private static LocationInfo point(double lat, double lng, float bearing, int type, int limit, int distance) {
        // Coordinates, type and limit go through String.valueOf because the point holds them as
        // strings, as a database row supplies them.
        LocationInfo p = new LocationInfo();
        p.setLatitude(String.valueOf(lat));
        p.setLongitude(String.valueOf(lng));
        p.setBearing(bearing);
        p.setWarnType(String.valueOf(type));
        p.setSpeedLimit(String.valueOf(limit));
        p.setDistance(distance);
        return p;
    }

    private static LocationInfo car(float bearing) {
        // The car sits at a fixed point with type, limit and distance 0, so only its bearing
        // varies between calls.
        return point(39.9, 116.41, bearing, 0, 0, 0);
    }

    @Test
    public void geoUtils() {
        // 0.001° of latitude is about 111.3 m; the same step in longitude at latitude 39.9 scales
        // by cos 39.9° ≈ 0.767, giving 85.4 m.
        assertEquals(111.3, GeoUtils.distanceMeters(39.9, 116.41, 39.901, 116.41), 0.1);
        assertEquals(85.4, GeoUtils.distanceMeters(39.9, 116.41, 39.9, 116.411), 0.1);
        // Across the 180° meridian the points are 0.0002° apart, 22.3 m, so the longitude
        // difference must wrap rather than span 359.9998°.
        assertEquals(22.3, GeoUtils.distanceMeters(0, 179.9999, 0, -179.9999), 0.1);

        // A 1113 m radius is 0.01° of latitude either side; the longitude half-width 0.01304 is
        // 0.01 / cos 39.9°. The box is ordered min lat, min lng, max lat, max lng.
        double[] box = GeoUtils.boundingBox(39.9, 116.41, 1113);
        assertEquals(39.89, box[0], 1e-4);
        assertEquals(39.91, box[2], 1e-4);
        assertEquals(116.41 - 0.01304, box[1], 1e-4);
        assertEquals(116.41 + 0.01304, box[3], 1e-4);

        // The range is heading minus and plus the half-width, taken modulo 360: 10 ± 30 gives 340
        // and 40, and 350 ± 35 gives 315 and 25, wrapping past north.
        assertArrayEquals(new int[] {340, 40}, GeoUtils.headingRange(10, 30));
        assertArrayEquals(new int[] {145, 215}, GeoUtils.headingRange(180, 35));
        assertArrayEquals(new int[] {315, 25}, GeoUtils.headingRange(350, 35));
    }

    @Test
    public void trafficFacilityLookups() {
        TrafficFacilityMap map = TrafficFacilityMap.getInstance();
        // findTypeIndex and getTypeCode map between facility codes and indexes in both directions
        // (index 7 and code 50); code 3 and index 19 have no entry and give null.
        assertEquals(Integer.valueOf(1), map.findTypeIndex(Integer.valueOf(2)));
        assertEquals(Integer.valueOf(8), map.findTypeIndex(Integer.valueOf(51)));
        assertEquals(Integer.valueOf(18), map.findTypeIndex(Integer.valueOf(71)));
        assertNull(map.findTypeIndex(Integer.valueOf(3)));
        assertEquals(Integer.valueOf(50), map.getTypeCode(7));
        assertNull(map.getTypeCode(19));

        // 60 and 120 have keys 3 and 9; 65 is not in the table, and -2 is found only in the
        // extended table, under key 11.
        assertEquals(Integer.valueOf(3), map.findSpeedLimitKey(60));
        assertEquals(Integer.valueOf(9), map.findSpeedLimitKey(120));
        assertNull(map.findSpeedLimitKey(65));
        assertNull(map.findSpeedLimitKey(-2));
        assertEquals(Integer.valueOf(11), map.findExtendedSpeedLimitKey(-2));
        assertEquals(Integer.valueOf(-1), map.getSpeedLimit(10));
        assertEquals(Integer.valueOf(70), map.getExtendedSpeedLimit(4));
    }

    @Test
    public void alarmDistanceGrowsWithSpeedExceptSafetyPointsAndRedLights() {
        // camera dead ahead: {speed, type, limit, distance, alarm}
        int[][] cases = {
                {62, 2, 60, 299, 1}, {62, 2, 60, 300, 0}, {69, 2, 80, 320, 0}, {70, 2, 80, 499, 1},
                {90, 2, 80, 500, 0}, {91, 2, 80, 799, 1}, {91, 2, 80, 800, 0},
                {120, 51, 0, 299, 1}, {120, 51, 0, 320, 0}, {120, 1, 60, 299, 1}, {120, 1, 60, 320, 0},
        };
        // At 62 km/h a fixed camera (type 2) alarms below 300 m; 69 km/h at 320 m stays silent, so
        // the 500 m range starts at 70 km/h, and 90 km/h at 500 m stays silent, so the 800 m range
        // starts above 90. Types 51 and 1 keep 300 m even at 120 km/h.
        for (int[] c : cases) {
            // A bearing to the camera of 0 with a car bearing of 0 puts the camera dead ahead, so
            // only speed, type and distance decide.
            assertEquals(Arrays.toString(c), c[4] == 1,
                    alerts.isInAlarmRange(c[0], 0, point(39.91, 116.41, 0, c[1], c[2], c[3]), car(0)));
        }
    }

    @Test
    public void alarmConeNarrowsWithDistanceAndWrapsPastNorth() {
        // {car bearing, bearing to the camera, distance, alarm}: cone 25° up to 200 m, 16° to 300, 13, 11, 9, then 7°
        int[][] cases = {
                {0, 25, 150, 1}, {0, 26, 150, 0}, {0, 16, 250, 1}, {0, 17, 250, 0},
                {0, 13, 350, 1}, {0, 14, 350, 0}, {0, 11, 450, 1}, {0, 12, 450, 0},
                {0, 9, 600, 1}, {0, 10, 600, 0}, {0, 7, 750, 1}, {0, 8, 750, 0},
                {0, 340, 150, 1}, {350, 10, 150, 1}, {350, 20, 150, 0}, {10, 345, 150, 1},
                {180, 195, 250, 1}, {180, 160, 250, 0},
        };
        // Speed 100 keeps the range at 800 m, so distance decides only the cone width. Wrap cases:
        // car 350 with camera at 10 is 20° off and alarms, at 20 it is 30° off and does not, and
        // car 10 with camera at 345 is 25° off and alarms.
        for (int[] c : cases) {
            assertEquals(Arrays.toString(c), c[3] == 1,
                    alerts.isInAlarmRange(100, c[1], point(39.91, 116.41, 0, 2, 60, c[2]), car(c[0])));
        }
    }

    @Test
    public void bearingAndLockAngle() {
        // Bearings come back as whole degrees: due north 0, east 90, south 180 and west 270.
        assertEquals(0, alerts.calculateBearing(car(0), point(39.91, 116.41, 0, 2, 60, 0)));
        assertEquals(90, alerts.calculateBearing(car(0), point(39.9, 116.42, 0, 2, 60, 0)));
        assertEquals(180, alerts.calculateBearing(car(0), point(39.89, 116.41, 0, 2, 60, 0)));
        assertEquals(270, alerts.calculateBearing(car(0), point(39.9, 116.40, 0, 2, 60, 0)));
        int northEast = alerts.calculateBearing(car(0), point(39.91, 116.42, 0, 2, 60, 0));
        assertTrue(northEast > 0 && northEast < 90);

        LocationInfo north = point(39.91, 116.41, 0, 2, 60, 0);
        LocationInfo east = point(39.9, 116.42, 0, 2, 60, 0);
        // A camera due north stays locked for car bearings from 300 through 60, i.e. within 60°
        // either side; at 61 or 180 it does not. A camera due east locks only once the car turns
        // to 30.
        assertTrue(alerts.isWithinLockAngle(north, car(0)));
        assertTrue(alerts.isWithinLockAngle(north, car(60)));
        assertTrue(alerts.isWithinLockAngle(north, car(300)));
        assertFalse(alerts.isWithinLockAngle(north, car(61)));
        assertFalse(alerts.isWithinLockAngle(north, car(180)));
        assertFalse(alerts.isWithinLockAngle(east, car(0)));
        assertTrue(alerts.isWithinLockAngle(east, car(30)));

        // a later query gives the same point in new strings: the same point, so it stays locked
        assertFalse(pointChanged(north, point(39.91, 116.41, 0, 2, 60, 0)));
        // A different speed limit at the same spot counts as a changed point; the arguments are
        // the new point, then the old.
        assertTrue(pointChanged(north, point(39.91, 116.41, 0, 2, 80, 0)));
    }

    private boolean pointChanged(LocationInfo newPoint, LocationInfo oldPoint) {
        // Reached by reflection because the method cannot be called directly from the test.
        return ReflectionHelpers.callInstanceMethod(alerts, "isPointChanged", ClassParameter.from(LocationInfo.class, newPoint),
                ClassParameter.from(LocationInfo.class, oldPoint));
    }

    private String alertText(int type, int limit, int distance) {
        // The speed passed is always 62 km/h, so only type, limit and distance vary between cases.
        return ReflectionHelpers.callInstanceMethod(alerts, "buildAlertText", ClassParameter.from(int.class, 62),
                ClassParameter.from(LocationInfo.class, point(39.91, 116.41, 0, type, limit, distance)));
    }

    @Test
    public void alertTextBranches() {
        // The spoken distance is a rounded figure: 250 m reads as 300, 249 m switches to the
        // two-hundred wording, 460 reads as 500, 812 as 800 and 60 as 100. At 49 m there is no
        // text, and type 3 has none at any distance.
        assertEquals("前方300米固定测速 限速60", alertText(2, 60, 250));
        assertEquals("前方两百米固定测速 限速60", alertText(2, 60, 249));
        assertEquals("前方500米闯红灯拍照", alertText(1, 0, 460));
        assertEquals("前方800米区间测速起点 限速120公里", alertText(10, 120, 812));
        assertEquals("前方100米桥上固定测速 限速100", alertText(4, 100, 60));
        assertEquals("前方事故多发路段", alertText(51, 0, 280));
        assertEquals("前方有学校", alertText(62, 30, 280));
        assertNull(alertText(2, 60, 49));
        assertNull(alertText(3, 60, 280));
    }

    private List<String> ids(RoadInfoDatabase db, double lat, float bearing) {
        List<String> ids = new ArrayList<String>();
        // Each hit becomes "lat/type/limit/bearing" and the list is sorted, so the comparison does
        // not depend on query order.
        for (LocationInfo p : db.queryRoadInfo(point(lat, 116.41, bearing, 0, 0, 0))) {
            ids.add(p.getLatitude() + "/" + p.getWarnType() + "/" + p.getSpeedLimit() + "/" + (int) p.getBearing());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void roadDatabaseIsQueriedWithinAKilometreAndAlongTheHeading() {
        // The asset must be extracted before the database is opened; extract reports success as
        // true.
        assertTrue(new DatabaseExtractor(RuntimeEnvironment.getApplication(), null).extract());
        RoadInfoDatabase db = RoadInfoDatabase.getInstance(RuntimeEnvironment.getApplication()).open();
        try {
            // From 39.9365 the results are chosen by the point's own bearing against the car
            // heading, not by whether the point lies ahead: the northbound camera at 39.932 is
            // behind the car yet returned. Headings 350 and 30 match the same points, 180 finds
            // the southbound camera, 90 finds none. From 39.8965 the camera at 39.905 is 0.0085°
            // (about 946 m) away and found; from 39.8955 it is about 1057 m away and not.
            List<String> ahead = Arrays.asList("39.932/2/80/0", "39.941/51/0/0");
            assertEquals(ahead, ids(db, 39.9365, 0));
            assertEquals(ahead, ids(db, 39.9365, 350));
            assertEquals(ahead, ids(db, 39.9365, 30));
            assertEquals(Arrays.asList("39.9365/2/60/180"), ids(db, 39.9365, 180));
            assertEquals(Collections.emptyList(), ids(db, 39.9365, 90));
            assertEquals(Arrays.asList("39.905/2/60/0"), ids(db, 39.8965, 0));
            assertEquals(Collections.emptyList(), ids(db, 39.8955, 0));
        } finally {
            // Closed in finally, so a failed assertion still releases the database.
            db.close();
        }
    }
}
