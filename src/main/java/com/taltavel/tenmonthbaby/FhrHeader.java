/*
 * Writes the fixed header of a .fhr recording. The constructor only stores the four values.
 * writeToFile opens the file in rw mode, seeks to 0 and overwrites just the first 48 bytes, so FHR
 * entries already stored past that point stay in place and the header can be written before or
 * after them.
 */
package com.taltavel.tenmonthbaby;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Header at the start of a .fhr file, 48 bytes, big-endian: week (int32), day (int32), the
 * Bluetooth name of the monitor (32 bytes of UTF-8, cut or padded with zeros) and the start of the
 * recording in milliseconds (int64). The 6-byte FHR entries follow it.
 */
public class FhrHeader {
    private static final int NAME_LENGTH = 32;

    private int mWeek;
    private int mDay;
    private String mBtName;
    private long mStartMillis;

    public FhrHeader(int week, int day, String btName, long startMillis) {
        mWeek = week;
        mDay = day;
        mBtName = btName;
        mStartMillis = startMillis;
    }

    public void writeToFile(File file) throws IOException {
        byte[] name = new byte[NAME_LENGTH];
        // btName must not be null. A name longer than 32 bytes keeps only its first 32; a shorter
        // one, such as "Monitor" at 7 bytes, is followed by 25 zeros.
        byte[] value = mBtName.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(value, 0, name, 0, Math.min(value.length, NAME_LENGTH));
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            raf.seek(0);
            raf.writeInt(mWeek);
            raf.writeInt(mDay);
            raf.write(name);
            raf.writeLong(mStartMillis);
        } finally {
            raf.close();
        }
    }
}
