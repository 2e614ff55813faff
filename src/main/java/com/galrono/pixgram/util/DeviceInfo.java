package com.galrono.pixgram.util;

import android.content.Context;
import android.os.Build;

import com.galrono.sunflower.SunflowerUtils;

/** The device and app facts that the feedback mail carries. */
public class DeviceInfo {

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAppVersion(Context context) {
        return SunflowerUtils.getVersionName(context);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
