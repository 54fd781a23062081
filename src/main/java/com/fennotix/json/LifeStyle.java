package com.fennotix.json;

/**
 * One life-style index of a weather report, parsed by Gson from the JSON list kept in
 * Weather.lifeStyle. type is the index code ("comf", "cw", "uv", "drsg", "flu", "sport", "air"),
 * brf the short verdict and txt the advice.
 */
public class LifeStyle {

    private String type;
    private String brf;
    private String txt;

    public String getBrf() {
        return brf;
    }

    public String getTxt() {
        return txt;
    }

    public String getType() {
        return type;
    }

    public void setBrf(String brf) {
        this.brf = brf;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "LifeStyle{" +
                "type='" + type + '\'' +
                ", brf='" + brf + '\'' +
                ", txt='" + txt + '\'' +
                '}';
    }
}
