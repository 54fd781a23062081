package com.fennotix.json;

import java.util.List;

/**
 * One province of the city list: its name and the cities under it, as read by Gson from the
 * city asset.
 */
public class Province {

    /**
     * Named as the JSON keys, because Gson matches them by field name.
     */
    private String province_name;
    private List<City> cities;

    public List<City> getCities() {
        return cities;
    }

    public String getProvince_name() {
        return province_name;
    }
}
