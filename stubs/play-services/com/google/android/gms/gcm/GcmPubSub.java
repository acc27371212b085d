// Plain stand-in for the Google Play services client class GcmPubSub (the real one subscribes through
// the Play services app, absent here, to Google's push servers). It records each topic subscribed.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GcmPubSub {

    private static GcmPubSub instance = null;
    private static final List<String> topics = new ArrayList<>();

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null)
            instance = new GcmPubSub();
        return instance;
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        synchronized (topics) {
            // Token and extras are ignored and the topic is not checked, unlike Play services,
            // which rejects names outside /topics/.
            topics.add(topic);
        }
    }

    /** The topics subscribed in this process, oldest first. */
    public static List<String> getSubscribedTopics() {
        synchronized (topics) {
            return new ArrayList<>(topics);
        }
    }
}
