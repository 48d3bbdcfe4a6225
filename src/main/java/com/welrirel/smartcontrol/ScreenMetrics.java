/*
 * Copies the current display's pixel height and width into AppState.screenHeight and screenWidth;
 * if reading the metrics throws, the previous values stay in place.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.welrirel.smartcontrol.pm.AppState;

public class ScreenMetrics {
    ScreenMetrics(Activity targetActivity) {
        try {
            DisplayMetrics dm = targetActivity.getResources().getDisplayMetrics();
            AppState.screenHeight = dm.heightPixels;
            AppState.screenWidth = dm.widthPixels;
        } catch (Exception unused) {
        }
    }
}
