/*
 * Wraps a list of Province entries as configs; the constructor and setter keep the passed list
 * reference itself, with no copy or null check.
 */
package com.fennotix.json;

import java.util.List;

public class JsonBean {

    private List<Province> configs;



    public JsonBean(List<Province> configs) {
        this.configs = configs;
    }


    public List<Province> getConfigs() {
        return configs;
    }

    public void setConfigs(List<Province> configs) {
        this.configs = configs;
    }
}
