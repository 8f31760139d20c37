/*
 * Drives one game's screen. onCreate looks the Game up by the ID in the intent, binds the views
 * and calls SetUpGame, which picks practice play, the player's own unsent move, the vs everyone
 * result, a game-over state or the start pill. A tap on the pill adds or reuses a Move and slides
 * the tiles in. OnRoundStarted starts the clock, and OnGameTimerFinished finishes and saves the
 * move, then sends it on a background thread that reports back on the UI thread. Sync broadcasts
 * and child-screen results go through RefreshGame, while onPause and onResume pause and resume a
 * running move; all of these share the game and currentMove fields.
 */
package com.brinotro.tilesbypost;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
 * The screen every game opens in: the round scores summary and the board where a round is played,
 * the round results, the vs everyone result, and practice play.
 */
public class GameView extends Activity
{
	/**
	 * RefreshGame replaces this with a new lookup of the same ID, so the object can change while
	 * the screen stays open.
	 */
	Game game;
	/**
	 * The Move the player plays or last played here; null until SetUpGame or a pill tap sets it.
	 * Its IsStarted, IsPaused, IsFinished and WasSubmitted flags decide what onPause, onResume,
	 * RefreshGame and SetUpGame do.
	 */
	Move currentMove;
	
	BoardView boardView;
	TimerView timerView;
	View timerWarningView;
	ScoreboardView scoreboardView;
	FireworksOverlay fireworksOverlay;
	RoundScoresSummaryView roundScoresSummaryView;
	RoundResultView roundResultView;
	VsEveryoneResultView vsEveryoneResultView;
	View chatButton;
	View showAllWordsButton;
	TextView gameTitleFirstLine;
	TextView gameTitleSecondLine;
	TextView gameTitleThirdLine;
	
	/**
	 * Written by GetUrl and read right after it in AsyncSubmitMove, both on the submit thread.
	 */
	boolean InternetErrorDetected;
	/**
	 * Each SubmitMove call replaces this with a new Runnable.
	 */
	Runnable submitMoveRunnable;
	
	/**
	 * Filled by AsyncSubmitMove in this order: username, password, game ID, move score, the
	 * URL-encoded move string and the current time in milliseconds.
	 */
	static String SubmitMoveRestFormat = "http://www.tileserver.example/tilesbypost/methods/submitmove.php?user=%s&pass=%s&gameID=%s&score=%s&move=%s&cache=%s";
	/**
	 * Filled by AsyncSubmitMove in this order: username, password, VsEveryoneGameID, score and the
	 * current time in milliseconds.
	 */
	static String SubmitVsEveryoneScoreRestFormat = "http://www.tiles-scores.example/tiles/methods/vse.php?a=2&b=%s&c=%s&d=%s&e=%s&cache=%s";
	
	/**
	 * Registered only between onResume and onPause, so a sync finishing while this screen is
	 * hidden is not seen here.
	 */
	private BroadcastReceiver syncGamesReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle extras = intent.getExtras();
			// A broadcast without extras carries no IDs, so it is ignored.
			if (extras == null) return;
			
