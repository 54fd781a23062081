/*
 * Holds fixed lookup tables for traffic facilities and speed limits behind a lazily created
 * singleton. The public arrays pair position i of facilityNames with facilityIcons[i]. The private
 * maps, built once in the constructor, turn a position into a type code or speed value, and the
 * find methods scan a map to turn a value back into its position. Callers reach the maps only
 * through getInstance(), and the shown code never changes them after construction.
 */
package com.fennotix.trafficfacility;

import com.baidu.navisdk.R;

import java.util.HashMap;
import java.util.Map;

public class TrafficFacilityMap {
	private static final String logPrefix =
            TrafficFacilityMap.class.getSimpleName() + "-";

	private static volatile TrafficFacilityMap instance; 
	/**
	 * There are 19 entries, and the order matters: position i here matches facilityIcons[i] and the
	 * type code stored under key i in typeCodes.
	 */
	public static final String[] facilityNames = new String[] {
        "闯红灯",
        "固定测速",
        "桥上固定测速",
        "桥下闯红灯",
        "流动测速路段",
        "区域测试起点",
        "区域测试终点",
        "铁路道口",
        "事故多发",
        "公交车专用道",
        "加油站",
        "收费站",
        "服务站",
        "隧道",
        "学校",
        "单行道",
        "监控",
        "禁止停车",
        "压线拍照"
    };
	/**
	 * Holds 19 entries, one per facilityNames entry, so adding a facility needs a name, an icon
	 * and a typeCodes key at the same position. Several positions reuse one drawable, e.g. 0 and
	 * 3, or 1 and 2.
	 */
	public static final int[] facilityIcons =
			new int[] { R.drawable.nsdk_drawable_rg_hud_turn_left_side,
						R.drawable.nsdk_drawable_rg_hud_card_enter,
						R.drawable.nsdk_drawable_rg_hud_card_enter,
						R.drawable.nsdk_drawable_rg_hud_turn_left_side,
						R.drawable.nsdk_drawable_rg_hud_back,
						R.drawable.nsdk_drawable_rg_hud_turn_back,
						R.drawable.nsdk_drawable_rg_hud_turn_branch_center,
						R.drawable.nsdk_drawable_rg_btn_zoom_out_normal,
						R.drawable.nsdk_drawable_rg_assist_narrow_right,
						R.drawable.nsdk_drawable_rg_assist_trafficlightcamera,
						R.drawable.nsdk_drawable_rg_bg_fullview_prj_right_pressed,
						R.drawable.nsdk_drawable_rg_hud_turn_left,
						R.drawable.nsdk_drawable_rg_demogps_play,
						R.drawable.nsdk_drawable_rg_hud_turn_left_side_main,
						R.drawable.nsdk_drawable_rg_demogps_pause_night,
						R.drawable.nsdk_drawable_rg_fullview_prj_right_selector,
                        R.drawable.nsdk_drawable_rg_btn_zoom_in_disabled,
                        R.drawable.nsdk_drawable_rg_btn_zoom_in_normal,
                        R.drawable.nsdk_drawable_rg_btn_zoom_in_normal_night		
	};
	/**
	 * This holds 10 icons. extendedSpeedLimitIcons and speedLimitOptionIcons start with the same
	 * 10 in the same order, so the first 10 positions mean the same thing in all three arrays.
	 */
	public static final int[] speedLimitIcons =
			new int[] { R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_pressed,
						R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_pressed_night,
						R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_selector,
						R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_selector_night,
						R.drawable.nsdk_drawable_rg_bg_zoomout_prj_center_normal,
						R.drawable.nsdk_drawable_rg_bg_zoomout_prj_center_normal_night,
						R.drawable.nsdk_drawable_rg_bg_zoomout_prj_center_pressed,
						R.drawable.nsdk_drawable_rg_bg_space_search_catalog_prj_pressed_night,
						R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_normal,
						R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_normal_night
	};
	/**
	 * This holds 12 icons: the 10 from speedLimitIcons plus two more at positions 10 and 11.
	 */
	public static final int[] extendedSpeedLimitIcons =
			new int[] { R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_pressed,
						R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_pressed_night,
						R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_selector,
						R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_selector_night,
						R.drawable.nsdk_drawable_rg_bg_zoomout_prj_center_normal,
						R.drawable.nsdk_drawable_rg_bg_zoomout_prj_center_normal_night,
						R.drawable.nsdk_drawable_rg_bg_zoomout_prj_center_pressed,
						R.drawable.nsdk_drawable_rg_bg_space_search_catalog_prj_pressed_night,
						R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_normal,
						R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_normal_night,
						R.drawable.nsdk_drawable_rg_btn_zoom_in_disabled_night,
						R.drawable.nsdk_drawable_rg_gps_progress_bar
	};
	/**
	 * This holds 11 icons: the 10 from speedLimitIcons plus one more at position 10.
	 */
	public static final int[] speedLimitOptionIcons =
			new int[] { R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_pressed,
						R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_pressed_night,
						R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_selector,
						R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_selector_night,
						R.drawable.nsdk_drawable_rg_bg_zoomout_prj_center_normal,
						R.drawable.nsdk_drawable_rg_bg_zoomout_prj_center_normal_night,
						R.drawable.nsdk_drawable_rg_bg_zoomout_prj_center_pressed,
						R.drawable.nsdk_drawable_rg_bg_space_search_catalog_prj_pressed_night,
						R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_normal,
						R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_normal_night,
						R.drawable.nsdk_drawable_rg_btn_zoom_in_disabled_night
	};
	
	// index -> speed limit value (-1 as the last entry)
	private HashMap<Integer, Integer> speedLimits;
	// same as speedLimits with an additional -2 entry
	private HashMap<Integer, Integer> speedLimitsExtended;
	// facility index -> facility type code
	private HashMap<Integer, Integer> typeCodes;
	
