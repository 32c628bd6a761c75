// Stands in for the device's location service: the current city is read from the System property
// "blackcard.city" in the form "<6-digit area code>,<city name>", e.g. "320500,苏州".
package com.quavafen.location.device;

import android.content.Context;

import com.quavafen.location.city.CityInfo;

public class DeviceLocator {
    public static final String CITY_PROPERTY = "blackcard.city";

    /**
     * Returns null when the property is unset or malformed.
     */
    public static CityInfo locate(Context context) {
        String value = System.getProperty(CITY_PROPERTY);
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",", 2);
        if (parts.length != 2 || !parts[0].trim().matches("\\d{6}") || parts[1].trim().isEmpty()) {
            return null;
        }
        CityInfo info = new CityInfo();
        info.cityCode = parts[0].trim();
        info.cityName = parts[1].trim();
        return info;
    }
}
