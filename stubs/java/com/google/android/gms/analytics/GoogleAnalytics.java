package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics (no analytics service here): its trackers keep the hits sent to
 * them in this one instance, where getHits() reads them.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}
