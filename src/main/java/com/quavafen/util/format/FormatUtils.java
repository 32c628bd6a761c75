/*
 * Formats byte counts as short text with one decimal, always in US locale.
 */
package com.quavafen.util.format;

import java.util.Locale;

public class FormatUtils {

    /**
     * Bytes below 1024 as "<n>B", larger sizes in KB, MB or GB with one decimal, e.g. "1.5KB".
     */
    public static String formatFileSize(long size) {
        // Example: 1536 gives 1.5, printed as "1.5KB". 1048524 gives about 1023.96KB, which moves
        // up to "1.0MB". Negative sizes stay here, printed as "-5B".
        if (size < 1024) {
            return size + "B";
        }
        double value = size / 1024.0;
        String[] units = {"KB", "MB", "GB"};
        int unit = 0;
        // 1023.95 and up would print as "1024.0" of the smaller unit.
        while (value >= 1023.95 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // GB is the largest unit, so sizes past 1024 GB stay in GB, e.g. "2048.0GB".
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }
}
