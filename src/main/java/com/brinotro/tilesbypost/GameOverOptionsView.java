/*
 * Draws the end-of-game result text onto a canvas the caller supplies, with an optional intro
 * animation and a separate fade in or out. The constructor picks the headline from the game's
 * rejection flag and result. For ranked games it also builds a rating-change line and the new
 * rank; for unranked games it builds a single stats line. OnDraw is called once per frame and
 * works out text size, vertical offset and alpha from the system clock. The intro has three timed
 * phases: the headline grows with an overshoot, holds, then shrinks back while the lower lines
 * slide up and fade in. OnDraw returns true only while that intro is still running.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.animation.OvershootInterpolator;

public class GameOverOptionsView {

    private String gameResultString;
    private String gameResultSecondLineString;
    private String gameResultThirdLineString;
    private Game game;
    private float gameResultThirdLineTextSize;
    private float gameResultStringTextSize;
    private float gameResultSecondLineTextSize;
    /**
     * Baseline of the first headline line; the second and third lines are stacked below it.
     */
    private float currentTopOffset;
    /**
     * Every size and offset in this class is multiplied by this value.
     */
    private float dipScalar;

    private OvershootInterpolator interpolator= new OvershootInterpolator();
    private long animationBeginTime;
    private boolean isAnimating = false;

    /**
     * The three intro phases run back to back, 700 + 2000 + 800 = 3500 ms in total.
     */
    private long animateResultAppearDuration = 700;
    private long animateResultPauseDuration = 2000;
    private long animateResultSlideUpDuration = 800;
    boolean isAnimatingFadeIn;
    long animateFadeBeginTime;
    /**
     * 1 means fully shown and 0 means hidden. The value keeps its last setting after a fade ends,
     * so a faded-out view stays hidden until AnimateFadeIn is called.
     */
    float currentFadePercent = 1.0f;
    long animateFadeDuration = 400;
    boolean isAnimatingFadeout;

    public GameOverOptionsView(Game game, Context context, float dipScalar, boolean animateIn){
        this.game = game;
        this.dipScalar = dipScalar;
        currentTopOffset=110*dipScalar;

        gameResultStringTextSize = 24 * dipScalar;
        // The third line holds only the rank number, so it is drawn larger than the 24-unit
        // headline.
        gameResultThirdLineTextSize = dipScalar * 32;

        // Rejected is checked first, so a rejected game shows that text whatever the scores. The
        // rest follows the game's result, where a resignation decides regardless of score.
        if(game.Rejected)
        {
            gameResultString = context.getResources().getString(R.string.GameOverOptionsRejectedChallenge);
        }
        else if(this.game.GetGameOverResult() == Game.GameOverResult.Draw)
        {
            gameResultString = context.getResources().getString(R.string.GameOverOptionsTieGame);
        }
        else if(this.game.GetGameOverResult() == Game.GameOverResult.Loss)
        {
            gameResultString = context.getResources().getString(R.string.GameOverOptionsYouLost);
        }
        else
        {
            gameResultString = context.getResources().getString(R.string.GameOverOptionsYouWon);
        }

        if(this.game.IsRanked) {
            gameResultSecondLineTextSize = dipScalar * 15;
            // The format string receives the player's rank from before the game; the new rank goes
            // on the third line by itself.
            gameResultSecondLineString =String.format(context.getResources().getString(R.string.GameOverOptionsRatingChange),
                    this.game.PlayerPreRank);
            gameResultThirdLineString = Integer.toString(this.game.PlayerRank);
        }
        else
        {
            // gameResultThirdLineString stays null on this path; OnDraw reads it only when
            // game.IsRanked is true.
            gameResultSecondLineTextSize = dipScalar * 15;
            gameResultSecondLineString = context.getResources().getString(R.string.GameOverOptionsFriendlyStats);
        }

        // Without animateIn, the isAnimating flag stays false, so every line is drawn at full size
        // and alpha straight away.
        if(animateIn)
        {
            AnimateAppear();
        }
    }

    /**
     * Restarts the intro from phase one. The caller must keep calling OnDraw while it returns
     * true.
     */
    public void AnimateAppear(){
        animationBeginTime = System.currentTimeMillis();
        isAnimating = true;
    }

    /**
     * Fade-out and fade-in share one begin time and one percent, so starting either one cancels
     * the other.
     */
    public void AnimateFadeOut(){
        animateFadeBeginTime = System.currentTimeMillis();
        isAnimatingFadeout = true;
        isAnimatingFadeIn = false;
    }

    /**
     * The fade-in percent is computed from elapsed time alone. It therefore restarts from hidden
     * even if a fade-out was only halfway done.
     */
    public void AnimateFadeIn(){
        animateFadeBeginTime = System.currentTimeMillis();
        isAnimatingFadeIn = true;
        isAnimatingFadeout = false;
    }

    /**
     * boardWidth is used only to centre each line horizontally. The paint's colour, alpha, size
     * and alignment are all overwritten on every call.
     */
    public boolean OnDraw(Canvas canvas, Paint paint, float boardWidth) {
        float locResultTextSize = gameResultStringTextSize;
        float gameResultSecondLineOffset = 0;
        int resultTextmaxAlpha = 255;
        if (isAnimating) {
            long currentAnimationClock = System.currentTimeMillis();

            // After 3500 ms the flag is cleared, and this frame uses the resting values set above:
            // base size, no offset, alpha 255.
            if (currentAnimationClock > animationBeginTime + animateResultAppearDuration + animateResultPauseDuration + animateResultSlideUpDuration) {
                isAnimating = false;
            } else {
                // Slide-up phase. For example, 400 ms into it the progress is 0.5. That gives a
                // headline size of 24 + 24*0.5*0.5 = 30 (times dipScalar), an offset of
                // 40*dipScalar, and a lower-line alpha of 255*0.25 = 63.
                if (currentAnimationClock > animationBeginTime + animateResultAppearDuration + animateResultPauseDuration) {
                    long transitionTime = currentAnimationClock - animationBeginTime - animateResultAppearDuration - animateResultPauseDuration;
                    float animateProgress = (float) transitionTime / (float) animateResultSlideUpDuration;
                    locResultTextSize = gameResultStringTextSize + gameResultStringTextSize * 0.5f * (1.0f - animateProgress);
                    gameResultSecondLineOffset = 80 * dipScalar * (1.0f - animateProgress);
                    resultTextmaxAlpha = (int) (255 * animateProgress * animateProgress);
                } else if (currentAnimationClock > animationBeginTime + animateResultAppearDuration) {
                    // Hold phase: the headline stays at 1.5 times its size, and the lower lines
                    // are pushed 80 units down and kept invisible.
                    locResultTextSize = gameResultStringTextSize * 1.5f;
                    gameResultSecondLineOffset = 80 * dipScalar;
                    resultTextmaxAlpha = 0;
                } else {
                    // If the clock reads earlier than the begin time, it is clamped so progress
                    // cannot go negative.
                    if (currentAnimationClock < animationBeginTime) {
                        currentAnimationClock = animationBeginTime;
                    }
                    long transitionTime = currentAnimationClock - animationBeginTime;
                    float animateProgress = (float) transitionTime / (float) animateResultAppearDuration;
                    // The overshoot curve passes 1 before settling, so the headline briefly grows
                    // past 1.5 times its size.
                    float interpolation = interpolator.getInterpolation(animateProgress);
                    locResultTextSize = gameResultStringTextSize * interpolation * 1.5f;
                    gameResultSecondLineOffset = 80 * dipScalar;
                    resultTextmaxAlpha = 0;
                }
            }
        }

        if (isAnimatingFadeout) {
            long currentTime = System.currentTimeMillis();
            if (currentTime > animateFadeBeginTime + animateFadeDuration) {
                isAnimatingFadeout = false;
                currentFadePercent = 0.0f;
            } else if (currentTime > animateFadeBeginTime) {
                currentFadePercent = 1.0f - (float) (currentTime - animateFadeBeginTime) / (float) animateFadeDuration;
            }
        }
        // The lower lines combine the intro alpha with the fade; the headline's alpha below comes
        // from the fade alone.
        resultTextmaxAlpha= (int) (resultTextmaxAlpha * currentFadePercent);

        if (isAnimatingFadeIn) {
            long currentTime = System.currentTimeMillis();
            if (currentTime > animateFadeBeginTime + animateFadeDuration) {
                isAnimatingFadeIn = false;
                currentFadePercent = 1.0f;
            } else if (currentTime > animateFadeBeginTime) {
                currentFadePercent = (float) (currentTime - animateFadeBeginTime) / (float) animateFadeDuration;
            }
        }

        // The lower lines start just under the headline's last line, shifted further down by the
        // slide offset.
        float curTextOffsetY = currentTopOffset + gameResultSecondLineOffset;

        paint.setColor(Color.WHITE);
        paint.setAlpha((int) (currentFadePercent * 255.0f));
        paint.setTextSize(locResultTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // The headline may contain several lines split on newlines. Each line advances the pen by
        // descent minus ascent, the font's line height, since ascent is negative.
        String[] gameResultLineArray = gameResultString.split("\n");
        for(String eachLine : gameResultLineArray) {
            canvas.drawText(eachLine, boardWidth * 0.5f, curTextOffsetY, paint);
            curTextOffsetY += -paint.ascent() + paint.descent();
        }

        // The lower lines are skipped entirely at alpha 0. That covers intro phases one and two
        // and a full fade-out.
        if(resultTextmaxAlpha>0) {
            paint.setAlpha(resultTextmaxAlpha);
            paint.setTextSize(gameResultSecondLineTextSize);
            gameResultLineArray= gameResultSecondLineString.split("\n");
            for(String eachLine : gameResultLineArray) {
                canvas.drawText(eachLine, boardWidth * 0.5f, curTextOffsetY, paint);
                curTextOffsetY += -paint.ascent() + paint.descent();
            }
            if(game.IsRanked){
                // A 14-unit gap separates the rating-change text from the rank number.
                curTextOffsetY+=14*dipScalar;
                paint.setTextSize(gameResultThirdLineTextSize);
                canvas.drawText(gameResultThirdLineString, boardWidth * 0.5f, curTextOffsetY, paint);
            }
        }

        // Only the intro state is reported; a fade still in progress does not make this return
        // true.
        return isAnimating;
    }
}
