/*
 * Plain holder with one getter and setter per int field and no checks, so any value is stored as
 * given. Because every field defaults to 0, a receiver cannot tell an unset field from a reported
 * 0.
 */
package com.fennotix.model;

/**
 * Radar settings sent with the com.fennotix.get_radar_status broadcast. Every field starts at 0;
 * a sender sets only the field it reports.
 */
public class RadarState {
    private int status;
    private int mute;
    private int alertMode;
    private int radarSwitch;
    private int edogMute;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMute() {
        return mute;
    }

    public void setMute(int mute) {
        this.mute = mute;
    }

    public int getAlertMode() {
        return alertMode;
    }

    public void setAlertMode(int alertMode) {
        this.alertMode = alertMode;
    }

    public int getRadarSwitch() {
        return radarSwitch;
    }

    public void setRadarSwitch(int radarSwitch) {
        this.radarSwitch = radarSwitch;
    }

    public int getEdogMute() {
        return edogMute;
    }

    public void setEdogMute(int edogMute) {
        this.edogMute = edogMute;
    }
}
