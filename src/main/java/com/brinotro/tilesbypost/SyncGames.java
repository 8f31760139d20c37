/*
 * Runs as a background service that downloads the user's games and merges them into the in-memory
 * master game list. A start command or a SYNCGAMES_UPDATEREQUEST broadcast calls PerformUpdate,
 * which ignores the request while a sync is running. Otherwise it broadcasts SYNCGAMES_STARTED and
 * runs LoadGames on a new thread. LoadGames builds the request from the stored credentials and
 * either the full-sync flag or the last fetch date, then hands this service to GetGamesFeedParser.
 * OnCompletedGettingGames receives the parsed totals and games, updates or adds each game, stores
 * the totals and today's date, and broadcasts SYNCGAMES_COMPLETED with '@'-terminated lists of
 * game IDs.
 */
package com.brinotro.tilesbypost;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Date;

public class SyncGames extends Service {

    /**
     * The placeholders are filled in order with username, password, app version and current time
     * in milliseconds; the time makes each request URL distinct.
     */
    static String GetUsersGamesRestFormat =
            "http://www.wordgrid.example/tilesbypost/methods/getusergames.php?user=%s&pass=%s&version=%s&cache=%s";

    String Username;
    String Password;

    /**
     * Set by LoadGames and read later by OnCompletedGettingGames. It stays true until the
     * "fullsynccompleted" setting has been stored as 1.
     */
    boolean pullAllGamesFromServer;
    /**
     * Declared volatile because the sync thread clears it while the main thread reads it in
     * PerformUpdate.
     */
    volatile boolean isSyncing = false;

    /**
     * Extra keys on the SYNCGAMES_COMPLETED broadcast; each value is a string of game IDs, each
     * followed by "@".
     */
    public static String SYNC_GAMEOVER_MESSAGES = "Sync_Gameover_Messages";
    public static String SYNC_GAMESWITHCHANGEDMOVES = "Sync_changedmoves";
    public static String SYNC_GAMESWITHCHANGEDCHATS = "Sync_changedchats";

    /**
     * Action strings for broadcasts to the app's activities; receivers must match these exact
     * values.
     */
    public static final String SYNCGAMES_STARTED = "TilesByPostBase.custom.intent.SYNCGAMES_STARTED";
    public static final String SYNCGAMES_STARTEDALL = "TilesByPostBase.custom.intent.SYNCGAMES_STARTEDALL";
    public static final String SYNCGAMES_COMPLETED = "TilesByPostBase.custom.intent.SYNCGAMES_COMPLETED";
    public static final String SYNCGAMES_UPDATEREQUEST = "TilesByPostBase.custom.intent.SYNCGAMES_UPDATEREQUEST";
    public static final String SYNCGAMES_ERROR = "TilesByPostBase.custom.intent.SYNCGAMES_ERROR";
    /**
     * Each error broadcast carries exactly one of these extras: a true flag for network or parsing
     * errors, or the server's message text.
     */
    public static String ERROR_NETWORK = "Error_NETWORK";
    public static String ERROR_PARSING = "Error_Parsing";
    public static String ERROR_MESSAGE = "Error_Message";

