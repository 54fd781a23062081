/*
 * Builds a flat list of every city in the asset alongside a matching list of row labels, so the
 * position of a tapped row indexes its city directly. The broadcast carries the bare city name,
 * not the label, and the picker then finishes.
 */
package com.fennotix.radarspeed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.fennotix.common.Logger;
import com.fennotix.json.City;
import com.fennotix.json.JsonBean;
import com.fennotix.json.Province;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * City picker for the traffic query. Lists the cities of the city.json asset; a tap broadcasts
 * com.fennotix.cityselect with the city name under "city" (RadarActivity passes it to the traffic
 * page) and closes the picker.
 */
public class CityActivity extends Activity {
    private static final String TAG = CityActivity.class.getSimpleName() + "-";
    private static final String CITY_ASSET = "city.json";
    public static final String ACTION_CITY_SELECT = "com.fennotix.cityselect";

    /**
     * Kept parallel to the labels list: entry i is the city behind row i, which the click handler
     * relies on.
     */
    private List<City> cities = new ArrayList<City>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);
        setTitle(R.string.city_select_title);

        List<String> labels = new ArrayList<String>();
        // A null result (missing or unparsable asset) leaves both lists empty, so the screen shows
        // an empty list rather than failing.
        JsonBean bean = loadCities();
        if (bean != null) {
            for (Province province : bean.getConfigs()) {
                for (City city : province.getCities()) {
                    cities.add(city);
                    // Municipalities are their own province; show the name once.
                    if (city.getCity_name().equals(province.getProvince_name())) {
                        labels.add(city.getCity_name());
                    } else {
                        // For example, province "A" with city "B" is labelled "A B", while a city
                        // named like its province gets the single name.
                        labels.add(province.getProvince_name() + " " + city.getCity_name());
                    }
                }
            }
        }
        Logger.info(TAG + "cities loaded " + cities.size());

        ListView listView = (ListView) findViewById(R.id.city_list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into cities because both lists were filled in the
                // same loop and in the same order.
                String name = cities.get(position).getCity_name();
                Logger.info(TAG + "city selected " + name);
                Intent intent = new Intent(ACTION_CITY_SELECT);
                intent.putExtra("city", name);
                // Only the city name goes out; the province prefix shown in the label is not sent.
                sendBroadcast(intent);
                finish();
            }
        });
    }

    /**
     * Reads the city asset; null if it is missing or not valid JSON.
     */
    private JsonBean loadCities() {
        InputStream in = null;
        try {
            in = getAssets().open(CITY_ASSET);
            // Gson reads the whole stream as UTF-8 into JsonBean; a read or parse error is caught
            // below and turns into null.
            return new Gson().fromJson(new InputStreamReader(in, "UTF-8"), JsonBean.class);
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        } finally {
            // The stream is closed on both success and failure; a close error is only logged, so
            // it cannot replace the value already being returned.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
    }
}
