/*
 * Drives MainActivity's ratings and leaderboard buttons against the test server and checks what
 * StatsView and LeaderboardView show. The stats test makes eleven finished ranked games through
 * server calls and syncs them onto the device. It then starts the app again so one finished game
 * is trimmed into the stored stats entries. It checks the counts, the rating the server reports
 * and the graph, and that the list joins kept and trimmed games. The leaderboard test checks
 * order, the language filter, the own-row highlight and the text shown when the server's port is
 * closed.
 */
package com.brinotro.tilesbypost;

import static com.brinotro.tilesbypost.GameViewTest.Sync;
import static com.brinotro.tilesbypost.GamesListTest.Account;
import static com.brinotro.tilesbypost.GamesListTest.Finish;
import static com.brinotro.tilesbypost.GamesListTest.Language;
import static com.brinotro.tilesbypost.GamesListTest.RankedGame;
import static com.brinotro.tilesbypost.GamesListTest.StartMain;
import static com.brinotro.tilesbypost.GamesListTest.Text;
import static com.brinotro.tilesbypost.NewGameTest.Started;
import static com.brinotro.tilesbypost.TestServer.Await;
import static com.brinotro.tilesbypost.TestServer.Call;
import static com.brinotro.tilesbypost.TestServer.ServerDown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J16 and J17: the ratings and leaderboard buttons of MainActivity's navigation bar. */
@RunWith(RobolectricTestRunner.class)
public class StatsLeaderboardTest
{
    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
     * screen has no view with that id.
     */
    static String Shown(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void statsShowRecordGraphAndRankedGamesIncludingTrimmed() throws Exception
    {
        // 11 finished ranked games, one more than the phone keeps: 6 wins, 4 losses, 1 draw
        Account("sixteena", Language);
        Account("sixteenb", Language);
        List<Integer> games = new ArrayList<Integer>();
        for ( int i = 0; i < 11; i++ )
        {
            int id = RankedGame("sixteenb", "sixteena");
            // i 0..5 gets 9, i 6..9 gets 1 and i 10 gets 5, so six, four and one games match the
            // asserted 6 wins, 4 losses and 1 draw.
            Finish(id, "sixteenb", "sixteena", i < 6 ? 9 : i < 10 ? 1 : 5);
            games.add(id);
        }
        // Captures the digits of the first r attribute on a user element; find() must succeed
        // before group(1) is read at the rating check, or group(1) throws IllegalStateException.
        Matcher user = Pattern.compile("<user r='(\\d+)'").matcher(Call("getusergames.php?user=sixteena&pass=" + MD5.hash("pw") + "&all=1"));
        assertTrue(user.find());

        // The first start and Sync bring all eleven games onto the device, so the trimming is only
        // seen on the start after.
        StartMain("sixteena", Language);
        Sync();
        // the next start keeps 10 finished games and records the 11th as trimmed
        MainActivity main = StartMain("sixteena", Language);
        assertEquals(1, MainActivity.GetDeletedGameEntries(main).size());
        main.findViewById(R.id.yourRatingsButton).performClick();
        StatsView stats = Started(main, StatsView.class);
        ListView list = stats.findViewById(R.id.statsListView);
        // The stats are filled from a background thread that posts to the main looper, so the
        // looper is pumped until the list has rows.
        Await(() -> list.getAdapter().getCount() > 0);

        assertEquals("sixteena", Shown(stats, R.id.statisticsUsername));
        assertEquals("Wins: 6", Shown(stats, R.id.statisticsWinsTextView));
        assertEquals("Draws: 1", Shown(stats, R.id.statisticsDrawsTextView));
        assertEquals("Losses: 4", Shown(stats, R.id.statisticsLossesTextView));
        assertEquals("Rating: " + user.group(1), Shown(stats, R.id.statisticsRatingTextView));
        ViewGroup graphPanel = stats.findViewById(R.id.statsGraphPanel);
        // The graph is expected as the panel's last child, whatever precedes it.
        assertTrue(graphPanel.getChildAt(graphPanel.getChildCount() - 1) instanceof StatsGraphView);

        List<Integer> listed = new ArrayList<Integer>();
        for ( int i = 0; i < list.getAdapter().getCount(); i++ )
        {
            StatsEntry entry = (StatsEntry) list.getAdapter().getItem(i);
            listed.add(entry.GameID);
            assertEquals("sixteenb", entry.Opponent);
        }
        // The adapter's order is not relied on. Since games holds ids in creation order, equality
        // with the sorted list also needs the server's ids to rise, and it covers all 11 ids, the
        // trimmed one included.
        listed.sort(null);
        assertEquals(games, listed);
    }

    @Test
    public void leaderboardRanksPlayersOfTheLanguageAndHighlightsOwnRow() throws Exception
    {
        Account("seventeena", Language);
        Account("seventeenb", Language);
        // seventeenc is made with language 0 rather than Language, so it must be absent from this
        // board.
        Account("seventeenc", 0);
        // Same call shape and score 9 as the games counted as wins in the stats test, so
        // seventeena is expected to rank above seventeenb.
        Finish(RankedGame("seventeenb", "seventeena"), "seventeenb", "seventeena", 9);
        Finish(RankedGame("seventeenc", "seventeena"), "seventeenc", "seventeena", 9);

        MainActivity main = StartMain("seventeena", Language);
        main.findViewById(R.id.leaderboardButton).performClick();
        LeaderboardView board = Started(main, LeaderboardView.class);
        ListView list = board.findViewById(R.id.leaderboardListView);
        Await(() -> list.getAdapter().getCount() > 0);

        List<String> names = new ArrayList<String>();
        for ( int i = 0; i < list.getAdapter().getCount(); i++ )
        {
            // A null convertView makes the adapter build a fresh row each time. The own row shows
            // the name in the highlighted TextView and every other row in the plain one, and the
            // assert ties the highlight to the name seventeena.
            View row = list.getAdapter().getView(i, null, list);
            boolean own = row.findViewById(R.id.leaderboardrowHighlightedUsername).getVisibility() == View.VISIBLE;
            names.add(own ? Text(row, R.id.leaderboardrowHighlightedUsername) : Text(row, R.id.leaderboardrowUsername));
            assertEquals(names.get(i).equals("seventeena"), own);
        }
        assertTrue(names.indexOf("seventeena") < names.indexOf("seventeenb"));
        assertEquals(-1, names.indexOf("seventeenc"));

        // ServerDown returns the working port, which is put back below so later tests in this JVM
        // reach the server.
        String port = ServerDown();
        main.findViewById(R.id.leaderboardButton).performClick();
        LeaderboardView failed = Started(main, LeaderboardView.class);
        TextView loading = failed.findViewById(R.id.leaderboardViewLoadingTextView);
        Await(() -> loading.getText().toString().equals("Network error"));
        System.setProperty("http.proxyPort", port);
    }
}
