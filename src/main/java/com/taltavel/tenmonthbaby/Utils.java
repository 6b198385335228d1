/*
 * Holds the record folder that is set at start and helpers that swap byte order. reverseBytes
 * works in both directions, so 0x11223344 becomes 0x44332211 and back again.
 */
package com.taltavel.tenmonthbaby;

import java.io.File;

public class Utils {

    /**
     * Folder on the external storage that holds the .wav and .fhr recordings. BabyApplication sets
     * and creates it at start.
     */
    public static File RecordFile;

    public static int BigEndian2LittleEndian32(int value) {
        return Integer.reverseBytes(value);
    }

    public static short BigEndian2LittleEndian16(short value) {
        return Short.reverseBytes(value);
    }
}
