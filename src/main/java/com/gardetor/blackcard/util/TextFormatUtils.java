package com.gardetor.blackcard.util;

public class TextFormatUtils {

    /**
     * Format the thousands placeholder comma.
     */
    public static String formatWithCommas(String amount){
        String result;
        // Non-numeric input throws NumberFormatException. Values below 1000, including negatives,
        // are returned as given.
        int resultAmount = Integer.parseInt(amount);
        StringBuilder builder = new StringBuilder();
        if(resultAmount >= 1000){
            int amountLength = amount.length();
            // Splits off the last three digits and formats the rest the same way, so "2500"
            // becomes "2,500" and "1234567" becomes "1,234,567".
            String num = amount.substring(amountLength - 3, amountLength);
            builder.append(formatWithCommas(amount.substring(0, amountLength - 3)))
                    .append(",").append(num);
        }else {
            builder.append(amount);
        }
        result = builder.toString();
        return result;
    }

    public static String getGreeting(int hour){
        // Hours 7–11, 12–17 and 18–21 each get their own greeting. Hours 22–23 and 0–6 share the
        // last one.
        if(hour > 6 && hour < 12){
            return "早上好, ";
        }else if(hour >= 12 && hour < 18){
            return "下午好, ";
        }else if(hour >= 18 && hour < 22){
            return "晚上好, ";
        }else {
            return "晚安, ";
        }
    }
}
