package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId: the token is an id made once on the device (a random
 * UUID kept in the application's preferences). Never contacts a network. The application calls
 * init(Context) at start, as the SDK would set itself up from the application context.
 */
public class FirebaseInstanceId {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    /** The device token, made on first call and the same afterwards. */
    public String getToken() {
        // Never null here, unlike the SDK, whose token may be null until it has been generated.
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = appContext.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).commit();
            }
            return token;
        }
    }
}
