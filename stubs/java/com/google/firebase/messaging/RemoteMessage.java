/*
 * Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: pushes come from Google's
 * server, which is not here. It holds a message's data payload; the host (a test) builds one with
 * the public constructor.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<String, String>(data);
    }

    public Map<String, String> getData() {
        return data;
    }

    // Only named by the app (the parameter type of an unused method); no members are read.
    public static class Notification {
    }
}
