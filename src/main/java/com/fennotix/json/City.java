/*
 * Mutable record of one city: an int city_id, a city_name string, a car_head string and four int
 * values named engineno, classno, registno and vcode. The single constructor sets every field, and
 * each field can then be read or replaced through a plain getter and setter, none of which check
 * their input.
 */
package com.fennotix.json;

public class City {

    private int city_id;
    private String city_name;
    private String car_head;
    private int engineno;
    private int classno;
    private int registno;
    private int vcode;

    /**
     * This is the only constructor, so every City is built with all seven values at once.
     * Arguments are stored as given, and a null city_name or car_head is accepted and later
     * returned by its getter.
     */
    public City(int city_id, String city_name, String car_head, int engineno, int classno, int registno, int vcode) {
        this.city_id = city_id;
        this.city_name = city_name;
        this.car_head = car_head;
        this.engineno = engineno;
        this.classno = classno;
        this.registno = registno;
        this.vcode = vcode;
    }

    public String getCar_head() {
        return car_head;
    }

    public int getCity_id() {
        return city_id;
    }

    public String getCity_name() {
        return city_name;
    }

    public int getClassno() {
        return classno;
    }

    public int getEngineno() {
        return engineno;
    }

    public int getRegistno() {
        return registno;
    }

    public int getVcode() {
        return vcode;
    }

    public void setCar_head(String car_head) {
        this.car_head = car_head;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public void setClassno(int classno) {
        this.classno = classno;
    }

    public void setEngineno(int engineno) {
        this.engineno = engineno;
    }

    public void setRegistno(int registno) {
        this.registno = registno;
    }

    public void setVcode(int vcode) {
        this.vcode = vcode;
    }
}
