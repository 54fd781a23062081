package com.fennotix.json;

import java.util.List;

/**
 * One province of the city list: its name and the cities under it, as read by Gson from the
 * city asset.
 */
public class Province {

    private String province_name;
    private List<City> cities;

    /**
     * The list is stored as passed. It is not copied, and null is accepted.
     */
    public Province(String province_name, List<City> cities) {
        this.province_name = province_name;
        this.cities = cities;
    }

    public List<City> getCities() {
        return cities;
    }

    public String getProvince_name() {
        return province_name;
    }

    public void setCities(List<City> cities) {
        this.cities = cities;
    }

    public void setProvince_name(String province_name) {
        this.province_name = province_name;
    }
}
