/*
 * Feeds a list of traffic violation records into a list widget, one inflated row per record.
 * setViolations hands over the list, getCount sizes the widget from it, and getView fills each
 * row's six text views, caching them in a ViewHolder tag so recycled rows skip the findViewById
 * calls. Score and money are shown as the record value followed by a localized suffix, and the
 * status text is chosen from two strings by whether the status equals "N".
 */
package com.fennotix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennotix.protocol.message.RadarData;
import com.fennotix.radarspeed.R;
import com.fennotix.common.DeviceInfo;
import com.fennotix.common.Logger;

import java.util.List;

public class ViolationAdapter extends BaseAdapter {

	private static final String TAG = ViolationAdapter.class.getSimpleName()
			+ "-";

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Held by reference, not copied; null until setViolations is called, in which case getCount
	 * reports zero rows.
	 */
	private List<RadarData.ViolationRecord> violations;

	public ViolationAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	/**
	 * Only swaps the reference; the widget shows the new data after the caller triggers a refresh
	 * such as notifyDataSetChanged.
	 */
	public void setViolations(List<RadarData.ViolationRecord> violations) {
		this.violations = violations;
	}

	@Override
	public int getCount() {
		return violations != null ? violations.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return violations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes order.
		return position;
	}

	/**
	 * Holds the six row views found once at inflation and stored as the row's tag, so a recycled
	 * convertView can be refilled without searching its hierarchy again.
	 */
	public class ViewHolder {
		public TextView date;
		public TextView position;
		public TextView content;
		public TextView score;
		public TextView money;
		public TextView status;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_violation, null);
			viewHolder.date = (TextView) convertView
					.findViewById(R.id.occur_date);
			viewHolder.position = (TextView) convertView
					.findViewById(R.id.occur_position);
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.occur_content);
			viewHolder.score = (TextView) convertView
					.findViewById(R.id.occur_score);
			viewHolder.money = (TextView) convertView
					.findViewById(R.id.occur_money);
			viewHolder.status = (TextView) convertView
					.findViewById(R.id.occur_over);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A null record leaves the recycled row showing whatever it held before.
		RadarData.ViolationRecord violation = violations.get(position);
		if (violation != null) {
			Logger.error(TAG + "date is "+violation.getDate()+" position is "+violation.getPosition()+" fen is "+violation.getScore()+" money is "+violation.getMoney()+" status is "+violation.getStatus());
			viewHolder.date.setText(violation.getDate());
			viewHolder.position.setText(violation.getPosition());
			viewHolder.content.setText(violation.getContent());
			viewHolder.score
					.setText(violation.getScore()
							+ DeviceInfo.getResourceString(
									context.getResources(),
									R.string.traffic_violation_score));
			viewHolder.money
					.setText(violation.getMoney()
							+ DeviceInfo.getResourceString(
									context.getResources(),
									R.string.traffic_violation_money));
			// Exactly "N" picks the on text; any other status, including a different letter case,
			// picks the off text.
			if (violation.getStatus().equals("N")) {
				viewHolder.status
						.setText(DeviceInfo
								.getResourceString(
										context.getResources(),
										R.string.traffic_violation_status_on));
			} else {
				viewHolder.status
						.setText(DeviceInfo
								.getResourceString(
										context.getResources(),
										R.string.traffic_violation_status_off));
			}
		}

		return convertView;
	}

}
