/*
 * Plays vs everyone and practice games from MainActivity's tabs and the new game screen through
 * GameView, on a fixed screen size with the app package instrumented. Under instrumentation the
 * clock stands still, so waits go through GameViewTest.Await. The tests cover a puzzle fetched
 * after a failed request, played, ranked and refreshed on reopening, and the new game screen's
 * error view and retry. They also cover a practice game without timer, with its scoreboard,
 * progress text and save, a deleted practice board staying gone, and background creation threads
 * outliving a destroyed activity. The last two check the text size of the practice word cells and
 * the histogram's bar heights.
 */
package com.brinotro.tilesbypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J14 and J15: vs everyone and practice games, from their tabs to GameView. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", instrumentedPackages = "com.brinotro.tilesbypost")
public class VsEveryonePracticeTest
{
    /** Waits for the activity that the screen starts (counting turns, as GameViewTest.Await) and takes it. */
    static Intent AwaitStartedActivity(Activity from) throws Exception
    {
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity then takes
        // the one that was waited for.
        GameViewTest.Await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static void OpenTab(MainActivity main, int index)
    {
        TabHost tabHost = main.findViewById(android.R.id.tabhost);
        tabHost.getTabWidget().getChildTabViewAt(index).performClick();
        // The looper is idled so the tab switch runs before the tab's views are used.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void puzzleAfterAFailedRequestIsPlayedAndItsScoreRanked() throws Exception
    {
        MainActivity main = GameViewTest.SignIn("j14olga", "j14pete", "j14quin");
        // j14pete played the puzzle first, on the known tiles, and scored 5
        String pw = GameViewTest.Password;
        // j14pete asks for a puzzle on GameViewTest.Tiles. Its id is read between "id='" and the
        // first "'>", so "...id='77'>" gives "77".
        String puzzle = TestServer.Call("vse.php?a=0&b=j14pete&c=" + pw + "&d=" + GameViewTest.Tiles + "&cache=0");
        String puzzleID = puzzle.substring(puzzle.indexOf("id='") + 4, puzzle.indexOf("'>"));
        // Posts j14pete's score of 5 for that puzzle.
        TestServer.Call("vse.php?a=2&b=j14pete&c=" + pw + "&d=" + puzzleID + "&e=5&cache=0");

        OpenTab(main, 1);
        View button = main.findViewById(R.id.create_vs_everyone_button);
        String port = TestServer.ServerDown();
        try
        {
            button.performClick();
            GameViewTest.Await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        }
        finally
        {
            System.setProperty("http.proxyPort", port);
        }
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.NetworkError), shadowOf(error).getTitle().toString());
        error.dismiss();
        // After the failed request the button is enabled again, so the next click can retry.
        assertTrue(button.isEnabled());

        button.performClick();
        Intent intent = AwaitStartedActivity(main);
        assertEquals(GameView.class.getName(), intent.getComponent().getClassName());
        GameView gameView = Robolectric.buildActivity(GameView.class, intent).setup().get();
        GameViewTest.Frame(gameView);
        Game game = gameView.game;
        assertTrue(game.IsVsEveryone);
        // Matching tiles show the puzzle served is the one j14pete played.
        assertEquals(GameViewTest.Tiles, game.TilesRound0);

        GameViewTest.StartRound(gameView);
        GameViewTest.Drag(gameView, 0, 1, 2); // CAT, 8
        GameViewTest.TimeUp(gameView);
        GameViewTest.Await(() -> gameView.vsEveryoneResultView.getVisibility() == View.VISIBLE);
        assertTrue(game.GameOver);
        assertTrue(gameView.currentMove.WasSubmitted);
        // The scores join j14pete's 5 and this player's 8, so there are 2 players and 8 ranks
        // first.
        assertEquals("5.8", game.VsEveryoneScores);
        assertEquals(2, game.VsEveryoneResultPlayerCount);
        assertEquals(1, game.VsEveryonePlayerRank);

        GameViewTest.Play(gameView, 10000);
        TextView rankLabel = gameView.vsEveryoneResultView.findViewById(R.id.vs_everyone_rank_label);
        // Formatted with 1, "st" and 2, i.e. first of two.
        assertEquals(String.format(gameView.getString(R.string.VsEveryoneResultViewYourScoreRankedNoutOfM), 1, "st", 2), rankLabel.getText().toString());
        View showAll = gameView.vsEveryoneResultView.findViewById(R.id.vs_everyone_show_all_toggle);
        showAll.performClick();
        ListView words = gameView.vsEveryoneResultView.findViewById(R.id.vs_everyone_result_list_view);
        GameViewTest.BackToFoundWordsAfterScrolling(gameView, words, showAll);
        assertEquals(4 + 1, words.getCount()); // CAT, and the list's own rows

        // reopened while results still come in: the latest scores are fetched
        TestServer.Call("vse.php?a=2&b=j14quin&c=" + pw + "&d=" + puzzleID + "&e=20&cache=0");
        GameView reopened = GameViewTest.Open(game.ID).get();
        GameViewTest.Await(() -> game.VsEveryonePlayerRank == 2);
        assertEquals(3, game.VsEveryoneResultPlayerCount);
        assertEquals(View.VISIBLE, reopened.vsEveryoneResultView.getVisibility());
    }