    @Override
    public void onCreate()
    {
        super.onCreate();

        isSyncing = false;

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(SYNCGAMES_UPDATEREQUEST);
        // Registered here and unregistered in onDestroy, so these two calls must stay paired.
        registerReceiver(syncGamesReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        //launch thread to fetch games
        PerformUpdate();

        // The service is not recreated automatically if the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(syncGamesReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; clients talk to the service only through intents and
        // broadcasts.
        return null;
    }

    private BroadcastReceiver syncGamesReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action.equals(SYNCGAMES_UPDATEREQUEST))
            {
                PerformUpdate();
            }
        }
    };

    Runnable loadGamesRunnable;

    /**
     * Starts at most one sync at a time; the flag is cleared on the worker thread when LoadGames
     * returns.
     */
    private void PerformUpdate()
    {

        // A request that arrives during a sync is dropped, not queued, and no extra STARTED
        // broadcast is sent.
        if (isSyncing){
            return;
        }
        isSyncing = true;

        Intent i = new Intent();
        i.setAction(SYNCGAMES_STARTED);
        sendBroadcast(i);

        loadGamesRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The finally block clears the flag even if LoadGames throws; otherwise every
                // later update request would be ignored.
                try {
                    LoadGames();
                } finally {
                    isSyncing = false;
                }
            }
        };

        Thread thread =  new Thread(null, loadGamesRunnable, "LoadGamesBackground");
        thread.start();
    }

    public void LoadGames(){

        SettingsDatabase settingsDatabase = new SettingsDatabase(this);
        settingsDatabase.open();

        Username = settingsDatabase.getSetting("username");
        Password = settingsDatabase.getSetting("password");

        String paramLastGetYear = settingsDatabase.getSetting("lastgetyear");
        String paramLastGetMonth = settingsDatabase.getSetting("lastgetmonth");
        String paramLastGetDay = settingsDatabase.getSetting("lastgetday");

        // parseInt throws if the setting is missing or non-numeric. A stored 0 means no full sync
        // has completed yet.
        int boolFullSyncCompletedParam = Integer.parseInt(settingsDatabase.getSetting("fullsynccompleted"));
        pullAllGamesFromServer = ( boolFullSyncCompletedParam == 0);

        settingsDatabase.close();

        //broadcast if important
        if (pullAllGamesFromServer)
        {
            Intent i = new Intent();
            i.setAction(SYNCGAMES_STARTEDALL);
            sendBroadcast(i);
        }

        long millis = new Date().getTime();

        // If the package lookup fails, the version parameter stays just "android_".
        String appVersion = "android_";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo( getPackageName(), 0);
            appVersion += pInfo.versionName;
        } catch (Exception e) {
        }

        String serverMethod = String.format(GetUsersGamesRestFormat,  Username, Password, appVersion, millis);

        // A full sync asks for all games. Otherwise the request sends the year, month (1-12) and
        // day stored by the last completed sync.
        if (pullAllGamesFromServer){

            serverMethod += "&all=1";
        } else{


            serverMethod += "&year=" + paramLastGetYear;
            serverMethod += "&month=" + paramLastGetMonth;
            serverMethod += "&day=" + paramLastGetDay;

        }

        GetGamesFeedParser parser = new GetGamesFeedParser(serverMethod);
        // The parser receives this service, the username and the full-sync flag.
        parser.getGames(this, Username, pullAllGamesFromServer);
    }

    /**
     * Merges the server's games into MainActivity.allGames and saves each one it touches. It then
     * stores the totals and the sync date, and broadcasts which games changed.
     */
    public void OnCompletedGettingGames(int ranking, int wins, int draws, int losses, ArrayList<Game> games){

        //if sync was successful
        StringBuilder sbGameOverMessages = new StringBuilder();
        // Each builder holds game IDs, each followed by "@"; for example, games 12 and 40 give
        // "12@40@".
        StringBuilder sbGamesWithChangedMoves = new StringBuilder();
        StringBuilder sbGamesWithChangedMessages = new StringBuilder();

        int gameCount = games.size();

        for (int i = 0; i < gameCount; i++){

            Game game = games.get(i);

            if (!game.IsArchived) {
                // On a full sync, every non-archived game is marked accepted, and finished ones
                // are marked as result-seen.
                if (pullAllGamesFromServer) {
                    game.GameWasAccepted = true;

                    if (game.GameOver) {
                        game.GameOverResultSeen = true;
                    }
                }
            } else{
                //store the ranked game info as a deleted game entry
                if (game.IsRanked && !game.Rejected){
                    MainActivity.AddDeletedGameEntryToFile(getApplicationContext(), game);
                }
                continue;
            }

            boolean foundLocalGame = false;

            // Matches games by ID with a linear scan of the local list; the loop stops at the
            // first match.
            for (Game localGame : MainActivity.allGames){

                if (localGame.ID != game.ID){
                    continue;
                }

                //game recognized
                //update pieces of the local game that will change
                foundLocalGame = true;

                // These change checks must run before the local fields are overwritten below, or
                // they would compare equal values.
                if ((game.AllMoves.size() > localGame.AllMoves.size()) ||
                        (game.Rejected != localGame.Rejected)){
                    sbGamesWithChangedMoves.append(localGame.ID);
                    sbGamesWithChangedMoves.append("@");
                }

                // Any difference in message count, larger or smaller, counts as a chat change.
                if (localGame.Messages.size() != game.Messages.size()){
                    sbGamesWithChangedMessages.append(localGame.ID);
                    sbGamesWithChangedMessages.append("@");
                }

                // The move list is replaced only when the server has more moves; a local list that
                // is as long or longer is kept.
                if (game.AllMoves.size() > localGame.AllMoves.size()){
                    localGame.AllMoves = game.AllMoves;
                }

                localGame.Messages = game.Messages;
                localGame.BlackPlayer = game.BlackPlayer;
                localGame.WhitePlayer = game.WhitePlayer;
                localGame.BlackScore = game.BlackScore;
                localGame.WhiteScore = game.WhiteScore;
                localGame.OpponentRank = game.OpponentRank;
                localGame.PlayerRank = game.PlayerRank;
                localGame.PlayerPreRank = game.PlayerPreRank;
                localGame.Rejected = game.Rejected;
                localGame.IsRanked = game.IsRanked;
                localGame.FirstMoveDate = game.FirstMoveDate;
                localGame.LastMoveDate = game.LastMoveDate;
                localGame.PlayerIsWhite = game.PlayerIsWhite;

                // More than two moves marks the game accepted; nothing in this method ever sets
                // the flag back to false.
                if (localGame.AllMoves.size() > 2){
                    localGame.GameWasAccepted = true;
                }

                // Detects the change from running to finished before GameOver is overwritten on
                // the next line, so each finished game is reported once.
                if (!localGame.GameOver && game.GameOver){
                    sbGameOverMessages.append(Integer.toString(localGame.ID));
                    sbGameOverMessages.append("@");
                }
                localGame.GameOver = game.GameOver;

                // Acceptance from the server can only set the flag; a false value from the server
                // leaves the local flag as it was.
                if (game.GameWasAccepted){
                    localGame.GameWasAccepted = true;
                }

                MainActivity.SaveGameToStorage(getApplicationContext(), localGame);

                break;
            }



            //if not, include this new game we haven't yet seen
            if (!foundLocalGame){

                // Games with no local match are appended to the master list and saved.
                MainActivity.IncludeGameInMasterList(game);
                MainActivity.SaveGameToStorage(getApplicationContext(), game);
            }
        }

        //keep track of the last get date params
        Date currentDate = new Date();
        // Date.getYear counts from 1900 and getMonth counts from 0, so both are shifted to a
        // calendar year and a 1-12 month for the next incremental request.
        int currentYear = currentDate.getYear() + 1900;
        int currentMonth = currentDate.getMonth() + 1;
        int currentDay = currentDate.getDate();

        SettingsDatabase settingsDatabase = new SettingsDatabase(this);
        settingsDatabase.open();

        // The counts are stored as decimal strings so StatsView can read them back with
        // Integer.parseInt.
        settingsDatabase.putSetting("wins", String.format("%s", wins));
        settingsDatabase.putSetting("draws", String.format("%s", draws));
        settingsDatabase.putSetting("losses", String.format("%s", losses));
        settingsDatabase.putSetting("ranking", String.format("%s", ranking));

        // After this runs once, LoadGames switches to incremental date-based requests.
        settingsDatabase.putSetting("fullsynccompleted", "1");

        settingsDatabase.putSetting("lastgetyear", String.format("%s", currentYear));
        settingsDatabase.putSetting("lastgetmonth", String.format("%s", currentMonth));
        settingsDatabase.putSetting("lastgetday", String.format("%s", currentDay));

        settingsDatabase.close();

        //get ready to broadcast to all our activities that our sync has completed
        Intent i = new Intent();
        i.setAction(SYNCGAMES_COMPLETED);
        i.putExtra(SYNC_GAMEOVER_MESSAGES, sbGameOverMessages.toString());
        i.putExtra(SYNC_GAMESWITHCHANGEDMOVES, sbGamesWithChangedMoves.toString());
        i.putExtra(SYNC_GAMESWITHCHANGEDCHATS, sbGamesWithChangedMessages.toString());
        sendBroadcast(i);
    }

    /**
     * Tells the activities that the server could not be reached.
     */
    public void IndicateInternetError(){

        Intent i = new Intent();
        i.setAction(SYNCGAMES_ERROR);
        i.putExtra(ERROR_NETWORK, true);
        sendBroadcast(i);
    }

    /**
     * Passes the server's message text to the activities inside an error broadcast.
     */
    public void IndicateServerMessage(String message){

        Intent i = new Intent();
        i.setAction(SYNCGAMES_ERROR);
        i.putExtra(ERROR_MESSAGE, message);
        sendBroadcast(i);
    }

    /**
     * Tells the activities that the downloaded game data could not be parsed.
     */
    public void IndicateGameParsingError(){

        Intent i = new Intent();
        i.setAction(SYNCGAMES_ERROR);
        i.putExtra(ERROR_PARSING, true);
        sendBroadcast(i);
    }
}
