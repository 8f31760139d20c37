package com.brinotro.pushnotifications;

import android.content.Intent;
import android.util.Log;

import com.brinotro.tilesbypost.R;
import com.brinotro.tilesbypost.SettingsDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "FCM_Event";

    /* A constant integer that is the id of the notification created for posting FCM messages to the user */
    public static final int NOTIFICATION_ID = 1;

    // Constant strings for when registration completes or fails (broadcast by this service)
    public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";
    public static final String REGISTRATION_FAILED = "REGISTRATION_FAILED";

    private String Username;
    private String Password;
    private String registrationId;
    Runnable asyncSubmitRegistrationRunnable;
    static String SubmitRegistrationRestFormat = "http://www.push-host.example/app/methods/registerandroidpushchannel.php?user=%s&pass=%s&channel=%s&cache=%s";

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token)
    {
        // First, get the username/password we'll need to store the token on the server
        SettingsDatabase database = new SettingsDatabase(this);
        database.open();
        Username = database.getSetting("username");
        Password = database.getSetting("password");

        // Mark token registration as incomplete while posting to server asynchronously
        database.putSetting("isfcmtokenregistrationcomplete", "0");
        database.close();

        // If the app is the paid version, we prepend a string to the registrationID
        // before sending the registration to the server.
        if (this.getResources().getString(R.string.is_paid_app).equalsIgnoreCase("false"))
        {
            registrationId = token;
        }
        else
        {
            registrationId = "_PAID_" + token;
        }

        // Kick off a background thread to submit this newly-generated ID to the server
        if(Username != null && Username.length() != 0)
        {
            asyncSubmitRegistrationRunnable = new Runnable(){
                public void run(){
                    AsyncSubmitRegistration();
                }
            };
            Thread thread = new Thread(null, asyncSubmitRegistrationRunnable, "SubmitRegistrationBackground");
            thread.start();
        }
        else
        {
            Log.d(TAG, "Token was generated but username was null.");
        }
    }

    /* At the time this is called, we have a registration ID from Firebase Cloud Messaging. Here,
    we register this ID with the main Tiles By Post server */
    private void AsyncSubmitRegistration()
    {
        // Format the REST URL we're going to send the registration ID to after it's been created
        long cacheBust = new Date().getTime();
        String requestUrl = String.format(SubmitRegistrationRestFormat, encodeQueryValue(Username), encodeQueryValue(Password), encodeQueryValue(registrationId), cacheBust);
        String response = GetUrl(requestUrl);
        boolean submissionComplete = false;
        if(response.startsWith("<Success"))
        {
            // If the server responded that it got our push registration, put a value in the Settings DB
            // that says so, then broadcast a message that registration is complete.
            submissionComplete = true;
            SettingsDatabase database = new SettingsDatabase(this);
            database.open();
            database.putSetting("isfcmtokenregistrationcomplete", "1");
            database.close();

            Log.d(TAG, "FCM token was successfully registered with server.");
            // Notify UI that registration has completed.
            Intent registrationComplete = new Intent();
            registrationComplete.setAction(REGISTRATION_COMPLETE);
            sendBroadcast(registrationComplete);
        }

        if(!submissionComplete)
        {
            // If the submission for any reason didn't happen, notify the app that it
            // failed to register.
            Log.d(TAG, "Push registration failed to query the server with the new ID");
            Intent registrationFailed = new Intent();
            registrationFailed.setAction(REGISTRATION_FAILED);
            sendBroadcast(registrationFailed);
        }
    }

    // Escapes a value for use in the query string; null stays null
    private static String encodeQueryValue(String value)
    {
        if (value == null)
        {
            return null;
        }
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return value;
        }
    }

    private String GetUrl(String useUrl)
    {
        try
        {
            URL url = new URL(useUrl);
            InputStream is = url.openConnection().getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] byteBuffer = new byte[50];
            int bufferLen = 0;
            while ((bufferLen = bis.read(byteBuffer, 0, byteBuffer.length)) != -1)
            {
                baos.write(byteBuffer, 0, bufferLen);
            }
            bis.close();
            return new String(baos.toByteArray());
        }
        catch (Exception e)
        {
            // Any failure is reported as an empty response.
            return "";
        }
    }
}
