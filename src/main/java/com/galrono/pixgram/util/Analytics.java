package com.galrono.pixgram.util;

import com.galrono.sunflower.SunflowerUtils;

import java.util.Map;

/**
 * The app's usage events, written to the log.
 */
public class Analytics {
    static final String TAG = "Analytics";

    public static void logEvent(String event, Map<String, String> params, boolean timed) {
        SunflowerUtils.Logger.log(TAG, event + " " + params);
    }
}
