/*
 * Writes twelve games through MainActivity.SaveGameToStorage, then a truncated copy and a file
 * that is not a game. It then builds MainActivity again, so everything is reloaded from files. The
 * checks are that both bad files are skipped and that game 1, the oldest finished ranked game, is
 * gone from memory and from the files. Game 1 must come back only as a stats entry with its
 * opponent and a win. Game 12's players, scores, move and chat message must round-trip.
 */
package com.brinotro.tilesbypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** J21: games kept on the device across a restart; finished games past ten trimmed into the stats entries. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
    @Test
    public void savedGamesLoadBackAndOldestFinishedRankedGameGoesToStats() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.SignIn("j21me", MD5.hash("pw"));
        // A first activity is built for the signed-in account before any file is written; the
        // second build below plays the restart.
        Robolectric.buildActivity(MainActivity.class).setup();

        // games 1..11 finished and ranked, game 1 the oldest; game 12 still in play, with a chat message
        for ( int id = 1; id <= 12; id++ )
        {
            Game game = new Game();
            game.ID = id;
            game.IsRanked = true;
            game.GameOver = id <= 11;
            game.BlackPlayer = "j21me";
            game.WhitePlayer = "opponent" + id;
            // j21me plays black and outscores white 30 to 20, so the trimmed entry's Result is
            // expected to be the Win string.
            game.BlackScore = 30;
            game.WhiteScore = 20;
            game.TilesRound0 = game.TilesRound1 = game.TilesRound2 = "0.1.2.3.4.5.6.7.8.9.10.11.12.13.14.15";
            // Dates rise by one minute per id, so game 1 carries the earliest date and is the one
            // trimmed.
            game.LastMoveDate = new Date(1700000000000L + id * 60000L);
            // The leading 12 of this move data is what the check after the restart reads back as
            // the first found word's score.
            game.AllMoves.add(Move.GenerateMoveFromServerData("12.0.1.2*", true));
            Message message = new Message();
            message.Text = "hello " + id;
            game.Messages.add(message);
            MainActivity.SaveGameToStorage(app, game);
        }
        String game12File = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("game12").toPath()));

        // a truncated game file and one that is not a game: each is skipped, the others still load
        try ( java.io.FileOutputStream out = app.openFileOutput("game13", 0) )
        {
            // Cutting the text just before the ENDMOVES marker leaves a file without its end; if
            // the marker were absent, indexOf gives -1 and substring throws.
            out.write(game12File.substring(0, game12File.indexOf("ENDMOVES")).getBytes());
        }
        try ( java.io.FileOutputStream out = app.openFileOutput("game14", 0) )
        {
            out.write("not a game\n".getBytes());
        }
        Robolectric.buildActivity(MainActivity.class).setup(); // the app starts again

        // Eleven means games 2 to 12: files 13 and 14 were skipped and game 1 was trimmed.
        assertEquals(11, MainActivity.allGames.size());
        assertNull(MainActivity.GetGameWithID(1));
        assertFalse(Arrays.asList(app.fileList()).contains("game1"));
        Game loaded = MainActivity.GetGameWithID(12);
        assertEquals("opponent12", loaded.WhitePlayer);
        assertEquals(30, loaded.BlackScore);
        assertEquals(12, loaded.AllMoves.get(0).FoundWords.get(0).Score);
        assertEquals("hello 12", loaded.Messages.get(0).Text);
        ArrayList<StatsEntry> trimmed = MainActivity.GetDeletedGameEntries(app);
        assertEquals(1, trimmed.size());
        assertEquals(1, trimmed.get(0).GameID);
        assertEquals("opponent1", trimmed.get(0).Opponent);
        assertEquals(app.getString(R.string.Win), trimmed.get(0).Result);
    }
}
