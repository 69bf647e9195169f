/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: the real token comes from
 * Google's server, which is not reachable here, and the served library gives no token offline.
 * The app posts the token at login and compares it with the member's m_uid, so this gives a
 * non-null token that stays the same for the installed app: generated once and kept in a
 * SharedPreferences file of its own.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        SharedPreferences prefs = application().getSharedPreferences("firebase_iid_stub", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }

    // The running Application, as the real library finds it without being handed a Context.
    private static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no running application", e);
        }
    }
}
