/*
 * Shows the player's totals and a history of finished ranked games. onCreate reads the username,
 * wins, draws, losses and ranking from the settings database into the header text views, then
 * starts a background thread that builds the entry list. That list comes from the in-memory game
 * list plus stored deleted-game entries, with duplicate game IDs removed, and is then sorted. When
 * the thread finishes it posts back to the UI thread, which hides both progress bars, fills the
 * list adapter and adds a graph view sized from the screen width and density captured in onStart.
 */
package com.brinotro.tilesbypost;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StatsView extends Activity {

    /**
     * Starts empty and is filled only on the UI thread once the background load has finished.
     */
    StatsListAdapter statsListAdapter;

    ProgressBar graphProgress;
    ProgressBar listProgress;

    Runnable loadGameHistoryRunnable;

    /**
     * Posted with runOnUiThread so the views are touched only from the UI thread, never from the
     * loading thread.
     */
    private Runnable ShowStatsResult = new Runnable()
    {
        @Override
        public void run()
        {
            OnShowStatsEntries();
        }
    };

    /**
     * Assigned a new list by the loading thread each time and read by OnShowStatsEntries after the
     * result is posted.
     */
    ArrayList<StatsEntry> entries;

    /**
     * Set in onStart and passed to StatsGraphView when the graph is built.
     */
    int ScreenWidth;
    float PixelDensity;

    RelativeLayout graphPanel;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stats_view);

        statsListAdapter = new StatsListAdapter(this, R.layout.stats_row,
                new ArrayList<StatsEntry>());

        ListView myListView = (ListView) findViewById(R.id.statsListView);
        myListView.setAdapter(statsListAdapter);

        graphPanel = (RelativeLayout)findViewById(R.id.statsGraphPanel);

        graphProgress = (ProgressBar)findViewById(R.id.statsViewGraphProgress);
        listProgress = (ProgressBar)findViewById(R.id.statsViewListProgress);

        SettingsDatabase settingsDatabase = new SettingsDatabase(this);
        settingsDatabase.open();
        String myUsername = settingsDatabase.getSetting("username");

        // Each count must be stored as a decimal integer string; parseInt throws on a missing or
        // non-numeric value.
        int Wins = Integer.parseInt(settingsDatabase.getSetting("wins"));
        int Draws = Integer.parseInt(settingsDatabase.getSetting("draws"));
        int Losses = Integer.parseInt(settingsDatabase.getSetting("losses"));
        int Ranking = Integer.parseInt(settingsDatabase.getSetting("ranking"));
        settingsDatabase.close();

        TextView usernameTextView  = (TextView) findViewById(R.id.statisticsUsername);
        TextView winsTextView  = (TextView) findViewById(R.id.statisticsWinsTextView);
        TextView drawsTextView  = (TextView) findViewById(R.id.statisticsDrawsTextView);
        TextView lossesTextView  = (TextView) findViewById(R.id.statisticsLossesTextView);
        TextView ratingTextView  = (TextView) findViewById(R.id.statisticsRatingTextView);

        Resources res = getResources();

        usernameTextView.setText(myUsername);
        winsTextView.setText(String.format(res.getString(R.string.StatsWins), Wins));
        drawsTextView.setText(String.format(res.getString(R.string.StatsDraws), Draws));
        lossesTextView.setText(String.format(res.getString(R.string.StatsLosses), Losses));
        ratingTextView.setText(String.format(res.getString(R.string.StatsRating), Ranking));

        loadGameHistoryRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                LoadGameHistory();
            }
        };

        // Reading games and deleted entries happens off the UI thread; the UI is updated only
        // through ShowStatsResult.
        Thread thread =  new Thread(null, loadGameHistoryRunnable, "LoadGameHistoryBackground");
        thread.start();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Display display = getWindowManager().getDefaultDisplay();
        ScreenWidth = display.getWidth();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        PixelDensity = metrics.density;
    }

    /**
     * Builds, de-duplicates and sorts the entries on the background thread, then hands them to the
     * UI thread.
     */
    private void LoadGameHistory(){

        entries = new ArrayList<StatsEntry>();

        for (Game game : MainActivity.allGames){
            // Only finished games that were not rejected are counted.
            if (!game.GameOver || game.Rejected){
                continue;
            }

            // Unranked games and games with a player rank of 0 are also left out of the history.
            if( game.PlayerRank == 0 || !game.IsRanked){
                continue;
            }

            Game.GameOverResult result = game.GetGameOverResult();

            String resultString = null;

            // Any result other than Win or Loss is shown as a draw.
            if (result == Game.GameOverResult.Win){
                resultString = getResources().getString(R.string.Win);
            } else if (result == Game.GameOverResult.Loss){
                resultString = getResources().getString(R.string.Loss);
            } else{
                resultString = getResources().getString(R.string.Draw);
            }

            StatsEntry entry = new StatsEntry(game.ID, game.LastMoveDate, game.GetOpponentName(),
                    resultString, game.PlayerRank);
            entries.add(entry);
        }

        //load in the deleted game entries
        ArrayList<StatsEntry> deletedEntries = MainActivity.GetDeletedGameEntries(this);
        // A game ID can appear both in allGames and among the deleted entries, which is why the
        // duplicate pass below is needed.
        for (StatsEntry entry : deletedEntries){
            entries.add(entry);
        }

        //remove duplicates
        if( entries.size() > 1)
        {
            Comparator<StatsEntry> sortByIDComparator = new Comparator<StatsEntry>() {
                @Override
                public int compare(StatsEntry lhs, StatsEntry rhs) {
                    // Compares IDs explicitly rather than subtracting them, so very large or
                    // negative IDs cannot overflow the result.
                    return (lhs.GameID > rhs.GameID ? 1: (lhs.GameID == rhs.GameID ? 0 : -1));
                }
            };

            // Sorting puts entries with the same ID next to each other. The sort is stable, so an
            // entry from allGames (added first) stays ahead of a deleted entry with the same ID.
            Collections.sort(entries,sortByIDComparator);

            StatsEntry previousEntry = entries.get(0);

            // After a removal, i is stepped back so the element that shifted into slot i is also
            // checked. For example, IDs 3,5,5,5,8 become 3,5,8, and the first 5 is the one kept.
            for (int i = 1; i < entries.size(); i++){

                StatsEntry curEntry = entries.get(i);

                if (curEntry.GameID == previousEntry.GameID){
                    entries.remove(i);
                    --i;
                    continue;
                }

                previousEntry = curEntry;
            }
        }

        // The final display order comes from StatsEntryComparator and replaces the by-ID order
        // used only for removing duplicates.
        Collections.sort(entries, new StatsEntryComparator());

        //prepare the stats page ui now
        runOnUiThread(ShowStatsResult);
    }

    private void OnShowStatsEntries(){

        listProgress.setVisibility(View.INVISIBLE);
        graphProgress.setVisibility(View.INVISIBLE);

        // Entries are added one by one into the adapter that onCreate created empty.
        for (StatsEntry statsEntry : entries){
            statsListAdapter.add(statsEntry);
        }

        // The graph view is added even when there are no entries.
        StatsGraphView statsGraphView = new StatsGraphView(this, entries, ScreenWidth, PixelDensity);
        graphPanel.addView(statsGraphView);

        // When no game qualified, the prompt text is made visible alongside the empty graph and
        // list.
        if ((entries == null) || (entries.size() == 0)){

            TextView promptTextView = (TextView) findViewById(R.id.statsViewGraphPrompt);
            promptTextView.setVisibility(View.VISIBLE);
        }
    }
}
