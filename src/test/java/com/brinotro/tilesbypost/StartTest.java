/*
 * Checks what MainActivity does at launch: with no stored account it starts LoginScreen and
 * finishes, and with one it shows three labeled tabs and the navigation bar's four buttons and
 * starts SyncGames.
 */
package com.brinotro.tilesbypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the app's start, with and without an account stored on the device. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void withoutAccountLoginScreenOpens()
    {
        // Only create() is needed, because the hand-off to LoginScreen and the finish are checked
        // right after it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void withAccountTabsAndNavigationBarShowAndSyncStarts()
    {
        TestServer.get();
        // SignIn stores an account on the device, here with the hash of "secret", so MainActivity
        // stays open.
        TestServer.SignIn("starter", MD5.hash("secret"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the work posted during setup before the tabs are read.
        shadowOf(Looper.getMainLooper()).idle();

        TabHost tabHost = main.findViewById(android.R.id.tabhost);
        assertEquals(3, tabHost.getTabWidget().getTabCount());
        String[] labels = { "Games", "Vs Everyone", "Practice" };
        for ( int i = 0; i < 3; i++ )
            assertEquals(labels[i], ((TextView)tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabsText)).getText().toString());
        assertNotNull(main.findViewById(R.id.navigationBar).findViewById(R.id.addGameButton));
        assertNotNull(main.findViewById(R.id.navigationBar).findViewById(R.id.yourRatingsButton));
        assertNotNull(main.findViewById(R.id.navigationBar).findViewById(R.id.leaderboardButton));
        assertNotNull(main.findViewById(R.id.navigationBar).findViewById(R.id.settingsButton));
        // Starting with an account also starts the SyncGames service.
        assertEquals(SyncGames.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }
}
