package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * Dimension fields below start as dp values and are turned into pixels once in init. When the view
 * is too small, onDraw later shrinks summaryFrameWidth, summaryFrameHeight and
 * summaryFrameBottomPadding in place, and those reductions persist for later draws.
 */
public class RoundScoresSummaryView  extends View {
    /**
     * The drawing colors are greens given as ARGB. buttonPressedColor has an alpha of 100 out of
     * 255, so the highlight painted over a pressed row leaves the row's contents visible beneath
     * it.
     */
    int backgroundColor = Color.argb(255,0,100,0);
    int accentColor = Color.argb(255,0,158,0);
    int fillColor = Color.argb(255,0,160,0);
    int strokeColor = Color.argb(255,0,204,0);
    int buttonPressedColor = Color.argb(100,0,158,0);

    /**
     * Display density read in init. Multiplying a dp size by it gives pixels: for example, 10 dp
     * at density 2.0 becomes 20 px.
     */
    float dipScalar;

    /**
     * Refreshed from getWidth and getHeight in each onDraw that gets past its early return.
     * AnimateWinnerFireworksAndStars centers the fireworks on viewWidth, so it uses the width from
     * the latest draw.
     */
    float viewHeight;
    float viewWidth;

    /**
     * Inset of black's column from the left edge. Through whitePlayerNameStartX, onDraw also uses
     * it as white's inset from the right edge. rightMargin only narrows the width allowed when
     * white's name is truncated.
     */
    float leftMargin = 10.0f;
    float rightMargin = 5.0f;
    float topMargin = 0.0f;

    /**
     * Size of each stars bitmap as drawn above and below each player's block. During the winner
     * animation, winningStarsAnimOffset starts the stars one progressStarsWidth away from their
     * resting place.
     */
    float progressStarsHeight = 20.0f;
    float progressStarsWidth = 100.0f;

    float playerNamesTextSize = 24.0f;
    float playerNamesRowHeight = 30.0f;

    float playerRatingTextSize = 14.0f;
    float playerRatingRowHeight = 16.0f;

    /**
     * Row heights set how far onDraw moves down between rows of the player block, while text sizes
     * set how big the text is drawn. For example, the score row advances 55 dp for digits drawn at
     * 50 dp.
     */
    float playerScoresTextSize = 50.0f;
    float playerScoresRowHeight = 55.0f;

    /**
     * Hit areas for the opponent's name, rating and score, copied from the rect each was last
     * drawn in; the ACTION_UP handler tests them to open head-to-head stats. They start empty, so
     * RectF.contains fails on them until a draw with a game sets them. opponentRankRect is set
     * only for ranked games.
     */
    RectF opponentNameRect = new RectF();
    RectF opponentRankRect = new RectF();
    RectF opponentScoreRect = new RectF();

    float vsTextTopMargin = 70.0f;
    float vsTextHeight = 30.0f;
    float vsTextSize = 18.0f;

    /**
     * Vertical position of the table's header row. frameTop, the outline and the round rows are
     * all derived from it.
     */
    float summaryFrameTopMargin = 280.0f;
    float summaryFrameWidth = MainActivity.MaxScoreSummaryWidth;
    float summaryFrameHeight = 160.0f;
    float summaryFrameRadius = 20.0f;
    float summaryFrameStrokeWidth = 1.0f;
    float summaryFrameTopPadding = 0.0f;
    float summaryFrameBottomPadding = 15.0f;
    float summaryFrameLeftPadding = 3.0f;
    float summaryFrameRightpadding = 3.0f;
    float summaryFrameRowSpacing = 6.0f;
    float summaryFrameTextSize = 20.0f;
    float summaryFrameHeaderTextSize = 14.0f;

    float flyoutTextSize = 24.0f;

    /**
     * The round-label column and the arrow column have fixed widths. onDraw splits whatever is
     * left of summaryFrameWidth equally into column2Width and column3Width for black's and white's
     * scores.
     */
    float column1Width = 60.0f;
    float column2Width;
    float column3Width;
    float column4Width = 40.0f;

    Paint paint;
    TextPaint textPaint;
    /**
     * Source rect spanning the whole green stars bitmap; both the green and the orange bitmaps are
     * drawn through it.
     */
    Rect starsRectSrc;

    /**
     * Names shown above the scores. SetGameInfo fills them, and the first onDraw afterwards
     * truncates them in place to fit half the view. The flags stop later draws from truncating
     * them again.
     */
    String blackPlayerName = "";
    String whitePlayerName = "";

    String blackPlayerRating = "";
    String whitePlayerRating = "";

    /**
     * Copies of the names for the table header. They are truncated separately to the narrower
     * score columns, so the names at the top keep their longer form.
     */
    String summaryFrameBlackPlayerName = "";
    String summaryFrameWhitePlayerName = "";
    boolean blackPlayerNameHasBeenEllipsized;
    boolean whitePlayerNameHasBeenEllipsized;

    boolean summaryFrameBlackPlayerNameHasBeenEllipsized = false;
    boolean summaryFrameWhitePlayerNameHasBeenEllipsized = false;

    /**
     * Scratch rect reused by nearly every draw step. Each step calls set before using it, and some
     * steps then shift it in place by a slide offset before drawing text into it.
     */
    RectF rect = new RectF();
    Rect textSizeHelperRect = new Rect();

    String resignString;
    String rejectedString;
    String roundLabel;

    /**
     * onDraw sets a row's enabled flag to true when that row has a result to show, and the touch
     * handler only starts a press on enabled rows. A pressed flag stays set from ACTION_DOWN until
     * the matching ACTION_UP, a move out of the row, or ACTION_CANCEL; while it is set, onDraw
     * shades that row.
     */
    boolean isRound1ButtonEnabled = false;
    boolean isRound2ButtonEnabled = false;
    boolean isRound3ButtonEnabled = false;

    boolean isRound1ButtonPressed = false;
    boolean isRound2ButtonPressed = false;
    boolean isRound3ButtonPressed = false;

    /**
     * Full-width hit areas of the three round rows, recomputed on each draw from frameTop and
     * rowHeight. They ignore the slide offsets, so taps are matched against the rows' resting
     * positions.
     */
    RectF round1ButtonRect = new RectF();
    RectF round2ButtonRect = new RectF();
    RectF round3ButtonRect = new RectF();

    /**
     * Clock time in milliseconds when the current appear or disappear animation began. Six groups
     * start slideSpacing apart, so the last starts at 5 x 100 = 500 ms and ends its 400 ms slide
     * at 900 ms. That equals animateDuration, the point at which onDraw ends the animation.
     */
    long animateBeginTime;
    long fadeDuration = 400;
    long slideDuration = 400;
    long slideSpacing = 100;
    long animateDuration = 900;

    /**
     * AnimateDisappearSplit clears isAnimatingAppear and AnimateAppearSplit clears
     * isAnimatingDisappear, so at most one of these is true. onDraw clears each one when its
     * animation reaches 100 percent.
     */
    boolean isAnimatingAppear;
    boolean isAnimatingDisappear;

    /**
     * Set once the view is hidden or split away. The touch handler then consumes nothing, and
     * onDraw stops drawing as soon as no appear or disappear animation is running.
     */
    public boolean isSplit = false;

    Game game;
    GameView gameView;
    BoardView boardView;

    FireworksOverlay fireworksOverlay;

    /**
     * Local player's rating, shown in parentheses on the local player's side when the game is
     * ranked.
     */
    int playerRank;

    /**
     * Alpha from 0 to 255 for the frame, the box outlines and the vs label. onDraw sets it from
     * the fade progress, and it keeps its last value once an animation ends: 255 after appearing.
     */
    int currentAlpha = 255;

    long animationTimerPeriod = 10;
    /**
     * Horizontal shift in pixels of each slide group. Left-side items subtract it and right-side
     * items add it, so a group splits toward both edges of the view as the value grows from 0 to
     * viewWidth.
     */
    float animOffsetPlayerNames = 0.0f;
    float animOffsetPlayerScores = 0.0f;
    float animOffsetHeader = 0.0f;
    float animOffsetRound1 = 0.0f;
    float animOffsetRound2 = 0.0f;
    float animOffsetRound3 = 0.0f;

    /**
     * Count-up state for the newest round. At 0.1 points per millisecond a round counts up 100
     * points per second, so a 45-point move takes 450 ms to reach its score.
     */
    boolean isAnimatingLastRound;
    long animatingLastRoundBeginTime;
    float scoreAnimationPointsPerMsec = 0.1f;
    float animatingLastRoundPercentComplete = 0.0f;
    /**
     * Round being counted up, from 1 to 3, and its two moves, black's and white's.
     * AnimateLastRound picks them from the size of AllMoves.
     */
    int lastRound;
    Move lastMoveBlack;
    Move lastMoveWhite;

