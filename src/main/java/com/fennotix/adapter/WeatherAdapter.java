/*
 * Feeds a list of LifeIndex entries into a list widget, one row per entry with an icon, a short
 * value and an advice text. setLifeIndices supplies the list, getCount sizes the widget from it,
 * and getView inflates or reuses a row, caching its three views in a WeatherViewHolder tag. The
 * icon is picked by a switch on the entry's type, mapping each of ten types to a drawable from
 * another package's resource class.
 */
package com.fennotix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennotix.model.LifeIndex;
import com.fennotix.radarspeed.R;
import com.fennotix.common.Logger;

import java.util.List;

public class WeatherAdapter extends BaseAdapter {

	private static final String TAG = WeatherAdapter.class.getSimpleName()
			+ "-";

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Null until setLifeIndices is called; getCount then returns zero, so no rows are requested.
	 */
	private List<LifeIndex> lifeIndices;

	public WeatherAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	/**
	 * Replaces the reference only; call notifyDataSetChanged afterwards for the widget to redraw.
	 */
	public void setLifeIndices(List<LifeIndex> lifeIndices) {
		this.lifeIndices = lifeIndices;
	}

	@Override
	public int getCount() {
		return lifeIndices != null ? lifeIndices.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return lifeIndices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Stored on the row with setTag, so a recycled row reuses its views without new lookups.
	 */
	public class WeatherViewHolder {
		public ImageView logo;
		public TextView brief;
		public TextView detail;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WeatherViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new WeatherViewHolder();
			convertView = inflater.inflate(R.layout.item_weather, null);
			viewHolder.logo = (ImageView) convertView
					.findViewById(R.id.weather_logo);
			viewHolder.brief = (TextView) convertView
					.findViewById(R.id.weather_brief);
			viewHolder.detail = (TextView) convertView
					.findViewById(R.id.weather_detail);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (WeatherViewHolder) convertView.getTag();
		}

		// A null entry leaves the recycled row unchanged.
		LifeIndex lifeIndex = lifeIndices.get(position);
		if (lifeIndex != null) {
			Logger.error(TAG+"brief is "+lifeIndex.getValue()+" detail is "+lifeIndex.getAdvice());
			// Stays 0 when the type matches no case, and setImageResource with 0 leaves the icon
			// empty.
			int logo = 0;
			switch (lifeIndex.getType()) {
			case CAR:
				logo = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_assist_turn_inferry;
				break;
			case BODY:
				logo = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_assist_rockfall_left;
				break;
			case COLD:
				logo = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_bg_ar;
				break;
			case CLOTHES:
				logo = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_turn_left_side_ic;
				break;
			case CONDITION:
				logo = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_assist_othercamera;
				break;
			case POLLUTION:
				logo = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_btn_zoom_out_disabled_night;
				break;
			case SPORT:
				logo = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_turn_branch_left_straight;
				break;
			case UV:
				logo = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_turn_right_front;
				break;
			case WIND:
				logo = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_turn_tollgate;
				break;
			case CITY:
				logo = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_assist_slip;
				break;
			default:
				break;
			}

			viewHolder.logo.setImageResource(logo);
			viewHolder.brief.setText(lifeIndex.getValue());
			viewHolder.detail.setText(lifeIndex.getAdvice());
		}
		
		return convertView;
	}

}
