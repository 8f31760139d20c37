/*
 * Drives GameView under Robolectric through whole games against TestServer, from a round played by
 * touch to results, game over, chat and head to head. Each test first calls SignIn, which makes
 * the accounts, signs one in and waits for the dictionary; NewGame then makes a game on the server
 * and stores it locally and in MainActivity's static master list; Open shows it. Moves by either
 * player are made on the server with TestServer.Move and pulled in by Sync. Time is moved only
 * through the main looper: Play draws a frame at least every 50 ms, TimeUp jumps past a round, and
 * Await polls while background work posts back.
 */
package com.brinotro.tilesbypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J9-J13: a game played, its round results, game over, chat and head to head, in GameView. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", instrumentedPackages = "com.brinotro.tilesbypost")
public class GameViewTest
{
    /** Row 0 reads C A T S (English ids), the rest X Z: CAT 8 points, AT 2, CATS 12, XZ no word. */
    static final String Tiles = "2.0.19.18.23.25.23.25.23.25.23.25.23.25.23.25";
    /**
     * Accounts are made and signed in with this hash, so device and server agree; signing in with
     * another hash, as one test does, makes the server refuse the app's calls.
     */
    static final String Password = MD5.hash("pw");

    static Application App()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** An account on the server, signed in on this device, and the main screen started as the app starts. */
    static MainActivity SignIn(String name, String... others) throws Exception
    {
        // Called for its effect alone, before any request goes to TestServer.
        TestServer.get();
        // The opponents are made first, so the account named in the game already exists when it is
        // created.
        for ( String user : others )
            TestServer.Call("createaccount.php?user=" + user + "&pass=" + Password + "&languageID=0&cache=0");
        TestServer.Call("createaccount.php?user=" + name + "&pass=" + Password + "&languageID=0&cache=0");
        // The sign-in is stored on the device, so MainActivity starts signed in instead of leading
        // to the login screen.
        TestServer.SignIn(name, Password);
        // Reset so that no game counts as the one on screen when the main screen starts.
        MainActivity.CurrentVisibleGame = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Language 0 is the one the accounts were made with; waiting here means words are checked
        // from the very first drag.
        Await(() -> TilesDictionary.getInstance().IsLanguageLoaded(0));
        return main;
    }

    /** A game the player (black) made against a username, kept as CreateNewUsernameGameView keeps it. */
    static Game NewGame(String black, String white, boolean ranked) throws Exception
    {
        // The same tile string goes to all three rounds, joined by '-', and the game is made with
        // this player as black.
        String reply = TestServer.Call("creategame.php?player=" + black + "&opponent=" + white + "&playerIsWhite=false&isRanked=" + ranked
                + "&languageid=0&tiles=" + Tiles + "-" + Tiles + "-" + Tiles + "&cache=0");
        Game game = new Game();
        // The game ID is read from between '<Success>' and the next closing tag, e.g.
        // '<Success>42</Success>' gives 42.
        game.ID = Integer.parseInt(reply.substring("<Success>".length(), reply.indexOf("</")));
        // The rounds' tiles are set locally to what the server was given, so the board shows the
        // known letters without waiting for a sync.
        game.TilesRound0 = game.TilesRound1 = game.TilesRound2 = Tiles;
        game.BlackPlayer = black;
        game.WhitePlayer = white;
        game.IsRanked = ranked;
        // Online and already accepted, so the first test finds the start pill enabled for round 1.
        game.Type = GameType.Online;
        game.GameWasAccepted = true;
        // Kept both in storage and in the in-memory master list, so the game can be found by its
        // ID either way.
        MainActivity.SaveGameToStorage(App(), game);
        MainActivity.IncludeGameInMasterList(game);
        return game;
    }

