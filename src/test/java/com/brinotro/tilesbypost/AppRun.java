package com.brinotro.tilesbypost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.GameServer;

/**
 * Starts the app under Robolectric, its host here (README: mvn -q test -Dtest=AppRun): the stand-in
 * game server runs on a free port and the proxy settings send the app's server hosts to it; MainActivity
 * is launched as the launcher would, the screen it leads to (LoginScreen with no account stored) is
 * printed as text and drawn to target/screenshot.png. Not a test: surefire's plain run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class AppRun
{
    @Test
    public void start() throws Exception
    {
        GameServer server = GameServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Activity shown = main;
        Intent next = shadowOf(main).getNextStartedActivity();
        if ( next != null && main.isFinishing() )
        {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Screen: " + shown.getClass().getSimpleName());
        View root = shown.getWindow().getDecorView();
        PrintTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try ( FileOutputStream out = new FileOutputStream(file) )
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        server.stop();
    }

    private static void PrintTexts(View view)
    {
        if ( view.getVisibility() != View.VISIBLE )
            return;
        if ( view instanceof TextView && ((TextView)view).getText().length() > 0 )
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView)view).getText());
        if ( view instanceof ViewGroup )
            for ( int i = 0; i < ((ViewGroup)view).getChildCount(); i++ )
                PrintTexts(((ViewGroup)view).getChildAt(i));
    }
}