    /**
     * animateWinnerStarsWasAlreadyCalled latches on the first call of
     * AnimateWinnerFireworksAndStars, or when a tied game finishes counting. After that the
     * fireworks and star slide cannot start again for this view.
     */
    boolean isAnimatingWinnerStars = false;
    boolean animateWinnerStarsWasAlreadyCalled = false;
    long animateWinnerStarsBeginTime;
    long animateWinnerStarsDuration = 1000;
    /**
     * Shared by every instance. Its curve goes past 1 before settling at 1, so the winner stars
     * slide slightly beyond their resting place and then come back.
     */
    public static OvershootInterpolator winningStarsInterpolator = new OvershootInterpolator();

    /**
     * Each constructor runs init, so views built in code and views inflated from layout XML get
     * the same paints, sizes, bitmaps and touch handling.
     */
    public RoundScoresSummaryView(Context context)
    {
        super(context);
        init();
    }

    public RoundScoresSummaryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public RoundScoresSummaryView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Creates the paints, converts sizes to pixels, loads the shared bitmaps and strings, and
     * installs the touch listener. It runs once, from whichever constructor was used.
     */
    private void init()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setLinearText(true);

        dipScalar = getResources().getDisplayMetrics().density;

        // The star bitmaps live in static fields of ProgressStars and are decoded only while still
        // null, so later views reuse the bitmaps the first one loaded.
        if (ProgressStars.GreenStarsFront == null)
            ProgressStars.GreenStarsFront = BitmapFactory.decodeResource(getResources(), R.drawable.progress_green_front);
        if (ProgressStars.OrangeStarsFront == null)
            ProgressStars.OrangeStarsFront = BitmapFactory.decodeResource(getResources(), R.drawable.progress_orange_front);

        starsRectSrc = new Rect(0, 0, ProgressStars.GreenStarsFront.getWidth(), ProgressStars.GreenStarsFront.getHeight());

        resignString = getResources().getString(R.string.ResignLowerCase);
        rejectedString = getResources().getString(R.string.rejected);

        // These multiplications convert sizes in place, so they must run exactly once per
        // instance; calling init once from each constructor ensures that.
        leftMargin *= dipScalar;
        rightMargin *= dipScalar;
        topMargin *= dipScalar;
        progressStarsWidth *= dipScalar;
        progressStarsHeight *= dipScalar;
        playerNamesTextSize *= dipScalar;
        playerNamesRowHeight *= dipScalar;
        playerRatingTextSize *= dipScalar;
        playerRatingRowHeight *= dipScalar;
        playerScoresTextSize *= dipScalar;
        playerScoresRowHeight *= dipScalar;
        vsTextTopMargin *= dipScalar;
        vsTextHeight *= dipScalar;
        vsTextSize *= dipScalar;
        summaryFrameTopMargin *= dipScalar;
        summaryFrameWidth *= dipScalar;
        summaryFrameHeight *= dipScalar;
        summaryFrameRadius *= dipScalar;
        summaryFrameStrokeWidth *= dipScalar;
        summaryFrameTopPadding *= dipScalar;
        summaryFrameBottomPadding *= dipScalar;
        summaryFrameRowSpacing *= dipScalar;
        column1Width *= dipScalar;
        column4Width *= dipScalar;
        summaryFrameTextSize *= dipScalar;
        summaryFrameHeaderTextSize *= dipScalar;
        flyoutTextSize *= dipScalar;

        textPaint.setTextSize(summaryFrameTextSize);

        roundLabel = getResources().getString(R.string.RoundSummaryViewRound);

        // A row fires only when ACTION_UP lands inside the same row that ACTION_DOWN pressed, and
        // the finger never left that row in between. Returning true for DOWN, MOVE, UP and CANCEL
        // keeps the later events of the gesture coming to this listener.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // While the view is split, touches are left unconsumed, so nothing here reacts to
                // them.
                if (isSplit)
                    return false;

                float x = event.getX();
                float y = event.getY();

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Only the first enabled row that contains the point is pressed. A DOWN
                    // outside every enabled row still returns true, which keeps the gesture so
                    // that a later UP can land on the opponent areas.
                    if (isRound1ButtonEnabled && round1ButtonRect.contains(x, y)){
                        isRound1ButtonPressed = true;
                        invalidate();
                    } else if (isRound2ButtonEnabled && round2ButtonRect.contains(x, y)){
                        isRound2ButtonPressed = true;
                        invalidate();
                    } else if (isRound3ButtonEnabled && round3ButtonRect.contains(x, y)){
                        isRound3ButtonPressed = true;
                        invalidate();
                    }

                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    // Leaving the pressed row drops the press for good. Sliding back in does not
                    // re-arm it, so the later ACTION_UP does nothing for that row.
                    if (isRound1ButtonPressed && !round1ButtonRect.contains(x, y)) {
                        isRound1ButtonPressed = false;
                        invalidate();
                    } else if (isRound2ButtonPressed && !round2ButtonRect.contains(x, y)) {
                        isRound2ButtonPressed = false;
                        invalidate();
                    } else if (isRound3ButtonPressed && !round3ButtonRect.contains(x, y)) {
                        isRound3ButtonPressed = false;
                        invalidate();
                    }

                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Rows map to the zero-based indices 0, 1 and 2. If no pressed row is
                    // released, a release over the opponent's name, rating or score opens
                    // head-to-head stats, but only when the game has a non-empty opponent name.
                    if (isRound1ButtonPressed && round1ButtonRect.contains(x, y)) {
                        isRound1ButtonPressed = false;
                        OnRoundButtonPressed(0);
                        invalidate();
                    } else if (isRound2ButtonPressed && round2ButtonRect.contains(x, y)) {
                        isRound2ButtonPressed = false;
                        OnRoundButtonPressed(1);
                        invalidate();
                    }else if (isRound3ButtonPressed && round3ButtonRect.contains(x, y)) {
                        isRound3ButtonPressed = false;
                        OnRoundButtonPressed(2);
                        invalidate();
                    } else if (opponentNameRect.contains(x,y) || opponentRankRect.contains(x,y) || opponentScoreRect.contains(x,y)) {
                        if (game.GetOpponentName().length() > 0) {
                            gameView.ShowHeadToHeadStats();
                        }
                    }

                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    // A cancelled gesture, such as one taken over by a parent view, clears the
                    // press without firing the row.
                    if (isRound1ButtonPressed) {
                        isRound1ButtonPressed = false;
                        invalidate();
                    }
                    else if (isRound2ButtonPressed) {
                        isRound2ButtonPressed = false;
                        invalidate();
                    }
                    else if (isRound3ButtonPressed) {
                        isRound3ButtonPressed = false;
                        invalidate();
                    }

