/*
 * Checks phone number text against an 11-digit pattern starting with 1; null gives false.
 */
package com.quavafen.util;

public class PhoneUtils {

    private PhoneUtils() {
    }

    /**
     * 11 digits starting with 1, ignoring surrounding blanks.
     */
    public static boolean isPhoneNumber(String phone) {
        return phone != null && phone.trim().matches("1\\d{10}");
    }
}
