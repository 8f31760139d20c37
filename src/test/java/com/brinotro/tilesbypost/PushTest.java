package com.brinotro.tilesbypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.brinotro.pushnotifications.MyGcmListenerService;
import com.brinotro.pushnotifications.MyInstanceIDListenerService;
import com.brinotro.pushnotifications.RegistrationIntentService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** J18-J20: push on and off in the settings, push at the app's start, a push message, a token refresh. */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    private static final String Methods = "http://www.wordtiles.example/app/methods/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void pushOnRegistersTheTokenAndPushOffUnregisters()
    {
        StoreAccount("pushsettings", "secret", "secret");
        SettingsView settings = Robolectric.buildActivity(SettingsView.class).setup().get();
        CheckBox push = settings.findViewById(R.id.settingsViewPushEnabledCheckBox);
        View progress = settings.findViewById(R.id.changingSettingProgressView);

        push.performClick();
        Intent registration = shadowOf(settings).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        Await(() -> Setting("ispushenabled").equals("1"));
        assertEquals("1", Setting("isfcmtokenregistrationcomplete"));
        assertEquals(View.GONE, progress.getVisibility());

        push.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        Await(() -> progress.getVisibility() == View.GONE);
        assertEquals("0", Setting("ispushenabled"));
        assertFalse(push.isChecked());
    }

    @Test
    public void pushOnWithWrongPasswordFailsAndUnticks()
    {
        StoreAccount("pushwrongpass", "secret", "other");
        SettingsView settings = Robolectric.buildActivity(SettingsView.class).setup().get();
        CheckBox push = settings.findViewById(R.id.settingsViewPushEnabledCheckBox);

        push.performClick();
        Robolectric.buildService(RegistrationIntentService.class, shadowOf(settings).getNextStartedService()).create().startCommand(0, 1);
        Await(() -> !push.isChecked());
        assertEquals("0", Setting("ispushenabled"));
        assertEquals("0", Setting("isfcmtokenregistrationcomplete"));
    }

    @Test
    public void startWithPushOnAsksPermissionAndShowsMovesWaiting()
    {
        StoreAccount("pushstart", "secret", "secret");
        PutSettings("ispushenabled", "1", "isfcmtokenregistrationcomplete", "1");
        // a ranked game waiting for an opponent: the creator (black) moves first
        assertTrue(Get(Methods + "createrandomopponentgame.php?user=pushstart&languageid=0&tiles=" + Tiles() + "&cache=1").startsWith("<CreatedGame>"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        Intent sync = shadowOf(main).getNextStartedService();
        assertEquals(SyncGames.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildService(SyncGames.class, sync).create().startCommand(0, 1);

        Await(() -> shadowOf(notifications).getNotification(1) != null);
        assertEquals("1 move is waiting for you.", shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushMessageShowsMovesWaitingAndSyncs()
    {
        StoreAccount("pushmessage", "secret", "secret");
        PutSettings("playsoundonnotification", "1", "vibrateonnotification", "0");
        MainActivity.CurrentVisibleGame = null; // no game open
        Robolectric.buildService(SyncGames.class).create();

        MyGcmListenerService listener = Robolectric.buildService(MyGcmListenerService.class).create().get();
        listener.onMessageReceived(new RemoteMessage("server", Collections.singletonMap("message", "2@bob played")));

        Notification notification = shadowOf(notifications).getNotification(1);
        assertNotNull(notification);
        assertEquals("bob played 2 moves are waiting for you.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        Await(() -> Setting("fullsynccompleted").equals("1"));
    }

    @Test
    public void tokenRefreshRegistersTheNewToken()
    {
        StoreAccount("pushtoken", "secret", "secret");
        MyInstanceIDListenerService service = Robolectric.buildService(MyInstanceIDListenerService.class).create().get();

        service.onTokenRefresh();
        Await(() -> Setting("isfcmtokenregistrationcomplete").equals("1"));
        boolean completeSent = false;
        for ( Intent sent : shadowOf(app).getBroadcastIntents() )
            completeSent |= MyInstanceIDListenerService.REGISTRATION_COMPLETE.equals(sent.getAction());
        assertTrue(completeSent);
    }

    // Creates the account on the server with one password and stores it on the device with another
    private void StoreAccount(String username, String serverPassword, String storedPassword)
    {
        TestServer.get();
        assertEquals("<Success />", Get(Methods + "createaccount.php?user=" + username + "&pass=" + MD5.hash(serverPassword) + "&languageID=0&cache=1"));
        PutSettings("username", username, "password", MD5.hash(storedPassword), "languageID", "0");
    }

    private void PutSettings(String... namesAndValues)
    {
        SettingsDatabase db = new SettingsDatabase(app);
        db.open();
        for ( int i = 0; i < namesAndValues.length; i += 2 )
            db.putSetting(namesAndValues[i], namesAndValues[i + 1]);
        db.close();
    }

    private String Setting(String name)
    {
        SettingsDatabase db = new SettingsDatabase(app);
        db.open();
        String value = db.getSetting(name);
        db.close();
        return value;
    }

    // three rounds of 16 letter ids
    private static String Tiles()
    {
        StringBuilder round = new StringBuilder("1");
        for ( int i = 2; i <= 16; i++ )
            round.append('.').append(i);
        return round + "-" + round + "-" + round;
    }

    private static String Get(String url)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            try (InputStream in = connection.getInputStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    // Runs the main looper until the app's threads have brought the condition about
    private static void Await(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while ( true )
        {
            shadowOf(Looper.getMainLooper()).idle();
            if ( condition.getAsBoolean() )
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
