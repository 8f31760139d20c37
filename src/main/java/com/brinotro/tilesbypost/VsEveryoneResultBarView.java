/*
 * Draws a horizontal bar filled to the player's percentile, with the number, its wording from
 * TilesDictionary and a percentile label written over it. SetPercentile sets the target and either
 * shows it at once or starts a count-up from 0. During the count-up, onDraw advances the value,
 * calls FireHalfCircle on the fireworks overlay as it crosses 25, 50, 75 and 100, and posts a
 * redraw every animationTimerPeriod ms. When the time is up, onDraw snaps to the target and calls
 * ShowFinalResultsAfterAnimationCompleted on the result view.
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

public class VsEveryoneResultBarView extends View {
	
	// animation
	FireworksOverlay fireworksOverlay;
	VsEveryoneResultView vsEveryoneResultView;
	long animateBeginTime;
	long animationDuration;
	boolean isAnimatingPercentile;
	long animationTimerPeriod = 10;
	int scorePercentile;
	/**
	 * The value currently drawn, which differs from scorePercentile only while the count-up runs.
	 */
	int currentScorePercentile;
	String currentPercentileAnnotation;
	
	// data
	Game game;
	
	// drawing constants
	Paint paint;
	TextPaint textPaint;
	float dipScalar;
	RectF fullRect = new RectF();
	RectF fillRect = new RectF();
	RectF helperRect = new RectF();
	Rect textSizeHelperRect = new Rect();
	int fillColor = Color.argb(255, 0, 160, 0); // green
	int strokeColor = Color.argb(255, 0, 204, 0); // light green
	String percentileString;
	float viewWidth;
	float viewHeight;
	
	public VsEveryoneResultBarView(Context context)
	{
		super(context);
		Initialize();
	}
	
	public VsEveryoneResultBarView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    Initialize();
	}
	
	private void Initialize() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		dipScalar = getResources().getDisplayMetrics().density;
		
		percentileString = getResources().getString(R.string.percentile);
		currentPercentileAnnotation = "";
	}
	
	private Runnable animationRunnable = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};
	
	/**
	 * game, vsEveryoneResultView and fireworksOverlay are used later by onDraw while animating, so
	 * all three must be set when shouldAnimate is true. The count-up starts animationStartDelay ms
	 * from now.
	 */
	public void SetPercentile(Game game, int percentile, boolean shouldAnimate, long animationDuration, long animationStartDelay, VsEveryoneResultView vsEveryoneResultView, FireworksOverlay fireworksOverlay) {
		this.game = game;
		this.vsEveryoneResultView = vsEveryoneResultView;
		this.fireworksOverlay = fireworksOverlay;
		scorePercentile = percentile;
		
		if (shouldAnimate) {
			currentScorePercentile = 0;
			currentPercentileAnnotation = "";
			animateBeginTime = System.currentTimeMillis() + animationStartDelay;
			this.animationDuration = animationDuration;
			isAnimatingPercentile = true;
		}
		else {
			currentScorePercentile = percentile;
			currentPercentileAnnotation = TilesDictionary.getInstance().GetPercentileAnnotation(currentScorePercentile, game.LanguageID);
		}
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		
		viewWidth = getWidth();
		viewHeight = getHeight();
		
		fullRect.set(0, 0, viewWidth, viewHeight);
		// For example, a 400-pixel-wide view at the 37th percentile fills 148 pixels.
		fillRect.set(0, 0, viewWidth * currentScorePercentile / 100.0f, viewHeight);
		
		// percentile fill
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);
		canvas.drawRect(fillRect, paint);
		
		// stroke
		paint.setStrokeWidth(2.0f * dipScalar);
		paint.setColor(strokeColor);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(fullRect, paint);
		
		if (isAnimatingPercentile) {
			long now = System.currentTimeMillis();
			// The flag is cleared before the callback, so the final results are requested once and
			// no further redraw is posted.
			if (now > animateBeginTime + animationDuration) {
				// end of animation
				isAnimatingPercentile = false;
				currentScorePercentile = scorePercentile;
				currentPercentileAnnotation = TilesDictionary.getInstance().GetPercentileAnnotation(currentScorePercentile, game.LanguageID);
				vsEveryoneResultView.ShowFinalResultsAfterAnimationCompleted();
			}
			else if (now > animateBeginTime) {
				int oldPercentile = currentScorePercentile;
				// For example, a target of 80 with a 2000 ms duration gives 40 after 1000 ms.
				currentScorePercentile = (int) (scorePercentile * ((float)(now - animateBeginTime) / (float)animationDuration));
				currentPercentileAnnotation = TilesDictionary.getInstance().GetPercentileAnnotation(currentScorePercentile, game.LanguageID);
				
				// Only the first threshold crossed in a frame fires, because the checks form an
				// else-if chain, so a frame that jumps past both 25 and 50 fires once, at the
				// quarter mark.
				if (oldPercentile < 25 && currentScorePercentile >= 25) {
					fireworksOverlay.FireHalfCircle(viewWidth * 0.25f, 70 * dipScalar, false);
				}
				else if (oldPercentile < 50 && currentScorePercentile >= 50) {
					fireworksOverlay.FireHalfCircle(viewWidth * 0.50f, 70 * dipScalar, false);
				}
				else if (oldPercentile < 75 && currentScorePercentile >= 75) {
					fireworksOverlay.FireHalfCircle(viewWidth * 0.75f, 70 * dipScalar, false);
				}
				else if (oldPercentile < 100 && currentScorePercentile >= 100) {
					fireworksOverlay.FireHalfCircle(viewWidth * 0.90f, 70 * dipScalar, false);
				}
			}
		}
		
		// percentile string
		DrawPercentileTextCenteredInRect(Integer.toString(currentScorePercentile), 30, currentPercentileAnnotation, 14, percentileString, 16, fullRect, canvas);
		
		if (isAnimatingPercentile) {
			postDelayed(animationRunnable, animationTimerPeriod);
		}
	}
	
	/**
	 * Changes bounds while it works and uses helperRect to keep the original edges. The caller
	 * passes fullRect, which onDraw resets each frame, so these changes last only for the current
	 * frame. Text sizes are in dp and are scaled by dipScalar.
	 */
	private void DrawPercentileTextCenteredInRect(String percentileString, int percentileTextSize, String annotationString, int annotationTextSize, String footnoteString, int footnoteTextSize, RectF bounds, Canvas canvas) {
		// modified later on, so "cache locally"
		helperRect.set(bounds);
		
		// main part of the percentile string (big)
		textPaint.setTextSize(percentileTextSize * dipScalar);
		textPaint.getTextBounds(percentileString, 0, percentileString.length(), textSizeHelperRect);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Subtracting the glyph bounds' exactCenterY centres the digits vertically on the
		// rectangle, and the baseline is then raised 3 dp.
		canvas.drawText(percentileString, bounds.left + bounds.width() * 0.5f, bounds.centerY() - textSizeHelperRect.exactCenterY() - 3.0f * dipScalar, textPaint);
		
		// The annotation starts 2 dp to the right of the centred number, so it moves as the number
		// gets wider or narrower.
		float percentileRight = bounds.centerX() + textPaint.measureText(percentileString) * 0.5f + 2.0f * dipScalar;
		bounds.left = percentileRight;
		
		// percentile "annotation" part of the percentile string (small)
		textPaint.setTextSize(annotationTextSize * dipScalar);
		textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(annotationString, bounds.left, bounds.centerY() - 5.0f * dipScalar, textPaint);
		
		// "PERCENTILE" part text (tiny and under the big part)
		bounds.left = helperRect.left;
		bounds.right = helperRect.right;
		bounds.top = helperRect.top + textSizeHelperRect.height();
		bounds.bottom = bounds.top + 30.0f * dipScalar;
		textPaint.setTextSize(footnoteTextSize * dipScalar);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// The label is centred horizontally, and its baseline is placed 6 dp above the bottom of
		// the original rectangle.
		canvas.drawText(footnoteString, bounds.left + bounds.width() * 0.5f, helperRect.bottom - 6.0f * dipScalar, textPaint);
	}
}
