package com.brinotro.tilesbypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.GameServer;

/**
 * One stand-in game server per test JVM on a free port; the proxy settings send the app's made-up
 * server hosts to it. Tests use their own usernames, so its state needs no reset.
 */
public class TestServer
{
    private static GameServer server;

    static synchronized GameServer get()
    {
        if ( server == null )
        {
            server = GameServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(server.port()));
            System.setProperty("http.nonProxyHosts", "");
        }
        return server;
    }

    /** Calls the server as another player's app would, e.g. Call("verify.php?user=bob&pass=..."). */
    static String Call(String call) throws IOException
    {
        get();
        try ( InputStream in = new URL("http://www.tileserver.example/tilesbypost/methods/" + call).openStream() )
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A move submitted as the player's other device would; the player's password is "pw". */
    static void Move(String player, int gameID, int score, String move) throws IOException
    {
        assertEquals("<Success />", Call("submitmove.php?user=" + player + "&pass=" + MD5.hash("pw") + "&gameID=" + gameID
                + "&score=" + score + "&move=" + move + "&cache=0"));
    }

    /** Points the app at a closed port, so its calls fail as with no network; returns the server's port. */
    static String ServerDown() throws IOException
    {
        String port = System.getProperty("http.proxyPort");
        try ( ServerSocket closed = new ServerSocket(0) )
        {
            System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        }
        return port;
    }

    /** Stores an account on this device as LoginScreen does (the password as its MD5 hash). */
    static void SignIn(String name, String passwordHash)
    {
        PutSettings("username", name, "password", passwordHash);
    }

    static void PutSettings(String... namesAndValues)
    {
        SettingsDatabase db = new SettingsDatabase(RuntimeEnvironment.getApplication());
        db.open();
        for ( int i = 0; i < namesAndValues.length; i += 2 )
            db.putSetting(namesAndValues[i], namesAndValues[i + 1]);
        db.close();
    }

    static String Setting(String name)
    {
        SettingsDatabase db = new SettingsDatabase(RuntimeEnvironment.getApplication());
        db.open();
        String value = db.getSetting(name);
        db.close();
        return value;
    }

    /**
     * Runs the main looper, to which the app's background threads post, until done holds; at most 30 s.
     * Reads the clock, which under instrumentedPackages stands still: those tests use GameViewTest.Await.
     */
    static void Await(BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        while ( true )
        {
            shadowOf(Looper.getMainLooper()).idle();
            if ( done.getAsBoolean() )
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