    @Test
    public void newGameScreenGetsAPuzzleAfterAFailedRequest() throws Exception
    {
        MainActivity main = GameViewTest.SignIn("j14rita");
        main.findViewById(R.id.navigationBar).findViewById(R.id.addGameButton).performClick();
        // The add game button starts CreateNewGameView, which is built from the intent it sent.
        CreateNewGameView screen = Robolectric.buildActivity(CreateNewGameView.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View errorView = screen.findViewById(R.id.createRandomGameErrorView);
        String port = TestServer.ServerDown();
        try
        {
            screen.findViewById(R.id.createVsEveryoneGameButton).performClick();
            GameViewTest.Await(() -> errorView.getVisibility() == View.VISIBLE);
        }
        finally
        {
            System.setProperty("http.proxyPort", port);
        }
        // The error view's OK button is pressed before retrying.
        screen.findViewById(R.id.createRandomGameErrorOKButton).performClick();

        screen.findViewById(R.id.createVsEveryoneGameButton).performClick();
        Intent intent = AwaitStartedActivity(screen);
        assertEquals(GameView.class.getName(), intent.getComponent().getClassName());
        // The extra carries the id of the game created for GameView.
        assertTrue(MainActivity.GetGameWithID(intent.getIntExtra("com.TilesByPost.Game", 0)).IsVsEveryone);
    }

    @Test
    public void practiceGameIsPlayedWithoutTimerCountedAndSaved() throws Exception
    {
        MainActivity main = GameViewTest.SignIn("j15rose");
        OpenTab(main, 2);
        main.findViewById(R.id.createPracticeGameButton).performClick();
        Intent intent = AwaitStartedActivity(main);
        ActivityController<GameView> controller = Robolectric.buildActivity(GameView.class, intent).setup();
        GameView gameView = controller.get();
        GameViewTest.Frame(gameView);
        Game game = gameView.game;
        assertTrue(game.IsPractice);
        assertEquals(View.GONE, gameView.timerView.getVisibility());
        assertEquals(View.VISIBLE, gameView.scoreboardView.getVisibility());
        assertEquals(game.TotalWordsAvailable, gameView.scoreboardView.wordsAvailableCount);
        GameViewTest.Play(gameView, 2500); // the tiles slide in and flip up
        GameViewTest.Await(() -> gameView.boardView.tilesGridView.isActive);

        // Move 0 holds the board's words, so dragging the first one's grid indices is always a
        // valid word.
        Word word = game.AllMoves.get(0).FoundWords.get(0); // a word on this board
        int[] path = new int[word.GridIndicies.size()];
        for ( int i = 0; i < path.length; i++ )
            path[i] = word.GridIndicies.get(i);
        GameViewTest.Drag(gameView, path);
        assertEquals(1, gameView.currentMove.FoundWords.size());
        assertEquals(word.Score, gameView.currentMove.Score);
        assertEquals(1, gameView.scoreboardView.targetWordsFoundCount);
        assertEquals(word.Score, gameView.scoreboardView.targetPointsFoundCount);
        // For score 6, 400 total points and 50 words, max(0.015, 0.02) = 0.02 gives 2, so even one
        // word shows its share of the word count.
        int percent = (int)Math.floor(100 * Math.max((float)word.Score / game.TotalPointsAvailable, 1f / game.TotalWordsAvailable));
        assertEquals(String.format(gameView.getString(R.string.BoardViewPercentCompleted), percent), gameView.gameTitleThirdLine.getText().toString());

        // The clock runs 10 s past a full move's length, yet the practice move must stay
        // unfinished and the board active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Game.MoveDurationTotalSeconds + 10));
        GameViewTest.Frame(gameView);
        assertFalse(gameView.currentMove.IsFinished);
        assertTrue(gameView.boardView.tilesGridView.isActive);

        gameView.showAllWordsButton.performClick();
        Intent words = shadowOf(gameView).getNextStartedActivity();
        assertNotNull(words);
        assertEquals(PracticeWordListView.class.getName(), words.getComponent().getClassName());
        assertEquals(game.ID, words.getIntExtra("com.TilesByPost.Game", 0));
        controller.pause();
        // The file is read back after the pause; AllMoves.get(1) is the player's move, after move
        // 0 with the board's words.
        Game stored = MainActivity.LoadGameFromStorage(GameViewTest.App(), "game" + game.ID);
        assertEquals(1, stored.AllMoves.get(1).FoundWords.size());
        assertEquals(1, stored.TotalWordsFound);
    }

    @Test
    public void deletedPracticeBoardStaysGoneAndTheNextBoardIsNew() throws Exception
    {
        MainActivity main = GameViewTest.SignIn("j15sid");
        OpenTab(main, 2);
        main.findViewById(R.id.createPracticeGameButton).performClick();
        Game deleted = MainActivity.GetGameWithID(AwaitStartedActivity(main).getIntExtra("com.TilesByPost.Game", 0));
        // The refresh lists the new practice game, so it is row 0.
        GameViewTest.Sync(); // the main screen lists it
        ListView list = main.findViewById(R.id.practice_games_listview);
        assertEquals(deleted, list.getAdapter().getItem(0));
        // A long click on row 0 and the dialog's positive button delete the game.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A later refresh must not bring the deleted game back.
        GameViewTest.Sync(); // a later refresh of the main screen
        assertEquals(0, list.getAdapter().getCount());
        int next = MainActivity.CreatePracticeGame(GameViewTest.App());
        assertNotSame(deleted, MainActivity.GetGameWithID(next));
        GameViewTest.Sync();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void leavingTheMainScreenWhileAGameIsMadeCrashesNothing() throws Exception
    {
        GameViewTest.SignIn("j14vera");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Reads the private englishDictionary field by reflection, so its prefix flag can be held
        // false.
        TilesLanguage english = (TilesLanguage) GameViewTest.Private(TilesDictionary.getInstance(), "englishDictionary");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions thrown on any thread; the previous handler is put back in the
        // finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        english.IsPrefixLoaded = false; // both threads wait for the prefixes, holding their request
        String port = TestServer.ServerDown(); // the puzzle request fails: no puzzle is left for other tests
        try
        {
            controller.get().findViewById(R.id.create_vs_everyone_button).performClick();
            controller.get().findViewById(R.id.createPracticeGameButton).performClick();
            List<Thread> threads = new ArrayList<>();
            // Looks for the two creation threads by name prefix and by a sleep in their stack,
            // i.e. waiting for the prefixes.
            GameViewTest.Await(() -> {
                threads.clear();
                Thread.getAllStackTraces().forEach((t, stack) -> {
                    if ( t.getName().startsWith("Create") && Arrays.toString(stack).contains("sleep") )
                        threads.add(t);
                });
                return threads.size() == 2;
            });
            // The activity is destroyed while both threads wait; freeing the prefixes then lets
            // them finish against it, with each join bounded at 30 s.
            controller.pause().stop().destroy();
            english.IsPrefixLoaded = true;
            for ( Thread t : threads )
                t.join(30000);
        }
        finally
        {
            english.IsPrefixLoaded = true;
            System.setProperty("http.proxyPort", port);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // An empty list prints as "[]", so this fails listing any crash.
        assertEquals("[]", crashes.toString());
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void practiceWordCellsTakeTheirTextSizeOnce() throws Exception
    {
        GameViewTest.SignIn("j15tina");
        Intent intent = new Intent(GameViewTest.App(), PracticeWordListView.class);
        intent.putExtra("com.TilesByPost.Game", MainActivity.CreatePracticeGame(GameViewTest.App()));
        PracticeWordListView view = Robolectric.buildActivity(PracticeWordListView.class, intent).setup().get();
        int cells = 0;
        // Reads the private adapters list by reflection; each cell view comes from getView with no
        // parent.
        for ( PracticeWordsAdapter words : (List<PracticeWordsAdapter>) GameViewTest.Private(view, "adapters") )
            for ( int i = 0; i < words.getCount(); i++, cells++ )
                assertEquals(12 * 2f, ((TextView) words.getView(i, null, null)).getTextSize(), 0.01f); // 12 dp at density 2
        // Guards against passing with no cells checked.
        assertTrue(cells > 0);
    }

    @Test
    public void histogramBarsHoldTheScoresUnderThem()
    {
        Game game = new Game();
        game.AllMoves.add(new Move());
        game.VsEveryoneScores = "100.290.300";
        VsEveryoneGraphView graph = new VsEveryoneGraphView(GameViewTest.App());
        graph.SetGame(game, 1f, false, 0, 0);
        // 15 bars of 20 points each: 100 in bar 5; 290 and the top score, 300, in the last bar
        assertEquals(1f, graph.barHeights[5], 0f);
        // 290 / 20 = 14.5 falls in bar 14. 300 / 20 = 15 is past the last index, 14, so it joins
        // that bar and makes its height 2.
        assertEquals(2f, graph.barHeights[14], 0f);
    }
}
