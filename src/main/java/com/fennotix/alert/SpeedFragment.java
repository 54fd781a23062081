/*
 * Drives the main speed screen: two speed gauges, heading, province and city, GPS state and radar
 * band, plus a form for reporting a traffic facility at the current fix. The host pushes data in
 * through updateLocation, updateGpsStatus, showBandType and clearBandType. Each of these touches
 * views created in onCreateView, so none may run before it. Tapping the upload icon captures the
 * listener's current fix into pendingLocation and opens a full-screen popup with two cyclic
 * wheels. Confirm maps the wheel indexes through TrafficFacilityMap onto that fix and sends it
 * with uploadTrafficReport.
 */
package com.fennotix.alert;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.fennotix.common.DeviceInfo;
import com.fennotix.model.LocationInfo;
import com.fennotix.radarspeed.R;
import com.fennotix.radarspeed.RadarActivity;
import com.fennotix.trafficfacility.TrafficFacilityMap;

import java.util.Random;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.codeandmagic.android.gauge.GaugeView;

public class SpeedFragment extends BaseFragment {

    private static final String TAG = SpeedFragment.class.getSimpleName();

    private final Random random = new Random();
    
    // fragment root layout
    private View rootView;
    
    private TextView locationText;
    private ImageView locationImage;
    private ImageView uploadImage;
    
	private TextView gpsStatusText;
    private ImageView gpsImage;
    
    private TextView radarStatusText;
    
    private GaugeView speedMeter;
    private GaugeView speedDisplay;
    
    private TextView directionText;
    
    private PopupWindow uploadPopup;
    private WheelView warnTypeWheel;
    private WheelView speedLimitWheel;
    private TextView confirmButton;
    private TextView cancelButton;
    
    // current screen speed
    private float currentSpeed = 0F;
    
    // current pending location information
    private LocationInfo pendingLocation = null;
    
    // lookup inflater for create popup view
    private LayoutInflater inflater;
	
	private final CountDownTimer countdownTimer = new CountDownTimer(30000L, 1000L) {
        @Override 
        public void onFinish() {
        }
        @Override 
        public void onTick(long millisUntilFinished) {
        }
	};
    
    /**
     * The four cardinal names cover ±5° around 0, 90, 180 and 270; the diagonal ranges are open at
     * those edges, so each whole degree gets exactly one name. Example: 5 gives 正北, 6 gives 东北.
     * Negative values match nothing and leave the text unchanged; 355 and above give 正北.
     */
    private void updateDirection(int degrees) {
    	String direction = null;
    	// Values of 360 or more also fall in this branch, e.g. 400 gives 正北.
    	if ((degrees >= 0 && degrees <= 5) || degrees >= 355) {
    		direction = "正北";
    	} else if (degrees >= 85 && degrees <= 95) {
    		direction = "正东";
    	} else if (degrees >= 175 && degrees <= 185) {
    		direction = "正南";
    	} else if (degrees >= 265 && degrees <= 275) {
    		direction = "正西";
    	}
    	
    	if (degrees > 5 && degrees < 85) {
    		direction = "东北";
    	} else if (degrees > 95 && degrees < 175) {
    		direction = "东南";
    	} else if (degrees > 185 && degrees < 265) {
    		direction = "西南";
    	} else if (degrees > 275 && degrees < 355) {
    		direction = "西北";
    	}
    	
    	if (direction != null) {
    		directionText.setText(direction);
    	}
    }
    
    /**
     * Hides the band label; showBandType makes it visible again.
     */
    public void clearBandType() {
		radarStatusText.setText("");
    	radarStatusText.setVisibility(View.INVISIBLE);
    }
    
    // show current band status
	public void showBandType(int bandType) {
		radarStatusText.setVisibility(View.VISIBLE);
		// Only codes 2 (K) and 3 (Ka) set text. Any other code shows the label with the text it
		// last had, which is K频 from onCreateView until another code arrives.
		switch(bandType) {
		case 2:
	        radarStatusText.setText("K频");
			break;
		case 3:
	        radarStatusText.setText("Ka频");
			break;
		default:
			break;
		}
	}

