/*
 * Shows a navigation screen of image buttons whose taps go to the host's RadarView listener:
 * traffic, weather, preferences and back to the speed screen. Two static RadarConfig flags, read
 * once in onCreateView, decide whether the traffic and weather buttons show. A DisplayMode stored
 * by setMode and applied by applyMode toggles the room row; applyMode reads both roomLayout and
 * mode, so it must run after onCreateView and after setMode.
 */
package com.fennotix.alert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fennotix.radarspeed.R;

public class GuideFragment extends BaseFragment {
	
	public static enum DisplayMode {
		ROOM, HOME
	};
	
	// fragment root layout
	private View rootView;
	
	private ImageView trafficImage;
	private ImageView weatherImage;
	private ImageView settingImage;
	private ImageView homeImage;
	
	private LinearLayout roomLayout;
	
	private DisplayMode mode;
	
	/**
	 * ROOM hides the room row with INVISIBLE, so it still takes its space in the layout; HOME
	 * shows it. Switching on a null mode throws NullPointerException.
	 */
	public void applyMode() {
		switch (mode) {
		case ROOM:
			roomLayout.setVisibility(View.INVISIBLE);
			break;
		case HOME:
			roomLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	public void setMode(DisplayMode mode) {
		this.mode = mode;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// inflate the fragment layout
		rootView = inflater.inflate(R.layout.fragment_guide, container, false);
		
		roomLayout = (LinearLayout) rootView.findViewById(R.id.guide_room_ll);
		
		trafficImage = (ImageView) rootView.findViewById(R.id.guide_traffic_img);
		// Without debugOverlay the traffic button is hidden but keeps its space, and it gets no
		// click handler.
		if (com.fennotix.common.RadarConfig.debugOverlay) {
			trafficImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if(listener != null) {
						listener.enterTraffic();
					}
				}
			});
		} else {
			trafficImage.setVisibility(View.INVISIBLE);
		}
		weatherImage = (ImageView) rootView.findViewById(R.id.guide_weather_img);
		// A showTitle of 0 removes the weather button from the layout (GONE); its click handler is
		// still attached but cannot be reached.
		if(com.fennotix.common.RadarConfig.showTitle == 0) {
			weatherImage.setVisibility(View.GONE);
		}
		weatherImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.enterWeather();
				}
			}
		});
		
		settingImage = (ImageView) rootView.findViewById(R.id.guide_setting_img);
		settingImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.enterPreference();
				}
			}
		});
		
		homeImage = (ImageView) rootView.findViewById(R.id.guide_home_img);
		homeImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.returnToSpeed();
				}
			}
		});

		return rootView;
	}
	
}
