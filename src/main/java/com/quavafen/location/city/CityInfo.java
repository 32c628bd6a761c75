/*
 * A plain holder for a city's name and area code, with public mutable fields.
 */
package com.quavafen.location.city;

public class CityInfo {
    /** City name, e.g. "苏州". */
    public String cityName;
    /** 6-digit area code, e.g. "320500". */
    public String cityCode;
}
