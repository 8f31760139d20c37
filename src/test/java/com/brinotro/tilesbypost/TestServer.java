package com.brinotro.tilesbypost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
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

    /** Stores an account on this device as LoginScreen does (the password as its MD5 hash). */
    static void SignIn(String name, String passwordHash)
    {
        SettingsDatabase db = new SettingsDatabase(RuntimeEnvironment.getApplication());
        db.open();
        db.putSetting("username", name);
        db.putSetting("password", passwordHash);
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

    /** Runs the main looper, to which the app's background threads post, until done holds; at most 10 s. */
    static void Await(BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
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
