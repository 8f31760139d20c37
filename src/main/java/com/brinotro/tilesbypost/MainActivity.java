/*
 * Runs the main screen of a word-tile game. Three tabs are kept in step, by index, with a
 * ViewPager of fragments for regular games, vs-everyone games and practice games. Static helpers
 * keep every game in the shared list allGames and mirror each one in a private file named "game"
 * plus its ID. onCreate sets the singleton, loads the friend usernames and then all stored games,
 * sends users with no stored username to the login screen, and listens for SyncGames broadcasts.
 * Each broadcast or resume sorts allGames into per-tab lists, updates the fragments, the games-tab
 * badge and the moves-waiting notification, and shows dialogs for server notices and finished
 * games. Local games get unique negative IDs tracked in localHandoffGameIDs. Finished, vs-everyone
 * and practice games are each trimmed to ten on the phone, and trimmed ranked, non-rejected
 * finished games are first recorded in a deleted-games stats file.
 */
package com.brinotro.tilesbypost;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.brinotro.pushnotifications.RegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.FirebaseApp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class MainActivity extends FragmentActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener
{
    public static final int MaxBoardWidth = 400;
    public static final int MaxScoreSummaryWidth = 320;

    //request codes used when starting other activities
    public static final int GAME_CHANGE = 1;
    public static final int CHAT_VIEW = 2;
    public static final int ADD_GAME = 3;
    public static final int CREATE_USERNAME_GAME = 4;
    public static final int SHOW_SETTINGS = 5;
    public static final int SHOW_CONTACTVIEW = 6;
    public static final int SHOW_LEADERBOARD = 7;
    public static final int SHOW_STATS = 8;
    public static final int SHOW_RULESVIEW = 9;
    public static final int SHOW_HEADTOHEAD = 10;
    public static final int SHOW_CHANGEPASSWORDVIEW = 11;
    public static final int SHOW_PRACTICE_WORDS_VIEW = 12;
    public static final int RESULT_REFRESHNEEDED = 14;
    /**
     * Cap applied separately to finished, vs-everyone and practice games in
     * LoadAllGamesFromStorage; with 13 finished games on the phone, 3 are trimmed.
     */
    public static final int MaxGameOverGamesStoredOnPhone = 10;

    public static final long AUTOEXPIRE_RANKED = 3;
    public static final long AUTOEXPIRE_UNRANKED = 30;

    /**
     * Static game the player is viewing. The refresh runnable holds back game-over dialogs while
     * this game is actively played, and the single-game dialog is skipped when this is the game
     * that finished.
     */
    public static Game CurrentVisibleGame;
    /**
     * Written by UpdateUnansweredRandomGamesCount at the end of every RefreshGamesListViews.
     */
    public static int unansweredRankedGamesCount;
    /**
     * Holds only negative IDs. GetNextLocalGameID takes the first free one counting down from -1,
     * and DeleteAGame releases an ID again.
     */
    static ArrayList<Integer> localHandoffGameIDs = new ArrayList<Integer>(); 	//used to track the game ids saved to local storage so we know what number to assign to a new local game
    /**
     * Static, so it persists across activity instances in the process. LoadAllGamesFromStorage
     * clears and rebuilds it, leaving active games first, then finished, vs-everyone and practice
     * games.
     */
    public static ArrayList<Game> allGames = new ArrayList<Game>();	//holds every game available to the user

    //this is the main instance of the singleton pattern
    static MainActivity mainInstance;
    //this is the main application context in case it needs to be used to read a file on a seperate thread from our principal thread
    static Context mainContext;

    /**
     * Private file of deleted ranked games with one '@'-separated StatsEntry per line.
     * AddDeletedGameEntryToFile rewrites it whole and GetDeletedGameEntries reads it.
     */
    private static String DeletedGameEntriesFile = "deletedGameEntries";
    /**
     * Private file of friend usernames, one per line. LoadAllFriendsUsernames reads it and
     * TryToAddSingleFriendUsername rewrites it.
     */
    private static String FriendsUsernamesFile = "friendsUsernames";
    /**
     * Null until LoadAllFriendsUsernames runs in onCreate. The two methods that fill it keep it
     * sorted and without duplicates.
     */
    public static ArrayList<String> FriendsUsernamesList;

    //The tab variables
    private TabHost mTabHost;
    private ViewPager mViewPager;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    //these lists that are used by GamesFragment are filled up
    //by the call to RefreshGamesListViews, which is triggered when the BroadcastReceiver syncGamesReceiver
    //is triggered.
    ArrayList<String> gameOverDetectedIDs = new ArrayList<String>();
    /**
     * Reset to false by every sync broadcast and set to true by an error broadcast that carries a
     * server message. While it is true, the refresh runnable shows that message instead of
     * refreshing the lists.
     */
    boolean serverErrorMessageDetected = false;
    String serverErrorMessage;

    /**
     * Per-tab lists rebuilt from allGames on each RefreshGamesListViews. They are instance fields,
     * so the same list objects are handed to the fragments each time.
     */
    ArrayList<Game> yourMoveGames = new ArrayList<Game>();
    ArrayList<Game> theirMoveGames = new ArrayList<Game>();
    ArrayList<Game> finishedGames = new ArrayList<Game>();
    ArrayList<Game> vsEveryoneGames = new ArrayList<Game>();
    ArrayList<Game> practiceGames = new ArrayList<Game>();

    /**
     * Icon in the games tab indicator; it is set to a badge image for the number of games awaiting
     * the player's move.
     */
    private ImageView gamesTabImageView;
    private View loadingGamesView;
    private View firstGameHintView;
    private View refreshingAllGamesView;

    /**
     * Created in initializeViewPager. RefreshGamesListViews pushes the sorted lists into these
     * fragments.
     */
    private GamesFragment gamesFragment;
    private VsEveryoneFragment vsEveryoneFragment;
    private PracticeFragment practiceFragment;

    /**
     * Registered as a field initialiser because activity result launchers must be registered
     * before the activity is started. The grant result is ignored.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });

    //This class constructs the content of each of the tabs
    class TabFactory implements TabHost.TabContentFactory {

        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            // Tab content is an empty zero-sized view. The ViewPager shows the real pages, and the
            // tabs serve only as indicators.
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }

    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Passing null instead of savedInstanceState keeps the framework from restoring saved
        // fragments, so initializeViewPager always builds fresh fragment instances.
        super.onCreate(null);

        setContentView(R.layout.activity_main);

        FirebaseApp.initializeApp(this);

        // The consent flow runs only when the is_paid_app string resource equals "false", compared
        // case-insensitively.
        if (getResources().getString(R.string.is_paid_app).equalsIgnoreCase("false") )
        {
            // Set tag for under age of consent. false means users are not under age
            // of consent.
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(this)
                    .build();

            // Under-age tagging is off, and the debug settings are built without a test device or
            // geography.
            ConsentRequestParameters params = new ConsentRequestParameters
                    .Builder()
                    .setConsentDebugSettings(debugSettings)
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
            // The update is asynchronous. On success the form is loaded and shown only if the
            // platform reports it as required. Both failure paths only log, so startup continues
            // either way.
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    (ConsentInformation.OnConsentInfoUpdateSuccessListener) () -> {
                        // The consent information state was updated.
                        // You are now ready to check if a form is
                        // available.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                this,
                                (FormError formError) -> {
                                    if (formError != null)
                                    {
                                        // Consent gathering failed.
                                        Log.w("BrinoTro", String.format("%s: %s",
                                                formError.getErrorCode(),
                                                formError.getMessage()));
                                    }
                                }
                        );
                    },
                    (ConsentInformation.OnConsentInfoUpdateFailureListener) formError -> {
                        // Handle the error.
                        Log.w("BrinoTro", String.format("%s: %s",
                                formError.getErrorCode(),
                                formError.getMessage()));
                        }
                    );
        }

        // Set before the storage loads below because TryToAddSingleFriendUsername and
        // AddDeletedGameEntryToFile write through mainInstance. For the same reason, the friends
        // list must be loaded before the games, since loading games adds opponents to that list.
        mainInstance = this;
        mainContext = getApplicationContext();

        //initialise the inner tab UI
        initialiseTabHost();

        //initialize view pager
        this.initializeViewPager();

        //cache the navigation bar loading image, as well as the instruction view used when there are no games
        loadingGamesView = findViewById(R.id.loading_progress_view);
        firstGameHintView = findViewById(R.id.first_game_hint);
        refreshingAllGamesView = findViewById(R.id.refreshing_all_games_view);

        //navigation bar button handlers
        ImageButton addGameButton = findViewById(R.id.navigationBar).findViewById(R.id.addGameButton);
        // Each navigation button starts its screen for a result. On return, onActivityResult sets
        // resumeFromWithinApp, so the following onResume skips restarting SyncGames.
        addGameButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent actionIntent = new Intent(MainActivity.this, CreateNewGameView.class);
                // Passes the count of open ranked games with no named opponent under the
                // MaxRandomGamesDetected extra.
                actionIntent.putExtra("com.TilesByPostBase.MaxRandomGamesDetected", GetUnansweredRandomGamesCount());
                startActivityForResult(actionIntent, ADD_GAME);
            }
        });
        ImageButton ratingsButton = findViewById(R.id.navigationBar).findViewById(R.id.yourRatingsButton);
        ratingsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent actionIntent = new Intent(MainActivity.this, StatsView.class);
                startActivityForResult(actionIntent, SHOW_STATS);
            }
        });
        ImageButton leaderBoardButton = findViewById(R.id.navigationBar).findViewById(R.id.leaderboardButton);
        leaderBoardButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent actionIntent = new Intent(MainActivity.this, LeaderboardView.class);
                startActivityForResult(actionIntent, SHOW_LEADERBOARD);
            }
        });
        ImageButton settingsButton = findViewById(R.id.navigationBar).findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent actionIntent = new Intent(MainActivity.this, SettingsView.class);
                startActivityForResult(actionIntent, SHOW_SETTINGS);
            }
        });

        IntentFilter newfilter = new IntentFilter();
        newfilter.addAction(SyncGames.SYNCGAMES_STARTED);
        newfilter.addAction(SyncGames.SYNCGAMES_STARTEDALL);
        newfilter.addAction(SyncGames.SYNCGAMES_ERROR);
        newfilter.addAction(SyncGames.SYNCGAMES_COMPLETED);
        // Registered as not exported, so broadcasts from other apps do not reach it. onDestroy
        // unregisters it, including after the login redirect below finishes the activity.
        ContextCompat.registerReceiver(this, syncGamesReceiver, newfilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //build a master list of all the friend usernames we have played with
        //or received challenges from
        LoadAllFriendsUsernames(this);

        //load all the games and put them into the allGames array
        LoadAllGamesFromStorage(mainContext);

        //load some values from settings that may have been saved by SyncGames in the background
        SettingsDatabase db = new SettingsDatabase(this);
        // Both flags are parsed with Integer.parseInt and compared with 1, so the settings are
        // expected to hold integer text such as "0" or "1".
        db.open();
        String username = db.getSetting("username");
        boolean isPushEnabled = (Integer.parseInt(db.getSetting("ispushenabled")) == 1);
        boolean fcmTokenRegistrationComplete = (Integer.parseInt(db.getSetting("isfcmtokenregistrationcomplete")) == 1);
        db.close();

        //with no account stored on this device, the login screen takes over
        if ( username.length() == 0 )
        {
            // Games, friends and the receiver are already loaded at this point. finish() still
            // leads to onDestroy, which unregisters the receiver.
            startActivity(new Intent(this, LoginScreen.class));
            finish();
            return;
        }

        // Requested on every creation while push is enabled. askNotificationPermission itself
        // skips devices below API 33 and a permission that is already granted.
        if ( isPushEnabled )
            askNotificationPermission();

        //if push is enabled and the user has a username, but
        //the registration has not completed, then start the registration service
        if ( username != null && username.length() > 0 )
            if ( isPushEnabled && !fcmTokenRegistrationComplete )
                if ( checkPlayServices() )
                {
                    Intent startIntent = new Intent(this, RegistrationIntentService.class);
                    startService(startIntent);
                }
    }

    private void askNotificationPermission()
    {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= 33)
        {
            if (ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED)
            {
                requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Returns true only when Play services are ready. A user-fixable problem shows the system
     * dialog, and an unfixable one finishes the activity. Both of those cases return false, so the
     * caller does not start registration.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (apiAvailability.isUserResolvableError(resultCode))
            {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                Log.i("TilesByPost", "This device is not supported for play services.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void initializeViewPager()
    {
        this.mViewPager = (ViewPager)super.findViewById(R.id.viewpager);
        // Fragment order must match the tab order in initialiseTabHost, because tabs and pages are
        // kept in step by index.
        List<Fragment> fragments = new Vector<Fragment>();
        gamesFragment = (GamesFragment) Fragment.instantiate(this, GamesFragment.class.getName());
        fragments.add(gamesFragment);
        vsEveryoneFragment = (VsEveryoneFragment) Fragment.instantiate(this, VsEveryoneFragment.class.getName());
        fragments.add(vsEveryoneFragment);
        practiceFragment = (PracticeFragment) Fragment.instantiate(this, PracticeFragment.class.getName());
        fragments.add(practiceFragment);

        PagerAdapter pagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);
        this.mViewPager.setAdapter(pagerAdapter);
        this.mViewPager.addOnPageChangeListener(this);
        // With three pages, a limit of 3 keeps every page's fragment from being torn down when it
        // is off screen.
        this.mViewPager.setOffscreenPageLimit(3);
    }

    /**
     * Initialise the Tab Host
     */
    private void initialiseTabHost()
    {
        // setup() is required before tabs are added when the TabHost is found in a layout rather
        // than provided by a TabActivity.
        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup();

        // The games tab is built here rather than through setupTab so that its image view can be
        // kept for the move-count badge.
        View v = LayoutInflater.from(mTabHost.getContext()).inflate(R.layout.tabs_games, null);
        TextView tv = v.findViewById(R.id.tabsText);
        String label = getResources().getString(R.string.Games);
        tv.setText(label);
        gamesTabImageView = v.findViewById(R.id.tabImage);

        // Tabs are tagged with their localised labels. onTabChanged uses the tab index, so the
        // tags do not need to be stable across languages.
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(label);
        tabSpec.setIndicator(v);
        tabSpec.setContent(new TabFactory(this));
        mTabHost.addTab(tabSpec);

        setupTab(this, mTabHost, getResources().getString(R.string.VsEveryone), R.layout.tabs_vseveryone );
        setupTab(this, mTabHost, getResources().getString(R.string.Practice), R.layout.tabs_practice );

        // 65dp is converted to pixels for the current screen; at a density of 2.0 this is 130
        // pixels. The height is applied to every tab indicator.
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,65.0F,getResources().getDisplayMetrics());

        TabWidget tw = mTabHost.getTabWidget();
        for ( int i = 0; i < tw.getTabCount(); i++ )
        {
            tw.getChildAt(i).getLayoutParams().height = px;
        }

        // The change listener is attached after tab 0 is selected, so this initial selection does
        // not move the pager.
        mTabHost.setCurrentTab(0);

        mTabHost.setOnTabChangedListener(this);
    }

    /*
     * used to add a tab with a given tab spec to a tab host
     */
    private static void setupTab(MainActivity mainActivity, TabHost tabHost, String label, int layoutId) {

        View tabIndicator = LayoutInflater.from(tabHost.getContext()).inflate(layoutId, null);
        TextView tv = tabIndicator.findViewById(R.id.tabsText);
        tv.setText(label);
        TabHost.TabSpec spec = tabHost.newTabSpec(label);
        spec.setIndicator(tabIndicator);
        // The inner TabFactory needs an enclosing MainActivity, hence the qualified
        // mainActivity.new form inside this static method.
        spec.setContent(mainActivity.new TabFactory(mainActivity));
        tabHost.addTab(spec);

    }

    @Override
    public void onTabChanged(String tag)
    {
        //the tag argument is ignored, the current tab index selects the page
        int pos= this.mTabHost.getCurrentTab();
        // Tab index equals page index because both are built in the same order.
        this.mViewPager.setCurrentItem(pos);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        // Mirrors a swipe back onto the tab strip so that the selected tab matches the visible
        // page.
        this.mTabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    /**
     * Scans allGames at call time and counts open ranked games whose opponent name is empty. For
     * example, three open ranked games, one of them without an opponent, give 1.
     */
    public static int GetUnansweredRandomGamesCount()
    {
        int numUnanswered = 0;
        for ( Game game : allGames )
        {
            if ( !game.GameOver && game.IsRanked && game.GetOpponentName().length() == 0 )
                numUnanswered++;
        }

        return numUnanswered;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The loading indicator starts hidden. The SYNCGAMES_STARTED broadcast shows it and the
        // refresh runnable hides it again.
        loadingGamesView.setVisibility(View.GONE);

        mainContext = getApplicationContext();

        SettingsDatabase db = new SettingsDatabase(this);
        db.open();
        // The dictionary is re-initialised with the stored language on every start, so a change to
        // the languageID setting is picked up whenever the activity comes back into view.
        int languageId = Integer.parseInt(db.getSetting("languageID"));
        db.close();

        TilesDictionary.getInstance().InitWithPreferredLanguage(languageId);
    }

    /**
     * Rebuilds allGames and localHandoffGameIDs from scratch, so Game objects held from an earlier
     * load are no longer the ones in allGames.
     */
    public static void LoadAllGamesFromStorage(Context context)
    {
        if ( mainContext == null )
            mainContext = context;

        localHandoffGameIDs.clear();
        allGames.clear();
        try
        {
            // Every private file whose name starts with "game" is read. SaveGameToStorage names
            // files "game" plus the ID, for example "game42", or "game-3" for a local game.
            String[] files = mainContext.fileList();

            ArrayList<Game> finishedGames = new ArrayList<Game>();
            ArrayList<Game> vsEveryoneGames = new ArrayList<Game>();
            ArrayList<Game> practiceGames = new ArrayList<Game>();

            Game foundGame;
            for ( int i = 0; i < files.length; i++ )
            {
                if ( files[i].startsWith("game") )
                {
                    foundGame = LoadGameFromStorage(context, files[i]);
                    if ( foundGame != null )
                    {
                        // The order of checks decides the bucket. A vs-everyone game that is also
                        // over stays in vsEveryoneGames, and only non-practice, non-vs-everyone
                        // games reach finishedGames. Active regular games go straight into
                        // allGames.
                        if ( foundGame.IsVsEveryone )
                            vsEveryoneGames.add(foundGame);
                        else if ( foundGame.IsPractice )
                            practiceGames.add(foundGame);
                        else if ( foundGame.GameOver )
                            finishedGames.add(foundGame);
                        else
                            allGames.add(foundGame);
                    }

                    //a negative id means the game was created locally, so we track it
                    //to keep the ids of newly created local games unique
                    if ( foundGame != null && foundGame.ID < 0 )
                        localHandoffGameIDs.add(foundGame.ID);
                }
            }

            //this is where be get our initial names of friends so that when a player chooses an unranked game,
            //we can pop up a list with suggestions.
            for ( Game finishedGame : finishedGames )
            {
                // Only unranked, non-rejected online games feed the friends list.
                // TryToAddSingleFriendUsername ignores names already present and needs
                // FriendsUsernamesList loaded first.
                if ( !finishedGame.IsRanked && !finishedGame.Rejected )
                    if ( finishedGame.Type == GameType.Online )
                        TryToAddSingleFriendUsername(finishedGame.GetOpponentName(), mainContext);
            }

            if ( finishedGames.size() > MaxGameOverGamesStoredOnPhone )
            {
                // After sorting with GameOverComparer, games are removed from the end of the list
                // until ten remain. Each one is recorded in the deleted-games file before its file
                // is deleted; with 12 finished games, the last two in comparer order are trimmed.
                Collections.sort(finishedGames, new GameOverComparer());
                while ( finishedGames.size() > MaxGameOverGamesStoredOnPhone )
                {
                    Game gameToTrash = finishedGames.get(finishedGames.size() - 1);
                    AddDeletedGameEntryToFile(context, gameToTrash);
                    // DeleteAGame also removes the game from allGames, which changes nothing here
                    // because finished games are added only after trimming. It still frees any
                    // negative ID recorded above.
                    DeleteAGame(mainContext,gameToTrash);
                    finishedGames.remove(finishedGames.size() - 1);
                }
            }

            if ( vsEveryoneGames.size() > MaxGameOverGamesStoredOnPhone )
            {
                // Sorted by VsEveryoneGameID descending, so trimming from the end drops the lowest
                // IDs; with IDs 1 to 12, games 1 and 2 are deleted. These are not written to the
                // deleted-games file.
                Collections.sort(vsEveryoneGames, new Comparator<Game>()
                {
                    public int compare(Game game1, Game game2)
                    {
                        return game2.VsEveryoneGameID - game1.VsEveryoneGameID;
                    }
                });

                while ( vsEveryoneGames.size() > MaxGameOverGamesStoredOnPhone )
                {
                    Game gameToTrash = vsEveryoneGames.get(vsEveryoneGames.size() - 1);
                    DeleteAGame(mainContext,gameToTrash);
                    vsEveryoneGames.remove(vsEveryoneGames.size() - 1);
                }
            }

            if ( practiceGames.size() > MaxGameOverGamesStoredOnPhone )
            {
                // Same trimming by PracticeGameID descending, so the lowest practice counters are
                // deleted first.
                Collections.sort(practiceGames, new Comparator<Game>()
                {
                    public int compare(Game game1, Game game2)
                    {
                        return game2.PracticeGameID - game1.PracticeGameID;
                    }
                });

                while ( practiceGames.size() > MaxGameOverGamesStoredOnPhone )
                {
                    Game gameToTrash = practiceGames.get(practiceGames.size() - 1);
                    DeleteAGame(mainContext,gameToTrash);
                    practiceGames.remove(practiceGames.size() - 1);
                }
            }

            // The trimmed lists are appended after the active games, so allGames ends up ordered
            // active, finished, vs-everyone, practice.
            for ( Game finishedGame : finishedGames )
                allGames.add(finishedGame);

            for ( Game vsEveryoneGame : vsEveryoneGames )
                allGames.add(vsEveryoneGame);

            for ( Game practiceGame : practiceGames )
                allGames.add(practiceGame);
        }
        catch (Exception e)
        {
            // A failure during the scan is logged. allGames then holds only what had been added
            // before the exception, and games still in the local lists are not added.
            Log.e("TilesByPost",e.toString());
        }
    }

    /*
     * Required technique to restart SyncGames service
     */
    private boolean resumeFromWithinApp = false;
    /**
     * Clearing the flag here makes a resume reached through a new intent start SyncGames in
     * onResume.
     */
    @Override
    protected void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);
        resumeFromWithinApp = false;
    }

    /*
     * Required technique to restart SyncGames service
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Set on return from any activity started for a result. The framework calls
        // onActivityResult before onResume, so the next onResume sees the flag and skips starting
        // SyncGames.
        resumeFromWithinApp = true;
    }

    @Override
    protected void onResume()
    {
        // onResume runs on the UI thread, so the lists are refreshed from allGames at once, before
        // the sync starts. The sync's completion broadcast then refreshes them again.
        runOnUiThread(RefreshGamesListViewsRunnable);

        super.onResume();

        // The flag is consumed here, so after one skipped sync the next resume starts SyncGames
        // again unless another result arrives first.
        if ( !resumeFromWithinApp )
        {
            Intent intent = new Intent(this, SyncGames.class);
            startService(intent);
        }
        else
            resumeFromWithinApp = false;	//we clear the flag
    }

    @Override
    protected void onDestroy()
    {
        // Paired with the registerReceiver call in onCreate, which runs before any early finish().
        unregisterReceiver(syncGamesReceiver);
        super.onDestroy();
    }

    /**
     * Counts open ranked games with no white player, treating null, the text "null" and an empty
     * name alike. The result is stored in unansweredRankedGamesCount rather than returned.
     */
    public static void UpdateUnansweredRandomGamesCount()
    {
        int numUnanswered = 0;
        for ( Game game : allGames )
        {
            if ( !game.GameOver && game.IsRanked && (game.WhitePlayer == null || game.WhitePlayer.equals("null") || game.WhitePlayer.length() == 0) )
                numUnanswered++;
        }

        unansweredRankedGamesCount = numUnanswered;
    }

    /*
     * Receiver that broadcasts a message from SyncGames
     */
    private BroadcastReceiver syncGamesReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Cleared for each broadcast, so a server message set by an earlier error broadcast
            // stops being shown once any later broadcast arrives.
            serverErrorMessageDetected = false;

            if ( action.equals(SyncGames.SYNCGAMES_STARTED) )
            {
                loadingGamesView.setVisibility(View.VISIBLE);
            }
            else if ( action.equals(SyncGames.SYNCGAMES_STARTEDALL) )
            {
                refreshingAllGamesView.setVisibility(View.VISIBLE);
                firstGameHintView.setVisibility(View.GONE);	//we hide this since it may be overlapping & getting under the refreshing all games view
            }
            else if ( action.equals(SyncGames.SYNCGAMES_ERROR) )
            {
                loadingGamesView.setVisibility(View.GONE);

                Bundle extras = intent.getExtras();

                // Error kinds are told apart by which extra is present. A server message goes to a
                // dialog via the refresh runnable, a network flag gives a retry toast, and
                // anything else gives a generic network-error toast.
                if ( extras.containsKey(SyncGames.ERROR_MESSAGE) )
                {
                    serverErrorMessage = extras.getString(SyncGames.ERROR_MESSAGE);
                    serverErrorMessageDetected = true;
                    runOnUiThread(RefreshGamesListViewsRunnable);
                }
                else if ( extras.containsKey(SyncGames.ERROR_NETWORK) )
                {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.NetworkConnectionFailedTryAgain), Toast.LENGTH_LONG);
                    toast.show();
                }
                else
                {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.NetworkError), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if ( action.equals(SyncGames.SYNCGAMES_COMPLETED) )
            {
                Bundle extras = intent.getExtras();

                if ( extras.containsKey(SyncGames.SYNC_GAMEOVER_MESSAGES))
                {
                    // IDs arrive as one '@'-separated string, so "12@15" becomes the entries "12"
                    // and "15". An empty string leaves the list cleared, while a completed
                    // broadcast without this extra keeps the earlier IDs.
                    String gameOverIDs = extras.getString(SyncGames.SYNC_GAMEOVER_MESSAGES);

                    gameOverDetectedIDs.clear();
                    if ( gameOverIDs.length() > 0 )
                    {
                        String[] parts = gameOverIDs.split("@");
                        for ( int i = 0; i < parts.length; i++ )
                            gameOverDetectedIDs.add(parts[i]);
                    }
                }

                // Receivers registered without a handler run on the main thread, so runOnUiThread
                // executes the refresh immediately.
                runOnUiThread(RefreshGamesListViewsRunnable);

                refreshingAllGamesView.setVisibility(View.GONE);
            }
        }
    };

    /*
     * Shows any pending server or game over messages and refreshes the game lists.
     * This runs each time the activity is brought to the foreground and after every sync.
     */
    private Runnable RefreshGamesListViewsRunnable = new Runnable()
    {
        public void run()
        {
            // A pending server message takes over the refresh: the dialog is shown, and the lists
            // are left as they were.
            if ( serverErrorMessageDetected )
            {
                DisplayServerErrorMessageBox();
                loadingGamesView.setVisibility(View.GONE);
                return;
            }

            // Game-over dialogs wait while the player is actively playing a game. The IDs stay
            // queued for a later refresh unless a completed broadcast replaces them first.
            if ( gameOverDetectedIDs.size() > 0 )
                if ( CurrentVisibleGame == null || !CurrentVisibleGame.IsActivelyPlaying )
                {
                    DisplayGameOverMessageBox();
                    gameOverDetectedIDs.clear(); // shown once; the next sync brings any new ones
                }

            RefreshGamesListViews();

            // The first-game hint shows only while allGames is empty, and practice and vs-everyone
            // games count toward that.
            if ( allGames.size() == 0 )
                firstGameHintView.setVisibility(View.VISIBLE);
            else
                firstGameHintView.setVisibility(View.GONE);

            loadingGamesView.setVisibility(View.GONE);
        }
    };

    /**
     * Shows the server's text with a 250 ms vibration; the OK button only dismisses the dialog.
     */
    private void DisplayServerErrorMessageBox()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.NoticeFromServer));
        alert.setMessage(serverErrorMessage);
        alert.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(250);

        alert.show();
    }

    private void DisplayGameOverMessageBox()
    {
        // Each queued ID is looked up in allGames, and an ID that is not loaded yields a null
        // entry from GetGameWithID.
        final ArrayList<Game> finishedGames = new ArrayList<Game>();
        int gameID;
        Game finishedGame;
        for ( String id : gameOverDetectedIDs )
        {
            gameID = Integer.parseInt(id);
            finishedGame = GetGameWithID(gameID);
            finishedGames.add(finishedGame);
        }

        // A single finished game gets its own dialog; two or more get one summary dialog with the
        // count.
        if ( gameOverDetectedIDs.size() == 1 )
        {
            final Game onlyFinishedGame = finishedGames.get(0);

            // No dialog is shown when the finished game is the one on screen.
            if ( CurrentVisibleGame != null && CurrentVisibleGame.ID == onlyFinishedGame.ID )
                return;

            // Counts as rejected by the opponent when the game is marked rejected and the player
            // moved last. With no moves, that means the player is white; otherwise the last move's
            // colour matches the player's, e.g. player white and last move not black.
            if ( onlyFinishedGame.Rejected && ( (onlyFinishedGame.GetLastMove() == null && onlyFinishedGame.PlayerIsWhite) ||
                        ((onlyFinishedGame.GetLastMove() != null) && (onlyFinishedGame.GetLastMove().IsBlack != onlyFinishedGame.PlayerIsWhite)) ) )	//because it's the opponent's move if they rejected it
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // Without an opponent name, the generic rejection text is used.
                if ( onlyFinishedGame.GetOpponentName() == null || onlyFinishedGame.GetOpponentName().length() == 0 )
                {
                    alert.setTitle(getResources().getString(R.string.GameOver));
                    alert.setMessage(getResources().getString(R.string.YourGameWasRejected));
                }
                else
                {
                    alert.setTitle(String.format(getResources().getString(R.string.GameOverVsPlayer), onlyFinishedGame.GetOpponentName()));
                    alert.setMessage(String.format(getResources().getString(R.string.YourChallengeToPlayerWasRejected), onlyFinishedGame.GetOpponentName() ));
                }
                alert.setNeutralButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });

                Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(250);

                alert.show();
            }
            else
            {
                // For a regular finish the dialog appears only when an opponent name is known. OK
                // opens the game in GameView for a result, so the return also sets
                // resumeFromWithinApp.
                if ( onlyFinishedGame.GetOpponentName().length() > 0 )
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(String.format(getResources().getString(R.string.GameOverVsPlayer), onlyFinishedGame.GetOpponentName()));
                    alert.setMessage(getResources().getString(R.string.GameOverClickOKToSeeWhoWon));
                    alert.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent actionIntent = new Intent(mainContext, GameView.class );
                            actionIntent.putExtra("com.TilesByPost.Game", onlyFinishedGame.ID);
                            startActivityForResult(actionIntent, MainActivity.GAME_CHANGE);
                        }
                    });
                    alert.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    });

                    Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(250);

                    alert.show();
                }
            }
        }
        else
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // The queued ID count is formatted into the title, so three IDs give the
            // NofYourGamesFinished text with 3.
            alert.setTitle(String.format(getResources().getString(R.string.NofYourGamesFinished), gameOverDetectedIDs.size()));
            alert.setMessage(getResources().getString(R.string.CheckOutFinishedToSeeWhoWon));
            alert.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {

                }
            });

            Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(250);

            alert.show();
        }

    }

    /**
     * Posts or cancels the moves-waiting notification. It shares its id with
     * RegistrationIntentService, so it replaces whatever is posted under that id.
     */
    private void UpdateMovesWaitingNotification(int numMovesWaiting)
    {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the NotificationChannel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // The channel is created on every call on API 26 and later; creating a channel whose
            // id already exists does not add a second one.
            String NOTIFICATION_CHANNEL_ID = "tilesbypost_notification_channel";

            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Tiles Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Tiles By Post Notifications Channel");
            nm.createNotificationChannel(channel);
        }

        String text = String.format(getResources().getString(R.string.NotificationMovesWaiting), numMovesWaiting);

        //no moves waiting, so the notification is removed
        if ( numMovesWaiting == 0 )
        {
            nm.cancel(RegistrationIntentService.NOTIFICATION_ID);
            return;
        }

        // One move uses a singular string; any other non-zero count keeps the formatted
        // NotificationMovesWaiting text.
        if ( numMovesWaiting == 1 )
            text = getResources().getString(R.string.NotificationOneMoveWaiting);

        //the notification opens the main activity
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Request code 0 with an unchanging intent, so each update matches the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder notificationBuilder = new Notification.Builder(this, "tilesbypost_notification_channel");
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setTicker(getResources().getString(R.string.app_name) + ": " + text);
        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
        notificationBuilder.setContentText(text);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon);
        notificationBuilder.setContentIntent(contentIntent);
        // Ongoing, so it cannot be swiped away, and alert-once, so each refresh updates the text
        // without alerting again.
        notificationBuilder.setOngoing(true);

        notificationBuilder.setOnlyAlertOnce(true);

        notificationBuilder.build();

        nm.notify(RegistrationIntentService.NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Sorts allGames into the five per-tab lists, using the same precedence as
     * LoadAllGamesFromStorage: vs-everyone, then practice, then game over, then whose move it is.
     */
    private void RefreshGamesListViews()
    {
        yourMoveGames.clear();
        theirMoveGames.clear();
        finishedGames.clear();
        vsEveryoneGames.clear();
        practiceGames.clear();

        for ( Game game : allGames )
        {
            if ( game.IsVsEveryone )
                vsEveryoneGames.add(game);
            else if ( game.IsPractice )
                practiceGames.add(game);
            else if ( game.GameOver )
                finishedGames.add(game);
            else if ( game.IsPlayersMove() )
                yourMoveGames.add(game);
            else
                theirMoveGames.add(game);
        }

        gamesFragment.UpdateGamesList(yourMoveGames, theirMoveGames, finishedGames);
        vsEveryoneFragment.UpdateGamesList(vsEveryoneGames);
        practiceFragment.UpdateGamesList(practiceGames);

        //the games tab image shows how many games are waiting for the player's move
        switch (yourMoveGames.size())
        {
            case 0:
                gamesTabImageView.setImageResource(R.drawable.tab_games_0_image_selector);
                break;
            case 1:
                gamesTabImageView.setImageResource(R.drawable.tab_games_1_image_selector);
                break;
            case 2:
                gamesTabImageView.setImageResource(R.drawable.tab_games_2_image_selector);
                break;
            case 3:
                gamesTabImageView.setImageResource(R.drawable.tab_games_3_image_selector);
                break;
            case 4:
                gamesTabImageView.setImageResource(R.drawable.tab_games_4_image_selector);
                break;
            case 5:
                gamesTabImageView.setImageResource(R.drawable.tab_games_5_image_selector);
                break;
            case 6:
                gamesTabImageView.setImageResource(R.drawable.tab_games_6_image_selector);
                break;
            case 7:
                gamesTabImageView.setImageResource(R.drawable.tab_games_7_image_selector);
                break;
            case 8:
                gamesTabImageView.setImageResource(R.drawable.tab_games_8_image_selector);
                break;
            case 9:
                gamesTabImageView.setImageResource(R.drawable.tab_games_9_image_selector);
                break;
            // Ten or more games awaiting a move share the "many" image; a count of 12 lands here.
            default:
                gamesTabImageView.setImageResource(R.drawable.tab_games_many_image_selector);
                break;
        }

        SettingsDatabase db = new SettingsDatabase(this);
        db.open();
        // The push setting is read fresh on each refresh, so turning push off stops further
        // notification updates.
        boolean isPushEnabled = ( Integer.parseInt(db.getSetting("ispushenabled")) == 1);
        db.close();

        if (isPushEnabled)
            UpdateMovesWaitingNotification(yourMoveGames.size());

        UpdateUnansweredRandomGamesCount();
    }

    /**
     * Writes the game's toString form to the private file "game" plus its ID, replacing any
     * earlier content. LoadGameFromStorage must be able to parse that format back.
     */
    public static void SaveGameToStorage(Context context, Game gameToSave)
    {
        try
        {
            if ( mainContext == null )
                mainContext = context;

            String gamefile = "game" + gameToSave.ID;

            //this creates the file or overwrites existing content if it already exists
            FileOutputStream fos = mainContext.openFileOutput(gamefile, Context.MODE_PRIVATE);

            BufferedOutputStream bos = new BufferedOutputStream(fos);

            // getBytes uses the platform default charset, which is also what InputStreamReader
            // uses when the file is read back.
            bos.write(gameToSave.toString().getBytes());

            bos.close();
            fos.close();
        }
        catch (FileNotFoundException e)
        {
            Log.e("TilesByPost",e.toString());
        }
        catch (IOException ioe)
        {
            Log.e("TilesByPost","IOException: " + ioe.toString());
        }
        catch ( Exception e )
        {
            Log.e("TilesByPost",e.toString());
        }
    }

    /**
     * Deletes the file, removes the object from allGames through ArrayList.remove, which compares
     * with equals, and releases a negative ID for reuse by GetNextLocalGameID.
     */
    public static void DeleteAGame(Context context, Game gameToDelete)
    {
        try
        {
            if ( mainContext == null )
                mainContext = context;

            String gamefile = "game" + gameToDelete.ID;

            mainContext.deleteFile(gamefile);
            allGames.remove(gameToDelete);

            // The cast to Object makes remove delete the Integer value rather than treat the ID as
            // a list index.
            if ( gameToDelete.ID < 0 )
                if ( localHandoffGameIDs.contains(gameToDelete.ID) )
                    localHandoffGameIDs.remove((Object)gameToDelete.ID);	//we remove this one's ID from the list so it can be available again

        }
        catch (Exception e)
        {
            Log.e("TilesByPost",e.toString());
        }
    }

    //Creates a practice game, saves it to storage and returns its id
    public static int CreatePracticeGame(Context context)
    {
        // Reads languageID and LastPracticeGameID, both of which must parse as integers.
        SettingsDatabase db = new SettingsDatabase(context);
        db.open();
        int languageID = Integer.parseInt(db.getSetting("languageID"));
        int lastPracticeGameID = Integer.parseInt(db.getSetting("LastPracticeGameID"));
        db.close();

        // Blocks the calling thread in 100 ms steps until the dictionary's prefixes for the stored
        // language are loaded. An interruption returns 0, which is never a local ID because those
        // are negative.
        while ( !TilesDictionary.getInstance().IsLanguagePrefixesLoaded(languageID) )
        {
            try {
                Thread.sleep(100);
            }
            catch ( Exception ex )
            {
                Log.d("TilesByPost","interrupted while waiting for prefixes to load");
                return 0;
            }
        }

        if ( mainContext == null )
            mainContext = context;

        // Picks the first free negative ID, e.g. -3 when -1, -2 and -4 are taken.
        int nextGameID = GetNextLocalGameID();

        int nextPracticeGameID = lastPracticeGameID + 1;	//this is just a plain integer counting upwards

        Game newGame = new Game();

        newGame.ID = nextGameID;
        newGame.Type = GameType.Local;

        newGame.LanguageID = languageID;

        newGame.WhitePlayer = "Practice";
        newGame.BlackPlayer = "You";
        newGame.PlayerIsWhite = false;

        newGame.IsRanked = false;

        newGame.FirstMoveDate = new Date();
        newGame.LastMoveDate = new Date();

        newGame.IsVsEveryone = false;
        newGame.IsPractice = true;
        newGame.PracticeGameID = nextPracticeGameID;

        //Store the board tiles for round 0 to the newly created game
        newGame.TilesRound0 = TilesDictionary.getInstance().GenerateTilesStringForRound(0,languageID);

        FindAllWordsResult result = new FindAllWordsResult();
        // Every word on the round-0 board is found up front, and the word count and the total
        // points from result are stored on the game.
        ArrayList<Word> allWords = Game.FindAllWords(newGame.TilesRound0, languageID, result);
        newGame.TotalPointsAvailable = result.totalPointsAvailable;
        newGame.TotalWordsAvailable = allWords.size();

        //This move is just used to show the words that are available
        Move newMove = new Move();
        newMove.FoundWords = allWords;
        newGame.AllMoves.add(newMove);

        //Now simply create a blank move that carries over to the next round
        newMove = new Move();
        newGame.AllMoves.add(newMove);

        // The counter is persisted last; with LastPracticeGameID 7, the game gets PracticeGameID 8
        // and 8 is stored.
        SaveGameToStorage(mainContext, newGame);

        IncludeGameInMasterList(newGame);

        //we assign local games a negative, unique ID
        localHandoffGameIDs.add(nextGameID);

        db = new SettingsDatabase(context);
        db.open();
        db.putSetting("LastPracticeGameID", Integer.toString(nextPracticeGameID));
        db.close();

        return nextGameID;
    }

    /*
     * This method simply allocates a new local game ID which must be negative and not already allocated
     */
    static int GetNextLocalGameID()
    {
        // Counts down from -1 past taken IDs, so with -1 and -2 taken it returns -3. The ID is not
        // reserved here; callers add it to localHandoffGameIDs themselves.
        int nextGameID = -1;
        while ( localHandoffGameIDs.contains(nextGameID) )
            nextGameID--;

        return nextGameID;
    }

    public static Game GetGameWithID(int gameID)
    {
        if ( allGames == null )
            LoadAllGamesFromStorage(mainContext);

        // Linear search by ID. A missing ID is logged and gives null, so callers have to handle
        // null.
        if ( allGames != null )
            for ( Game game : allGames )
                if ( game.ID == gameID )
                    return game;

        Log.e("TilesByPost","Attempted to find a game that was not loaded!");
        return null;
    }

    public static void IncludeGameInMasterList(Game game)
    {
        // Appends without checking for an existing game with the same ID.
        allGames.add(game);
    }

    /**
     * Parses one game file in this order: a comma-separated info line, one ignored line, move
     * lines up to ENDMOVES, one ignored line, then '&'-separated message lines up to ENDMESSAGES.
     */
    public static Game LoadGameFromStorage(Context context, String file)
    {
        if ( mainContext == null )
            mainContext = context;

        try
        {
            FileInputStream fis = mainContext.openFileInput(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

            String line = reader.readLine();
            String[] gameInfoValues = line.split(",");	//the game info values are comma separated

            Game newGame = Game.GenerateGameFromValues(gameInfoValues);

            if ( newGame != null )
            {
                //the line after the game info is skipped
                reader.readLine();

                line = reader.readLine();

                // Move colours alternate starting with black, so the first, third and fifth move
                // lines are read as black moves.
                boolean isBlack = true;
                // The end markers are matched case-insensitively, so "endmoves" also ends the move
                // list.
                while ( !(line.compareToIgnoreCase("ENDMOVES") == 0) )
                {
                    Move newMove = new Move(line, isBlack);
                    newGame.AllMoves.add(newMove);

                    line = reader.readLine();

                    //this property alternates between true and false for each move
                    isBlack = !isBlack;
                }

                //the start of messages line is skipped
                reader.readLine();

                //we now have to load the messages for this game
                line = reader.readLine();
                while ( !(line.compareToIgnoreCase("ENDMESSAGES") == 0) )
                {
                    //this is a & seperated string
                    String[] messageParts = line.split("&");

                    Message newMessage = Message.GenerateMessageFromValues(messageParts);
                    newGame.Messages.add(newMessage);

                    line = reader.readLine();
                }

                reader.close();
                fis.close();

            }
            else
            {
                // A file that does not parse gives null, and the caller skips it.
                return null;
            }

            return newGame;
        }
        catch (FileNotFoundException fnfe)
        {
            Log.e("TilesByPost",fnfe.toString());
            return null;
        }
        catch (Throwable e) // unreadable, truncated or malformed: GenerateGameFromValues raises Error
        {
            Log.e("TilesByPost","Failed to read the game file " + file + ": " + e.toString());
            return null;
        }
    }

    //Here we add a set of values from a deleted game's perspective to a file just so we have a record of what happened
    //in each game
    public static void AddDeletedGameEntryToFile(Context context, Game gameToDelete)
    {
        // Only ranked, non-rejected games are recorded; others return before the file is touched.
        if ( !gameToDelete.IsRanked || gameToDelete.Rejected )
            return;

        ArrayList<StatsEntry> existingEntries = GetDeletedGameEntries(context);
        if ( gameToDelete.GameOver )	//only save record of games that were played
        {
            Game.GameOverResult gameResult = gameToDelete.GetGameOverResult();

            String resultString;
            if ( gameResult == Game.GameOverResult.Win )
                resultString = context.getResources().getString(R.string.Win);
            else if ( gameResult == Game.GameOverResult.Loss )
                resultString = context.getResources().getString(R.string.Loss);
            else
                resultString = context.getResources().getString(R.string.Draw);

            existingEntries.add(new StatsEntry(gameToDelete.ID, gameToDelete.LastMoveDate, gameToDelete.GetOpponentName(), resultString, gameToDelete.PlayerRank));

            // Collections.sort is stable, so when the new entry shares a GameID with an existing
            // one, the existing entry stays first and survives. For example, IDs [5, 3, 5] sort to
            // [3, 5, 5] and dedupe to [3, 5].
            if ( existingEntries.size() > 1 )
            {
                //sort by game id so that duplicate entries for the same game can be removed
                Collections.sort(existingEntries, new Comparator<StatsEntry>() {
                    public int compare(StatsEntry e1, StatsEntry e2)
                    {
                        if ( e1.GameID > e2.GameID )
                            return 1;
                        else if ( e1.GameID == e2.GameID )
                            return 0;
                        else
                            return -1;
                    }});

                StatsEntry lastEntry = existingEntries.get(0);

                //i started iterating at 1 since we've already fetched 0 for the first round.
                StatsEntry currentEntry;
                for ( int i = 1; i < existingEntries.size(); i++ )
                {
                    currentEntry = existingEntries.get(i);
                    if ( currentEntry.GameID == lastEntry.GameID )
                    {
                        // Stepping i back after remove re-checks the element that shifted into
                        // position i.
                        existingEntries.remove(i);
                        i--;
                    }
                    else
                        lastEntry = currentEntry;
                }
            }
        }

        try
        {
            // The whole list is rewritten each time through mainInstance rather than the context
            // argument, so MainActivity must have been created first. A game that is not over
            // still rewrites the file with the existing entries.
            FileOutputStream fos = mainInstance.openFileOutput(DeletedGameEntriesFile, Context.MODE_PRIVATE);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            for ( StatsEntry entry : existingEntries )
                bos.write( (entry.toString() + '\n').getBytes() );

            bos.close();
            fos.close();
        }
        catch (FileNotFoundException e)
        {
            Log.e("TilesByPost",e.toString());
        }
        catch (IOException ioe)
        {
            Log.e("TilesByPost",ioe.toString());
        }
        catch ( Exception e )
        {
            Log.e("TilesByPost",e.toString());
        }
    }

    //builds and returns the list of stats entries for locally deleted games
    public static ArrayList<StatsEntry> GetDeletedGameEntries(Context context)
    {
        ArrayList<StatsEntry> entries = new ArrayList<StatsEntry>();

        try
        {
            FileInputStream fis = context.openFileInput(DeletedGameEntriesFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

            String line = reader.readLine();
            // Reading stops at end of file or at the first empty line. Fields are '@'-separated:
            // game ID, date in epoch milliseconds, opponent, result text and rank. A malformed
            // line ends reading and keeps the entries parsed so far, and a missing file gives an
            // empty list.
            while ( line != null && line.length() != 0 )
            {
                String [] tokens = line.split("@");

                int gameID = Integer.parseInt(tokens[0]);

                Date date = new Date();
                date.setTime(Long.parseLong(tokens[1]));

                String opponent = tokens[2];
                String result = tokens[3];
                int rank = Integer.parseInt(tokens[4]);

                entries.add(new StatsEntry(gameID, date, opponent, result, rank));

                line = reader.readLine();
            }
            reader.close();
        }
        catch ( Exception e )
        {
            Log.e("TilesByPost", "failed to load deleted game history.");
        }

        return entries;
    }

    /*
     * Loads all the usernames from this file into the master list.
     */
    private static void LoadAllFriendsUsernames(Context context)
    {
        // A fresh list is assigned even when the file is missing, so later contains calls always
        // have a list to work on.
        FriendsUsernamesList = new ArrayList<String>();

        try
        {
            FileInputStream fis = context.openFileInput(FriendsUsernamesFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

            String line = reader.readLine();
            while ( line != null )
            {
                if ( !FriendsUsernamesList.contains(line) )
                    if ( line.length() > 0 )
                        FriendsUsernamesList.add(line);
                line = reader.readLine();
            }
            reader.close();
        }
        //if the file can't be read we just dont load anything because there's probably nothing there anyway
        catch (Exception ioe)
        {
        }

        // Sorted after loading; duplicate and empty lines from the file were skipped above.
        Collections.sort(FriendsUsernamesList);
    }

    //this code first checks the in-memory list of usernames. If this list does not already
    //include the specified username, it adds it to the list and rewrites the whole list to the file.
    public static void TryToAddSingleFriendUsername(String newUsername, Context context)
    {
        // The duplicate check is case-sensitive, because ArrayList.contains uses String.equals.
        if ( FriendsUsernamesList.contains(newUsername) )
            return;

        FriendsUsernamesList.add(newUsername);

        try
        {
            // The file is written in list order before the sort below, so the new name is saved
            // last and sits in sorted position only in memory.
            FileOutputStream fos = mainInstance.openFileOutput(FriendsUsernamesFile, Context.MODE_PRIVATE);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            for ( String savedUsername : FriendsUsernamesList )
                bos.write( (savedUsername + '\n').getBytes() );

            bos.close();
            fos.close();
        }
        catch (FileNotFoundException e)
        {
            Log.e("TilesByPost",e.toString());
        }
        catch (IOException ioe)
        {
            Log.e("TilesByPost","IOException: " + ioe.toString());
        }
        catch ( Exception e )
        {
            Log.e("TilesByPost",e.toString());
        }

        Collections.sort(FriendsUsernamesList);
    }

}
