// Stand-in for Firebase's FirebaseInstanceId (Google's servers are not reachable from these
// machines): getToken returns a token made once on this device and kept in its preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId
{
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance()
    {
        return instance;
    }

    public synchronized String getToken()
    {
        FirebaseApp app = FirebaseApp.getInstance();
        SharedPreferences preferences = app == null ? null
                : app.getApplicationContext().getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        if ( token == null && preferences != null )
            token = preferences.getString("token", null);
        if ( token == null )
        {
            token = UUID.randomUUID().toString().replace("-", "");
            if ( preferences != null )
                preferences.edit().putString("token", token).apply();
        }
        return token;
    }
}
