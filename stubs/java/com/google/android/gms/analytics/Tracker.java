package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Google Analytics tracker (no analytics service here): each hit sent is kept, with
 * the installer id, client id and screen name set at that time, in its GoogleAnalytics.
 */
public class Tracker {
    private final GoogleAnalytics analytics;
    private String appInstallerId;
    private String clientId;
    private String screenName;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setAppInstallerId(String appInstallerId) {
        this.appInstallerId = appInstallerId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("appInstallerId", appInstallerId);
        hit.put("clientId", clientId);
        hit.put("screenName", screenName);
        analytics.hits.add(hit);
    }
}
