// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker: keeps every hit it is
// sent, with its tracking id, in memory instead of sending it.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;

    /** The hits sent so far, oldest first. */
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        hits.add(hit);
    }
}
