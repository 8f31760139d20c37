/*
 * Draws a histogram of every player's score for one game. The scores come from the game's
 * dot-separated VsEveryoneScores string and fall into 15 bars. The view also draws axis labels,
 * gridlines, and a white line with a caption at this player's score. SetGame parses the data and
 * starts an optional grow-in animation; onDraw draws nothing until SetGame has set a game. While
 * animating, each onDraw posts a runnable that calls invalidate about every 10 ms, so the view
 * keeps redrawing until the duration has passed.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VsEveryoneGraphView extends View {
	
	Context mContext;
	Paint paint;
	TextPaint textPaint;
	float dipScalar;

	// data for the distribution graph view
	float[] barHeights;
	int maxScore;
	int playerScore;
	float maxBarHeight;
	String playerScoreString;
	String numberOfPlayersString;
	String pointsString;
	/**
	 * Gridline labels are the bar counts divided by this value, e.g. a count of 3 with a scalar of
	 * 0.5 is labelled 6.
	 */
	float scoreCountScalar = 1;
	
	// animation
	long animationStartTime;
	/**
	 * When animating, animationStartTime is the wall-clock time the bars start growing, and
	 * animationDuration is how long they take to reach full height.
	 */
	long animationDuration;
	boolean isAnimating;
	
	// graph constants
	int barFillColor;
	int axisLineColor = Color.argb(100, 0, 150, 0); // translucent green
	int barCount = 15;
	RectF helperRect = new RectF();
	Rect textHelperRect = new Rect();
	float barWidth;
	float barSpacing = 1.0f;
	// these get multiplied by dipScalar in Initialize
	float leftPadding = 30.0f;
	float topPadding = 20.0f;
	float bottomPadding = 25.0f;
	float rightPadding = 20.0f;
	
	Game game;
	
	public VsEveryoneGraphView(Context context)
	{
		super(context);
		Initialize();
	}
	
	public VsEveryoneGraphView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    Initialize();
	}
	
	private void Initialize() {
		mContext = this.getContext();
		
		dipScalar = mContext.getResources().getDisplayMetrics().density;
		
	    barFillColor = getResources().getColor(R.color.accent);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		
		// multiply the constants by the dipScalar
		leftPadding *= dipScalar;
		rightPadding *= dipScalar;
		topPadding *= dipScalar;
		bottomPadding *= dipScalar;
		barSpacing *= dipScalar;
		
		numberOfPlayersString = getResources().getString(R.string.VsEveryoneGraphNumberOfPlayers);
		pointsString = getResources().getString(R.string.Points);
	}
	
	/**
	 * Posted from onDraw so that the next frame is drawn on a later pass rather than inside the
	 * current draw.
	 */
	private Runnable animationRunnable = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};
	
	/**
	 * The player's score comes from GetLastMove, so the game needs a last move. Every
	 * dot-separated piece of VsEveryoneScores must parse as an int; Integer.parseInt throws on an
	 * empty or non-numeric piece. The last parameter is a delay in milliseconds from now, not an
	 * absolute time.
	 */
	public void SetGame(Game game, float scoreCountScalar, boolean shouldAnimate, long animationDuration, long animationStartTime) {
		this.game = game;
		this.scoreCountScalar = scoreCountScalar;
		
		// player title
		playerScore = game.GetLastMove().Score;
	    playerScoreString = String.format(getResources().getString(R.string.VsEveryoneHistogramYouPoints), playerScore);
	    
	    // bar data
		barHeights = new float[barCount];
		// The x axis spans at least 0 to 20, even when all the scores are lower.
		maxScore = 20;
	    String[] scoreStrings = this.game.VsEveryoneScores.split("\\.");
		ArrayList<Integer> scoreValues = new ArrayList<Integer>(scoreStrings.length);
		for (String scoreString : scoreStrings) {
			int score = Integer.parseInt(scoreString);
			if (score > maxScore) { maxScore = score; }
			scoreValues.add(score);
		}
		
        Collections.sort(scoreValues, new Comparator<Integer>() {
	        @Override
	        public int compare(Integer lhs, Integer rhs) {
	            return lhs.compareTo(rhs);
	        }
        });
		
		// determine how many scores fall into each bar
		barWidth = (float)maxScore / (float)barHeights.length;
		// Starting at 1 keeps the later divisions by maxBarHeight in onDraw defined.
		maxBarHeight = 1;
		for (Integer scoreValueInt : scoreValues) {
			float scoreValue = (float)scoreValueInt;
			// With maxScore 300, a score of 150 gives floor(15 * 150 / 300) = 7, and 290 gives 14.
			// A score equal to maxScore is kept in the last bar, 14. Negative scores would give a
			// negative index.
			int barIndex = Math.min(barHeights.length - 1, (int)Math.floor((float)barHeights.length * scoreValue / (float)maxScore));
			barHeights[barIndex] = barHeights[barIndex] + 1;
			
			if (barHeights[barIndex] > maxBarHeight) { maxBarHeight = barHeights[barIndex]; }
		}
		
		// Animation
		if (shouldAnimate) {
			// The start delay is turned into an absolute time so that onDraw can compare it with
			// the current time.
			this.animationStartTime = System.currentTimeMillis() + animationStartTime;
			this.animationDuration = animationDuration;
			isAnimating = true;
		}
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		
		if (game == null) { return; }
		
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		
		float graphWidth = viewWidth - leftPadding - rightPadding;
		float graphHeight = viewHeight - topPadding - bottomPadding;
		// This local width is in pixels and hides the barWidth field set in SetGame, which is in
		// score units.
		float barWidth = graphWidth / barCount;
		
		// y axis label
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(12.0f * dipScalar);
		float y = graphHeight;
		float x = 10.0f * dipScalar;
		float labelWidth = textPaint.measureText(numberOfPlayersString);
		// After the -90 degree rotation the text runs upward from the anchor. For example, with a
		// graph height of 200 and a label 100 wide, the anchor sits 150 below topPadding and the
		// text ends 50 below it, centred on the axis.
		float yTextAnchor = topPadding + y - (graphHeight - labelWidth) * 0.5f;
		
		// draw the label rotated so it reads upwards along the y axis
		canvas.save();
		canvas.rotate(-90.0f, x, yTextAnchor);
		canvas.drawText(numberOfPlayersString, x, yTextAnchor, textPaint);
		canvas.restore();
		
		// "points"
		labelWidth = textPaint.measureText(pointsString);
		x = leftPadding + (graphWidth - labelWidth) * 0.5f;
		y = viewHeight - 1.0f * dipScalar;
		canvas.drawText(pointsString, x, y, textPaint);
		
		// x axis labels
		y = viewHeight - 14.0f * dipScalar;
		// Labels fall every 200 points below maxScore, e.g. maxScore 650 gives 0, 200, 400 and
		// 600. A maxScore of 200 or less shows only 0.
		for(int index = 0; index < maxScore; index += 200) {
			x = leftPadding + (float)index / (float)maxScore * graphWidth;
			canvas.drawText(Integer.toString(index), x, y, textPaint);
		}
		
		// y axis gridlines
		int yStep = maxBarHeight < 3 ? 1 : (int)(maxBarHeight / 3.0f);
		int yIndex = yStep;
		while ((float)yIndex < maxBarHeight) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.0f * dipScalar);
			paint.setColor(axisLineColor);
			
			y = topPadding + (1.0f - (float)yIndex / maxBarHeight) * graphHeight;
			canvas.drawLine(leftPadding - 11.0f * dipScalar, y, leftPadding + graphWidth + 11.0f * dipScalar, y, paint);
		
			textPaint.setColor(axisLineColor);
			textPaint.setTextSize(11.0f * dipScalar);
			int yLabel = (int)((float)yIndex / scoreCountScalar);
			textPaint.getTextBounds(Integer.toString(yLabel), 0, Integer.toString(yLabel).length(), textHelperRect);
			canvas.drawText(Integer.toString(yLabel), leftPadding - 11.0f * dipScalar, y + textHelperRect.height() + 2.0f * dipScalar, textPaint);
			
			yIndex += yStep;
		}
		
		// animation
		float progress = 1.0f;
		if (isAnimating) {
			long now = System.currentTimeMillis();
			// Before the start time the bars are flat; between start and end they grow linearly.
			// Once the end is passed, progress stays 1 and the flag is cleared, so this frame
			// draws the full bars and posts no further redraw.
			if (now > animationStartTime + animationDuration) {
				isAnimating = false;
			}
			else if (now > animationStartTime) {
				progress = (float)(now - animationStartTime) / animationDuration;
			}
			else {
				progress = 0.0f;
			}
		}
		
		float barLeft = leftPadding;
		float barRight = leftPadding + barWidth - barSpacing;
		
		// fill the bars
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(barFillColor);
		for (float barHeight : barHeights) {
			float barBottom = topPadding + graphHeight;
			// At full progress the tallest bar reaches topPadding, and a bar of half its count
			// reaches the middle of the graph.
			float barTop = topPadding + (1.0f - barHeight / maxBarHeight * progress) * graphHeight;
			
			helperRect.set(barLeft, barTop, barRight, barBottom);
			canvas.drawRect(helperRect, paint);
			
			barLeft += barWidth;
			// Bars advance by a full pixel width each, and the right edge is pulled back by
			// barSpacing to leave a gap between them.
			barRight = barLeft + barWidth - barSpacing;
		}
		
		// draw the marker for the player
		float markerX = leftPadding + (float)playerScore / (float)maxScore * graphWidth;
		float markerY = topPadding;
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.0f * dipScalar);
		paint.setColor(Color.WHITE);
		canvas.drawLine(markerX, markerY, markerX, markerY + graphHeight, paint);
		
		// "you x points"
		textPaint.setTextSize(14.0f * dipScalar);
		textPaint.setColor(Color.WHITE);
		float textWidth = textPaint.measureText(playerScoreString, 0, playerScoreString.length());
		float textX = markerX - textWidth * 0.5f;
		
		// keep the text from running past the right edge of the graph
		if (textX + textWidth > leftPadding + graphWidth) {
			textX = leftPadding + graphWidth - textWidth;
		}
		
		// keep the text from running past the left edge of the graph
		else if (textX < leftPadding) {
			textX = leftPadding;
		}
		
		float textY = topPadding - 5.0f * dipScalar;
		
		canvas.drawText(playerScoreString, textX, textY, textPaint);
		
		if (isAnimating) {
			postDelayed(animationRunnable, 10);
		}
	}
}
