/*
 * One life-index entry: a category taken from the nested enum, a value string and an advice
 * string. All three start null and are set only through the setters, so readers must allow for a
 * missing category, value or advice.
 */
package com.fennotix.model;

public class LifeIndex {
	

    private LifeIndexType type;
    private String value;
    private String advice;
    
    public static enum LifeIndexType {
        CITY, WIND, CAR, BODY, UV, CONDITION, POLLUTION, CLOTHES, COLD, SPORT;
    };
	
	public LifeIndex(){}

    public LifeIndexType getType() {
        return type;
    }

    public void setType(LifeIndexType type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    public String getAdvice() {
        return advice;
    }
	
}
