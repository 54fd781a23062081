/*
 * Mutable, serializable snapshot of weather for one city: a Long id, city name and id, current
 * temperature, condition text, three wind strings, visibility, a lifeStyle string, two time
 * strings, an int lastQueryTime and a free-form data string. No constructor is declared, so
 * instances start from the implicit no-argument constructor with object fields null and int fields
 * 0, and the setters then fill them.
 */
package com.fennotix.json;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class structure;
 * adding, removing or retyping a field changes it, and copies serialized before the change then
 * fail to deserialize.
 */
public class Weather implements Serializable{

    /**
     * Lists all fourteen fields: id, tmp_current, vis and lastQueryTime print bare, the string
     * fields in single quotes, and an unset id prints as null.
     */
    @Override
    public String toString() {
        return "Weather{" +
                "id=" + id +
                ", cityName='" + cityName + '\'' +
                ", cityId='" + cityId + '\'' +
                ", tmp_current=" + tmp_current +
                ", cond_text='" + cond_text + '\'' +
                ", wind_spd='" + wind_spd + '\'' +
                ", wind_sc='" + wind_sc + '\'' +
                ", wind_dir='" + wind_dir + '\'' +
                ", vis=" + vis +
                ", lifeStyle='" + lifeStyle + '\'' +
                ", locTime='" + locTime + '\'' +
                ", uTime='" + uTime + '\'' +
                ", lastQueryTime=" + lastQueryTime +
                ", data='" + data + '\'' +
                '}';
    }

    /**
     * A boxed Long rather than long, so an unset id stays null instead of 0 and getId() can return
     * null.
     */
    private Long id;
    private String cityName;
    private String cityId;
    private int tmp_current;
    private String cond_text;
    private String wind_spd;
    private String wind_sc;
    private String wind_dir;
    private int vis;
    private String lifeStyle;
    private String locTime;
    private String uTime;
    private int lastQueryTime;
    private String data;

    public String getCityId() {
        return cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCond_text() {
        return cond_text;
    }

    public String getData() {
        return data;
    }

    public Long getId() {
        return id;
    }

    public int getLastQueryTime() {
        return lastQueryTime;
    }

    public String getLifeStyle() {
        return lifeStyle;
    }

    public String getLocTime() {
        return locTime;
    }

    public int getTmp_current() {
        return tmp_current;
    }

    public int getVis() {
        return vis;
    }

    public String getWind_dir() {
        return wind_dir;
    }

    public String getWind_sc() {
        return wind_sc;
    }

    public String getWind_spd() {
        return wind_spd;
    }

    /**
     * The lowercase u after get follows the field name; under JavaBeans naming this maps to the
     * property uTime, whereas getUTime would map to UTime.
     */
    public String getuTime() {
        return uTime;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setCond_text(String cond_text) {
        this.cond_text = cond_text;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLastQueryTime(int lastQueryTime) {
        this.lastQueryTime = lastQueryTime;
    }

    public void setLifeStyle(String lifeStyle) {
        this.lifeStyle = lifeStyle;
    }

    public void setLocTime(String locTime) {
        this.locTime = locTime;
    }

    public void setTmp_current(int tmp_current) {
        this.tmp_current = tmp_current;
    }

    public void setVis(int vis) {
        this.vis = vis;
    }

    public void setWind_dir(String wind_dir) {
        this.wind_dir = wind_dir;
    }

    public void setWind_sc(String wind_sc) {
        this.wind_sc = wind_sc;
    }

    public void setWind_spd(String wind_spd) {
        this.wind_spd = wind_spd;
    }

    public void setuTime(String uTime) {
        this.uTime = uTime;
    }
}
