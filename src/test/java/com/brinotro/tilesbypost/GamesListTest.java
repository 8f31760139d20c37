/*
 * Sets up games in several states by calling the server directly, then starts MainActivity signed
 * in through stored settings, syncs and checks each row of the games list, the games tab icon and
 * that tapping a row opens GameView for that game. Account, Game, RankedGame, Move and Finish
 * build the server side; StartMain comes after them, and Sync after StartMain, so the list holds
 * what the server has. Position, Row and Text read a game's row by its ID.
 */
package com.brinotro.tilesbypost;

import static com.brinotro.tilesbypost.GameViewTest.Sync;
import static com.brinotro.tilesbypost.TestServer.Call;
import static com.brinotro.tilesbypost.TestServer.PutSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J5: the games list after syncs with the stand-in server; the helpers serve the other screen tests too. */
@RunWith(RobolectricTestRunner.class)
public class GamesListTest
{
    static final int Language = 3;
    static final String Round = "1.2.3.4.5.6.7.8.9.10.11.12.13.14.15.16";
    static final String Tiles = Round + "-" + Round + "-" + Round;

    static void Account(String name, int language) throws Exception
    {
        // Any reply other than '<Success />' fails the test at once.
        assertEquals("<Success />", Call("createaccount.php?user=" + name + "&pass=" + MD5.hash("pw") + "&languageID=" + language));
    }

    static void Move(String user, int gameID, int score) throws Exception
    {
        // Each move is one word on tiles 0 and 1 worth the whole score, e.g. 5 gives '5.0.1*'.
        TestServer.Move(user, gameID, score, score + ".0.1*");
    }

    /** An unranked game the player starts against the opponent (the player is black). */
    static int Game(String player, String opponent) throws Exception
    {
        String reply = Call("creategame.php?player=" + player + "&opponent=" + opponent + "&playerIsWhite=false&isRanked=false&languageid=" + Language + "&tiles=" + Tiles);
        // Every non-digit is stripped from the reply and the rest parsed, e.g.
        // '<Success>17</Success>' gives 17.
        return Integer.parseInt(reply.replaceAll("\\D", ""));
    }

    /** A ranked game: black asks for a random opponent and plays first, then white joins it. */
    static int RankedGame(String black, String white) throws Exception
    {
        // Black plays first, and white's own request must then answer with that same game as an
        // ExistingGame, so the two are paired.
        int id = Integer.parseInt(Call("createrandomopponentgame.php?user=" + black + "&languageid=" + Language + "&tiles=" + Tiles).replaceAll("\\D", ""));
        Move(black, id, 5);
        assertTrue(Call("createrandomopponentgame.php?user=" + white + "&languageid=" + Language + "&tiles=" + Tiles).startsWith("<ExistingGame id='" + id + "'"));
        return id;
    }

    /** Plays the five moves after black's first; white scores whiteScore a move, black 5. */
    static void Finish(int id, String black, String white, int whiteScore) throws Exception
    {
        for ( int i = 0; i < 5; i++ )
            Move(i % 2 == 0 ? white : black, id, i % 2 == 0 ? whiteScore : 5);
    }

    static MainActivity StartMain(String name, int language)
    {
        TestServer.get();
        // Signs in by writing the stored settings directly, with no sign-in call to the server.
        PutSettings("username", name, "password", MD5.hash("pw"), "languageID", Integer.toString(language));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the start posted to the main looper before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static int Position(ListView list, int gameID)
    {
        // Finds the adapter position by game ID; null items are skipped, and a game with no row
        // fails the test.
        for ( int i = 0; i < list.getAdapter().getCount(); i++ )
        {
            Game game = (Game) list.getAdapter().getItem(i);
            if ( game != null && game.ID == gameID )
                return i;
        }
        throw new AssertionError("no row for game " + gameID);
    }

    static View Row(ListView list, int gameID)
    {
        // A fresh row is built with no view to reuse, so its texts show that game alone.
        return list.getAdapter().getView(Position(list, gameID), null, list);
    }

    static String Text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowEachGameAndOpenIt() throws Exception
    {
        Account("fivea", Language);
        Account("fiveb", Language);
        int roundTwo = Game("fiveb", "fivea");
        Move("fiveb", roundTwo, 5);
        Move("fivea", roundTwo, 7);
        Move("fiveb", roundTwo, 3);
        int ranked = RankedGame("fiveb", "fivea");
        int theirs = Game("fivea", "fiveb");
        Move("fivea", theirs, 4);
        int won = Game("fiveb", "fivea");
        Move("fiveb", won, 5);
        Finish(won, "fiveb", "fivea", 9);

        MainActivity main = StartMain("fivea", Language);
        Sync();
        // The message comes after the first sync; with the clock moved 60 hours on, the second
        // sync brings the chat mark in and ages the rows, and 60 hours shows as 2 days.
        assertEquals("<Success />", Call("submitmessage.php?user=fiveb&pass=" + MD5.hash("pw") + "&gameID=" + roundTwo + "&message=hi"));
        // two and a half days after the last moves
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 60L * 3600 * 1000);
        Sync();

        ListView list = main.findViewById(R.id.gamesListView);
        View row = Row(list, roundTwo);
        assertEquals("vs fiveb", Text(row, R.id.top_text));
        assertEquals("Last move 2 days ago", Text(row, R.id.middle_text));
        assertEquals("Round 2", Text(row, R.id.bottom_text));
        assertEquals(View.VISIBLE, row.findViewById(R.id.game_row_chat_indicator).getVisibility());

        row = Row(list, ranked);
        assertEquals("vs fiveb", Text(row, R.id.top_text));
        // The hours left may read as 11 or 12, so the pattern takes both.
        assertTrue(Text(row, R.id.middle_text).matches("Expires in 1[12] hours"));
        assertEquals("Ranked game - Round 1", Text(row, R.id.bottom_text));
        assertEquals(View.GONE, row.findViewById(R.id.game_row_chat_indicator).getVisibility());

        row = Row(list, theirs);
        assertEquals("vs fiveb", Text(row, R.id.top_text));
        assertEquals("Last move 2 days ago", Text(row, R.id.middle_text));
        assertEquals("Round 1", Text(row, R.id.bottom_text));

        // fivea is white in this game and scores 9 a move to black's 5, 27 to 15 over three
        // rounds.
        assertEquals("You beat fiveb", Text(Row(list, won), R.id.top_text));

        ImageView tabImage = main.findViewById(R.id.tabImage);
        // The tab icon is checked by the resource it was made from.
        assertEquals(R.drawable.tab_games_2_image_selector, shadowOf(tabImage.getDrawable()).getCreatedFromResId());

        // Clicking the ranked row must start GameView with that game's ID in the extra GameView
        // reads.
        int position = Position(list, ranked);
        list.performItemClick(Row(list, ranked), position, position);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(GameView.class.getName(), opened.getComponent().getClassName());
        assertEquals(ranked, opened.getIntExtra("com.TilesByPost.Game", 0));
    }
}
