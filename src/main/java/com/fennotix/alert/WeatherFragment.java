/*
 * Turns a Weather into a list of life index tiles and shows them in a grid, or shows an empty
 * panel when there are none. setWeather parses the weather's lifestyle text as JSON and rebuilds
 * the shared items list: two fixed tiles for city and wind, then one tile per lifestyle entry of a
 * known type. refreshView chooses between the grid and the empty panel from the size of that list.
 */
package com.fennotix.alert;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.fennotix.adapter.WeatherAdapter;
import com.fennotix.json.LifeStyle;
import com.fennotix.json.Weather;
import com.fennotix.model.LifeIndex;
import com.fennotix.radarspeed.R;
import com.fennotix.common.DeviceInfo;
import com.fennotix.common.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows life index tiles built from a Weather. setWeather can run before onCreateView;
 * refreshView then pushes the items into the grid.
 */
public class WeatherFragment extends BaseFragment {

    private static final String TAG = WeatherFragment.class.getSimpleName() + "-";

    private View rootView;
    private WeatherAdapter adapter;
    private Weather weather;
    private RelativeLayout noneLayout;
    private GridView weatherGrid;
    /**
     * One list instance for the fragment's whole life; it is cleared and refilled in place, and
     * the adapter receives this same reference.
     */
    private List<LifeIndex> items = new ArrayList<LifeIndex>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_weather, container, false);

        noneLayout = (RelativeLayout) rootView.findViewById(R.id.weather_none_rl);
        weatherGrid = (GridView) rootView.findViewById(R.id.weatherGrid);
        adapter = new WeatherAdapter(getActivity().getApplicationContext());
        weatherGrid.setAdapter(adapter);

        // The empty panel stays hidden until refreshView decides between the grid and the empty
        // panel.
        noneLayout.setVisibility(View.INVISIBLE);

        return rootView;
    }

    public void refreshView() {


        // items is never null here, so only its size decides which view shows.
        if (items != null && items.size() > 0) {
            Logger.error(TAG + "weather detail fill");
            adapter.setLifeIndices(items);
            // The grid only redraws after this notification, even when the adapter already holds
            // the same list.
            adapter.notifyDataSetChanged();
            weatherGrid.setVisibility(View.VISIBLE);
            noneLayout.setVisibility(View.INVISIBLE);

        } else {
            Logger.error(TAG + "weather detail none");
            weatherGrid.setVisibility(View.INVISIBLE);
            noneLayout.setVisibility(View.VISIBLE);

        }
    }

    public void setWeather(Weather weather) {
        //拿到天气数据，对LifeIndex赋值
        this.weather = weather;
        Logger.info("weather:" + weather);

        // Holds JSON text for a list of LifeStyle objects; null or empty text skips parsing,
        // leaving lifeStyleList null.
        String lifeStyleString = this.weather.getLifeStyle();
        List<LifeStyle> lifeStyleList = null;
        if (!TextUtils.isEmpty(lifeStyleString)) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // The TypeToken carries the generic List<LifeStyle> type, which a plain class literal
            // cannot express to Gson.
            lifeStyleList = gson.fromJson(lifeStyleString, new com.google.gson.reflect.TypeToken<List<LifeStyle>>() {
            }.getType());
        }


        // Cleared before the check below, so a weather with no lifestyle data wipes the tiles from
        // an earlier call and refreshView then shows the empty panel.
        items.clear();
        if (lifeStyleList != null && lifeStyleList.size() != 0) {

            // City and wind tiles appear only when there is lifestyle data. Each title is a
            // resource label, a newline, then the value, for example the city label over the city
            // name, with condition and temperature as the advice.
            addItem(LifeIndex.LifeIndexType.CITY, DeviceInfo.getResourceString(getResources(), R.string.weather_city) + "\n" + weather.getCityName(), weather.getCond_text() + "\n" + this.weather.getTmp_current() + "℃");
            addItem(LifeIndex.LifeIndexType.WIND, DeviceInfo.getResourceString(getResources(), R.string.weather_wind) + "\n" + weather.getWind_sc(), weather.getWind_dir());
            // Tiles follow the order of the JSON list. Unknown types add nothing, and a null type
            // throws when equals is called on it.
            for (LifeStyle lifeStyle : lifeStyleList) {
                if (lifeStyle.getType().equals("comf")) {
                    addItem(LifeIndex.LifeIndexType.BODY, DeviceInfo.getResourceString(getResources(), R.string.weather_body) + "\n" + lifeStyle.getBrf(), lifeStyle.getTxt());
                } else if (lifeStyle.getType().equals("cw")) {
                    addItem(LifeIndex.LifeIndexType.CAR, DeviceInfo.getResourceString(getResources(), R.string.weather_carwash) + "\n" + lifeStyle.getBrf(), lifeStyle.getTxt());
                } else if (lifeStyle.getType().equals("uv")) {
                    addItem(LifeIndex.LifeIndexType.UV, DeviceInfo.getResourceString(getResources(), R.string.weather_uv) + "\n" + lifeStyle.getBrf(), lifeStyle.getTxt());
                } else if (lifeStyle.getType().equals("drsg")) {
                    addItem(LifeIndex.LifeIndexType.CLOTHES, DeviceInfo.getResourceString(getResources(), R.string.weather_clothes) + "\n" + lifeStyle.getBrf(), lifeStyle.getTxt());
                } else if (lifeStyle.getType().equals("flu")) {
                    addItem(LifeIndex.LifeIndexType.COLD, DeviceInfo.getResourceString(getResources(), R.string.weather_cold) + "\n" + lifeStyle.getBrf(), lifeStyle.getTxt());
                } else if (lifeStyle.getType().equals("sport")) {
                    addItem(LifeIndex.LifeIndexType.SPORT, DeviceInfo.getResourceString(getResources(), R.string.weather_sport) + "\n" + lifeStyle.getBrf(), lifeStyle.getTxt());
                } else if (lifeStyle.getType().equals("air")) {
                    addItem(LifeIndex.LifeIndexType.POLLUTION, DeviceInfo.getResourceString(getResources(), R.string.weather_pollution) + "\n" + lifeStyle.getBrf(), lifeStyle.getTxt());
                }
            }
            // The adapter is null if this runs before onCreateView. Items are still kept for
            // refreshView.
            if(adapter != null) {
                adapter.setLifeIndices(items);
            }

        }

    }
    /**
     * The title goes into the tile's value and the content into its advice; the tile is appended
     * to the end of items.
     */
    private void addItem(LifeIndex.LifeIndexType type, String title, String content) {
        LifeIndex lifeIndex = new LifeIndex();
        lifeIndex.setType(type);
        lifeIndex.setValue(title);
        lifeIndex.setAdvice(content);
        items.add(lifeIndex);

    }
}