			// Games whose moves changed, and games that are now over, come '@'-joined.
			String ids = extras.getString(SyncGames.SYNC_GAMESWITHCHANGEDMOVES, "") + "@" + extras.getString(SyncGames.SYNC_GAMEOVER_MESSAGES, "");
			// For example "12@34" and "" join to "12@34@", and split drops the trailing empty
			// entry. A leading or doubled '@' gives empty entries, which the length check skips.
			for (String id : ids.split("@"))
			{
				if (id.length() > 0 && Integer.parseInt(id) == game.ID)
				{
					// The return stops at the first match, so an ID listed in both lists refreshes
					// only once.
					RefreshGame();
					return;
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_view);
		
		// The same extra key is what the chat and practice word list screens are given below.
		int gameID = getIntent().getExtras().getInt("com.TilesByPost.Game");
		game = MainActivity.GetGameWithID(gameID);
		
		// The dictionary is set to the game's language before the word characters are loaded;
		// RefreshGame repeats only the load after each new lookup.
		TilesDictionary.getInstance().InitWithPreferredLanguage(game.LanguageID);
		game.LoadAllGameWordCharacters();
		
		gameTitleFirstLine = (TextView)findViewById(R.id.gameTitleFirstLine);
		gameTitleSecondLine = (TextView)findViewById(R.id.gameTitleSecondLine);
		gameTitleThirdLine = (TextView)findViewById(R.id.gameTitleThirdLine);
		timerView = (TimerView)findViewById(R.id.timerView);
		timerWarningView = findViewById(R.id.timerWarningView);
		scoreboardView = (ScoreboardView)findViewById(R.id.scoreboardView);
		fireworksOverlay = (FireworksOverlay)findViewById(R.id.fireworksOverlay);
		roundScoresSummaryView = (RoundScoresSummaryView)findViewById(R.id.roundScoresSummaryView);
		roundResultView = (RoundResultView)findViewById(R.id.roundResultView);
		vsEveryoneResultView = (VsEveryoneResultView)findViewById(R.id.vsEveryoneResultView);
		
		boardView = (BoardView)findViewById(R.id.boardView);
		// BoardView keeps this activity in gameView; the package-private callbacks below, such as
		// OnSelectedWordBackgroundViewClicked, are reached through it.
		boardView.gameView = this;
		// BoardView has no onTouchEvent of its own; what it does not take goes on to the summary below it.
		boardView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return boardView.OnTouches(event);
			}
		});
		
		roundResultView.gameView = this;
		
		// The summary is drawn no wider than MaxScoreSummaryWidth, centred.
		float density = getResources().getDisplayMetrics().density;
		// The limit is a dp value scaled by density and compared in pixels. For example, with
		// density 2 and a limit of 320, a 1080 px screen gets a 640 px wide summary.
		if (getResources().getDisplayMetrics().widthPixels > MainActivity.MaxScoreSummaryWidth * density)
			roundScoresSummaryView.getLayoutParams().width = (int)(MainActivity.MaxScoreSummaryWidth * density);
		
		chatButton = findViewById(R.id.chatButton);
		chatButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(GameView.this, ChatView.class);
				intent.putExtra("com.TilesByPost.Game", game.ID);
				// The result comes back in onActivityResult, where RESULT_REFRESHNEEDED triggers
				// RefreshGame.
				startActivityForResult(intent, MainActivity.CHAT_VIEW);
			}
		});
		
		showAllWordsButton = findViewById(R.id.showAllWordsButton);
		showAllWordsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(GameView.this, PracticeWordListView.class);
				intent.putExtra("com.TilesByPost.Game", game.ID);
				startActivityForResult(intent, MainActivity.SHOW_PRACTICE_WORDS_VIEW);
			}
		});
		
		// The icon shows for ranked and vs everyone games outside practice; the IsRanked flag
		// tells SetGameTypeIcon which kind of game it is.
		if (!game.IsPractice && (game.IsRanked || game.IsVsEveryone))
		{
			boardView.SetGameTypeIcon(game.IsRanked);
			boardView.SetGameIconPosition(0, false, 0);
		}
		
		SetUpGame();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Cleared again in onPause, so it is non-null only while this screen is in front.
		MainActivity.CurrentVisibleGame = game;
		// While another screen (chat) is on top, it tells of synced moves through its result instead.
		registerReceiver(syncGamesReceiver, new IntentFilter(SyncGames.SYNCGAMES_COMPLETED));
		
		// Coming back to a round that was left: it goes on with the time that was left.
		if (currentMove != null && currentMove.IsPaused && !currentMove.IsFinished)
		{
			currentMove.IsPaused = false;
			currentMove.StartDateTime = new Date(System.currentTimeMillis());
			game.IsActivelyPlaying = true;
			timerView.ResumeWithMove(currentMove);
			MainActivity.SaveGameToStorage(this, game);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		MainActivity.CurrentVisibleGame = null;
		unregisterReceiver(syncGamesReceiver);
		
		// Practice has no clock, so its found words are saved on each pause. A real move is paused
		// only while started, unfinished and not already paused, so a second onPause changes
		// nothing.
		if (game.IsPractice)
		{
			MainActivity.SaveGameToStorage(this, game);
		}
		else if (currentMove != null && currentMove.IsStarted && !currentMove.IsFinished && !currentMove.IsPaused)
		{
			timerView.Pause();
			currentMove.IsPaused = true;
			// Nothing here clears WasEverPaused.
			currentMove.WasEverPaused = true;
			game.IsActivelyPlaying = false;
			MainActivity.SaveGameToStorage(this, game);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The request code is not checked; any child screen that returns RESULT_REFRESHNEEDED
		// causes a refresh.
		if (resultCode == MainActivity.RESULT_REFRESHNEEDED)
			RefreshGame();
	}
	
	/**
	 * Shows the game as it stands: practice play, the player's own move that was left unfinished
	 * or unsent, the vs everyone result, or the round scores summary with the start pill.
	 */
	private void SetUpGame()
	{
		SetGameTitle();
		
		// Practice has no timer or chat. The scoreboard shows found against available words and
		// points, and the summary is hidden.
		if (game.IsPractice)
		{
			// Move 0 lists every word on the board; the player's words go in move 1.
			currentMove = game.AllMoves.get(1);
			
			timerView.setVisibility(View.GONE);
			scoreboardView.setVisibility(View.VISIBLE);
			scoreboardView.SetAvailableWordsAndPointsCount(game.TotalWordsAvailable, game.TotalPointsAvailable);
			scoreboardView.SetWordsCount(currentMove.FoundWords.size(), false);
			scoreboardView.SetPointsCount(currentMove.Score, false);
			
			chatButton.setVisibility(View.GONE);
			showAllWordsButton.setVisibility(View.VISIBLE);
			
			roundScoresSummaryView.HideView();
			boardView.SetTiles(game.TilesRound0, game.LanguageID);
			boardView.PositionTilesForPracticeGame(true);
			return;
		}
		
		// Everything from here on is for non-practice games.
		roundScoresSummaryView.SetGameInfo(game, game.PlayerRank, this, boardView, fireworksOverlay);
		chatButton.setVisibility(View.VISIBLE);
		
		Move lastMove = game.GetLastMove();
		// A move belongs to the player when its IsBlack differs from PlayerIsWhite. For example,
		// for a white player (true), a move with IsBlack false gives false != true, so the move is
		// the player's.
		if (lastMove != null && lastMove.IsBlack != game.PlayerIsWhite && !lastMove.WasSubmitted && lastMove.IsStarted)
		{
			// The player's own move was left before it was sent: it goes on (onResume), or is sent again.
			currentMove = lastMove;
			
			roundScoresSummaryView.HideView();
			boardView.FadeOutRankTrophy();
			chatButton.setVisibility(View.INVISIBLE);
			
			timerView.InitializeWithMove(currentMove, this, timerWarningView);
			boardView.SetTiles(GetRoundTiles(), game.LanguageID);
			
			// A finished but unsent move is sent again at once. An unfinished one is laid out
			// paused, and onResume restarts its clock.
			if (currentMove.IsFinished)
			{
				boardView.PositionTilesForFinishedButUnsubmittedMove();
				SubmitMove();
			}
			else
			{
				boardView.PositionTilesForPausedGame();
				boardView.tilesGridView.AnimateTilesAppearWithDelay(0, true);
			}
		}
		else if (game.IsVsEveryone && game.GameOver)
		{
			ShowVsEveryoneResult(false);
		}
		else if (game.GameOver)
		{
			// Once the result has been seen, only the game-over options are shown. Until then, the
			// last round is animated first.
			if (game.GameOverResultSeen)
			{
				roundScoresSummaryView.ShowGameOverOptions(false);
			}
			else
			{
				// The summary counts up the last round and then shows the result and the game-over pill.
				boardView.selectedWordBackgroundView.SetStartButtonText("", 16, "", 24, false);
				roundScoresSummaryView.AnimateLastRound(1000);
			}
		}
		else
		{
			UpdateStartButtonText();
			
			// LastMoveResultViewedIndex below the move count means some move's result has not been
			// shown yet, so the last round is animated.
			if (game.LastMoveResultViewedIndex < game.AllMoves.size())
				roundScoresSummaryView.AnimateLastRound(1000);
		}
	}
	
	/**
	 * Shows the game again after a sync changed it, unless the player's own move is still open.
	 */
	private void RefreshGame()
	{
		// While the player's own move is open or unsent, a refresh would replace the game under
		// it, so the call does nothing. With currentMove null, or after the move was submitted,
		// the screen is rebuilt.
		if (game.IsPractice || (currentMove != null && !currentMove.WasSubmitted))
			return;
		
		game = MainActivity.GetGameWithID(game.ID);
		game.LoadAllGameWordCharacters();
		
		SetUpGame();
	}
	
	private void SetGameTitle()
	{
		Resources res = getResources();
		
		if (game.IsPractice)
		{
			gameTitleFirstLine.setText(res.getString(R.string.Practice));
			
			// Completion is the larger of the points and words ratios, taking 0 when a total is 0.
			// For example, 30 of 120 points (0.25) and 10 of 25 words (0.4) show 40.
			float completionPercent = Math.max(
					game.TotalPointsAvailable > 0 ? (float)game.TotalPointsFound / (float)game.TotalPointsAvailable : 0f,
					game.TotalWordsAvailable > 0 ? (float)game.TotalWordsFound / (float)game.TotalWordsAvailable : 0f);
			gameTitleThirdLine.setText(String.format(res.getString(R.string.BoardViewPercentCompleted), (int)Math.floor(completionPercent * 100)));
		}
		else if (game.IsVsEveryone)
		{
			gameTitleFirstLine.setText(res.getString(R.string.VsEveryone));
		}
		else
		{
			String opponentName = game.GetOpponentName();
			// An empty opponent name means no opponent has joined yet.
			gameTitleFirstLine.setText(opponentName.length() > 0 ? res.getString(R.string.Vs) + " " + opponentName : res.getString(R.string.FindingAnOpponent));
			
			String roundString;
			if (game.GameOver)
				roundString = res.getString(R.string.GameOver);
			else if (GetCurrentRound() == 0)
				roundString = res.getString(R.string.Round1);
			else if (GetCurrentRound() == 1)
				roundString = res.getString(R.string.Round2);
			else
				roundString = res.getString(R.string.Round3);
			
			gameTitleSecondLine.setText(game.IsRanked ? res.getString(R.string.RankedGame) + " - " + roundString : roundString);
		}
	}
	
	/**
	 * The round (0 to 2) of the player's move: the move being played, or the next one.
	 */
	private int GetCurrentRound()
	{
		// Each round holds two moves, one per player, so the move index halved is the round. The
		// player's own unsent move is not counted. For example, 3 moves with the last one the
		// player's unsent move gives 2/2 = 1. With 6 sent moves, 6/2 = 3 is capped to 2.
		int moveIndex = game.AllMoves.size();
		
		Move lastMove = game.GetLastMove();
		if (lastMove != null && lastMove.IsBlack != game.PlayerIsWhite && !lastMove.WasSubmitted)
			moveIndex--;
		
		return Math.min(moveIndex / 2, 2);
	}
	
	private String GetRoundTiles()
	{
		int round = GetCurrentRound();
		
		if (round == 0)
			return game.TilesRound0;
		else if (round == 1)
			return game.TilesRound1;
		
		return game.TilesRound2;
	}
	
	/**
	 * Only the game-over and your-move texts pass true as the last argument; the waiting texts
	 * pass false. The round is shown 1-based.
	 */
	void UpdateStartButtonText()
	{
		Resources res = getResources();
		SelectedWordBackgroundView startButton = boardView.selectedWordBackgroundView;
		
		if (game.GameOver)
			startButton.SetStartButtonText(res.getString(R.string.TapHereTo), 16, res.getString(game.IsRanked ? R.string.StartANewRankedGame : R.string.StartARematchGame), 24, true);
		else if (game.IsPlayersMove())
			startButton.SetStartButtonText(res.getString(R.string.TapHereTo), 16, String.format(res.getString(R.string.GameViewStartRoundN), GetCurrentRound() + 1), 24, true);
		else if (game.GetOpponentName().length() == 0)
			startButton.SetStartButtonText("", 16, res.getString(R.string.FindingAnOpponent), 20, false);
		else
			startButton.SetStartButtonText("", 16, String.format(res.getString(R.string.GameViewWaitingForPlayer), game.GetOpponentName()), 20, false);
	}
	
	/**
	 * The start pill was tapped: a finished game starts a new one, otherwise the player's round begins.
	 */
	void OnSelectedWordBackgroundViewClicked()
	{
		if (game.GameOver)
		{
			StartNewGame();
			return;
		}
		
		// Taps while the opponent is to move do nothing.
		if (!game.IsPlayersMove()) return;
		
		Move lastMove = game.GetLastMove();
		// Reusing the player's unsent move keeps AllMoves at one move per turn.
		if (lastMove != null && lastMove.IsBlack != game.PlayerIsWhite && !lastMove.WasSubmitted)
		{
			// a move that was made ready but never started
			currentMove = lastMove;
		}
		else
		{
			// A new move is on the player's side, gets the full move time and is appended to the
			// game.
			currentMove = new Move();
			currentMove.IsBlack = !game.PlayerIsWhite;
			currentMove.AllocatedTimeInterval = Game.MoveDurationTotalSeconds;
			game.AllMoves.add(currentMove);
		}
		
		// The pill is blanked, and the summary, trophy and chat button are hidden while the round
		// is played.
		boardView.selectedWordBackgroundView.SetStartButtonText("", 16, "", 24, false);
		roundScoresSummaryView.AnimateDisappearSplit(true, true);
		boardView.FadeOutRankTrophy();
		chatButton.setVisibility(View.INVISIBLE);
		
		timerView.InitializeWithMove(currentMove, this, timerWarningView);
		
		boardView.SetTiles(GetRoundTiles(), game.LanguageID);
		boardView.SlideInTilesGridAndStartRound();
	}
	
	/**
	 * The first "Go" frame: the clock starts.
	 */
	void OnRoundStarted()
	{
		// Once IsStarted is set, onPause pauses this move and SetUpGame treats it as left
		// unfinished. The save right away keeps that state across a restart.
		currentMove.IsStarted = true;
		currentMove.StartDateTime = new Date(System.currentTimeMillis());
		game.IsActivelyPlaying = true;
		
		timerView.StartTimer(currentMove, this, timerWarningView);
		
		MainActivity.SaveGameToStorage(this, game);
	}
	
	/**
	 * Time is up: the move is finished, saved and sent.
	 */
	void OnGameTimerFinished()
	{
		// IsFinished makes a second call return at once, so the move is never sent twice from
		// here.
		if (currentMove.IsFinished) return;
		
		currentMove.IsFinished = true;
		
		// With isActive false the grid takes no more words.
		boardView.tilesGridView.isActive = false;
		boardView.selectedWordBackgroundView.ShowTimeIsUp();
		boardView.invalidate();
		
		game.IsActivelyPlaying = false;
		game.LastMoveDate = new Date();
		// The totals count this unsent move and are saved before sending, so they stay even if the
		// send fails.
		game.WhiteScore = game.CalculateTotalWhiteScoreIncludingUnSubmittedMove();
		game.BlackScore = game.CalculateTotalBlackScoreIncludingUnSubmittedMove();
		
		MainActivity.SaveGameToStorage(this, game);
		
		SubmitMove();
	}
	
	void ShowChatButton()
	{
		chatButton.setVisibility(View.VISIBLE);
	}
	
	void ShowHeadToHeadStats()
	{
		Intent intent = new Intent(this, HeadToHeadView.class);
		// The player's own username is the name of whichever side they play.
		intent.putExtra("com.TilesByPost.Username", game.PlayerIsWhite ? game.WhitePlayer : game.BlackPlayer);
		intent.putExtra("com.TilesByPost.Opponent", game.GetOpponentName());
		startActivityForResult(intent, MainActivity.SHOW_HEADTOHEAD);
	}
	
	void ShowRoundResultViewForRound(int round)
	{
		roundResultView.InitializeRoundResults(game, round, fireworksOverlay);
		roundResultView.AnimateAppearFromBelow(0);
	}
	
	void OnCloseRoundResultView()
	{
		roundScoresSummaryView.AnimateAppearSplit();
	}
	
	private void ShowVsEveryoneResult(boolean isNewResult)
	{
		vsEveryoneResultView.InitializeWithGame(game, isNewResult, isNewResult, fireworksOverlay);
		vsEveryoneResultView.setVisibility(View.VISIBLE);
		boardView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * A ranked game goes on to the new-game screen, any other to a game against a chosen username.
	 */
	private void StartNewGame()
	{
		Intent intent;
		if (game.IsRanked)
		{
			intent = new Intent(this, CreateNewGameView.class);
		}
		else
		{
			// For an unranked game the opponent is added as a friend before the username game
			// screen opens.
			MainActivity.TryToAddSingleFriendUsername(game.GetOpponentName(), this);
			intent = new Intent(this, CreateNewUsernameGameView.class);
		}
		
		startActivity(intent);
		// finish closes this game screen, so going back skips it.
		finish();
	}
	
	///////////////////////////////////////////////////////
	// For reading and writing back to web server       //
	/////////////////////////////////////////////////////
	
	private void SubmitMove()
	{
		// Network calls must not run on Android's main thread, so each send gets a new thread.
		submitMoveRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				AsyncSubmitMove();
			}
		};
		
		// Fire off a background thread to send the move
		Thread thread = new Thread(null, submitMoveRunnable, "SubmitMoveBackground");
		thread.start();
	}
	
	private void AsyncSubmitMove()
	{
		// The credentials are read with an open and close around them on this background thread.
		SettingsDatabase db = new SettingsDatabase(this);
		db.open();
		String username = db.getSetting("username");
		String password = db.getSetting("password");
		db.close();
		
		// The current time makes each request URL different, so no cached reply is reused.
		long cacheFix = new Date().getTime();
		
		boolean isSubmitted;
		if (game.IsVsEveryone)
		{
			String result = GetUrl(String.format(SubmitVsEveryoneScoreRestFormat, username, password, game.VsEveryoneGameID, currentMove.Score, cacheFix));
			// The reply is the same scores list vse.php a=1 gives; the rank is read from it.
			isSubmitted = !InternetErrorDetected && VsEveryoneResultView.ParseScoresResult(game, result);
			if (isSubmitted)
				game.GameOver = true;
		}
		else
		{
			String result = GetUrl(String.format(SubmitMoveRestFormat, username, password, game.ID, currentMove.Score, Uri.encode(currentMove.GetMoveAsServerString()), cacheFix));
			// Any other reply, including the "" that GetUrl returns on error, counts as a failure.
			isSubmitted = !InternetErrorDetected && result.equals("<Success />");
		}
		
		if (isSubmitted)
		{
			// The save uses the application context because this runs off the UI thread; the UI
			// work is posted with runOnUiThread.
			currentMove.WasSubmitted = true;
			MainActivity.SaveGameToStorage(getApplicationContext(), game);
			runOnUiThread(OnMoveSubmittedRunnable);
		}
		else
		{
			// On failure the move stays finished and unsent, so the next SetUpGame sends it again.
			runOnUiThread(ShowSubmitError);
		}
	}
	
	private Runnable OnMoveSubmittedRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (game.IsVsEveryone)
			{
				ShowVsEveryoneResult(true);
				return;
			}
			
			boardView.SlideUpAfterFinishedMove();
			// The summary appears 1800 ms later, after the board has slid up.
			boardView.postDelayed(ShowRoundScoresSummaryRunnable, 1800);
			
			// The server has the move now; a sync brings back the totals, ratings and game over.
			startService(new Intent(GameView.this, SyncGames.class));
		}
	};
	
	private Runnable ShowRoundScoresSummaryRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The title is set again because the now-submitted move moves GetCurrentRound on.
			SetGameTitle();
			roundScoresSummaryView.AnimateAppearSplit();
			roundScoresSummaryView.AnimateLastRound(1000);
		}
	};
	
	private Runnable ShowSubmitError = new Runnable()
	{
		@Override
		public void run()
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.NetworkConnectionFailedTryAgain), Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Reads the whole reply in 50-byte chunks and decodes it with the platform's default charset.
	 * On any exception it returns "" and sets InternetErrorDetected. An empty reply also gives ""
	 * but leaves the flag false, so callers check both.
	 */
	private String GetUrl(String url)
	{
		// Each request starts without a previous connection error
		InternetErrorDetected = false;
		try
		{
			InputStream urlStream = new URL(url).openConnection().getInputStream();
			BufferedInputStream bufferInputStream = new BufferedInputStream(urlStream);
			ByteArrayOutputStream dataStringBuffer = new ByteArrayOutputStream();
			int readInt;
			byte[] readByteArr = new byte[50];
			while ((readInt = bufferInputStream.read(readByteArr, 0, 50)) != -1)
			{
				dataStringBuffer.write(readByteArr, 0, readInt);
			}
			return new String(dataStringBuffer.toByteArray());
		}
		catch (Exception e)
		{
			InternetErrorDetected = true;
		}
		return "";
	}
}
