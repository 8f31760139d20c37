/*
 * Draws a two-column scoreboard, with words on the left and points on the right, and a star
 * progress display between the columns. Each column shows a label, a running count and a
 * percent-of-total line. The setters store target counts and call invalidate. Each onDraw moves
 * the displayed counts one step toward their targets and reposts animationRunnable every 10 ms
 * until the counts match and the threshold animation has ended. ShowThatUserPassedThreshold stamps
 * a start time, and onDraw then enlarges the star rectangle through expand, hold and return
 * phases.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.BounceInterpolator;

public class ScoreboardView extends View {

    /**
     * Denominators for the percent lines and the progress ratio; a zero count gives a ratio of 0
     * instead of dividing by zero.
     */
    int wordsAvailableCount;
    int pointsAvailableCount;
    /**
     * The target counts are what the caller set, while the cur counts are what is drawn, and
     * onDraw moves each cur count toward its target.
     */
    int targetWordsFoundCount;
    int targetPointsFoundCount;
    int curWordsFoundCount;
    int curPointsFoundCount;

	/**
	 * These sizes are in dp and are multiplied by the display density once in init, so any further
	 * scaling would enlarge them again.
	 */
	float maxWidth = 400;
	float horizontalPadding = 3;
    float scoreRegionWidth = 80;
	float scoreFirstRowHeight = 20;
	float scoreFirstRowTextSize = 14;
	float scoreSecondRowHeight = 28;
	float scoreSecondRowTextSize = 30;
	float scoreThirdRowHeight = 20;
	float scoreThirdRowTextSize = 14;
	float progressStarsVerticalPadding = 3;
	float progressStarsHorizontalPadding = 20;

    Paint paint;
	TextPaint textPaint;
	float dipScalar;
	float viewWidth;
	float viewHeight;
	RectF viewFrame = new RectF();  // drawing area within the view, centered and limited to maxWidth
	/**
	 * Scratch objects are reused on every draw so onDraw allocates nothing for layout or text
	 * measuring.
	 */
	Rect textSizeHelperRect = new Rect();
	RectF rect = new RectF();

	ProgressStars progressStars;

	String scoreboardPoints = "";
	String scoreboardWords = "";
	/**
	 * Format string that takes two ints: the floored percent and the available total.
	 */
	String scoreboardPercentOfN = "";

	boolean isAnimatingThreshold = false;
	/**
	 * The three phases last 1000, 1000 and 500 ms, so the threshold animation runs for 2500 ms
	 * from the begin time.
	 */
	long animatingThresholdBeginTime;
	long animatingThresholdExpandDuration = 1000;
	long animatingThresholdHoldDuration = 1000;
	long animatingThresholdReturnDuration = 500;
	BounceInterpolator thresholdAnimationInterpolator = new BounceInterpolator();

	public ScoreboardView(Context context) {
        super(context);
        init();
    }

    public ScoreboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
	
	public ScoreboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

	private void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setLinearText(true);

		scoreboardPoints = getResources().getString(R.string.ScoreBoardPoints);
		scoreboardWords = getResources().getString(R.string.ScoreBoardWords);
		scoreboardPercentOfN = getResources().getString(R.string.ScoreBoardPercentOfN);
		
		// For example, a density of 2 turns maxWidth 400 into 800 px and scoreRegionWidth 80 into
		// 160 px.
		dipScalar = getResources().getDisplayMetrics().density;
		maxWidth = maxWidth * dipScalar;
		scoreFirstRowHeight = scoreFirstRowHeight * dipScalar;
		scoreRegionWidth = scoreRegionWidth * dipScalar;
		scoreSecondRowHeight = scoreSecondRowHeight * dipScalar;
		scoreFirstRowTextSize = scoreFirstRowTextSize * dipScalar;
		horizontalPadding = horizontalPadding * dipScalar;
		scoreSecondRowTextSize = scoreSecondRowTextSize * dipScalar;
		scoreThirdRowHeight = scoreThirdRowHeight * dipScalar;
		scoreThirdRowTextSize = scoreThirdRowTextSize * dipScalar;
		progressStarsVerticalPadding = progressStarsVerticalPadding * dipScalar;
		progressStarsHorizontalPadding = progressStarsHorizontalPadding * dipScalar;
		
		// Creates progressStars, so the null check in onDraw passes from the first draw.
		SetAvailableWordsAndPointsCount(0, 0);
	}

	/**
	 * Builds a new ProgressStars instance on each call and leaves the found counts unchanged.
	 */
	public void SetAvailableWordsAndPointsCount(int wordCount, int pointCount)
	{
        progressStars = new ProgressStars(getContext());
        pointsAvailableCount = pointCount;
        wordsAvailableCount = wordCount;

        invalidate();
	}

	/**
	 * When animated, only the target changes, and onDraw counts toward it one per frame; otherwise
	 * both change, so the next draw shows the value at once.
	 */
	public void SetWordsCount(int wordsCount, boolean animated) {
		if(animated)
		{
            targetWordsFoundCount = wordsCount;
		} else {
            targetWordsFoundCount = wordsCount;
            curWordsFoundCount = wordsCount;
		}
		invalidate();
	}
	
	public void SetPointsCount(int pointsCount, boolean animated) {
		if(animated)
		{
            targetPointsFoundCount = pointsCount;
		} else {
            targetPointsFoundCount = pointsCount;
            curPointsFoundCount = pointsCount;
		}
		invalidate();
	}

	/**
	 * Calling this again while the animation runs restarts it from the new time.
	 */
	public void ShowThatUserPassedThreshold() {
		animatingThresholdBeginTime = System.currentTimeMillis();
		isAnimatingThreshold = true;
		invalidate();
	}

	@Override protected void onDraw(Canvas canvas) {
		boolean needsAdditionalUpdates = false;

        canvas.drawColor(0x00000000);

        viewWidth = getWidth();
        viewHeight = getHeight();

        // For example, a 1000 px view with maxWidth 800 gives a frame from 100 to 900.
        if(viewWidth>maxWidth) {
            // center a frame of maxWidth
            viewFrame.set((viewWidth - maxWidth) * 0.5f, 0, viewWidth - (viewWidth - maxWidth) * 0.5f, viewHeight);
        }
        else
            viewFrame.set(0,0,viewWidth, viewHeight);

		// The ratios come from the counts before this frame's step, so the percents and stars
		// trail the drawn counts by one step.
		float wordRatio = 0;
		if(wordsAvailableCount > 0)
			wordRatio = (float)curWordsFoundCount / (float)wordsAvailableCount;
		float pointRatio = 0;
        if(pointsAvailableCount > 0)
			pointRatio = (float)curPointsFoundCount / (float)pointsAvailableCount;
        // use whichever is better
        float progressPct = wordRatio > pointRatio ? wordRatio : pointRatio;

        // count up or down by one per frame towards the targets
        if(targetPointsFoundCount != curPointsFoundCount) {
            // For example, target 5 and cur 2 gives 3 here and keeps updates going; when cur
            // reaches 5, the flag is not set.
            curPointsFoundCount += targetPointsFoundCount > curPointsFoundCount ? 1 : -1;
            needsAdditionalUpdates |= targetPointsFoundCount != curPointsFoundCount;
        }

        if(targetWordsFoundCount != curWordsFoundCount)
        {
            curWordsFoundCount += targetWordsFoundCount > curWordsFoundCount ? 1 : -1;
            needsAdditionalUpdates |= targetWordsFoundCount != curWordsFoundCount;
        }
		
		// The left column stacks the label, count and percent rows downward from the frame top,
		// inset by horizontalPadding on the left.
		rect.set(viewFrame.left+horizontalPadding, viewFrame.top, viewFrame.left+scoreRegionWidth, viewFrame.top + scoreFirstRowHeight);
		DrawTextCenteredInRect(scoreboardWords, rect, scoreFirstRowTextSize, canvas);
		
		rect.set(viewFrame.left + horizontalPadding, viewFrame.top + scoreFirstRowHeight, viewFrame.left + scoreRegionWidth,viewFrame.top + scoreFirstRowHeight + scoreSecondRowHeight);
		DrawTextCenteredInRect(Integer.toString(curWordsFoundCount), rect, scoreSecondRowTextSize, canvas);
		
		rect.set(viewFrame.left+ horizontalPadding,viewFrame.top+scoreFirstRowHeight+scoreSecondRowHeight,viewFrame.left+scoreRegionWidth,viewFrame.top+scoreFirstRowHeight+scoreSecondRowHeight + scoreThirdRowHeight);
		// Floored, so 7 of 30 words (ratio 0.2333) shows 23.
		int wordsPercent = (int)Math.floor(wordRatio * 100.0f);
		
		DrawTextCenteredInRect(String.format(scoreboardPercentOfN, wordsPercent, wordsAvailableCount), rect, scoreThirdRowTextSize, canvas);
		
		// The right column mirrors the left, inset by horizontalPadding from the frame's right
		// edge.
		rect.set(viewFrame.right - scoreRegionWidth,viewFrame.top,viewFrame.right-horizontalPadding,viewFrame.top + scoreFirstRowHeight);
		DrawTextCenteredInRect(scoreboardPoints, rect, scoreFirstRowTextSize, canvas);
		
		rect.set(viewFrame.right - scoreRegionWidth,viewFrame.top+scoreFirstRowHeight,viewFrame.right-horizontalPadding,viewFrame.top + scoreFirstRowHeight + scoreSecondRowHeight);
		DrawTextCenteredInRect(Integer.toString(curPointsFoundCount), rect, scoreSecondRowTextSize, canvas);
		
		rect.set(viewFrame.right - scoreRegionWidth,viewFrame.top+scoreFirstRowHeight+scoreSecondRowHeight,viewFrame.right-horizontalPadding,viewFrame.top+scoreFirstRowHeight+scoreSecondRowHeight + scoreThirdRowHeight);
		int pointsPercent = (int)Math.floor(pointRatio * 100.0f);
        DrawTextCenteredInRect(String.format(scoreboardPercentOfN, pointsPercent, pointsAvailableCount), rect, scoreThirdRowTextSize, canvas);

		// draw in the stars
        if(progressStars !=null) {
			// The stars fill the gap between the two score columns and reach the frame bottom.
			rect.set(viewFrame.left + horizontalPadding + scoreRegionWidth + progressStarsHorizontalPadding,
					viewFrame.top + progressStarsVerticalPadding,
					viewFrame.right - horizontalPadding - scoreRegionWidth - progressStarsHorizontalPadding,
					viewFrame.bottom);
			if (isAnimatingThreshold) {
				long now = System.currentTimeMillis();
				// Measured from the begin time, 0 to 1000 ms expands, 1000 to 2000 ms holds, 2000
				// to 2500 ms returns, and after that the flag clears and this frame draws the
				// normal rect.
				if (now > animatingThresholdBeginTime + animatingThresholdExpandDuration + animatingThresholdHoldDuration + animatingThresholdReturnDuration) {
					isAnimatingThreshold = false;
				} else if (now > animatingThresholdBeginTime + animatingThresholdExpandDuration + animatingThresholdHoldDuration) {
					// returning
					float original = rect.left;
					float originalSize = 0.5f * rect.width();
					// returnW falls from 1 to 0; at 2250 ms it is 0.5, so each side widens by a
					// quarter of the width and the bottom drops by half the height. The set
					// arguments all read the old rect.
					float returnW = 1.0f - ((float) (now - animatingThresholdBeginTime - animatingThresholdExpandDuration - animatingThresholdHoldDuration) / animatingThresholdReturnDuration);
					rect.set(original - (originalSize * returnW), rect.top, rect.right + (0.5f * rect.width() * returnW), rect.bottom + (rect.height() * returnW));
				} else if (now > animatingThresholdBeginTime + animatingThresholdExpandDuration) {
					// holding
					rect.set(rect.left - 0.5f * rect.width(), rect.top, rect.right + 0.5f * rect.width(), rect.bottom + rect.height());
				} else if (now > animatingThresholdBeginTime) {
					// expanding
					float animationMul = thresholdAnimationInterpolator.getInterpolation((float) (now - animatingThresholdBeginTime) / animatingThresholdExpandDuration);
					// BounceInterpolator maps the elapsed fraction to 0 to 1 with bounces near the
					// end, and the top edge stays fixed while the sides and bottom grow.
					rect.set(rect.left - 0.5f * rect.width() * animationMul, rect.top, rect.right + 0.5f * rect.width() * animationMul, rect.bottom + rect.height() * animationMul);
				}
			}
			// The stars get the better of the words and points ratios.
			progressStars.DrawToCanvas(progressPct, rect, canvas);
		}

		// if the counts are still changing, or the threshold animation is running
		if(needsAdditionalUpdates | isAnimatingThreshold) {
			// Each post causes another onDraw, which posts again, so this loop continues only
			// while a count differs from its target or the threshold animation is active.
			this.postDelayed(animationRunnable, 10);	// ms
        }
	}

	private void DrawTextCenteredInRect(String text, RectF rect, float size, Canvas canvas) {
		DrawTextCenteredInRect(text, rect, size, 0xffffffff, 255, canvas);
	}
	
	/**
	 * getTextBounds gives a box relative to the baseline, so subtracting its exactCenterY from the
	 * rect center places the glyphs' vertical middle on the rect's middle.
	 */
	private void DrawTextCenteredInRect(String text, RectF rect, float size, int color, int alpha, Canvas canvas) {
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(size);
        textPaint.setTextAlign(Paint.Align.CENTER);
		// measure the text as it would get drawn so we can center it vertically
        textPaint.getTextBounds(text,0,text.length(),textSizeHelperRect);
        textPaint.setAlpha(alpha);
		// draw the text centered in the rect
		canvas.drawText(text,rect.left+rect.width()*0.5f,rect.centerY() - textSizeHelperRect.exactCenterY(),textPaint);
    }

	/**
	 * One shared Runnable whose only work is to request the next onDraw.
	 */
	private Runnable animationRunnable = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};
}
