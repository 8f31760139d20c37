// Stand-in for Firebase's FirebaseApp (Google's servers are not reachable from these machines):
// initializeApp returns an app that keeps the application context for FirebaseInstanceId.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp
{
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context)
    {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context)
    {
        if ( instance == null )
            instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static synchronized FirebaseApp getInstance()
    {
        return instance;
    }

    public Context getApplicationContext()
    {
        return context;
    }
}
