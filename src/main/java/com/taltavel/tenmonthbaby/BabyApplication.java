/*
 * Sets up the app at start: onCreate points Utils.RecordFile at a folder on external storage and
 * creates it, and getAddress reads the monitor address saved under user_info.
 */
package com.taltavel.tenmonthbaby;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's Application: prepares the recording folder and serves the saved monitor address.
 */
public class BabyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // WaveFile creates its .wav and .fhr files here, so the folder must exist first.
        Utils.RecordFile = new File(Environment.getExternalStorageDirectory(), "TenMonthBaby/record");
        // mkdirs also makes the TenMonthBaby parent folder; its result is not checked, and it is
        // false whenever the folder already exists.
        Utils.RecordFile.mkdirs();
    }

    /**
     * The Bluetooth address of the monitor saved in the user_info preferences, null when none is
     * saved.
     */
    public String getAddress() {
        return getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("address", null);
    }
}
