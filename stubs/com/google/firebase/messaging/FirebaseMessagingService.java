// Stand-in for Firebase's FirebaseMessagingService (Google's servers are not reachable from these
// machines): a Service whose onMessageReceived the app overrides; a message is handed to it directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
