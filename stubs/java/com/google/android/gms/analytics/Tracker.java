package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker, which no registry serves: keeps nothing and sends
 * nothing. The screen name and the hits given to send are dropped.
 */
public class Tracker {

    Tracker(String trackingId) {
    }

    public void setScreenName(String screenName) {
        // Nothing is kept.
    }

    public void send(Map<String, String> params) {
        // Nothing is sent.
    }
}
