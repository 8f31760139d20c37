package com.brinotro.pushnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.brinotro.tilesbypost.MainActivity;
import com.brinotro.tilesbypost.R;
import com.brinotro.tilesbypost.SettingsDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyGcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "FCM_Event";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        if(data != null)
        {
            // Handle the message we got pushed. Two fields separated by @: the number of
            // moves waiting, then the text to show
            String[] decodedMessage = data.get("message").split("@");
            if(decodedMessage.length != 2)
            {
                Log.e(TAG, "FCM message payload did not have 2 fields!");
                return;
            }

            String noticeString = decodedMessage[1];
            int amountWaiting = Integer.parseInt(decodedMessage[0]);

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            // Create (or reuse existing) notification channel (android's way of letting the
            // user customize the notifications coming from this app) if on Android 8+
            String channelId = "";
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                channelId = RegistrationIntentService.NOTIFICATION_CHANNEL_ID;
                CharSequence name = "Tiles Notifications";
                String description = "Tiles By Post Notifications Channel";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                channel.setDescription(description);
                notificationManager.createNotificationChannel(channel);
            }

            // First, show or update the notification
            if(amountWaiting == 1)
                noticeString += " " + getResources().getString(R.string.NotificationOneMoveWaiting);
            else if(amountWaiting > 1)
                noticeString += " " + String.format(getResources().getString(R.string.NotificationMovesWaiting), amountWaiting);
            Intent notificationIntent = new Intent(this, MainActivity.class);
            int requestCode = 0;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder notificationBuilder = new Notification.Builder(this, RegistrationIntentService.NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setTicker(getResources().getString(R.string.app_name) + ": " + noticeString);
            notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
            notificationBuilder.setContentText(noticeString);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setOnlyAlertOnce(false);

            // Show the notification if either the current game is null or the current game isn't playing
            Notification notification = notificationBuilder.build();
            if((MainActivity.CurrentVisibleGame == null) || (MainActivity.CurrentVisibleGame != null && !MainActivity.CurrentVisibleGame.IsActivelyPlaying))
            {
                // Get the settings for what the notification should do when it arrives
                SettingsDatabase database = new SettingsDatabase(this);
                database.open();
                boolean playSound = Integer.parseInt(database.getSetting("playsoundonnotification")) == 1;
                boolean vibrate = Integer.parseInt(database.getSetting("vibrateonnotification")) == 1;
                database.close();

                // Configure the notification based on settings
                if (playSound)
                {
                    notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
                }
                if(vibrate)
                {
                    notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
                }

                // Notify
                notificationManager.notify(RegistrationIntentService.NOTIFICATION_ID, notification);
            }

            // Broadcast to the app that it should refresh games (if it's open)
            Intent syncGamesIntent = new Intent();
            syncGamesIntent.setAction("TilesByPostBase.custom.intent.SYNCGAMES_UPDATEREQUEST");
            sendBroadcast(syncGamesIntent);
        }

    }
}