                    return true;
                }

                // Other actions, such as a second pointer going down, are not consumed.
                return false;
            }
        });
    }

    /**
     * The local player's side shows the You string and the other side shows the stored name,
     * except that a null or empty WhitePlayer shows the Opponent string on white's side. For
     * example, a local black player with no opponent yet sees You against Opponent, with ratings
     * (1500) and (????) in a ranked game where playerRank is 1500. Clearing the four truncation
     * flags makes the next onDraw truncate the new names.
     */
    public void SetGameInfo(Game game, int playerRank, GameView gameView, BoardView boardView, FireworksOverlay fireworksOverlay)
    {
        this.game = game;

        this.playerRank = playerRank;

        this.gameView = gameView;
        this.boardView = boardView;
        this.fireworksOverlay = fireworksOverlay;

        if (game.PlayerIsWhite)
            summaryFrameBlackPlayerName = blackPlayerName = game.BlackPlayer;
        else
            summaryFrameBlackPlayerName = blackPlayerName = getResources().getString(R.string.You);

        if (game.WhitePlayer == null || game.WhitePlayer.length() == 0)
            summaryFrameWhitePlayerName = whitePlayerName = getResources().getString(R.string.Opponent);
        else {
            if (game.PlayerIsWhite)
                summaryFrameWhitePlayerName = whitePlayerName = getResources().getString(R.string.You);
            else
                summaryFrameWhitePlayerName = whitePlayerName = game.WhitePlayer;
        }

        summaryFrameBlackPlayerNameHasBeenEllipsized = false;
        summaryFrameWhitePlayerNameHasBeenEllipsized = false;

        blackPlayerNameHasBeenEllipsized = false;
        whitePlayerNameHasBeenEllipsized = false;

        // Ratings are assigned only for ranked games. onDraw draws them only when IsRanked is
        // true, so whatever they hold otherwise is never shown.
        if (this.game.IsRanked)
        {
            blackPlayerRating = game.PlayerIsWhite ? "(" + game.OpponentRank + ")" : "(" + playerRank + ")";
            whitePlayerRating = (game.WhitePlayer == null || game.WhitePlayer.length() == 0)
                    ? "(????)" : game.PlayerIsWhite ? "(" + playerRank + ")" : "(" + game.OpponentRank + ")";
        }

        invalidate();
    }

    /**
     * Slides the summary away without animating the board, then has GameView show the chosen
     * round. roundIndex is 0, 1 or 2, as passed by the touch handler.
     */
    private void OnRoundButtonPressed(int roundIndex)
    {
        AnimateDisappearSplit(true, false);
        gameView.ShowRoundResultViewForRound(roundIndex);
    }

    /**
     * Marks the view split at once, with no animation and no call to boardView. An appear or
     * disappear animation that is already running keeps being drawn until it ends; after that,
     * onDraw draws nothing.
     */
    public void HideView()
    {
        isSplit = true;

        invalidate();
    }

    /**
     * Does nothing when the view is already split. With shouldAnimate false no animation flag is
     * set, so the next draw returns early and the view vanishes at once. With it true, onDraw
     * slides the groups out over animateDuration. animateBoard is passed straight to
     * boardView.OnDisappearSplit.
     */
    public void AnimateDisappearSplit(boolean shouldAnimate, boolean animateBoard)
    {
        if (isSplit)
            return;

        isSplit = true;

        isAnimatingAppear = false;
        boardView.OnDisappearSplit(animateBoard);

        if (shouldAnimate){
            animateBeginTime = System.currentTimeMillis();
            isAnimatingDisappear = true;
        }

        invalidate();
    }

    /**
     * Does nothing unless the view is split. It tells the board through OnAppearUnsplit first,
     * then restarts the clock so the groups slide back in from both edges and fade up.
     */
    public void AnimateAppearSplit()
    {
        if (!isSplit)
            return;

        isSplit = false;

        boardView.OnAppearUnsplit();

        isAnimatingDisappear = false;
        animateBeginTime = System.currentTimeMillis();
        isAnimatingAppear = true;

        invalidate();
    }

    /**
     * If the result has not been seen yet, marks it seen and saves the game. It calls
     * FireHalfCircle at half the view width, 30 dp from the top, only when an overlay exists and
     * GetGameOverResult returns Win. It then starts the one-second star slide, and the latch makes
     * any later call return at once.
     */
    private void AnimateWinnerFireworksAndStars()
    {
        if (animateWinnerStarsWasAlreadyCalled)
            return;

        if (!game.GameOverResultSeen)
        {
            game.GameOverResultSeen = true;

            MainActivity.SaveGameToStorage(getContext(), game);
        }

        if (fireworksOverlay != null)
            if (game.GetGameOverResult() == Game.GameOverResult.Win)
                fireworksOverlay.FireHalfCircle(0.5f * viewWidth, 30 * dipScalar, false);

        animateWinnerStarsWasAlreadyCalled = true;
        animateWinnerStarsBeginTime = System.currentTimeMillis();
        isAnimatingWinnerStars = true;

        invalidate();
    }

    /**
     * Starts the count-up of the most recent round. A resigned game skips straight to the winner
     * effects and the game-over options. A rejected, finished game whose result has not been seen
     * shows the game-over options once, marks the result seen and saves it. No count-up runs in
     * either case.
     */
    public void AnimateLastRound(long delayMsecs)
    {
        if (game.GetLastMove() != null && game.GetLastMove().Resign)
        {
            AnimateWinnerFireworksAndStars();
            ShowGameOverOptions(true);

            return;
        }
        else if (game.Rejected && game.GameOver && !game.GameOverResultSeen)
        {
            ShowGameOverOptions(true);

            game.GameOverResultSeen = true;

            MainActivity.SaveGameToStorage(getContext(), game);

            return;
        }

        boolean startAnimation = true;

        // Each round adds two moves, black's at an even index and white's right after it. A size
        // of 2, 4 or 6 therefore means round 1, 2 or 3 has just been completed. Any other size,
        // such as an odd count while a round is half played, starts no count-up.
        switch (game.AllMoves.size())
        {
            case 2:
                lastMoveBlack = game.AllMoves.get(0);
                lastMoveWhite = game.AllMoves.get(1);
                lastRound = 1;
                break;
            case 4:
                lastMoveBlack = game.AllMoves.get(2);
                lastMoveWhite = game.AllMoves.get(3);
                lastRound = 2;
                break;
            case 6:
                lastMoveBlack = game.AllMoves.get(4);
                lastMoveWhite = game.AllMoves.get(5);
                lastRound = 3;
                break;
            default:
                startAnimation = false;
        }

        if (startAnimation)
        {
            // A positive delay puts the start time in the future. onDraw clamps the negative
            // elapsed time to 0, so the scores hold at their values from before the round until
            // the delay passes, and the redraw loop keeps running meanwhile.
            animatingLastRoundBeginTime = System.currentTimeMillis() + delayMsecs;
            isAnimatingLastRound = true;

            invalidate();
        }
    }

    /**
     * Forwards to boardView.ShowGameOverOptions, and does nothing while no board has been set.
     */
    public void ShowGameOverOptions(boolean fadeIn)
    {
        if (boardView != null)
            boardView.ShowGameOverOptions(game, fadeIn);
    }

    /**
     * Each call reads the clock, advances every running animation from its stored start time,
     * draws one frame, and posts a redraw if any animation is still running. Layout is recomputed
     * from the view size on every call.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        float barWidth;
        float offset;

        canvas.drawColor(Color.TRANSPARENT);

        // Games with IsVsEveryone set get no summary at all. A split view draws nothing unless it
        // is in the middle of sliding in or out.
        if (((game != null) && game.IsVsEveryone) || (isSplit && !isAnimatingAppear && !isAnimatingDisappear))
            return;

        viewWidth = getWidth();
        viewHeight = getHeight();

        float viewWidthHalf = viewWidth * 0.5f;

        // Clamping writes to the fields, so a small view keeps the reduced frame for every later
        // draw. A frame that would run past the bottom is cut to the space left and loses its
        // bottom padding: for example, a 560 px top margin and a 320 px height in an 800 px view
        // leave a 240 px frame.
        if (summaryFrameWidth > viewWidth)
            summaryFrameWidth = viewWidth;

        if (summaryFrameHeight + summaryFrameTopMargin > viewHeight)
        {
            summaryFrameHeight = viewHeight - summaryFrameTopMargin;
            summaryFrameBottomPadding = 0.0f;
        }

        float blackPlayerNameStartX = leftMargin;
        float whitePlayerNameStartX = viewWidth - leftMargin;

        // Top of the frame outline; the round fill bars and button rects are laid out from here
        float frameTop = summaryFrameTopMargin + summaryFrameStrokeWidth * 0.5f;

        long timeMillis = System.currentTimeMillis();

        float percentComplete = 0.0f;

        // Three timings run from animateBeginTime. percentComplete, over animateDuration, decides
        // when the animation ends; fadePercentComplete, over fadeDuration, drives the alpha; and
        // each group's slide starts k x slideSpacing later and lasts slideDuration. For example,
        // at 250 ms the group with k = 1 is (250 - 100) / 400 = 0.375 of the way through its
        // slide, and the fade is at 0.625.
        if (isAnimatingDisappear || isAnimatingAppear)
        {
            percentComplete = (float)(timeMillis - animateBeginTime) /(float) animateDuration;

            float fadePercentComplete = (float)(timeMillis - animateBeginTime) /(float) fadeDuration;

            if (percentComplete > 1.0f)
                percentComplete = 1.0f;

            if (percentComplete < 0.0f)
                percentComplete = 0.0f;

            if (fadePercentComplete > 1.0f)
                fadePercentComplete = 1.0f;

            if (fadePercentComplete < 0.0f)
                fadePercentComplete = 0.0f;

            float slidePercentComplete;

            // When leaving, the rows go first, in the order round 3, round 2, round 1, header,
            // scores, names. EaseIn squares the progress, so each group starts slowly and speeds
            // up; halfway through its slide a group has moved 0.25 of the view width.
            if (isAnimatingDisappear)
            {
                // Alpha falls linearly, from 255 at the start to 0 once fadeDuration has passed.
                currentAlpha = (int)(255.0f * (1.0f - fadePercentComplete));

                slidePercentComplete = (float)(timeMillis - animateBeginTime) /(float) slideDuration;
                if (slidePercentComplete > 1.0f)
                    slidePercentComplete = 1.0f;
                animOffsetRound3 = viewWidth * EaseIn(slidePercentComplete);

                slidePercentComplete = (float)(timeMillis - animateBeginTime - slideSpacing) /(float) slideDuration;
                if (slidePercentComplete > 1.0f)
                    slidePercentComplete = 1.0f;
                if (slidePercentComplete < 0.0f)
                    slidePercentComplete = 0.0f;
                animOffsetRound2 = viewWidth * EaseIn(slidePercentComplete);

                slidePercentComplete = (float)(timeMillis - animateBeginTime - 2 * slideSpacing) /(float) slideDuration;
                if (slidePercentComplete > 1.0f)
                    slidePercentComplete = 1.0f;
                if (slidePercentComplete < 0.0f)
                    slidePercentComplete = 0.0f;
                animOffsetRound1 = viewWidth * EaseIn(slidePercentComplete);

                slidePercentComplete = (float)(timeMillis - animateBeginTime - 3 * slideSpacing) /(float) slideDuration;
                if (slidePercentComplete > 1.0f)
                    slidePercentComplete = 1.0f;
                if (slidePercentComplete < 0.0f)
                    slidePercentComplete = 0.0f;
                animOffsetHeader = viewWidth * EaseIn(slidePercentComplete);

                slidePercentComplete = (float)(timeMillis - animateBeginTime - 4 * slideSpacing) /(float) slideDuration;
                if (slidePercentComplete > 1.0f)
                    slidePercentComplete = 1.0f;
                if (slidePercentComplete < 0.0f)
                    slidePercentComplete = 0.0f;
                animOffsetPlayerScores = viewWidth * EaseIn(slidePercentComplete);

                slidePercentComplete = (float)(timeMillis - animateBeginTime - 5 * slideSpacing) /(float) slideDuration;
                if (slidePercentComplete > 1.0f)
                    slidePercentComplete = 1.0f;
                if (slidePercentComplete < 0.0f)
                    slidePercentComplete = 0.0f;
                animOffsetPlayerNames = viewWidth * EaseIn(slidePercentComplete);
            }
            else
            {
                // When arriving, the order is reversed, names first and round 3 last, and alpha
                // rises to 255. The offset is the view width times 1 minus EaseOut, a square root,
                // so groups rush in and then settle. A quarter of the way through, sqrt(0.25) =
                // 0.5 leaves half the view width still to cover.
                currentAlpha = (int)(255.0f * fadePercentComplete);

                slidePercentComplete = (float)(timeMillis - animateBeginTime) /(float) slideDuration;
                if (slidePercentComplete > 1.0f)
                    slidePercentComplete = 1.0f;
                animOffsetPlayerNames = viewWidth * (1.0f - EaseOut(slidePercentComplete));

                slidePercentComplete = (float)(timeMillis - animateBeginTime - slideSpacing) /(float) slideDuration;
                if (slidePercentComplete > 1.0f)
                    slidePercentComplete = 1.0f;
                if (slidePercentComplete < 0.0f)
                    slidePercentComplete = 0.0f;
                animOffsetPlayerScores = viewWidth * (1.0f - EaseOut(slidePercentComplete));

                slidePercentComplete = (float)(timeMillis - animateBeginTime - 2 * slideSpacing) /(float) slideDuration;
                if (slidePercentComplete > 1.0f)
                    slidePercentComplete = 1.0f;
                if (slidePercentComplete < 0.0f)
                    slidePercentComplete = 0.0f;
                animOffsetHeader = viewWidth * (1.0f - EaseOut(slidePercentComplete));

                slidePercentComplete = (float)(timeMillis - animateBeginTime - 3 * slideSpacing) /(float) slideDuration;
                if (slidePercentComplete > 1.0f)
                    slidePercentComplete = 1.0f;
                if (slidePercentComplete < 0.0f)
                    slidePercentComplete = 0.0f;
                animOffsetRound1 = viewWidth * (1.0f - EaseOut(slidePercentComplete));

                slidePercentComplete = (float)(timeMillis - animateBeginTime - 4 * slideSpacing) /(float) slideDuration;
                if (slidePercentComplete > 1.0f)
                    slidePercentComplete = 1.0f;
                if (slidePercentComplete < 0.0f)
                    slidePercentComplete = 0.0f;
                animOffsetRound2 = viewWidth * (1.0f - EaseOut(slidePercentComplete));

                slidePercentComplete = (float)(timeMillis - animateBeginTime - 5 * slideSpacing) /(float) slideDuration;
                if (slidePercentComplete > 1.0f)
                    slidePercentComplete = 1.0f;
                if (slidePercentComplete < 0.0f)
                    slidePercentComplete = 0.0f;
                animOffsetRound3 = viewWidth * (1.0f - EaseOut(slidePercentComplete));
            }
        }

        int lastRoundScore = 0;
        float lastRoundBarWidthPercentComplete = 1.0f;

        // lastRoundScore is the number of points counted so far: for example, round(230 ms x 0.1)
        // = 23. The bar fraction follows the local player's move, and a move of 0 or less gives no
        // bar. The count-up as a whole is measured against the larger of the two moves, so with
        // moves of 30 and 50 it ends at 500 ms, and with both at 0 it ends on the first frame.
        if (isAnimatingLastRound)
        {
            long msecs = System.currentTimeMillis() - animatingLastRoundBeginTime;

            if (msecs < 0)
                msecs = 0;

            lastRoundScore = Math.round(msecs * scoreAnimationPointsPerMsec);

            if (game.PlayerIsWhite)
                lastRoundBarWidthPercentComplete = lastMoveWhite.Score <= 0 ? 0.0f : (float)lastRoundScore / (float)lastMoveWhite.Score;
            else
                lastRoundBarWidthPercentComplete = lastMoveBlack.Score <= 0 ? 0.0f : (float)lastRoundScore / (float)lastMoveBlack.Score;

            if (lastRoundBarWidthPercentComplete > 1.0f)
                lastRoundBarWidthPercentComplete = 1.0f;

            if (lastMoveWhite.Score > lastMoveBlack.Score)
                animatingLastRoundPercentComplete = lastMoveWhite.Score > 0 ? (float)lastRoundScore / lastMoveWhite.Score : 1.0f;
            else
                animatingLastRoundPercentComplete = lastMoveBlack.Score > 0 ? (float)lastRoundScore / lastMoveBlack.Score : 1.0f;
        }

        // While the stars animate, winningStarsAnimOffset starts one stars width away, to the left
        // when black leads and to the right otherwise. It shrinks to 0 as the interpolator reaches
        // 1, overshooting on the way. Before the begin time it stays 0, and once
        // animateWinnerStarsDuration has passed the flag is cleared.
        float winningStarsAnimOffset = 0.0f;

        if (isAnimatingWinnerStars)
        {
            timeMillis = System.currentTimeMillis();

            if (timeMillis > animateWinnerStarsBeginTime + animateWinnerStarsDuration)
                isAnimatingWinnerStars = false;
            else if (timeMillis > animateWinnerStarsBeginTime)
            {
                float starsPercentComplete = (float)(timeMillis - animateWinnerStarsBeginTime) / (float)animateWinnerStarsDuration;
                float fraction = winningStarsInterpolator.getInterpolation(starsPercentComplete);
                winningStarsAnimOffset = game.BlackScore > game.WhiteScore ? -progressStarsWidth : progressStarsWidth;
                winningStarsAnimOffset *= 1.0f - fraction;
            }
        }

        // Draw background frame
        rect.set( (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameStrokeWidth * 0.5f,  frameTop,
                (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameWidth,  viewHeight - summaryFrameStrokeWidth * 0.5f);
        // The frame rect runs from frameTop down to the view's bottom edge rather than to
        // summaryFrameHeight, inset by half the stroke width at the top and bottom because a
        // stroke is centered on its path. Both the fill and the outline use currentAlpha, so the
        // whole frame fades with the animations.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        paint.setAlpha(currentAlpha);
        canvas.drawRoundRect(rect, summaryFrameRadius, summaryFrameRadius, paint);

        // Draw frame stroke
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth( summaryFrameStrokeWidth );
        paint.setColor(accentColor);
        paint.setAlpha(currentAlpha);
        canvas.drawRoundRect(rect, summaryFrameRadius, summaryFrameRadius, paint);

        // Without a game only the empty frame is drawn.
        if (game == null)
            return;

        // Truncation happens once per SetGameInfo, on the first draw, at the name text size, so
        // the measured width matches the drawn text. Black's name may use the left half less
        // leftMargin and a 5 dp gap; white's may use the right half less rightMargin and the same
        // gap.
        if (!blackPlayerNameHasBeenEllipsized)
        {
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(playerNamesTextSize);
            textPaint.setTextAlign(Paint.Align.LEFT);

            blackPlayerName = TextUtils.ellipsize(blackPlayerName, textPaint, viewWidthHalf - blackPlayerNameStartX - 5 * dipScalar, TextUtils.TruncateAt.END).toString();

            blackPlayerNameHasBeenEllipsized = true;
        }

        if (!whitePlayerNameHasBeenEllipsized)
        {
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(playerNamesTextSize);
            textPaint.setTextAlign(Paint.Align.RIGHT);

            whitePlayerName = TextUtils.ellipsize(whitePlayerName, textPaint, viewWidthHalf - rightMargin - 5 * dipScalar, TextUtils.TruncateAt.END).toString();

            whitePlayerNameHasBeenEllipsized = true;
        }

        // Draw "vs"
        rect.set(0,vsTextTopMargin,viewWidth, vsTextTopMargin + vsTextHeight);
        // The vs label shows only while the game is unfinished. It is the one piece of text drawn
        // with currentAlpha, so it fades along with the frame.
        if (!game.GameOver)
            DrawTextCenteredInRect("vs", rect, vsTextSize, Color.WHITE, currentAlpha, canvas);

        // Black's column stacks down from topMargin: stars, name, rating when ranked, score, then
        // stars again. Each row is shifted left by its slide offset.
        float top = topMargin;
        float height = progressStarsHeight;
        float left = blackPlayerNameStartX - animOffsetPlayerNames;
        float width = progressStarsWidth;

        // Draw black player progress stars (top)
        rect.set(left, top, width + left, top + height);
        // Stars mark the leader of a finished game that was not rejected, so a tie draws none. The
        // local player's side gets green and the opponent's side orange. Outside the star
        // animation they are fully hidden until the result has been seen, and fully shown after
        // that.
        if (game.GameOver && !game.Rejected && game.BlackScore > game.WhiteScore)
        {
            if (isAnimatingWinnerStars){
                paint.setAlpha(255);
                rect.set(rect.left + winningStarsAnimOffset, rect.top, rect.right + winningStarsAnimOffset, rect.bottom);
            }
            else{
                paint.setAlpha(game.GameOverResultSeen ? 255 : 0);
            }

            if (game.PlayerIsWhite)
                canvas.drawBitmap(ProgressStars.OrangeStarsFront, starsRectSrc, rect, paint);
            else
                canvas.drawBitmap(ProgressStars.GreenStarsFront, starsRectSrc, rect, paint);
        }

        // Draw black player name
        left = blackPlayerNameStartX - animOffsetPlayerNames;
        top += height;
        width = (viewWidthHalf - leftMargin);
        height = playerNamesRowHeight;
        rect.set(left, top, left + width, top + height);
        DrawTextLeftJustifiedInRect(blackPlayerName, rect, playerNamesTextSize, Color.WHITE, canvas);
        // opponentNameRect follows black's name only when the local player is white, and white's
        // name otherwise, so it always covers the opponent's name.
        if (game.PlayerIsWhite)
            opponentNameRect.set(rect);

        if (game.IsRanked)
        {
            left = blackPlayerNameStartX - animOffsetPlayerNames;
            top += playerNamesRowHeight;
            width = (viewWidthHalf - leftMargin);
            height = playerRatingRowHeight;
            rect.set(left, top, left + width, top + height);
            DrawTextLeftJustifiedInRect(blackPlayerRating, rect, playerRatingTextSize, accentColor, canvas);
            if (game.PlayerIsWhite)
                opponentRankRect.set(rect);
        }

        // Draw black player score
        left = blackPlayerNameStartX - animOffsetPlayerScores;
        // When the game is ranked, top already sits on the rating row, so adding the rating height
        // lands below it; when unranked, adding the name height does the same. In dp, a ranked
        // game puts the name at 20, the rating at 50 and the score at 66, while an unranked one
        // puts the score at 50.
        top += game.IsRanked ? playerRatingRowHeight : playerNamesRowHeight;
        width = viewWidthHalf - leftMargin;
        height = playerScoresRowHeight;
        rect.set(left, top, left + width, top + height);
        // During the count-up the total is rebuilt as the final total minus this round's move plus
        // the points counted so far, capped at the final total: for example, 120 - 40 + 15 = 95.
        // The capped value also feeds the winner check at the end of onDraw.
        int blackScoreMaybe = game.BlackScore;
        if (isAnimatingLastRound)
        {
            blackScoreMaybe = game.BlackScore - lastMoveBlack.Score + lastRoundScore;

            blackScoreMaybe = blackScoreMaybe > game.BlackScore ? game.BlackScore : blackScoreMaybe;
            DrawTextLeftJustifiedInRect(Integer.toString(blackScoreMaybe), rect, playerScoresTextSize, Color.WHITE, canvas);
        }
        else
            DrawTextLeftJustifiedInRect(Integer.toString(game.PlayerIsWhite ? game.CalculateBlackScoreForAllCompletedRounds() : game.BlackScore), rect, playerScoresTextSize, Color.WHITE, canvas);

        if (game.PlayerIsWhite)
            opponentScoreRect.set(rect);

        // Draw black player progress stars (bottom)
        left = blackPlayerNameStartX - animOffsetPlayerScores;
        top += playerScoresRowHeight;
        width = progressStarsWidth;
        height = progressStarsHeight;
        rect.set(left, top, left + width, top + height);

        if (game.GameOver && !game.Rejected && game.BlackScore > game.WhiteScore)
        {
            if (isAnimatingWinnerStars){
                paint.setAlpha(255);
                rect.set(rect.left + winningStarsAnimOffset, rect.top, rect.right + winningStarsAnimOffset, rect.bottom);
            }
            else{
                paint.setAlpha(game.GameOverResultSeen ? 255 : 0);
            }

            if (game.PlayerIsWhite)
                canvas.drawBitmap(ProgressStars.OrangeStarsFront, starsRectSrc, rect, paint);
            else
                canvas.drawBitmap(ProgressStars.GreenStarsFront, starsRectSrc, rect, paint);
        }

        // Draw white player progress stars (top)
        top = topMargin;
        height = progressStarsHeight;
        left = whitePlayerNameStartX - progressStarsWidth;
        width = progressStarsWidth;
        rect.set(left + animOffsetPlayerNames, top, left + width + animOffsetPlayerNames, top + height);

        if (game.GameOver && !game.Rejected && game.BlackScore < game.WhiteScore)
        {
            if (isAnimatingWinnerStars){
                paint.setAlpha(255);
                rect.set(rect.left + winningStarsAnimOffset, rect.top, rect.right + winningStarsAnimOffset, rect.bottom);
            }
            else{
                paint.setAlpha(game.GameOverResultSeen ? 255 : 0);
            }

            if (game.PlayerIsWhite)
                canvas.drawBitmap(ProgressStars.GreenStarsFront, starsRectSrc, rect, paint);
            else
                canvas.drawBitmap(ProgressStars.OrangeStarsFront, starsRectSrc, rect, paint);
        }

        // Draw white player name
        left = viewWidthHalf;
        top += progressStarsHeight;
        width = whitePlayerNameStartX - left;
        height = playerNamesRowHeight;
        rect.set(left + animOffsetPlayerNames, top, left + width + animOffsetPlayerNames, top + height);
        DrawTextRightJustifiedInRect(whitePlayerName, rect, playerNamesTextSize, Color.WHITE, canvas);
        if (!game.PlayerIsWhite)
            opponentNameRect.set(rect);

        if (game.IsRanked)
        {
            left = viewWidthHalf;
            top += playerNamesRowHeight;
            width = whitePlayerNameStartX - left;
            height = playerRatingRowHeight;
            rect.set(left + animOffsetPlayerNames, top, left + width + animOffsetPlayerNames, top + height);
            DrawTextRightJustifiedInRect(whitePlayerRating, rect, playerRatingTextSize, accentColor, canvas);
            if (!game.PlayerIsWhite)
                opponentRankRect.set(rect);
        }

        // Draw white player score
        left = viewWidthHalf;
        top += game.IsRanked ? playerRatingRowHeight : playerNamesRowHeight;
        width = (whitePlayerNameStartX - viewWidthHalf);
        height = playerScoresRowHeight;
        rect.set(left + animOffsetPlayerScores, top, left + width + animOffsetPlayerScores, top + height);
        int whiteScoreMaybe = game.WhiteScore;
        if (isAnimatingLastRound)
        {
            whiteScoreMaybe = game.WhiteScore - lastMoveWhite.Score + lastRoundScore;

            whiteScoreMaybe = whiteScoreMaybe > game.WhiteScore ? game.WhiteScore : whiteScoreMaybe;
            DrawTextRightJustifiedInRect(Integer.toString(whiteScoreMaybe), rect, playerScoresTextSize, Color.WHITE, canvas);
        }
        else
        {
            DrawTextRightJustifiedInRect(Integer.toString(game.WhiteScore), rect, playerScoresTextSize, Color.WHITE, canvas);
        }

        if (!game.PlayerIsWhite)
            opponentScoreRect.set(rect);

        // Draw white player progress stars (bottom)
        top += playerScoresRowHeight;
        height = progressStarsHeight;
        left = viewWidthHalf;
        // Here width is the gap between the middle of the view and the left edge of the stars, so
        // the rect covers the last progressStarsWidth before whitePlayerNameStartX.
        width = (whitePlayerNameStartX - viewWidthHalf) - progressStarsWidth;
        rect.set(left + width + animOffsetPlayerScores, top, left + (whitePlayerNameStartX - viewWidthHalf) + animOffsetPlayerScores, top + height);

        if (game.GameOver && !game.Rejected && game.BlackScore < game.WhiteScore)
        {
            if (isAnimatingWinnerStars){
                paint.setAlpha(255);
                rect.set(rect.left + winningStarsAnimOffset, rect.top, rect.right + winningStarsAnimOffset, rect.bottom);
            }
            else{
                paint.setAlpha(game.GameOverResultSeen ? 255 : 0);
            }

            if (game.PlayerIsWhite)
                canvas.drawBitmap(ProgressStars.GreenStarsFront, starsRectSrc, rect, paint);
            else
                canvas.drawBitmap(ProgressStars.OrangeStarsFront, starsRectSrc, rect, paint);
        }

        // Moves alternate black then white, two per round, so round r uses indices 2r - 2 and 2r -
        // 1. The number of finished moves decides what each cell shows, and the checks below
        // handle counts from 0 to 6.
        int count = game.GetFinishedMovesCount();

        // For example, a 300 px frame with fixed columns of 120 px and 80 px leaves (300 - 120 -
        // 80) / 2 = 50 px each for black and white.
        column2Width = column3Width = (summaryFrameWidth - column1Width - column4Width) * 0.5f;

        // The frame height, less its padding, is shared by four rows: one header and three rounds.
        // With a 320 px frame and 30 px of bottom padding each row is 72.5 px, and cells drawn at
        // rowHeightWithoutSpacing leave a 12 px gap at density 2.
        float rowHeight = (summaryFrameHeight - summaryFrameTopPadding - summaryFrameBottomPadding) / 4.0f;

        // Draw header text (round label and both player names)
        left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding;
        top = summaryFrameTopMargin + summaryFrameTopPadding;
        width = column1Width;
        height = rowHeight;
        // Header cells slide with animOffsetHeader: the round label and black's name move left,
        // and white's name moves right.
        rect.set(left - animOffsetHeader, top, left + width - animOffsetHeader, top + height);
        DrawTextCenteredInRect(roundLabel, rect, summaryFrameHeaderTextSize, canvas);

        // textPaint still holds the header text size from the round label just drawn, so the
        // header names are truncated at the size they are drawn in.
        if (!summaryFrameBlackPlayerNameHasBeenEllipsized)
        {
            summaryFrameBlackPlayerName = TextUtils.ellipsize(summaryFrameBlackPlayerName, textPaint, column2Width - 5 * dipScalar, TextUtils.TruncateAt.END).toString();

            summaryFrameBlackPlayerNameHasBeenEllipsized = true;
        }

        if (!summaryFrameWhitePlayerNameHasBeenEllipsized)
        {
            summaryFrameWhitePlayerName = TextUtils.ellipsize(summaryFrameWhitePlayerName, textPaint, column3Width - 5 * dipScalar, TextUtils.TruncateAt.END).toString();

            summaryFrameWhitePlayerNameHasBeenEllipsized = true;
        }

        left += width;
        width = column2Width;
        rect.set(left - animOffsetHeader, top, left + width - animOffsetHeader, top + height);
        textPaint.setTextSize(summaryFrameHeaderTextSize);
        DrawTextCenteredInRect(summaryFrameBlackPlayerName, rect, summaryFrameHeaderTextSize, canvas);

        left += width;
        width = column3Width;
        rect.set(left + animOffsetHeader, top, left + width + animOffsetHeader, top + height);
        DrawTextCenteredInRect(summaryFrameWhitePlayerName, rect, summaryFrameHeaderTextSize, canvas);

        top += rowHeight;

        float rowHeightWithoutSpacing = rowHeight - summaryFrameRowSpacing;
        height = rowHeightWithoutSpacing;

        // Draw round 1 label
        left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding;
        width = column1Width;
        rect.set(left - animOffsetRound1, top, left + width - animOffsetRound1, top + height);
        DrawTextCenteredInRect("1", rect, summaryFrameTextSize, canvas);

        if (count >= 2) {
            // barWidth is the share of the round total credited to playerMove, applied across
            // columns 2 and 3 combined. Example: 30 against 10 gives three quarters of the width.
            // A zero round total gives no bar, which avoids dividing by zero.
            Move playerMove = game.PlayerIsWhite ? game.AllMoves.get(1) : game.AllMoves.get(0);
            Move opponentMove = game.PlayerIsWhite ? game.AllMoves.get(0) : game.AllMoves.get(1);
            barWidth = 0.0f;
            width = column2Width + column3Width;
            if (playerMove.Score + opponentMove.Score > 0)
                barWidth = width * ((float)playerMove.Score / (float)(playerMove.Score + opponentMove.Score));

            // Fill rows are placed from frameTop, one rowHeight down for each row above. They are
            // drawn before the outline boxes, so the outlines stay visible on top of the fill.
            float fillTop = frameTop + rowHeight;

            // The local player's share grows from their own side. White's bar extends leftward
            // from column 3's right edge and black's rightward from column 2's left edge, and
            // either can cross into the other column. While this round counts up, the bar is
            // scaled: for example, 150 px at 0.4 becomes 60 px.
            if (game.PlayerIsWhite)
            {
                offset = barWidth;

                // Draw fill rect for column 3 (White player score box)
                left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding + column1Width + column2Width + column3Width;
                height = rowHeightWithoutSpacing;
                if (isAnimatingLastRound && lastRound == 1)
                    offset = barWidth * lastRoundBarWidthPercentComplete;
                rect.set(left - offset + animOffsetRound1, fillTop, left + animOffsetRound1, fillTop + height);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                canvas.drawRect(rect, paint);
            }
            else
            {
                // Draw fill rect for column 2 (Black player score box)
                left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding + column1Width;
                width = barWidth;
                height = rowHeightWithoutSpacing;
                if (isAnimatingLastRound && lastRound == 1)
                    width = barWidth * lastRoundBarWidthPercentComplete;
                rect.set(left - animOffsetRound1, fillTop, left + width - animOffsetRound1, fillTop + height);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                canvas.drawRect(rect, paint);
            }
        }

        // Draw round 1 black player score box
        left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding + column1Width;
        // The outline is drawn at its resting place and only the text rect is shifted afterwards,
        // so box outlines stay put while their scores slide. The outlines change only through
        // currentAlpha.
        width = column2Width;
        height = rowHeightWithoutSpacing;
        rect.set(left, top, left + width, top + height);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setAlpha(currentAlpha);
        canvas.drawRect(rect, paint);
        rect.left -= animOffsetRound1;
        rect.right -= animOffsetRound1;

        // Black's round 1 cell shows the resign text, or the counted points during this round's
        // count-up, or ??? when the local player is white and black has moved but white has not.
        // Otherwise it shows the score, or ... before any move.
        if (count >= 1)
        {
            Move move = game.AllMoves.get(0);
            if (move.Resign)
                DrawTextCenteredInRect(resignString, rect, summaryFrameTextSize, canvas);
            else if (isAnimatingLastRound && lastRound == 1)
            {
                int roundScore = lastRoundScore;
                if (roundScore > move.Score)
                    roundScore = move.Score;

                // A nonzero score stays blank until its first point has been counted, for example
                // during the start delay, while a real 0 shows at once.
                if (roundScore > 0 || move.Score == 0)
                    DrawTextCenteredInRect(Integer.toString(roundScore), rect, summaryFrameTextSize, canvas);
            }
            else
            {
                if (count == 1 && game.PlayerIsWhite)
                    DrawTextCenteredInRect("???", rect, summaryFrameTextSize, canvas);
                else
                    DrawTextCenteredInRect(Integer.toString(move.Score), rect, summaryFrameTextSize, canvas);
            }
        }
        else
            DrawTextCenteredInRect("...", rect, summaryFrameTextSize, canvas);

        // Draw round 1 white player score box
        left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding + column1Width + column2Width;
        width = column3Width;
        height = rowHeightWithoutSpacing;
        rect.set(left, top, left + width, top + height);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setAlpha(currentAlpha);
        canvas.drawRect(rect, paint);
        rect.left += animOffsetRound1;
        rect.right += animOffsetRound1;

        // With only black's move in, white's cell reads the rejected text for a rejected game and
        // ... while waiting for white.
        if (count >= 1) {
            if (count == 1) {
                if (game.Rejected)
                    DrawTextCenteredInRect(rejectedString, rect, summaryFrameTextSize, canvas);
                else
                    DrawTextCenteredInRect("...", rect, summaryFrameTextSize, canvas);
            } else {
                Move move = game.AllMoves.get(1);
                if (move.Resign)
                    DrawTextCenteredInRect(resignString, rect, summaryFrameTextSize, canvas);
                else if (isAnimatingLastRound && lastRound == 1)
                {
                    int roundScore = lastRoundScore;
                    if (roundScore > move.Score)
                        roundScore = move.Score;

                    if (roundScore > 0 || move.Score == 0)
                        DrawTextCenteredInRect(Integer.toString(roundScore), rect, summaryFrameTextSize, canvas);
                }
                else
                    DrawTextCenteredInRect(Integer.toString(move.Score), rect, summaryFrameTextSize, canvas);
            }
        }

        // Draw round 1 fly-out arrow box
        left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding + column1Width + column2Width + column3Width;
        width = column4Width;
        rect.set(left + animOffsetRound1, top, left + width + animOffsetRound1, top + rowHeight);
        // The row becomes tappable once the local player's own round 1 move is in, which means
        // count 1 for a black player, or once both moves are in.
        if ((count == 1 && !game.PlayerIsWhite) || count >= 2)
        {
            isRound1ButtonEnabled = true;
            DrawTextCenteredInRect(">", rect, flyoutTextSize, strokeColor, canvas);
        }

        left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding;
        top += rowHeight;
        width = column1Width + column2Width + column3Width + column4Width - summaryFrameRightpadding;
        // The hit rect covers all four columns less the right padding, from row 1's top to just
        // above the row spacing, and is recomputed on each draw.
        round1ButtonRect.set(left, frameTop + rowHeight, left + width, frameTop + 2.0f * rowHeight - summaryFrameRowSpacing);

        if (isRound1ButtonPressed)
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(buttonPressedColor);
            canvas.drawRect(round1ButtonRect, paint);
        }

        // Draw round 2 label
        left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding;
        width = column1Width;
        height = rowHeightWithoutSpacing;
        rect.set(left - animOffsetRound2, top, left + width - animOffsetRound2, top + rowHeight);
        DrawTextCenteredInRect("2", rect, summaryFrameTextSize, canvas);

        if (count >= 4) {
            Move playerMove = game.PlayerIsWhite ? game.AllMoves.get(3) : game.AllMoves.get(2);
            Move opponentMove = game.PlayerIsWhite ? game.AllMoves.get(2) : game.AllMoves.get(3);
            barWidth = 0.0f;
            width = column2Width + column3Width;
            if (playerMove.Score + opponentMove.Score > 0)
                barWidth = width * ((float)playerMove.Score / (float)(playerMove.Score + opponentMove.Score));

            float fillTop = frameTop + 2.0f * rowHeight;

            if (game.PlayerIsWhite)
            {
                offset = barWidth;

                // Draw fill rect for column 3 (White player score box)
                left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding + column1Width + column2Width + column3Width;
                height = rowHeightWithoutSpacing;
                if (isAnimatingLastRound && lastRound == 2)
                    offset = barWidth * lastRoundBarWidthPercentComplete;
                rect.set(left - offset + animOffsetRound2, fillTop, left + animOffsetRound2, fillTop + height);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                canvas.drawRect(rect, paint);
            }
            else
            {
                // Draw fill rect for column 2 (Black player score box)
                left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding + column1Width;
                width = barWidth;
                height = rowHeightWithoutSpacing;
                if (isAnimatingLastRound && lastRound == 2)
                    width = barWidth * lastRoundBarWidthPercentComplete;
                rect.set(left - animOffsetRound2, fillTop, left + width - animOffsetRound2, fillTop + height);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                canvas.drawRect(rect, paint);
            }
        }

        // Draw round 2 black player score box
        left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding + column1Width;
        width = column2Width;
        height = rowHeightWithoutSpacing;
        rect.set(left, top, left + width, top + height);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setAlpha(currentAlpha);
        // Round 2 boxes appear only once round 1 is complete. At count 2, black's cell shows ...
        // because black is to move.
        if (count >= 2) {
            canvas.drawRect(rect, paint);
            rect.left -= animOffsetRound2;
            rect.right -= animOffsetRound2;

            if (count == 2)
                DrawTextCenteredInRect("...", rect, summaryFrameTextSize, canvas);
            else {
                Move move = game.AllMoves.get(2);
                if (move.Resign)
                    DrawTextCenteredInRect(resignString, rect, summaryFrameTextSize, canvas);
                else if (isAnimatingLastRound && lastRound == 2)
                {
                    int roundScore = lastRoundScore;
                    if (roundScore > move.Score)
                        roundScore = move.Score;

                    if (roundScore > 0 || move.Score == 0)
                        DrawTextCenteredInRect(Integer.toString(roundScore), rect, summaryFrameTextSize, canvas);
                }
                else {
                    // ??? keeps black's round 2 score from a local white player who has not yet
                    // answered it.
                    if (count == 3 && game.PlayerIsWhite)
                        DrawTextCenteredInRect("???", rect, summaryFrameTextSize, canvas);
                    else
                        DrawTextCenteredInRect(Integer.toString(move.Score), rect, summaryFrameTextSize, canvas);
                }
            }
        }

        // Draw round 2 white player score box
        left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding + column1Width + column2Width;
        width = column3Width;
        height = rowHeightWithoutSpacing;
        rect.set(left, top, left + width, top + height);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setAlpha(currentAlpha);
        if (count >= 2) {
            canvas.drawRect(rect, paint);
            rect.left += animOffsetRound2;
            rect.right += animOffsetRound2;

            // At count 3 white is to move, so white's cell shows ...; from count 4 it shows the
            // score or the resign text.
            if (count == 3)
                DrawTextCenteredInRect("...", rect, summaryFrameTextSize, canvas);
            else if (count >= 4) {
                Move move = game.AllMoves.get(3);
                if (move.Resign)
                    DrawTextCenteredInRect(resignString, rect, summaryFrameTextSize, canvas);
                else if (isAnimatingLastRound && lastRound == 2)
                {
                    int roundScore = lastRoundScore;
                    if (roundScore > move.Score)
                        roundScore = move.Score;

                    if (roundScore > 0 || move.Score == 0)
                        DrawTextCenteredInRect(Integer.toString(roundScore), rect, summaryFrameTextSize, canvas);
                }
                else
                    DrawTextCenteredInRect(Integer.toString(move.Score), rect, summaryFrameTextSize, canvas);
            }
        }

        // Draw round 2 fly-out arrow box
        left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding + column1Width + column2Width + column3Width;
        width = column4Width;
        rect.set(left + animOffsetRound2, top, left + width + animOffsetRound2, top + rowHeight);
        // Same rule as round 1: tappable at count 3 for a black player, or once both round 2 moves
        // are in.
        if ((count == 3 && !game.PlayerIsWhite) || count >= 4)
        {
            isRound2ButtonEnabled = true;
            DrawTextCenteredInRect(">", rect, flyoutTextSize, strokeColor, canvas);
        }

        left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding;
        top += rowHeight;
        width = column1Width + column2Width + column3Width + column4Width - summaryFrameRightpadding;
        round2ButtonRect.set(left, frameTop + 2.0f * rowHeight, left + width, frameTop + 3.0f * rowHeight - summaryFrameRowSpacing);

        if (isRound2ButtonPressed)
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(buttonPressedColor);
            canvas.drawRect(round2ButtonRect, paint);
        }

        // Draw round 3 label
        left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding;
        width = column1Width;
        height = rowHeight;
        rect.set(left - animOffsetRound3, top, left + width - animOffsetRound3, top + height);
        DrawTextCenteredInRect("3", rect, summaryFrameTextSize, canvas);

        // Round 3 holds the last two moves, so its bar needs all six.
        if (count == 6) {
            Move playerMove = game.PlayerIsWhite ? game.AllMoves.get(5) : game.AllMoves.get(4);
            Move opponentMove = game.PlayerIsWhite ? game.AllMoves.get(4) : game.AllMoves.get(5);
            barWidth = 0.0f;
            width = column2Width + column3Width;
            if (playerMove.Score + opponentMove.Score > 0)
                barWidth = width * ((float)playerMove.Score / (float)(playerMove.Score + opponentMove.Score));

            float fillTop = frameTop + 3.0f * rowHeight;

            if (game.PlayerIsWhite)
            {
                offset = barWidth;

                // Draw fill rect for column 3 (White player score box)
                left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding + column1Width + column2Width + column3Width;
                height = rowHeightWithoutSpacing;
                if (isAnimatingLastRound && lastRound == 3)
                    offset = barWidth * lastRoundBarWidthPercentComplete;
                rect.set(left - offset + animOffsetRound3, fillTop, left + animOffsetRound3, fillTop + height);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                canvas.drawRect(rect, paint);
            }
            else
            {
                // Draw fill rect for column 2 (Black player score box)
                left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding + column1Width;
                width = barWidth;
                height = rowHeightWithoutSpacing;
                if (isAnimatingLastRound && lastRound == 3)
                    width = barWidth * lastRoundBarWidthPercentComplete;
                rect.set(left - animOffsetRound3, fillTop, left + width - animOffsetRound3, fillTop + height);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                canvas.drawRect(rect, paint);
            }
        }

        // Draw round 3 black player score box
        left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding + column1Width;
        width = column2Width;
        height = rowHeightWithoutSpacing;
        rect.set(left, top, left + width, top + height);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setAlpha(currentAlpha);
        // Round 3 boxes appear once round 2 is complete.
        if (count >= 4) {
            canvas.drawRect(rect, paint);
            rect.left -= animOffsetRound3;
            rect.right -= animOffsetRound3;

            if (count == 4)
                DrawTextCenteredInRect("...", rect, summaryFrameTextSize, canvas);
            else {
                Move move = game.AllMoves.get(4);
                if (move.Resign)
                    DrawTextCenteredInRect(resignString, rect, summaryFrameTextSize, canvas);
                else if (isAnimatingLastRound && lastRound == 3)
                {
                    int roundScore = lastRoundScore;
                    if (roundScore > move.Score)
                        roundScore = move.Score;

                    if (roundScore > 0 || move.Score == 0)
                        DrawTextCenteredInRect(Integer.toString(roundScore), rect, summaryFrameTextSize, canvas);
                }
                else {
                    if (count == 5 && game.PlayerIsWhite)
                        DrawTextCenteredInRect("???", rect, summaryFrameTextSize, canvas);
                    else
                        DrawTextCenteredInRect(Integer.toString(move.Score), rect, summaryFrameTextSize, canvas);
                }
            }
        }

        // Draw round 3 white player score box
        left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding + column1Width + column2Width;
        width = column3Width;
        height = rowHeightWithoutSpacing;
        rect.set(left, top, left + width, top + height);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setAlpha(currentAlpha);
        if (count >= 4) {
            canvas.drawRect(rect, paint);
            rect.left += animOffsetRound3;
            rect.right += animOffsetRound3;

            if (count == 5)
                DrawTextCenteredInRect("...", rect, summaryFrameTextSize, canvas);
            else if (count == 6) {
                Move move = game.AllMoves.get(5);
                if (move.Resign)
                    DrawTextCenteredInRect(resignString, rect, summaryFrameTextSize, canvas);
                else if (isAnimatingLastRound && lastRound == 3)
                {
                    // Caps the counted points at white's round 3 score, as the other cells do.
                    if (lastRoundScore > move.Score)
                        lastRoundScore = move.Score;

                    if (lastRoundScore > 0 || move.Score == 0)
                        DrawTextCenteredInRect(Integer.toString(lastRoundScore), rect, summaryFrameTextSize, canvas);
                }
                else
                    DrawTextCenteredInRect(Integer.toString(move.Score), rect, summaryFrameTextSize, canvas);
            }
        }

        // Draw round 3 fly-out arrow box
        left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding + column1Width + column2Width + column3Width + animOffsetRound3;
        width = column4Width;
        rect.set(left, top, left + width, top + rowHeight);
        // Round 3 becomes tappable at count 5 for a black player, whose move is then in, or once
        // all six moves are in.
        if ((count == 5 && !game.PlayerIsWhite) || count == 6)
        {
            isRound3ButtonEnabled = true;
            DrawTextCenteredInRect(">", rect, flyoutTextSize, strokeColor, canvas);
        }

        left = (viewWidth - summaryFrameWidth) * 0.5f + summaryFrameLeftPadding;
        width = column1Width + column2Width + column3Width + column4Width - summaryFrameRightpadding;
        round3ButtonRect.set(left, frameTop + 3.0f * rowHeight, left + width, frameTop + rowHeight * 4.0f - summaryFrameRowSpacing);

        if (isRound3ButtonPressed)
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(buttonPressedColor);
            canvas.drawRect(round3ButtonRect, paint);
        }

        // Once the newest round's count-up has brought the trailing side's total to its final
        // value, a finished game moves on to the winner effects and the game-over options. A tie
        // waits for both totals, then sets the latch and shows the options without fireworks or
        // stars. The count-up lasts until the larger of the two moves is reached, so this happens
        // on or before its last frame.
        if (isAnimatingLastRound && game.GameOver && !animateWinnerStarsWasAlreadyCalled)
        {
            if (game.WhiteScore > game.BlackScore && blackScoreMaybe == game.BlackScore)
            {
                AnimateWinnerFireworksAndStars();
                ShowGameOverOptions(true);
            }
            else if (game.BlackScore > game.WhiteScore && whiteScoreMaybe == game.WhiteScore)
            {
                AnimateWinnerFireworksAndStars();
                ShowGameOverOptions(true);
            }
            else if (game.BlackScore == game.WhiteScore && blackScoreMaybe == game.BlackScore && whiteScoreMaybe == game.WhiteScore)
            {
                animateWinnerStarsWasAlreadyCalled = true;
                ShowGameOverOptions(true);
            }
        }

        // A redraw is posted while any animation is running. The count-up posts one more after it
        // ends, so the next frame draws the plain totals.
        boolean shouldCallInvalidateAfterDraw = false;

        if (isAnimatingDisappear)
        {
            // Appear and disappear end on percentComplete, so each lasts animateDuration; after
            // disappearing, a split view stops drawing.
            if (percentComplete >= 1.0f)
                isAnimatingDisappear = false;
            else
                shouldCallInvalidateAfterDraw = true;
        }

        if (isAnimatingAppear)
        {
            if (percentComplete >= 1.0f)
                isAnimatingAppear = false;
            else
                shouldCallInvalidateAfterDraw = true;
        }

        if (isAnimatingLastRound)
        {
            if (animatingLastRoundPercentComplete >= 1.0f)
                isAnimatingLastRound = false;

            shouldCallInvalidateAfterDraw = true;
        }

        shouldCallInvalidateAfterDraw |= isAnimatingWinnerStars;

        if (shouldCallInvalidateAfterDraw)
            postDelayed(animationRunnable, animationTimerPeriod);
    }

    /**
     * Centered text defaults to white at full alpha. Of the calls in onDraw, only the vs label
     * passes currentAlpha.
     */
    private void DrawTextCenteredInRect(String label, RectF rect, float textSize, Canvas canvas)
    {
        DrawTextCenteredInRect(label, rect, textSize, Color.WHITE, 255, canvas);
    }

    private void DrawTextCenteredInRect(String label, RectF rect, float textSize, int color, Canvas canvas)
    {
        DrawTextCenteredInRect(label, rect, textSize, color, 255, canvas);
    }

    private void DrawTextCenteredInRect(String label, RectF rect, float textSize, int color, int alpha, Canvas canvas)
    {
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign( Paint.Align.CENTER );
        // Text bounds are measured from the baseline, so subtracting their center from the rect's
        // center gives a baseline that centers the glyphs vertically. For example, bounds from -30
        // to 6 have a center of -12, which puts the baseline 12 px below the rect's middle.
        // setAlpha comes after setColor because setColor replaces the alpha as well.
        textPaint.getTextBounds(label, 0, label.length(), textSizeHelperRect);
        textPaint.setAlpha(alpha);

        float centerX = rect.left + rect.width() * 0.5f;
        float centerY = rect.centerY() - textSizeHelperRect.exactCenterY();

        canvas.drawText(label, centerX, centerY, textPaint);
    }

    /**
     * Left- and right-justified text take their alpha from the color argument, since only setColor
     * is called. They use the same baseline centering as the centered variant.
     */
    private void DrawTextLeftJustifiedInRect(String label, RectF rect, float textSize, int color, Canvas canvas)
    {
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign( Paint.Align.LEFT );
        textPaint.getTextBounds(label, 0, label.length(), textSizeHelperRect);

        float startX = rect.left;
        float centerY = rect.centerY() - textSizeHelperRect.exactCenterY();

        canvas.drawText(label, startX, centerY, textPaint);
    }

    private void DrawTextRightJustifiedInRect(String label, RectF rect, float textSize, int color, Canvas canvas)
    {
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign( Paint.Align.RIGHT );
        textPaint.getTextBounds(label, 0, label.length(), textSizeHelperRect);

        float endX = rect.right;
        float centerY = rect.centerY() - textSizeHelperRect.exactCenterY();

        canvas.drawText(label, endX, centerY, textPaint);
    }

    /**
     * Expects progress from 0 to 1, which onDraw clamps before calling. It takes the square root,
     * so motion is fast and then slow: 0.25 gives 0.5.
     */
    private float EaseOut(float percentComplete)
    {
        return (float)Math.sqrt(percentComplete);
    }

    /**
     * Squares the progress, so motion is slow and then fast: 0.5 gives 0.25.
     */
    private float EaseIn(float percentComplete)
    {
        return percentComplete * percentComplete;
    }

    /**
     * Posted by onDraw with postDelayed. It only invalidates, and the next onDraw decides whether
     * to post it again, so the redraw loop stops by itself once no animation is left.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

}
