package com.fennotix.model;

/**
 * The vehicle a violation query asks about: plate number, class no, engine no and registration
 * no; every field may be null until set.
 */
public class IndexDetail {
    private String plateNumber;
    private String classNo;
    private String engineNo;
    private String registNo;

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public String getClassNo() {
        return classNo;
    }

    public void setClassNo(String classNo) {
        this.classNo = classNo;
    }

    public String getEngineNo() {
        return engineNo;
    }

    public void setEngineNo(String engineNo) {
        this.engineNo = engineNo;
    }

    public String getRegistNo() {
        return registNo;
    }

    public void setRegistNo(String registNo) {
        this.registNo = registNo;
    }
}
