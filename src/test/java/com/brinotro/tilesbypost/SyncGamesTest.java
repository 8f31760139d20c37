/*
 * Tests SyncGames as MainActivity starts it on resume. Sync takes the service intent MainActivity
 * issued, runs it under Robolectric and returns the first completed or error broadcast. The tests
 * cover a new game arriving, its end showing a dialog and updating the stored wins, losses and
 * rating, and a second start during a running sync that must not start another. They also cover a
 * closed port giving the network toast and a server error text shown in a notice dialog.
 */
package com.brinotro.tilesbypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J4: SyncGames, started by MainActivity's resume, merges the server's games into the app. */
@RunWith(RobolectricTestRunner.class)
public class SyncGamesTest
{
    /**
     * Sixteen dot-separated tile ids for one round; creategame receives three copies joined by
     * "-".
     */
    private static final String Tiles = "0.1.2.3.4.5.6.7.8.9.10.11.12.13.14.15";
    private final Application app = RuntimeEnvironment.getApplication();
    private final String password = MD5.hash("pw");

    /**
     * get() starts the server and sets the proxy properties before anything calls out.
     * CurrentVisibleGame is static and so shared by every test in the JVM, so it is reset before
     * each build.
     */
    private ActivityController<MainActivity> OpenMain(String name, String passwordHash)
    {
        TestServer.get();
        TestServer.SignIn(name, passwordHash);
        MainActivity.CurrentVisibleGame = null;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the SyncGames start that MainActivity asked for and waits for its completed or error broadcast. */
    private Intent Sync(MainActivity main) throws Exception
    {
        // The receiver is registered before the service runs, so a broadcast sent during
        // startCommand is not missed.
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(SyncGames.SYNCGAMES_COMPLETED);
        filter.addAction(SyncGames.SYNCGAMES_ERROR);
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // Each call takes one queued start, so after pause().resume() the next call finds the
        // start that resume requested.
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(SyncGames.class.getName(), start.getComponent().getClassName());
        // Robolectric runs no service by itself; here it is created and given flags 0 and start id
        // 1.
        Robolectric.buildService(SyncGames.class, start).create().startCommand(0, 1);
        // Broadcasts are delivered on the main looper, which Await pumps for up to 30 s.
        TestServer.Await(() -> !received.isEmpty());
        app.unregisterReceiver(receiver);
        return received.get(0);
    }

    @Test
    public void newGameArrivesAndItsEndShowsGameOver() throws Exception
    {
        TestServer.Call("createaccount.php?user=j4dave&pass=" + password + "&languageID=0");
        TestServer.Call("createaccount.php?user=j4erin&pass=" + password + "&languageID=0");
        String created = TestServer.Call("creategame.php?player=j4erin&opponent=j4dave&playerIsWhite=false&isRanked=true&languageid=0&tiles="
                + Tiles + "-" + Tiles + "-" + Tiles + "&cache=0");
        // Takes the text between "<Success>" and the first "</": "<Success>42</Success>" gives 42.
        int id = Integer.parseInt(created.substring("<Success>".length(), created.indexOf("</")));
        TestServer.Move("j4erin", id, 10, "10.0.1.2*");

        ActivityController<MainActivity> controller = OpenMain("j4dave", password);
        MainActivity main = controller.get();
        assertEquals(SyncGames.SYNCGAMES_COMPLETED, Sync(main).getAction());
        Game game = MainActivity.GetGameWithID(id);
        assertTrue(main.yourMoveGames.contains(game));
        assertEquals("j4erin", game.GetOpponentName());
        assertTrue(Arrays.asList(app.fileList()).contains("game" + id));
        // The stored rating after the first sync is 1500.
        assertEquals("1500", TestServer.Setting("ranking"));

        // Odd moves are j4dave's at 20 and even moves j4erin's at 5. With j4erin's opening 10,
        // j4dave reaches 60 and j4erin 20, which fits the 1 win and 0 losses checked below.
        for ( int move = 1; move < 6; move++ )
            TestServer.Move(move % 2 == 1 ? "j4dave" : "j4erin", id, move % 2 == 1 ? 20 : 5, move % 2 == 1 ? "20.0.1.2*" : "5.0.1.2*");
        controller.pause().resume();
        Sync(main);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(main.getString(R.string.GameOverVsPlayer), "j4erin"), shadowOf(dialog).getTitle().toString());
        assertTrue(main.finishedGames.contains(game));
        assertEquals("1", TestServer.Setting("wins"));
        assertEquals("0", TestServer.Setting("losses"));
        // The win takes the stored rating from 1500 to 1516.
        assertEquals("1516", TestServer.Setting("ranking"));

        dialog.dismiss();
        controller.pause().resume(); // back on the main screen: the dialog is not shown again
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The same object means no new dialog was made on the second resume.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateRequestDuringASyncStartsNoSecondSync() throws Exception
    {
        TestServer.Call("createaccount.php?user=j4fay&pass=" + password + "&languageID=0");
        MainActivity main = OpenMain("j4fay", password).get();
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter(SyncGames.SYNCGAMES_STARTED);
        filter.addAction(SyncGames.SYNCGAMES_COMPLETED);
        filter.addAction(SyncGames.SYNCGAMES_ERROR);
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // Holding the server's monitor keeps the first sync waiting on its call, so the second
        // startCommand lands mid-sync.
        synchronized ( TestServer.get() ) // the server answers no call until both starts are made
        {
            Robolectric.buildService(SyncGames.class, shadowOf(main).getNextStartedService()).create()
                    .startCommand(0, 1).startCommand(0, 2); // the second start comes while the first sync runs
        }
        TestServer.Await(() -> received.size() > 1);
        // After two broadcasts, the pause and idle give any third broadcast, from a second sync,
        // time to arrive before the list is checked.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        app.unregisterReceiver(receiver);
        assertEquals(Arrays.asList(SyncGames.SYNCGAMES_STARTED, SyncGames.SYNCGAMES_COMPLETED), received);
    }

    @Test
    public void unreachableServerShowsNetworkToast() throws Exception
    {
        MainActivity main = OpenMain("j4nobody", password).get();
        // The finally block restores the working port even if the assertion fails, so later tests
        // can reach the server.
        String port = TestServer.ServerDown();
        try
        {
            assertTrue(Sync(main).getBooleanExtra(SyncGames.ERROR_NETWORK, false));
        }
        finally
        {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(main.getString(R.string.NetworkConnectionFailedTryAgain), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorMessageShowsNotice() throws Exception
    {
        // No account was created for j4unknown, so the server answers with the error text the
        // dialog must show.
        MainActivity main = OpenMain("j4unknown", password).get();
        Sync(main);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.NoticeFromServer), shadowOf(dialog).getTitle().toString());
        assertEquals("Unknown username", shadowOf(dialog).getMessage().toString());
    }
}
