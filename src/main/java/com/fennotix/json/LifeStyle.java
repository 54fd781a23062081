package com.fennotix.json;

/**
 * One life-style index of a weather report, parsed by Gson from the JSON list kept in
 * Weather.lifeStyle. type is the index code ("comf", "cw", "uv", "drsg", "flu", "sport", "air"),
 * brf the short verdict and txt the advice.
 */
public class LifeStyle {

    /**
     * Gson fills these by field name, so each must match its JSON key; a key absent from the JSON
     * leaves the field null.
     */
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

    @Override
    public String toString() {
        return "LifeStyle{" +
                "type='" + type + '\'' +
                ", brf='" + brf + '\'' +
                ", txt='" + txt + '\'' +
                '}';
    }
}