	/**
	 * Each init method skips work when its map already exists, but the fields are still null here,
	 * so all three maps are always built before getInstance() hands the object out.
	 */
	private TrafficFacilityMap() {
		initTypeCodes();
		initSpeedLimits();
		initExtendedSpeedLimits();
	}

	public static TrafficFacilityMap getInstance() {
        // Takes the class lock on every call, not only the first, so only one thread can run the
        // constructor and every caller receives the same instance.
        synchronized (TrafficFacilityMap.class) {
            if (instance == null) {
                instance = new TrafficFacilityMap();
            }
        }
        return instance;
    }
	
	/**
	 * Key i is the facility's position in facilityNames and facilityIcons, and its value is the
	 * type code. Codes are not contiguous, e.g. position 7 maps to 50 and position 14 to 62; all
	 * 19 values are distinct, so findTypeIndex finds at most one match.
	 */
	private void initTypeCodes() {
		
		if(null == typeCodes) {
			typeCodes = new HashMap<Integer, Integer>();
			typeCodes.put(0, 1);
			typeCodes.put(1, 2);
			typeCodes.put(2, 4);
			typeCodes.put(3, 5);
			typeCodes.put(4, 8);
			typeCodes.put(5, 10);
			typeCodes.put(6, 11);
			typeCodes.put(7, 50);
			typeCodes.put(8, 51);
			typeCodes.put(9, 52);
			typeCodes.put(10, 53);
			typeCodes.put(11, 54);
			typeCodes.put(12, 55);
			typeCodes.put(13, 56);
			typeCodes.put(14, 62);
			typeCodes.put(15, 66);
			typeCodes.put(16, 69);
			typeCodes.put(17, 70);
			typeCodes.put(18, 71);
		}
	}
	
	/**
	 * Keys 0 to 9 map to 30 + 10 * key, so key 4 gives 70, and key 10 maps to -1;
	 * speedLimitOptionIcons has exactly eleven entries, one per key here.
	 */
	private void initSpeedLimits() {
		if(null == speedLimits) {
			speedLimits = new HashMap<Integer, Integer>();
	    	speedLimits.put(0, 30);
	    	speedLimits.put(1, 40);
	    	speedLimits.put(2, 50);
	    	speedLimits.put(3, 60);
	    	speedLimits.put(4, 70);
	    	speedLimits.put(5, 80);
	    	speedLimits.put(6, 90);
	    	speedLimits.put(7, 100);
	    	speedLimits.put(8, 110);
	    	speedLimits.put(9, 120);
	    	speedLimits.put(10, -1);
		}
	}
	
	/**
	 * Same eleven pairs as speedLimits plus key 11 mapped to -2, giving twelve keys, the length of
	 * extendedSpeedLimitIcons.
	 */
	private void initExtendedSpeedLimits() {
		
		if(null == speedLimitsExtended) {
			speedLimitsExtended = new HashMap<Integer, Integer>();
	    	speedLimitsExtended.put(0, 30);
	    	speedLimitsExtended.put(1, 40);
	    	speedLimitsExtended.put(2, 50);
	    	speedLimitsExtended.put(3, 60);
	    	speedLimitsExtended.put(4, 70);
	    	speedLimitsExtended.put(5, 80);
	    	speedLimitsExtended.put(6, 90);
	    	speedLimitsExtended.put(7, 100);
	    	speedLimitsExtended.put(8, 110);
	    	speedLimitsExtended.put(9, 120);
	    	speedLimitsExtended.put(10, -1);
	    	speedLimitsExtended.put(11, -2);
		}
	}
	
	/**
	 * Keys 0..11 return the extended values, e.g. 11 gives -2. Any other index returns null, which
	 * throws NullPointerException if the caller unboxes it into an int.
	 */
	public Integer getExtendedSpeedLimit(int index) {
		return speedLimitsExtended.get(index);
	}
	
	/**
	 * Linear scan using ==, which compares references. Every stored code lies within -128..127,
	 * where autoboxing reuses cached Integer objects, so an autoboxed 62 returns 14. A non-Integer
	 * obj such as a Long never matches, and the method then returns null.
	 */
	public Integer findTypeIndex(Object obj) {
		
		for(Map.Entry<Integer, Integer> entry: typeCodes.entrySet()) {
			
			if(entry.getValue() == obj) {
				return entry.getKey();
			}
		}
		
		return null;
	}
	
	/**
	 * Key 10 returns -1 and keys outside 0..10 return null; e.g. index 2 gives 50.
	 */
	public Integer getSpeedLimit(int index) {
		return speedLimits.get(index);
	}
	
	/**
	 * Same reference comparison as findTypeIndex. An autoboxed 100 returns key 7, while an
	 * autoboxed -2 returns null because -2 exists only in the extended map.
	 */
	public Integer findSpeedLimitKey(Object obj) {
		
		for(Map.Entry<Integer, Integer> entry: speedLimits.entrySet()) {
			
			if(entry.getValue() == obj) {
				return entry.getKey();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the code for a facility position, e.g. 0 gives 1 and 18 gives 71; positions outside
	 * 0..18 return null.
	 */
	public Integer getTypeCode(int index) {
		return typeCodes.get(index);
	}
	
	/**
	 * Same reference-comparison scan over the extended map: an autoboxed -2 returns 11 and an
	 * autoboxed 120 returns 9.
	 */
	public Integer findExtendedSpeedLimitKey(Object obj) {
		
		for(Map.Entry<Integer, Integer> entry: speedLimitsExtended.entrySet()) {
			
			if(entry.getValue() == obj) {
				return entry.getKey();
			}
		}
		
		return null;
	}
}
