/*
 * Holds the signed-in user's credentials and account settings. Only login, password, name and
 * region go through Java serialization. Every other field is transient and comes back at its
 * default value (null, 0 or 0f) after deserialization, so it must be set again before use.
 * getTimeFormat derives a clock pattern from the country code.
 */
package com.ralvovex.android.spritezero.model;

import java.io.Serializable;
import java.util.Date;

public class CUser implements Serializable {

    private static final long serialVersionUID = -1445177247426358899L;

    public CUser() {

    }

    private String login;
    private String password;
    private String name;

    private transient String distanceUnit;
    private transient String dateFormat;

    private transient String currencyUnit;
    private transient String speedUnit;
    /**
     * Stored as given with no default, so it reads 0 until set.
     */
    private transient float km2Mile;

    private transient String timezoneName;
    private transient int dst;
    private transient String biscuit;
    private transient String guid;
    private transient Date serverUtcTime;

    private transient String result;
    /**
     * Stored as given; nothing in this class computes or applies it.
     */
    private transient long serverUtcTimeDeltaMs;
    private transient String javaTimezoneName;

    private transient String countryCode;
    /**
     * Unlike the settings above it, region is not transient and survives serialization.
     */
    private int region;


    public String getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
    }


    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }


    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }





    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }



    public String getCurrencyUnit() {
        return currencyUnit;
    }

    public void setCurrencyUnit(String currencyUnit) {
        this.currencyUnit = currencyUnit;
    }



    public String getSpeedUnit() {
        return speedUnit;
    }

    public void setSpeedUnit(String speedUnit) {
        this.speedUnit = speedUnit;
    }


    public float getKm2Mile() {
        return km2Mile;
    }

    public void setKm2Mile(float km2Mile) {
        this.km2Mile = km2Mile;
    }



    public String getTimezoneName() {
        return timezoneName;
    }

    public void setTimezoneName(String timezoneName) {
        this.timezoneName = timezoneName;
    }



    public String getBiscuit() {
        return biscuit;
    }

    public void setBiscuit(String biscuit) {
        this.biscuit = biscuit;
    }


    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }


    public Date getServerUtcTime() {
        return serverUtcTime;
    }

    public void setServerUtcTime(Date serverUtcTime) {
        this.serverUtcTime = serverUtcTime;
    }


    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }


    public long getServerUtcTimeDeltaMs() {
        return serverUtcTimeDeltaMs;
    }

    public void setServerUtcTimeDeltaMs(long serverUtcTimeDeltaMs) {
        this.serverUtcTimeDeltaMs = serverUtcTimeDeltaMs;
    }


    public String getJavaTimezoneName() {
        return javaTimezoneName;
    }

    public void setJavaTimezoneName(String javaTimezoneName) {
        this.javaTimezoneName = javaTimezoneName;
    }


    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }


    /**
     * countryCode must be set first, and a user read back from storage has it null because the
     * field is transient. Matching is exact and case-sensitive, so "us" falls to the default.
     */
    public String getTimeFormat(){

        String timeformat;
        if (countryCode.equals("IE")){
            timeformat = "HH:mm";
        }
        else if (countryCode.equals("GB")){
            timeformat = "HH:mm";
        }
        else if (countryCode.equals("CA")) {
            // CA and US use a 12-hour pattern with an AM/PM marker, so 14:05 shows as 02:05 PM;
            // IE, GB and every other code get 24-hour HH:mm.
            timeformat = "hh:mm a";
        }
        else if (countryCode.equals("US")) {
            timeformat = "hh:mm a";
        }
        else{
            timeformat = "HH:mm";
        }
        return timeformat;

    }


    public int getDst() {
        return dst;
    }

    public void setDst(int dst) {
        this.dst = dst;
    }

    public int getRegion() {
        return region;
    }

    public void setRegion(int region) {
        this.region = region;
    }
}
