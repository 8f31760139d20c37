/*
 * Exercises push notifications from end to end: the settings checkbox that turns push on and off,
 * MainActivity's start with push already on, an incoming push message and a token refresh.
 * Robolectric only records that a service was started, so each test runs RegistrationIntentService
 * or SyncGames itself with buildService and startCommand. It then waits with Await for the device
 * settings those services write. StoreAccount sets up each test's account, and the notification
 * manager is read to check what the user would see.
 */
package com.brinotro.tilesbypost;

import static com.brinotro.tilesbypost.GamesListTest.Tiles;
import static com.brinotro.tilesbypost.TestServer.Await;
import static com.brinotro.tilesbypost.TestServer.Call;
import static com.brinotro.tilesbypost.TestServer.PutSettings;
import static com.brinotro.tilesbypost.TestServer.Setting;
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

import java.util.Collections;

/** J18-J20: push on and off in the settings, push at the app's start, a push message, a token refresh. */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    /**
     * JUnit makes a fresh instance for each test, so these are looked up again every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void pushOnRegistersTheTokenAndPushOffUnregisters() throws Exception
    {
        StoreAccount("pushsettings", "secret", "secret");
        SettingsView settings = Robolectric.buildActivity(SettingsView.class).setup().get();
        CheckBox push = settings.findViewById(R.id.settingsViewPushEnabledCheckBox);
        View progress = settings.findViewById(R.id.changingSettingProgressView);

        push.performClick();
        // Ticking the box only records the registration service as started, and the next line runs
        // it.
        Intent registration = shadowOf(settings).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // Push counts as on only after the service finishes, and the token registration must be
        // flagged as complete as well.
        Await(() -> Setting("ispushenabled").equals("1"));
        assertEquals("1", Setting("isfcmtokenregistrationcomplete"));
        assertEquals(View.GONE, progress.getVisibility());

        push.performClick();
        // The progress view shows at once while push is turned off, and the wait ends when it
        // hides.
        assertEquals(View.VISIBLE, progress.getVisibility());
        Await(() -> progress.getVisibility() == View.GONE);
        assertEquals("0", Setting("ispushenabled"));
        assertFalse(push.isChecked());
    }

    @Test
    public void pushOnWithWrongPasswordFailsAndUnticks() throws Exception
    {
        // The device stores a different password hash from the server's, so the registration is
        // refused.
        StoreAccount("pushwrongpass", "secret", "other");
        SettingsView settings = Robolectric.buildActivity(SettingsView.class).setup().get();
        CheckBox push = settings.findViewById(R.id.settingsViewPushEnabledCheckBox);

        push.performClick();
        Robolectric.buildService(RegistrationIntentService.class, shadowOf(settings).getNextStartedService()).create().startCommand(0, 1);
        // A failed registration unticks the box and leaves both flags at "0".
        Await(() -> !push.isChecked());
        assertEquals("0", Setting("ispushenabled"));
        assertEquals("0", Setting("isfcmtokenregistrationcomplete"));
    }

    @Test
    public void startWithPushOnAsksPermissionAndShowsMovesWaiting() throws Exception
    {
        StoreAccount("pushstart", "secret", "secret");
        // Push is already on and registered, so starting MainActivity takes the push path.
        PutSettings("ispushenabled", "1", "isfcmtokenregistrationcomplete", "1");
        // a ranked game waiting for an opponent: the creator (black) moves first
        assertTrue(Call("createrandomopponentgame.php?user=pushstart&languageid=0&tiles=" + Tiles + "&cache=1").startsWith("<CreatedGame>"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With push on, MainActivity asks for the notification permission at start.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        Intent sync = shadowOf(main).getNextStartedService();
        assertEquals(SyncGames.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildService(SyncGames.class, sync).create().startCommand(0, 1);

        // Notification id 1 carries the count of moves waiting; the one game, where the creator
        // moves first, gives "1 move".
        Await(() -> shadowOf(notifications).getNotification(1) != null);
        assertEquals("1 move is waiting for you.", shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushMessageShowsMovesWaitingAndSyncs() throws Exception
    {
        StoreAccount("pushmessage", "secret", "secret");
        PutSettings("playsoundonnotification", "1", "vibrateonnotification", "0");
        MainActivity.CurrentVisibleGame = null; // no game open
        Robolectric.buildService(SyncGames.class).create();

        MyGcmListenerService listener = Robolectric.buildService(MyGcmListenerService.class).create().get();
        // The payload "2@bob played" is split at "@": 2 becomes the move count and "bob played"
        // leads the text, which gives the text checked below.
        listener.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "2@bob played")));

        Notification notification = shadowOf(notifications).getNotification(1);
        assertNotNull(notification);
        assertEquals("bob played 2 moves are waiting for you.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Masking with both flags shows sound on and vibration off, matching the two settings
        // stored above.
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        // The message also leads to a full sync, which the device marks when it is done.
        Await(() -> Setting("fullsynccompleted").equals("1"));
    }

    @Test
    public void tokenRefreshRegistersTheNewToken() throws Exception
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
    private void StoreAccount(String username, String serverPassword, String storedPassword) throws Exception
    {
        // The server gets the hash of serverPassword and the device keeps the hash of
        // storedPassword, so two different values make the push registration fail, as in the
        // wrong-password test.
        assertEquals("<Success />", Call("createaccount.php?user=" + username + "&pass=" + MD5.hash(serverPassword) + "&languageID=0&cache=1"));
        PutSettings("username", username, "password", MD5.hash(storedPassword), "languageID", "0");
    }
}
