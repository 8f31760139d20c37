/*
 * Draws a horizontal bar that compares black's and white's scores for one round of a Game, with
 * black's score text on the left half and white's on the right. SetValues picks the round's two
 * moves from the game's move list and must run before AnimateResult, which returns early while
 * game is null. AnimateResult may start a count-up, and onDraw advances it by reposting a redraw
 * every animationTimerPeriod ms. When the displayed counts first differ, or both are fully
 * counted, AnimateWinner fires fireworks if the local player's side scored more and starts a
 * bounce, hold and shrink effect on the winner's score text. When that effect ends, the parent may
 * be asked to show the game-over prompt.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.BounceInterpolator;

public class RoundResultBarView extends View {

    Paint paint;
    float viewWidth;
    float viewHeight;

    /**
     * Given in dp and converted to pixels once in Initialize; for example, density 2 turns 1 into
     * 2 px.
     */
    int padding = 1;
    float defaultScoreTextPadding = 10;
    int fillColor = Color.argb(255, 0, 160, 0);
    int strokeColor = Color.argb(255, 0, 204, 0);

    RoundResultView parent;
    private Game game;
    private int round;

    boolean playerIsBlack;
    Move blackMove;
    Move whiteMove;
    int whitePlayerScore;
    int blackPlayerScore;

    private boolean isAnimatingResult = false;
    private long animateResultBeginTime;
    /**
     * At 0.1 points per ms, a score of 50 takes 500 ms to count up.
     */
    float scoreAnimationPointsPerMsec = 0.1f;
    float animatingLastRoundPercentComplete = 0;

    Move lastMoveBlack;
    Move lastMoveWhite;
    int currentBlackScoreDisplayed;
    int currentWhiteScoreDisplayed;

    RectF fullRect;
    RectF halfRect;
    RectF fillRect;
    RectF rightHalfRect;

    BounceInterpolator interpolator = new BounceInterpolator();
    long animateWinnerBeginTime;
    boolean hasStartedWinnerAnimation = false;
    boolean isAnimatingWinnerAnimation = false;
    /**
     * The three phases run back to back: 1300 ms bounce, 2500 ms hold and 1000 ms shrink, 4800 ms
     * in all.
     */
    long animateWinnerBounceDuration = 1300;
    long animateWinnerHoldDuration = 2500;
    long animateWinnerShrinkDuration = 1000;
    boolean winnerIsBlack;
    boolean winnerIsWhite;

    private FireworksOverlay fireworksOverlay;

    /**
     * Delay in ms between the redraws that onDraw posts while an animation is active.
     */
    long animationTimerPeriod = 10;

    public RoundResultBarView(Context c) {
        super(c);

        Initialize();
    }

    public RoundResultBarView(Context c, AttributeSet attrs) {
        super(c, attrs);

        Initialize();
    }

    float dipScalar;
    private void Initialize() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fullRect = new RectF();
        halfRect = new RectF();
        rightHalfRect = new RectF();
        fillRect = new RectF();

        dipScalar = getResources().getDisplayMetrics().density;
        padding = (int)(padding * dipScalar);
    }

    /**
     * Moves alternate in AllMoves, with black at index round*2 and white at round*2+1, so round 1
     * reads indices 2 and 3. A move that doesn't exist yet leaves its score at -1, which onDraw
     * draws as blank for black and "???" for white.
     */
    public void SetValues(Game game, int round, FireworksOverlay fireworksOverlay, RoundResultView parent)
    {
        this.parent = parent;
        this.fireworksOverlay = fireworksOverlay;
        this.game = game;
        this.round = round;

        playerIsBlack = !this.game.PlayerIsWhite;

        blackMove = null;
        whiteMove = null;
        if (this.game.AllMoves.size() > this.round * 2) {
            blackMove = this.game.AllMoves.get(this.round * 2);
        }
        if (this.game.AllMoves.size() > this.round * 2 + 1) {
            whiteMove = this.game.AllMoves.get(this.round * 2 + 1);
        }

        whitePlayerScore = whiteMove != null ? whiteMove.Score : -1;
        blackPlayerScore = blackMove != null ? blackMove.Score : -1;

        invalidate();
    }

    /**
     * Acts only when the game has moves not yet viewed: it raises LastMoveResultViewedIndex to the
     * move count and saves, so a repeat call with no new move does nothing. The count-up starts
     * only when there are 2, 4 or 6 moves. timeDelay pushes the start time into the future, and
     * onDraw clamps the negative elapsed time to 0 until then.
     */
    public void AnimateResult(long timeDelay)
    {
        if (game == null) {
            return;
        }

        if (game.LastMoveResultViewedIndex < game.AllMoves.size()) {
            game.LastMoveResultViewedIndex = game.AllMoves.size();
            MainActivity.SaveGameToStorage(getContext(), game);

            // Animate result for end of first, second, and third round of game
            if (game.AllMoves.size() == 2 || game.AllMoves.size() == 4 || game.AllMoves.size() == 6) {
                // A size of at least round*2+1 means index round*2 exists; for example, round 2
                // with 6 moves reads indices 4 and 5.
                if (game.AllMoves.size() >= (round * 2) + 1) {
                    lastMoveBlack = game.AllMoves.get(round * 2);
                } else {
                    lastMoveBlack = null;
                }
                if (game.AllMoves.size() >= (round * 2) + 2) {
                    lastMoveWhite = game.AllMoves.get((round * 2) + 1);
                } else {
                    lastMoveWhite = null;
                }

                animateResultBeginTime = System.currentTimeMillis() + timeDelay;
                animatingLastRoundPercentComplete = 0;
                currentWhiteScoreDisplayed = 0;
                currentBlackScoreDisplayed = 0;

                hasStartedWinnerAnimation = false;
                isAnimatingWinnerAnimation = false;
                isAnimatingResult = true;

                invalidate();
            }
        }
    }

    /**
     * Runs once per result animation, because hasStartedWinnerAnimation is cleared again only by
     * AnimateResult.
     */
    private void AnimateWinner()
    {
        if (!hasStartedWinnerAnimation) {

            // check if player scored the most points in this round
            // and fire fireworks if you did
            if ((blackPlayerScore < whitePlayerScore && game.PlayerIsWhite) || (blackPlayerScore > whitePlayerScore && !game.PlayerIsWhite)) {
                float density = getResources().getDisplayMetrics().density;
                float screenWidth = getResources().getDisplayMetrics().widthPixels;
                float overlayWidth = fireworksOverlay.getWidth();
                if (game.PlayerIsWhite) {
                    // Bursts are placed a quarter of the overlay width to the right of screen
                    // centre for white, or to the left for black, and 130 dp above the overlay's
                    // vertical centre.
                    fireworksOverlay.FireHorizontalHalfCircle(0.5f * screenWidth + 0.25f * overlayWidth, 0.5f * fireworksOverlay.getHeight() - 130 * density, false);
                } else {
                    fireworksOverlay.FireHorizontalHalfCircle(0.5f * screenWidth - 0.25f * overlayWidth, 0.5f * fireworksOverlay.getHeight() - 130 * density, true);
                }
            }
            animateWinnerBeginTime = System.currentTimeMillis();
            hasStartedWinnerAnimation = true;
            isAnimatingWinnerAnimation = true;

            // These flags choose whose score text grows in onDraw; a tie leaves both false, so
            // neither score changes size.
            if (blackPlayerScore > whitePlayerScore) {
                winnerIsBlack = true;
                winnerIsWhite = false;
            } else if (blackPlayerScore < whitePlayerScore) {
                winnerIsBlack = false;
                winnerIsWhite = true;
            } else {
                winnerIsBlack = false;
                winnerIsWhite = false;
            }

            invalidate();
        }
    }

    /**
     * Each run invalidates, which calls onDraw, which posts this again while an animation is
     * active; this loop is the animation clock.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    /**
     * Shared by all instances so that measuring text in onDraw allocates nothing.
     */
    private static Rect textSizeHelperRect = new Rect();

    @Override
    protected void onDraw(Canvas c) {
        float animatingWinnerPercentScale = 0.0f;

        // Clear canvas
        c.drawColor(Color.TRANSPARENT);

        // The rectangles are rebuilt on every draw because the text insets below shrink halfRect
        // and rightHalfRect in place.
        viewWidth = getWidth();
        viewHeight = getHeight();

        fullRect.set(padding, padding, viewWidth - padding, viewHeight - padding);
        halfRect.set(padding, padding, 0.5f * viewWidth, viewHeight - padding);
        rightHalfRect.set(0.5f * viewWidth, padding, viewWidth - padding, viewHeight - padding);

        boolean enqueueAnimationUpdate = false;
        long timeCurrent;
        String stringToDraw = "";

        // With t as the ms since animateWinnerBeginTime, the scale rises through
        // BounceInterpolator up to t=1300, holds at 1 up to 3800, then falls linearly to 0 by
        // 4800. For example, t=4300 gives 1 - 500/1000 = 0.5. Past 4800 the effect stops and no
        // longer requests redraws.
        if (isAnimatingWinnerAnimation) {
            timeCurrent = System.currentTimeMillis();
            if (timeCurrent > animateWinnerBeginTime + animateWinnerBounceDuration + animateWinnerHoldDuration + animateWinnerShrinkDuration) {
                isAnimatingWinnerAnimation = false;

                // Force the game-over display overlay to present itself if that hasn't been viewed yet
                if (game.GameOver && !game.GameOverResultSeen) {
                    parent.ShowGameOverPrompt();
                }
            } else {
                enqueueAnimationUpdate = true;
                if (timeCurrent > animateWinnerBeginTime + animateWinnerBounceDuration + animateWinnerHoldDuration) {
                    animatingWinnerPercentScale = 1.0f - ((float)(timeCurrent - animateWinnerBeginTime - animateWinnerBounceDuration - animateWinnerHoldDuration))/((float)animateWinnerShrinkDuration);
                } else if (timeCurrent > animateWinnerBeginTime + animateWinnerBounceDuration) {
                    animatingWinnerPercentScale = 1.0f;
                } else if (timeCurrent > animateWinnerBeginTime) {
                    animatingWinnerPercentScale = interpolator.getInterpolation(((float)(timeCurrent - animateWinnerBeginTime))/((float)animateWinnerBounceDuration));
                }
            }
        }

        if (isAnimatingResult) {
            timeCurrent = System.currentTimeMillis();
            long timeElapsed = timeCurrent - animateResultBeginTime;
            if (timeElapsed < 0) {
                timeElapsed = 0;
            }

            // Both sides count from the same value and each is then clamped to its own final
            // score; for example, 250 ms gives 25. Reaching the final score sets blackOut or
            // whiteOut.
            int scoreDisplay = Math.round(timeElapsed * scoreAnimationPointsPerMsec);

            boolean blackOut = false;
            boolean whiteOut = false;

            currentBlackScoreDisplayed = scoreDisplay;
            if (currentBlackScoreDisplayed > blackPlayerScore) {
                currentBlackScoreDisplayed = blackPlayerScore;
                blackOut = true;
            }

            currentWhiteScoreDisplayed = scoreDisplay;
            if (currentWhiteScoreDisplayed > whitePlayerScore) {
                currentWhiteScoreDisplayed = whitePlayerScore;
                whiteOut = true;
            }

            // Fill rectangle
            if (currentBlackScoreDisplayed > 0 || currentWhiteScoreDisplayed > 0) {
                if (playerIsBlack) {
                    fillRect.set(
                            padding,
                            padding,
                            padding + (viewWidth - padding * 2) * ((float)currentBlackScoreDisplayed/((float)(blackPlayerScore + whitePlayerScore))),
                            viewHeight - padding);
                } else {
                    float whitePercentage = (float)currentWhiteScoreDisplayed/((float)(blackPlayerScore + whitePlayerScore));

                    fillRect.set(
                            padding + (viewWidth - padding * 2) * (1.0f - whitePercentage),
                            padding,
                            viewWidth - padding,
                            viewHeight - padding);
                }

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                c.drawRect(fillRect, paint);
            }

            // Stroke rectangles
            paint.setStrokeWidth(1.0f * dipScalar);
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            c.drawRect(fullRect, paint);
            c.drawRect(halfRect, paint);

            // Draw text
            float offset;
            // Score text sits 10 dp inside the top and bottom of its half. For the winner that
            // inset shrinks as the scale grows, and since DrawTextCenteredInRect sizes text to the
            // rectangle's height, the text grows.
            offset = winnerIsBlack ? defaultScoreTextPadding * (1.0f - animatingWinnerPercentScale) * dipScalar : defaultScoreTextPadding * dipScalar;
            halfRect.inset(0, offset);
            stringToDraw = currentBlackScoreDisplayed > 0 ? Integer.toString(currentBlackScoreDisplayed) : "";
            DrawTextCenteredInRect(stringToDraw, halfRect, c);

            offset = winnerIsWhite ? defaultScoreTextPadding * (1.0f - animatingWinnerPercentScale) * dipScalar : defaultScoreTextPadding * dipScalar;
            rightHalfRect.inset(0, offset);
            stringToDraw = currentWhiteScoreDisplayed > 0 ? Integer.toString(currentWhiteScoreDisplayed) : "";
            DrawTextCenteredInRect(stringToDraw, rightHalfRect, c);

            // A redraw is still queued below, so the next frame takes the static branch and shows
            // the final scores.
            if (whiteOut && blackOut) {
                isAnimatingResult = false;
            }

            // Both sides count at the same rate, so the displayed values first differ when the
            // lower score is reached; equal scores start the winner effect once both are counted.
            if (!hasStartedWinnerAnimation && (currentBlackScoreDisplayed != currentWhiteScoreDisplayed || (whiteOut && blackOut))) {
                AnimateWinner();
            }

            enqueueAnimationUpdate = true;
        } else {
            // With no white move yet, exactly the player's half is filled and the white text shows
            // "???".
            if (whiteMove == null) {
                if (playerIsBlack) {
                    fillRect.set(
                            padding,
                            padding,
                            padding + (viewWidth - padding * 2) * 0.5f,
                            viewHeight - padding);
                } else {
                    fillRect.set(
                            padding + (viewWidth - padding * 2) * 0.5f,
                            padding,
                            viewWidth - padding,
                            viewHeight - padding);
                }

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                c.drawRect(fillRect, paint);
            } else {
                // Fill rectangle
                if (whitePlayerScore > 0 || blackPlayerScore > 0) {

                    if (playerIsBlack) {
                        fillRect.set(
                                padding,
                                padding,
                                padding + (viewWidth - padding * 2) * ((float) blackPlayerScore/((float)(blackPlayerScore + whitePlayerScore))),
                                viewHeight - padding);
                    } else {
                        float whitePercentage = (float)whitePlayerScore/((float)(blackPlayerScore + whitePlayerScore));

                        fillRect.set(
                                padding + (viewWidth - padding * 2) * (1.0f - whitePercentage),
                                padding,
                                viewWidth - padding,
                                viewHeight - padding);
                    }

                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(fillColor);
                    c.drawRect(fillRect, paint);
                }
            }

            // Stroke rectangles
            paint.setStrokeWidth(1.0f * dipScalar);
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            c.drawRect(fullRect, paint);
            c.drawRect(halfRect, paint);

            // Draw text
            float offset;
            offset = winnerIsBlack ? defaultScoreTextPadding * (1.0f - animatingWinnerPercentScale) * dipScalar : defaultScoreTextPadding * dipScalar;
            halfRect.inset(0, offset);
            stringToDraw = blackPlayerScore != -1 ? Integer.toString(blackPlayerScore) : "";
            DrawTextCenteredInRect(stringToDraw, halfRect, c);

            offset = winnerIsWhite ? defaultScoreTextPadding * (1.0f - animatingWinnerPercentScale) * dipScalar : defaultScoreTextPadding * dipScalar;
            rightHalfRect.inset(0, offset);
            stringToDraw = whitePlayerScore != -1 ? Integer.toString(whitePlayerScore) : "???";
            DrawTextCenteredInRect(stringToDraw, rightHalfRect, c);
        }

        // While no animation is active nothing is posted, so redraws stop until something
        // invalidates the view.
        if (enqueueAnimationUpdate) {
            this.postDelayed(animationRunnable, animationTimerPeriod);
        }
    }

    /**
     * Measures the text at 48 dp, then scales the font by the rectangle's height over the measured
     * height so the glyph bounds fill that height. For example, at density 1 a 60 px rectangle and
     * a 36 px measured height give 48*60/36 = 80 px. The baseline sits on the rectangle's bottom,
     * centred horizontally.
     */
    private void DrawTextCenteredInRect(String text, RectF destRect, Canvas c) {
        float fontSize = 48 * dipScalar;
        float finalFontSize = fontSize;

        paint.setTextSize(fontSize);
        paint.getTextBounds(text, 0, text.length(), textSizeHelperRect);
        finalFontSize *= destRect.height()/textSizeHelperRect.height();

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(finalFontSize);
        paint.setTextAlign(Paint.Align.CENTER);

        c.drawText(text, destRect.left + destRect.width() * 0.5f, destRect.bottom , paint);
    }
}
