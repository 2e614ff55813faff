package com.galrono.pixgram.service.ad;

/** Hears that an ad load has ended; errorMessage is null when ads were loaded. */
public interface AdLoadListener {
    void onLoaded(String errorMessage);
}
