package com.galrono.pixgram.service.ad;

/** The ad servers' terms: Kind is the place in the app where ads show. */
public class ServerType {
    public enum Kind {
        MOREAPP
    }
}