    /**
     * The location label changes only when province and city are both present and differ from the
     * text shown. Only then does it animate and the listener get the city for weather and traffic,
     * so repeated fixes in the same city send no new requests.
     */
    public void updateLocation(LocationInfo info) {
    	String province = info.getProvince();
    	String city = info.getCity();

		if (province != null && city != null) {
			String location = province + " " + city;
			if (!locationText.getText().equals(location)) {
		    	locationText.setText(location);
		    	
		    	YoYo.with(Techniques.Landing).duration(500).playOn(locationText);
		    	
		    	if(listener != null) {
		        	listener.queryWeather(city);
		        	listener.setTrafficCity(city);
		    	}
			}
		}
    	
    	// Speed comes only from GPS fixes. A negative speed is clamped to 0 before both gauges
    	// animate to it.
    	if (info.getSource() == LocationInfo.LocationType.GPS) {
	        currentSpeed = info.getSpeed();
	        if (currentSpeed < 0) {
	            currentSpeed = 0;
	        }
	        speedMeter.setTargetValue(currentSpeed);
	        speedDisplay.setTargetValue(currentSpeed);
	        // Heading changes only at speeds of 10 or more in the fix's units, so it holds still
	        // when nearly stopped. The bearing is truncated, e.g. 84.9 becomes 84 and shows 东北.
	        if (currentSpeed >= 10.0F) {
	        	updateDirection((int)info.getBearing());
	        }
    	}
    }
    
    /**
     * Each case stops any blink first; LOCATING and UNKNOWN then start a new blink, while OFF and
     * LOCATED leave the icon steady. getResources needs the fragment to be attached.
     */
    public void updateGpsStatus(RadarActivity.GpsMode mode) {
    	switch(mode) {
    	case OFF:
			gpsStatusText.setText(DeviceInfo.getResourceString(getResources(), R.string.gps_off));
			com.fennotix.anim.AnimUtils.stopBlink(gpsImage);
    		break;
    	case LOCATING:
    		gpsStatusText.setText(DeviceInfo.getResourceString(getResources(), R.string.gps_locating));
    		com.fennotix.anim.AnimUtils.stopBlink(gpsImage);
    		com.fennotix.anim.AnimUtils.startBlink(gpsImage);
    		break;
    	case LOCATED:
    		gpsStatusText.setText(DeviceInfo.getResourceString(getResources(), R.string.gps_located));
    		com.fennotix.anim.AnimUtils.stopBlink(gpsImage);
    		break;
    	case UNKNOWN:
			gpsStatusText.setText(DeviceInfo.getResourceString(getResources(), R.string.gps_unknown));
			com.fennotix.anim.AnimUtils.stopBlink(gpsImage);
            com.fennotix.anim.AnimUtils.startBlink(gpsImage);
			break;
		default:
			break;
    	}
    }
    
    /**
     * Centres the popup over the root view; the popup and root exist only after onCreateView.
     */
    public void showUploadPopup() {
    	uploadPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }
    