    /** Runs the sync MainActivity starts and waits for its completed broadcast; serves the screen tests too. */
    static void Sync() throws Exception
    {
        // The receiver only records intents; Await checks the list after each looper turn, which
        // is when Robolectric delivers the broadcast.
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        };
        // Registered before the service starts, so a completion sent during startCommand is not
        // missed.
        App().registerReceiver(receiver, new IntentFilter(SyncGames.SYNCGAMES_COMPLETED), Context.RECEIVER_NOT_EXPORTED);
        // The service is run directly rather than through an intent: create, then onStartCommand
        // with flags 0 and start id 1.
        Robolectric.buildService(SyncGames.class).create().startCommand(0, 1);
        Await(() -> !received.isEmpty());
        // Unregistered so that a later Sync in the same test registers a fresh receiver and list.
        App().unregisterReceiver(receiver);
    }

    /**
     * Runs the main looper, to which the app's background threads post, until done holds; about 30 s
     * at most. Counted in turns, not by the clock: under instrumentedPackages the app's clock is
     * Robolectric's, which stands still while waiting.
     */
    static void Await(BooleanSupplier done) throws InterruptedException
    {
        for ( int turn = 0; !done.getAsBoolean(); turn++ )
        {
            // Fails with 'timed out' at turn 3000 instead of looping forever.
            assertTrue("timed out", turn < 3000);
            // A real sleep gives background threads time to work; idle then runs whatever they
            // posted to the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ActivityController<GameView> Open(int gameID)
    {
        Intent intent = new Intent(App(), GameView.class);
        // GameView finds the game by this ID under this extra key; setup runs create, start and
        // resume before the first layout.
        intent.putExtra("com.TilesByPost.Game", gameID);
        ActivityController<GameView> controller = Robolectric.buildActivity(GameView.class, intent).setup();
        // A frame is drawn before the controller is returned, so the first step of a test sees the
        // screen as it looks once shown.
        Frame(controller.get());
        return controller;
    }

    /** One display frame: the screen is drawn, as the display does after every invalidate. */
    static void Frame(Activity activity)
    {
        // Posted work runs first, so the drawing reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The whole decor view is drawn into a throwaway bitmap the size of the window; only what
        // drawing does to the views matters.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Lets time pass on screen, a frame at least every 50 ms (the looper's own frames may move the clock on too). */
    static void Play(Activity activity, long millis)
    {
        long end = SystemClock.uptimeMillis() + millis;
        // Each pass moves the looper clock on by at most 50 ms and then draws, so animations
        // driven from drawing step as on a device; e.g. 120 ms gives steps of 50, 50 and 20.
        while ( SystemClock.uptimeMillis() < end )
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, end - SystemClock.uptimeMillis())));
            Frame(activity);
        }
    }

    /** A finger on the screen at (x, y) of the view. */
    static void Touch(Activity activity, View view, int action, float x, float y)
    {
        int[] location = new int[2];
        // The coordinates are given relative to the view and shifted by its place in the window,
        // because the event goes to the decor view, which passes it down to whichever child is
        // under that point.
        view.getLocationInWindow(location);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x + location[0], y + location[1], 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        // Returned to the pool once dispatched; the event is not used after this.
        event.recycle();
    }

    static void Tap(Activity activity, View view, RectF rect)
    {
        // A down and an up at the same point read as a tap; the frame after it draws whatever the
        // tap changed.
        Touch(activity, view, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
        Touch(activity, view, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
        Frame(activity);
    }

    static void TapStartPill(GameView gameView)
    {
        // The pill's backgroundRect is taken as board coordinates, so its centre is touched
        // through the board view.
        Tap(gameView, gameView.boardView, gameView.boardView.selectedWordBackgroundView.backgroundRect);
    }

    /** Drags a finger across the tiles at these grid positions. */
    static void Drag(GameView gameView, int... gridIndices)
    {
        BoardView board = gameView.boardView;
        for ( int i = 0; i < gridIndices.length; i++ )
        {
            // Each tile's currentRect is where it sits now; the first point is a down and the rest
            // are moves, so the finger slides from tile to tile without lifting.
            RectF tile = board.tilesGridView.tileViews.get(gridIndices[i]).currentRect;
            Touch(gameView, board, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, tile.centerX(), tile.centerY());
        }
        // Lifting on the last tile ends the word; e.g. Drag(gameView, 0, 1, 2) sends down, move,
        // move and up over tiles 0, 1, 2, which read CAT.
        RectF last = board.tilesGridView.tileViews.get(gridIndices[gridIndices.length - 1]).currentRect;
        Touch(gameView, board, MotionEvent.ACTION_UP, last.centerX(), last.centerY());
        Frame(gameView);
    }

    /** Start pill, Ready / Go, the tiles flip up and take touches. */
    static void StartRound(GameView gameView) throws Exception
    {
        TapStartPill(gameView);
        // 3.5 s covers Ready and Go, after which the move must count as started.
        Play(gameView, 3500);
        assertTrue(gameView.currentMove.IsStarted);
        // The grid can become active a little after the move starts, while its tiles flip up;
        // touches before that would not land.
        Await(() -> gameView.boardView.tilesGridView.isActive);
        Frame(gameView);
    }

    static void TimeUp(GameView gameView)
    {
        // The clock jumps one second past a whole round's length, which is more than is left after
        // any start, so the round's end fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Game.MoveDurationTotalSeconds + 1));
        Frame(gameView);
    }

    /** Scrolls the all-words list past the found words, then toggles back to the found words. */
    static void BackToFoundWordsAfterScrolling(Activity activity, android.widget.ListView words, View showAllToggle)
    {
        Frame(activity);
        // Scrolling by one list height moves the found words off screen, so the toggle must bring
        // them back; the frames around each step let the list lay out and redraw.
        words.scrollListBy(words.getHeight());
        Frame(activity);
        showAllToggle.performClick();
        Frame(activity);
    }

    /** A private field of a view, such as the game-over text, which is only drawn. */
    static Object Private(Object view, String field) throws ReflectiveOperationException
    {
        // Only the runtime class's own fields are searched, not its superclasses, so the field
        // must be declared there; an unknown name throws NoSuchFieldException.
        java.lang.reflect.Field f = view.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(view);
    }

    @Test
    public void roundIsPlayedWordsScoredAndTheMoveSentAtTimeUp() throws Exception
    {
        SignIn("j9alice", "j9bob");
        Game game = NewGame("j9alice", "j9bob", false);
        GameView gameView = Open(game.ID).get();
        SelectedWordBackgroundView pill = gameView.boardView.selectedWordBackgroundView;
        // A new game offers round 1 on the pill before anything is played.
        assertTrue(pill.IsStartButtonEnabled);
        assertEquals("Start round 1", pill.startButtonLine2);

        StartRound(gameView);
        // The move on screen is the game's last move, so what is scored here is kept with the
        // game.
        assertTrue(game.IsActivelyPlaying);
        assertEquals(game.GetLastMove(), gameView.currentMove);

        Drag(gameView, 0, 1, 2); // CAT
        assertEquals(1, gameView.currentMove.FoundWords.size());
        // CAT is worth 8; each found word adds its points to the move's Score.
        assertEquals(8, gameView.currentMove.Score);
        // A repeat and a non-word change neither the word count nor the score, as the next check
        // shows.
        Drag(gameView, 0, 1, 2); // already played
        Drag(gameView, 4, 5); // XZ: no word
        assertEquals(1, gameView.currentMove.FoundWords.size());
        Drag(gameView, 1, 2); // AT
        // 8 for CAT plus 2 for AT gives 10.
        assertEquals(10, gameView.currentMove.Score);

        // A minute in, the move is still open; TimeUp then jumps past the rest of the round.
        Play(gameView, 60000);
        assertFalse(gameView.currentMove.IsFinished);
        while ( shadowOf(gameView).getNextStartedService() != null ) ; // the main screen's sync start
        TimeUp(gameView);
        assertTrue(gameView.currentMove.IsFinished);
        assertFalse(game.IsActivelyPlaying);
        Await(() -> shadowOf(gameView).peekNextStartedService() != null); // sent, saved, and a sync asked for
        assertTrue(gameView.currentMove.WasSubmitted);
        // The service started after the move was sent must be the sync.
        assertEquals(SyncGames.class.getName(), shadowOf(gameView).getNextStartedService().getComponent().getClassName());
        Play(gameView, 3000); // the board slides up and the summary comes back with the pill on screen
        // A top edge below zero would mean the pill is still slid out of view.
        assertTrue(pill.backgroundRect.top > 0);
        assertEquals(String.format(App().getString(R.string.GameViewWaitingForPlayer), "j9bob"), pill.startButtonLine2);

        String bobsGames = TestServer.Call("getusergames.php?user=j9bob&pass=" + Password + "&version=1&cache=0&all=1");
        assertTrue(bobsGames, bobsGames.contains("<e s='10' m='8.0.1.2*2.1.2*'/>"));
        // Read back from storage, so the submitted flag and black's 10 points are checked as saved
        // and not only in memory.
        Game stored = MainActivity.LoadGameFromStorage(App(), "game" + game.ID);
        assertTrue(stored.GetLastMove().WasSubmitted);
        assertEquals(10, stored.BlackScore);
    }

    @Test
    public void leavingMidRoundPausesAndComingBackGoesOnWithTheTimeLeft() throws Exception
    {
        SignIn("j9carol", "j9dan");
        Game game = NewGame("j9carol", "j9dan", false);
        ActivityController<GameView> controller = Open(game.ID);
        StartRound(controller.get());
        Move move = controller.get().currentMove;

        // Thirty seconds into the round, the screen is torn down as when the user leaves it.
        Play(controller.get(), 30000);
        controller.pause().stop().destroy();
        assertTrue(move.IsPaused);
        assertTrue(move.WasEverPaused);
        // AllocatedTimeInterval holds the seconds still left: the full round less the 30 played.
        assertEquals(Game.MoveDurationTotalSeconds - 30, move.AllocatedTimeInterval);
        assertTrue(MainActivity.LoadGameFromStorage(App(), "game" + game.ID).GetLastMove().IsPaused);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10)); // away

        GameView gameView = Open(game.ID).get();
        // Reopening picks up the paused move and resumes it rather than starting another.
        assertEquals(move, gameView.currentMove);
        assertFalse(move.IsPaused);
        assertEquals(game, MainActivity.CurrentVisibleGame);
        Await(() -> gameView.boardView.tilesGridView.isActive);
        Frame(gameView);
        Drag(gameView, 0, 1, 2, 3); // CATS
        // CATS alone is worth 12.
        assertEquals(12, move.Score);
        // With total − 30 seconds left, playing total − 32 more leaves about 2 s, so the move is
        // still open; 3 s more ends it.
        Play(gameView, (Game.MoveDurationTotalSeconds - 32) * 1000L);
        assertFalse(move.IsFinished);
        Play(gameView, 3000);
        assertTrue(move.IsFinished);
        Await(() -> move.WasSubmitted);
    }

    @Test
    public void moveNotSentIsSentAgainWhenTheGameOpens() throws Exception
    {
        SignIn("j9erin", "j9fred");
        Game game = NewGame("j9erin", "j9fred", false);
        TestServer.SignIn("j9erin", MD5.hash("changed elsewhere")); // the server refuses the move
        ActivityController<GameView> controller = Open(game.ID);
        StartRound(controller.get());
        Drag(controller.get(), 0, 1, 2);
        TimeUp(controller.get());
        Move move = controller.get().currentMove;
        // The failed submit is reported with a toast; waiting for the toast means the attempt is
        // over.
        Await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(App().getString(R.string.NetworkConnectionFailedTryAgain), ShadowToast.getTextOfLatestToast());
        assertFalse(move.WasSubmitted);
        // Closed with the move finished but unsent.
        controller.pause().stop().destroy();

        // The right hash is put back before reopening, so the send on open can go through.
        TestServer.SignIn("j9erin", Password);
        GameView gameView = Open(game.ID).get();
        assertEquals(move, gameView.currentMove);
        Await(() -> move.WasSubmitted);
        String fredsGames = TestServer.Call("getusergames.php?user=j9fred&pass=" + Password + "&version=1&cache=0&all=1");
        // The opponent now sees the move: total 8 with CAT alone.
        assertTrue(fredsGames, fredsGames.contains("<e s='8' m='8.0.1.2*'/>"));
    }

    @Test
    public void roundResultOpensFromTheSummaryAndClosingBringsTheSummaryBack() throws Exception
    {
        MainActivity main = SignIn("j10gina", "j10hank");
        Game created = NewGame("j10gina", "j10hank", false);
        // The first sync brings in the new game; the moves that follow are made on the server, not
        // through the screen.
        Sync();
        TestServer.Move("j10gina", created.ID, 8, "8.0.1.2*");
        // Round 1 for both players, black 8 for CAT and white 12 for CATS; the second sync pulls
        // both in, giving two moves.
        TestServer.Move("j10hank", created.ID, 12, "12.0.1.2.3*");
        Sync();
        Game game = MainActivity.GetGameWithID(created.ID);
        assertEquals(2, game.AllMoves.size());

        GameView gameView = Open(game.ID).get();
        RoundScoresSummaryView summary = gameView.roundScoresSummaryView;
        // With round 1 played by both, the pill offers round 2.
        assertEquals("Start round 2", gameView.boardView.selectedWordBackgroundView.startButtonLine2);
        // Time passes so the summary is in place before its round-1 button is tapped.
        Play(gameView, 3000);
        Tap(gameView, summary, summary.round1ButtonRect);

        RoundResultView result = gameView.roundResultView;
        assertEquals(View.VISIBLE, result.getVisibility());
        // Showing a round result splits the summary; closing it undoes that, as checked below.
        assertTrue(summary.isSplit);
        assertEquals("Round 1", ((TextView)result.findViewById(R.id.round_title)).getText().toString());
        assertEquals("j10hank", ((TextView)result.findViewById(R.id.player_white_name)).getText().toString());
        // The word shown may be CAT or CATS, so the pattern takes either.
        assertTrue(result.selectedWordLettersTextView.getText().toString().matches("CATS?"));
        result.findViewById(R.id.round_result_view_show_all_toggle).performClick();
        assertTrue(((android.widget.ToggleButton)result.findViewById(R.id.round_result_view_show_all_toggle)).isChecked());
        android.widget.ListView words = result.findViewById(R.id.round_result_list_view);
        BackToFoundWordsAfterScrolling(gameView, words, result.findViewById(R.id.round_result_view_show_all_toggle));
        assertEquals(4 + 2, words.getCount()); // CAT and CATS, and the list's own rows

        result.findViewById(R.id.close_button).performClick();
        // A second of play lets the result close before the summary and pill are checked.
        Play(gameView, 1000);
        assertFalse(summary.isSplit);
        assertEquals(View.GONE, result.getVisibility());
        assertEquals("Start round 2", gameView.boardView.selectedWordBackgroundView.startButtonLine2);
    }

    @Test
    public void roundStartsWhenNoFrameWasDrawnInTheGoPhase() throws Exception
    {
        SignIn("j9quin", "j9rosa");
        GameView gameView = Open(NewGame("j9quin", "j9rosa", false).ID).get();
        TapStartPill(gameView);
        // Ready passes with frames drawn; the clock then jumps 3 s with none, and the single frame
        // after that must still start the move.
        Play(gameView, 2500); // Ready
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // screen off past Go
        Frame(gameView);
        assertTrue(gameView.currentMove.IsStarted);
    }

    @Test
    public void animatedScoreboardCountsDownToALowerTarget()
    {
        ScoreboardView scoreboard = new ScoreboardView(App());
        // A scoreboard on its own, laid out by hand to 400 by 100.
        scoreboard.layout(0, 0, 400, 100);
        scoreboard.SetPointsCount(5, false);
        scoreboard.SetWordsCount(2, false);
        // Counts set at once to 5 points and 2 words are then animated toward 0; ten draws must
        // bring both down to 0, so the count steps downward and reaches zero within ten frames.
        scoreboard.SetPointsCount(0, true);
        scoreboard.SetWordsCount(0, true);
        for ( int frame = 0; frame < 10; frame++ )
            scoreboard.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(0, scoreboard.curPointsFoundCount);
        assertEquals(0, scoreboard.curWordsFoundCount);
    }

    @Test
    public void roundResultOpenedForAnotherRoundShowsThatRoundsTopWord() throws Exception
    {
        SignIn("j10sara", "j10tom");
        Game created = NewGame("j10sara", "j10tom", false);
        Sync();
        // Black finds CATS in round 1 but only AT in round 2, so the two results must show
        // different top words.
        TestServer.Move("j10sara", created.ID, 12, "12.0.1.2.3*"); // round 1: CATS
        TestServer.Move("j10tom", created.ID, 8, "8.0.1.2*");
        TestServer.Move("j10sara", created.ID, 2, "2.1.2*"); // round 2: AT only
        TestServer.Move("j10tom", created.ID, 2, "2.1.2*");
        Sync();
        GameView gameView = Open(created.ID).get();
        RoundScoresSummaryView summary = gameView.roundScoresSummaryView;
        RoundResultView result = gameView.roundResultView;
        Play(gameView, 3000);
        Tap(gameView, summary, summary.round1ButtonRect);
        assertEquals("CATS", result.selectedWordLettersTextView.getText().toString());
        // Round 1's result is closed before round 2's is opened, and the same result view shows
        // it.
        result.findViewById(R.id.close_button).performClick();
        Play(gameView, 1000);
        Tap(gameView, summary, summary.round2ButtonRect);
        assertEquals("Round 2", ((TextView)result.findViewById(R.id.round_title)).getText().toString());
        assertEquals("AT", result.selectedWordLettersTextView.getText().toString());
    }

    @Test
    public void lastRoundShowsTheWinnerAndThePillStartsANewRankedGame() throws Exception
    {
        SignIn("j11ivy", "j11jack");
        Game created = NewGame("j11ivy", "j11jack", true);
        Sync();
        // Six alternating moves finish all three rounds: black 12 each time for CATS, white 8 for
        // CAT.
        for ( int move = 0; move < 6; move++ )
            TestServer.Move(move % 2 == 0 ? "j11ivy" : "j11jack", created.ID, move % 2 == 0 ? 12 : 8, move % 2 == 0 ? "12.0.1.2.3*" : "8.0.1.2*");
        Sync();
        Game game = MainActivity.GetGameWithID(created.ID);
        assertTrue(game.GameOver);
        assertFalse(game.GameOverResultSeen);
        // Black's total is 3 × 12 = 36.
        assertEquals(36, game.BlackScore);

        GameView gameView = Open(game.ID).get();
        SelectedWordBackgroundView pill = gameView.boardView.selectedWordBackgroundView;
        // The pill is off until the game-over result has been shown; two seconds later the result
        // counts as seen and the pill offers a new ranked game.
        assertFalse(pill.IsStartButtonEnabled);
        Play(gameView, 2000);
        assertTrue(game.GameOverResultSeen);
        assertFalse(gameView.fireworksOverlay.fireworks.isEmpty()); // a win
        assertTrue(pill.IsStartButtonEnabled);
        assertEquals(App().getString(R.string.StartANewRankedGame), pill.startButtonLine2);
        // The seen flag is saved as well as set in memory.
        assertTrue(MainActivity.LoadGameFromStorage(App(), "game" + game.ID).GameOverResultSeen);

        Play(gameView, 5000);
        // After the result has played out, tapping the pill opens CreateNewGameView and closes
        // this game screen.
        TapStartPill(gameView);
        Intent next = shadowOf(gameView).getNextStartedActivity();
        assertEquals(CreateNewGameView.class.getName(), next.getComponent().getClassName());
        assertTrue(gameView.isFinishing());
    }

    @Test
    public void opponentsResignationShowsAWinOnTheFirstAndEveryLaterView() throws Exception
    {
        SignIn("j11olga", "j11paul");
        Game created = NewGame("j11olga", "j11paul", true);
        Sync();
        TestServer.Move("j11olga", created.ID, 3, "3.1.2*");
        // Black has 3 points and white 12, but white resigns, so black wins on fewer points.
        TestServer.Move("j11paul", created.ID, 12, "RESIGN"); // more points, but resigned
        Sync();
        Game game = MainActivity.GetGameWithID(created.ID);
        assertTrue(game.GameOver);

        // The first pass opens the game before the result was seen and shows fireworks; the second
        // opens it after and shows none, while the won text and the new-game pill stay the same.
        for ( boolean firstView : new boolean[] { true, false } )
        {
            GameView gameView = Open(game.ID).get();
            assertEquals(firstView, !gameView.fireworksOverlay.fireworks.isEmpty());
            Play(gameView, 2000);
            assertTrue(game.GameOverResultSeen);
            // The result text is only drawn, so it is read from a private field of the board's
            // private game-over view.
            assertEquals(App().getString(R.string.GameOverOptionsYouWon), Private(Private(gameView.boardView, "gameOverOptionsView"), "gameResultString"));
            SelectedWordBackgroundView pill = gameView.boardView.selectedWordBackgroundView;
            assertTrue(pill.IsStartButtonEnabled);
            assertEquals(App().getString(R.string.StartANewRankedGame), pill.startButtonLine2);
        }
    }

    @Test
    public void chatMessageIsSentAndMovesSyncedMeanwhileShowInTheGame() throws Exception
    {
        SignIn("j12kim", "j12lee");
        Game game = NewGame("j12kim", "j12lee", false);
        // Black has played round 1, so the pill waits for white.
        TestServer.Move("j12kim", game.ID, 8, "8.0.1.2*");
        Sync();
        ActivityController<GameView> controller = Open(game.ID);
        GameView gameView = controller.get();
        assertEquals(String.format(App().getString(R.string.GameViewWaitingForPlayer), "j12lee"), gameView.boardView.selectedWordBackgroundView.startButtonLine2);

        gameView.chatButton.performClick();
        Intent chatIntent = shadowOf(gameView).getNextStartedActivity();
        assertEquals(ChatView.class.getName(), chatIntent.getComponent().getClassName());
        assertEquals(game.ID, chatIntent.getIntExtra("com.TilesByPost.Game", 0));
        // GameView is paused as it would be under the chat screen, which is built here from the
        // very intent GameView started.
        controller.pause();
        ChatView chat = Robolectric.buildActivity(ChatView.class, chatIntent).setup().get();
        ((EditText)chat.findViewById(R.id.enteredMessageEditText)).setText("hello lee");
        chat.findViewById(R.id.chatSendButton).performClick();
        // The message shows in the chat once its send has come back, which Await waits for.
        Await(() -> ((android.view.ViewGroup)chat.findViewById(R.id.chatMessagesLayout)).getChildCount() == 1);
        assertEquals(1, game.Messages.size());
        String leesGames = TestServer.Call("getusergames.php?user=j12lee&pass=" + Password + "&version=1&cache=0&all=1");
        // The opponent's list from the server holds the message under the sender's name.
        assertTrue(leesGames, leesGames.contains("<c n='j12kim'>hello lee</c>"));

        // The opponent's move arrives by sync while the game screen is paused; the pill keeps its
        // old text until the screen refreshes.
        TestServer.Move("j12lee", game.ID, 12, "12.0.1.2.3*");
        Sync();
        assertEquals(2, game.AllMoves.size());
        assertEquals(String.format(App().getString(R.string.GameViewWaitingForPlayer), "j12lee"), gameView.boardView.selectedWordBackgroundView.startButtonLine2);
        chat.finish();
        // The chat's refresh-needed result is handed to GameView before it resumes, after which it
        // shows round 2 on the pill and in the title.
        shadowOf(gameView).receiveResult(chatIntent, MainActivity.RESULT_REFRESHNEEDED, null);
        controller.resume();
        Frame(gameView);
        assertEquals("Start round 2", gameView.boardView.selectedWordBackgroundView.startButtonLine2);
        assertEquals(App().getString(R.string.Round2), gameView.gameTitleSecondLine.getText().toString());
    }

    @Test
    public void tappingTheOpponentInTheSummaryOpensHeadToHead() throws Exception
    {
        SignIn("j13mia", "j13ned");
        Game game = NewGame("j13mia", "j13ned", false);
        GameView gameView = Open(game.ID).get();
        // A second of play places the summary, so its opponent-name rectangle can be tapped.
        Play(gameView, 1000);

        Tap(gameView, gameView.roundScoresSummaryView, gameView.roundScoresSummaryView.opponentNameRect);
        Intent next = shadowOf(gameView).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HeadToHeadView.class.getName(), next.getComponent().getClassName());
        // The head-to-head screen gets the signed-in user and the opponent under separate extras.
        assertEquals("j13mia", next.getStringExtra("com.TilesByPost.Username"));
        assertEquals("j13ned", next.getStringExtra("com.TilesByPost.Opponent"));
    }
}
