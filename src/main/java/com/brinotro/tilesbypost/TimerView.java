/*
 * Draws the timer and score strip for one move: a shrinking three-band bar across the top, the
 * remaining time and its label at the left, and the points count and its label at the right. All
 * timing comes from the shared Move, read on every frame from StartDateTime and
 * AllocatedTimeInterval, so no tick counter is kept here; Pause writes the remaining seconds back
 * into AllocatedTimeInterval. InitializeWithMove or StartTimer must run before ResumeWithMove,
 * because they supply the parent and warning view that onDraw uses. While the timer runs or the
 * score is still counting up, onDraw queues another redraw 10 ms later.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class TimerView extends View {

    /**
     * Its alpha is driven from onDraw: pulsed during the final seconds and zeroed when the move
     * ends.
     */
    View timerWarningView;

    Move move;
    GameView parent;

    /**
     * Compared against whole seconds only when zero minutes remain, so the warning covers the last
     * 10 seconds of a move.
     */
    int timerWarningTime = 10; //amount of time left when timer warning starts happening

    Paint paint;
    TextPaint textPaint;

    /**
     * Screen density (pixels per dip), e.g. 2.0 turns the 60 dip score column into 120 px.
     */
    float dipScalar;

    float viewWidth;
    float viewHeight;
    int greenColor1 = Color.argb(255, 0, 225, 0);
    int greenColor2 = Color.argb(255, 0, 183, 0);
    int greenColor3 = Color.argb(255, 0, 128, 0);
    int redColor1 = Color.argb(255, 255, 63, 63);
    int redColor2 = Color.argb(255, 255, 21, 21);
    int redColor3 = Color.argb(255, 209, 0, 0);
    /**
     * Width of each side column: the time column at the left edge and the score column at the
     * right edge.
     */
    float scoreRegionWidth = 60; //if the scoreboard context changes, this may be worht making it an editable field

    float scoreFirstRowHeight = 28; //height in DIP
    float scoreFirstRowTextSize = 30;
    float scoreSecondRowHeight = 17;
    float scoreSecondRowTextSize = 14;

    float timerFirstRowTextSize = 22;
    float timerRowHeight = 12;

    /**
     * Value currently drawn; onDraw steps it by 1 per frame until it reaches
     * targetPointsFoundCount.
     */
    int curPointsFoundCount;
    int targetPointsFoundCount;
    String timeLabelString = "";

    RectF viewFrame = new RectF();

    Rect textSizeHelperRect = new Rect();

    RectF rect = new RectF();

    String scoreboardPoints = "";

    /**
     * Start at -1 so the first frame never matches a real minute or second and always builds
     * curDisplayTimeString.
     */
    int curDisplayMinutes = -1;
    int curDisplaySeconds = -1;
    String curDisplayTimeString = "";

    boolean isTimerRunning = false;

    public TimerView(Context context) {
        super(context);
        init();
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimerView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs exactly once from each constructor; the size fields below are dip values multiplied in
     * place, so running it twice would scale them twice.
     */
    private void init(){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setLinearText(true);

        timeLabelString = getResources().getString(R.string.TimerTime);
        scoreboardPoints = getResources().getString(R.string.ScoreBoardPoints);

        dipScalar = getResources().getDisplayMetrics().density;
        scoreFirstRowHeight = scoreFirstRowHeight * dipScalar;
        scoreRegionWidth = scoreRegionWidth * dipScalar;
        scoreSecondRowHeight = scoreSecondRowHeight * dipScalar;
        scoreFirstRowTextSize = scoreFirstRowTextSize * dipScalar;
        scoreSecondRowTextSize = scoreSecondRowTextSize * dipScalar;
        timerFirstRowTextSize = timerFirstRowTextSize * dipScalar;
        timerRowHeight = timerRowHeight * dipScalar;
    }

    //the timer warning view is the view that can be set to visible when the warning view is showing
    public void InitializeWithMove(Move m, GameView parent, View timerWarningView){
        this.parent = parent;
        this.timerWarningView = timerWarningView;

        move = m;

        // Both counters get the move's score, so the number appears at once with no count-up.
        targetPointsFoundCount = move.Score;
        curPointsFoundCount = targetPointsFoundCount;

        invalidate();
    }

    //the timer warning view is the view that can be set to visible when the warning view is showing
    public void StartTimer(Move m, GameView parent, View timerWarningView){
        this.parent = parent;
        this.timerWarningView = timerWarningView;

        move = m;

        targetPointsFoundCount = move.Score;
        curPointsFoundCount = targetPointsFoundCount;

        isTimerRunning = true;

        invalidate();
    }

    /**
     * Keeps the parent and warning view from an earlier InitializeWithMove or StartTimer call;
     * onDraw dereferences both.
     */
    public void ResumeWithMove(Move m){

        move = m;

        targetPointsFoundCount = move.Score;
        curPointsFoundCount = targetPointsFoundCount;

        isTimerRunning = true;

        invalidate();
    }

    public void Pause(){
        isTimerRunning = false;

        // Integer division drops partial seconds, e.g. 60 s allocated and 15,500 ms elapsed gives
        // 60 - 15 = 45 s stored as the new allocation.
        long timerElapsedMilliseconds = System.currentTimeMillis() - move.StartDateTime.getTime();
        long timeRemainingSeconds = move.AllocatedTimeInterval - ((timerElapsedMilliseconds) / 1000);
        move.AllocatedTimeInterval = (int)timeRemainingSeconds;

        invalidate();
    }

    /**
     * Gradual mode sets only the target, and onDraw counts the shown value up by 1 per frame;
     * otherwise both values jump to the new count.
     */
    public void SetPointsCount(int pointsTarget, boolean updateGradually){
        if (updateGradually){
            targetPointsFoundCount = pointsTarget;
        }
        else{
            targetPointsFoundCount = pointsTarget;
            curPointsFoundCount = targetPointsFoundCount;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float timerBarWidthPercent;

        int minutes;
        int seconds;

        canvas.drawColor(Color.TRANSPARENT);

        viewWidth = getWidth();
        viewHeight = getHeight();

        viewFrame.set(0, 0, viewWidth, viewHeight);

        boolean isWarningState = false;
        float timerViewAlpha = 0;
        float timerBarRedFade = 0;
        float timerTextScale = 1;
        float scoreLabelScale = 1;

        if (move != null){

            // A finished move shows an empty bar and 0:00, with the warning overlay hidden.
            if (move.IsFinished){
                timerBarWidthPercent = 0;
                minutes = 0;
                seconds = 0;
                timerViewAlpha = 0;
                timerWarningView.setAlpha(0);
                isTimerRunning = false;

            }
            else if (move.IsStarted == false){
                timerBarWidthPercent = 1;
                // Before the move starts the full move duration is shown, e.g. 125 s gives 2
                // minutes and 5 seconds.
                minutes = (int)Math.floor(Game.MoveDurationTotalSeconds / 60.0f);
                seconds = Game.MoveDurationTotalSeconds - (minutes * 60);
            }
            else if (move.IsPaused){
                // Paused moves read the remaining seconds that Pause stored, so the bar is frozen
                // at remaining divided by total.
                timerBarWidthPercent = (float)move.AllocatedTimeInterval / (float)Game.MoveDurationTotalSeconds;
                minutes = (int)Math.floor((float)move.AllocatedTimeInterval / 60.0f);
                seconds = move.AllocatedTimeInterval - (minutes * 60);
            }
            else{
                long timerElapsedMilliseconds = System.currentTimeMillis() - move.StartDateTime.getTime();
                // Keeps the fractional remainder, e.g. 60 s allocated and 50,300 ms elapsed gives
                // 9.7; this drives the pulse below.
                float timeRemainingSecondsFloat = (move.AllocatedTimeInterval * 1000 - timerElapsedMilliseconds) / 1000.0f;
                // Truncated remainder used for the digits and the end check; with the same numbers
                // it is 60 - 50 = 10.
                long timeRemainingSeconds = move.AllocatedTimeInterval - ((timerElapsedMilliseconds) / 1000);
                // Fraction of the whole move left, measured in ms, so the bar shrinks smoothly
                // between second changes.
                timerBarWidthPercent = (move.AllocatedTimeInterval * 1000 - timerElapsedMilliseconds) / (float) (Game.MoveDurationTotalSeconds * 1000);
                if (timeRemainingSeconds <= 0){
                    isTimerRunning = false;
                    timerViewAlpha = 0;
                    timerWarningView.setAlpha(0);
                    minutes = 0;
                    seconds = 0;
                    // isTimerRunning is already false here, so this view stops requeuing redraws
                    // on the timer's account.
                    parent.OnGameTimerFinished();
                }
                else{
                    minutes = (int)Math.floor((float)timeRemainingSeconds / 60.0f);
                    seconds = (int)timeRemainingSeconds - (minutes * 60);

                    //the viewAlpha part takes the decimal part of the remaining seconds and generates a fade

                    if (minutes == 0 && seconds <= timerWarningTime){
                        isWarningState = true;
                        // Distance from the nearest whole second: 7.3 gives 0.3, 7.5 gives 0.5,
                        // 7.8 gives 0.2, so the pulse peaks at each half second and is 0 on each
                        // whole second.
                        timerViewAlpha = Math.abs(timeRemainingSecondsFloat - Math.round(timeRemainingSecondsFloat));
                        // Red overlay strength; at the 0.5 peak it reaches 0.85, i.e. paint alpha
                        // 216 over the green bands.
                        timerBarRedFade = timerViewAlpha * 1.7f;

                        // Doubled so the warning view reaches full opacity (1.0) at the pulse
                        // peak.
                        timerWarningView.setAlpha(timerViewAlpha * 2.0f);

                        //scale up the time text and its label along with the fade
                        timerTextScale = 1.0f + 1.5f * timerViewAlpha;
                        // At the 0.5 peak the time text grows to 1.75 times its size and its label
                        // to 1.15 times.
                        scoreLabelScale = 1.0f + 0.3f * timerViewAlpha;
                    }
                }
            }

        }
        else{
            timerBarWidthPercent = 1;
            minutes = 0;
            seconds = 0;
        }

        //create a timer bar of 3 stacked rects. This allows us to selectively change the color of each section by using offset and alpha
        float viewTimerChunkHeight = timerRowHeight / 3.0f;

        // All three bands share the same width, viewWidth times the remaining fraction, e.g. 0.37
        // of a 400 px view is 148 px.
        rect.set(viewFrame.left, viewFrame.top, viewFrame.left + (viewWidth * timerBarWidthPercent), viewTimerChunkHeight);
        paint.setColor(greenColor1);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        canvas.drawRect(rect, paint);
        // Red is drawn over the green with partial alpha, so the band fades between green and red
        // with the pulse.
        if (isWarningState) {
            paint.setColor(redColor1);
            paint.setAlpha((int) (timerBarRedFade * 255));
            canvas.drawRect(rect, paint);
        }

        rect.set(viewFrame.left, viewFrame.top + viewTimerChunkHeight, viewFrame.left + (viewWidth * timerBarWidthPercent), viewTimerChunkHeight * 2);
        paint.setColor(greenColor2);
        paint.setAlpha(255);
        canvas.drawRect(rect, paint);
        if (isWarningState) {
            paint.setColor(redColor2);
            paint.setAlpha((int) (timerBarRedFade * 255));
            canvas.drawRect(rect, paint);
        }

        rect.set(viewFrame.left, viewFrame.top + viewTimerChunkHeight * 2, viewFrame.left + (viewWidth * timerBarWidthPercent), viewTimerChunkHeight * 3);
        paint.setColor(greenColor3);
        paint.setAlpha(255);
        canvas.drawRect(rect, paint);
        if (isWarningState) {
            paint.setColor(redColor3);
            paint.setAlpha((int) (timerBarRedFade * 255));
            canvas.drawRect(rect, paint);
        }

        //this block updates the minutes/seconds display (the white text). For performance reasons, this is only updated when those values change, which may provide a small improvement
        //to execution routine
        if (curDisplayMinutes != minutes || curDisplaySeconds != seconds){
            curDisplayMinutes = minutes;
            curDisplaySeconds = seconds;
            // Minutes are not padded and seconds always take two digits, e.g. 2 and 5 become
            // "2:05".
            curDisplayTimeString = String.format("%01d:%02d", minutes, seconds);
        }

        // The time column sits directly below the bar, in the left scoreRegionWidth pixels.
        rect.set(viewFrame.left, viewFrame.top + timerRowHeight, viewFrame.left + scoreRegionWidth, viewFrame.top + timerRowHeight + scoreFirstRowHeight);
        DrawTextCenteredInRect(curDisplayTimeString, rect, timerFirstRowTextSize * timerTextScale, canvas);

        rect.set(viewFrame.left, viewFrame.top + timerRowHeight + scoreFirstRowHeight, viewFrame.left + scoreRegionWidth, viewFrame.top + timerRowHeight + scoreFirstRowHeight + scoreSecondRowHeight);
        DrawTextCenteredInRect(timeLabelString, rect, scoreSecondRowTextSize * scoreLabelScale, canvas);

        boolean needToKeepAnimatingScore = false;
        // The score only counts up by one per frame; the follow-up check asks for more frames only
        // while a gap remains.
        if (targetPointsFoundCount > curPointsFoundCount){
            curPointsFoundCount += 1;
            if (targetPointsFoundCount > curPointsFoundCount){
                needToKeepAnimatingScore = true;
            }
        }

        // Score column mirrors the time column, anchored to the right edge.
        rect.set(viewFrame.right - scoreRegionWidth, viewFrame.top + timerRowHeight, viewFrame.right, viewFrame.top + timerRowHeight + scoreFirstRowHeight);
        DrawTextCenteredInRect(Integer.toString(curPointsFoundCount), rect, scoreFirstRowTextSize, canvas);

        rect.set(viewFrame.right - scoreRegionWidth, viewFrame.top + timerRowHeight + scoreFirstRowHeight, viewFrame.right, viewFrame.top + timerRowHeight + scoreFirstRowHeight + scoreSecondRowHeight);
        DrawTextCenteredInRect(scoreboardPoints, rect, scoreSecondRowTextSize, canvas);

        // Each queued redraw runs onDraw again, which queues the next one, so the 10 ms loop lasts
        // as long as either condition holds.
        if (needToKeepAnimatingScore || isTimerRunning){
            postDelayed(animationRunnable, 10);
        }
    }

    private void DrawTextCenteredInRect(String text, RectF r, float textSize, Canvas canvas){
        DrawTextCenteredInRect(text, r, textSize, Color.WHITE, 255, canvas);
    }

    private void DrawTextCenteredInRect(String text, RectF r, float textSize, int color, int alpha, Canvas canvas){
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Bounds are measured from the baseline, so text above the baseline has a negative top.
        textPaint.getTextBounds(text, 0, text.length(), textSizeHelperRect);

        textPaint.setAlpha(alpha);

        // Subtracting the bounds' centre moves the baseline so the glyph box is centred: bounds
        // from -20 to 0 give a centre of -10, so the baseline sits 10 px below the rect's centre.
        canvas.drawText(text, r.left + (r.width() * 0.5f), r.centerY() - textSizeHelperRect.exactCenterY(), textPaint);
    }

    /**
     * Only calls invalidate, so each posted run triggers one more onDraw.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
}