    /**
     * Only the gauges return to 0; currentSpeed keeps its last value until the next GPS fix.
     */
    public void resetSpeed() {
        speedMeter.setTargetValue(0F);
        speedDisplay.setTargetValue(0F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        
        // inflate the fragment layout
        rootView = inflater.inflate(R.layout.fragment_speed, container, false);
        
        // initialize widgets on layout
        locationImage = (ImageView) rootView.findViewById(R.id.speed_location_img);
        locationText = (TextView) rootView.findViewById(R.id.speed_location_txt);
        
		uploadImage = (ImageView) rootView.findViewById(R.id.speed_upload_img);
		uploadImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// get current location
				if (listener != null) {
					// pendingLocation is replaced on each tap. With no listener, the earlier
					// capture, possibly null, stays and is what confirm checks.
					pendingLocation = listener.currentFixData();
				}
				// start upload wheel
				showUploadPopup();
			}
		});

		gpsStatusText = (TextView) rootView.findViewById(R.id.speed_gps_txt);
		gpsImage = (ImageView) rootView.findViewById(R.id.speed_gps_img);
		gpsImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.isGpsReady();
				}
			}
		});

		// The first status comes from the system GPS provider setting. When it is enabled the
		// status is UNKNOWN and the icon blinks until the host reports a mode; when it is disabled
		// the status is OFF.
		if (Settings.Secure.isLocationProviderEnabled(getActivity()
				.getContentResolver(), LocationManager.GPS_PROVIDER)) {
			updateGpsStatus(RadarActivity.GpsMode.UNKNOWN);
		} else {
			updateGpsStatus(RadarActivity.GpsMode.OFF);
		}
		
		radarStatusText = (TextView) rootView.findViewById(R.id.radar_status);
		// Starts with the K label until showBandType or clearBandType changes it.
		radarStatusText.setText("K频");
		
        speedMeter = (GaugeView) rootView.findViewById(R.id.speed_meter);
        speedMeter.setTargetValue(0);
        
        speedDisplay = (GaugeView) rootView.findViewById(R.id.speed_display);
        speedDisplay.setTargetValue(0);
        
        directionText = (TextView) rootView.findViewById(R.id.speed_direction);
        
    	// The popup layout is inflated without a parent because the PopupWindow hosts it, sized to
    	// fill the screen.
    	this.inflater = getActivity().getLayoutInflater();
    	View wheelLayout = this.inflater.inflate(R.layout.popup_uploadwheel, null);
    	// Focusable so the wheels receive input.
    	uploadPopup = new PopupWindow(wheelLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
    	uploadPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        uploadPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    	uploadPopup.setTouchable(true);
    	uploadPopup.setOutsideTouchable(false);
    	warnTypeWheel = (WheelView) wheelLayout.findViewById(R.id.speed_wheel_warntype);
    	warnTypeWheel.setVisibleItems(10);
    	warnTypeWheel.setWheelForeground(R.xml.traffic_wheel_val_shape);
    	warnTypeWheel.setShadowColor(
    			getActivity().getResources().getColor(R.color.trafficWheelShadowStartColor), 
    			getActivity().getResources().getColor(R.color.trafficWheelShadowMiddleColor), 
    			getActivity().getResources().getColor(R.color.trafficWheelShadowEndColor));
    	warnTypeWheel.setViewAdapter(new WarnTypeAdapter(getActivity()));
    	// The warning-type wheel starts at index 1 and wraps around at both ends.
    	warnTypeWheel.setCurrentItem(1);
    	warnTypeWheel.setCyclic(true);
    	speedLimitWheel = (WheelView) wheelLayout.findViewById(R.id.speed_wheel_speedlimit);
    	speedLimitWheel.setVisibleItems(10);
    	speedLimitWheel.setWheelForeground(R.xml.traffic_wheel_val_shape);
    	speedLimitWheel.setShadowColor(
    			getActivity().getResources().getColor(R.color.trafficWheelShadowStartColor), 
    			getActivity().getResources().getColor(R.color.trafficWheelShadowMiddleColor), 
    			getActivity().getResources().getColor(R.color.trafficWheelShadowEndColor));
    	speedLimitWheel.setViewAdapter(new SpeedLimitAdapter(getActivity()));
    	speedLimitWheel.addChangingListener(new kankan.wheel.widget.OnWheelChangedListener() {
    		@Override
    		public void onChanged(kankan.wheel.widget.WheelView wheel, int oldValue, int newValue) {
    		}
    	});
    	speedLimitWheel.addScrollingListener(new kankan.wheel.widget.OnWheelScrollListener() {
    		@Override
    		public void onScrollingStarted(kankan.wheel.widget.WheelView wheel) {
    		}
    		@Override
    		public void onScrollingFinished(kankan.wheel.widget.WheelView wheel) {
    		}
    	});
    	// The speed-limit wheel also starts at index 1 and wraps; its index goes to
    	// TrafficFacilityMap.getSpeedLimit.
    	speedLimitWheel.setCurrentItem(1);
    	speedLimitWheel.setCyclic(true);
    	confirmButton = (TextView) wheelLayout.findViewById(R.id.speed_upload_confirm);
    	confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any exception is logged and swallowed, and the popup is dismissed in every case:
				// sent, refused or failed.
				try {

					com.fennotix.common.Logger.error(TAG + " warntype index " + warnTypeWheel.getCurrentItem()
						+ " speedlimit index " + speedLimitWheel.getCurrentItem());
					
					// Submitting needs a captured GPS location with both coordinates; any other
					// case reports onGpsDenied.
					if (listener != null && pendingLocation != null) {
						if (pendingLocation.getLatitude() == null || pendingLocation.getLongitude() == null
							|| pendingLocation.getSource() != LocationInfo.LocationType.GPS) {
							if (listener != null)
								listener.onGpsDenied();
						} else {
							// The wheels yield indexes, not labels; TrafficFacilityMap turns them
							// into a facility type code and a speed limit, which are stored on the
							// fix as strings.
							String warnType = String.valueOf(TrafficFacilityMap.getInstance().getTypeCode(
									warnTypeWheel.getCurrentItem()));
							String speedLimit = String.valueOf(TrafficFacilityMap.getInstance().getSpeedLimit(
									speedLimitWheel.getCurrentItem()));
							
							com.fennotix.common.Logger.error(TAG + " submit location wtype is " + warnType
								+ " speedlimit is " + speedLimit);

							pendingLocation.setWarnType(warnType);
							pendingLocation.setSpeedLimit(speedLimit);
							
							listener.uploadTrafficReport(pendingLocation);
							// Cleared after sending, so pressing confirm again without a new tap
							// on the upload icon reports onGpsDenied instead of sending the same
							// fix twice.
							pendingLocation = null;
						}
					} else {
						if (listener != null)
							listener.onGpsDenied();
					}
				} catch (Exception e) {
					com.fennotix.common.Logger.logException(e);
				}

				uploadPopup.dismiss();
			}
		});
    	cancelButton = (TextView) wheelLayout.findViewById(R.id.speed_upload_cancel);
    	cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadPopup.dismiss();
			}
		});
        
    	return rootView;
    }

    /**
     * The base class first stores the view state; dismissing the popup here keeps it off screen
     * once its anchor view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        uploadPopup.dismiss();
    }
    
	/**
	 * Item count comes from facilityNames, while icons come from facilityIcons, so facilityIcons
	 * must be at least as long.
	 */
	private class WarnTypeAdapter extends AbstractWheelTextAdapter {
        protected WarnTypeAdapter(Context context) {
            super(context, R.layout.item_warntypewheel, 0);
            setItemTextResource(R.id.warntype);
        }

        @Override
        public int getItemsCount() {
            return TrafficFacilityMap.facilityNames.length;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // super.getItem inflates or reuses the row and writes getItemText into R.id.warntype;
            // the icon is then set on that same row.
            cachedView = super.getItem(index, cachedView, parent);

            ImageView img = (ImageView) cachedView.findViewById(R.id.warnlogo);
            img.setImageResource(TrafficFacilityMap.facilityIcons[index]);
            return cachedView;
        }

        @Override
		protected CharSequence getItemText(int index) {
            return TrafficFacilityMap.facilityNames[index];
        }
    }
    
	/**
	 * Rows show only an icon: the count and images come from speedLimitIcons, and item text is
	 * empty. No item text resource is set, unlike WarnTypeAdapter.
	 */
	private class SpeedLimitAdapter extends AbstractWheelTextAdapter {
		protected SpeedLimitAdapter(Context context) {
			super(context, R.layout.item_speedlimitwheel, 0);
		}

		@Override
		public int getItemsCount() {
			return TrafficFacilityMap.speedLimitIcons.length;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			cachedView = super.getItem(index, cachedView, parent);
			ImageView img = (ImageView) cachedView.findViewById(R.id.speedlimit);
			img.setImageResource(TrafficFacilityMap.speedLimitIcons[index]);
			return cachedView;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return "";
		}
	}
}
