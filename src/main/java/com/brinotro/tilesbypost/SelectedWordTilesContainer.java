package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import java.util.ArrayList;

/**
 * The tiles of the word being dragged out on the board. BoardView keeps one per word, draws its
 * letters in the word pill and, once the word is committed, flashes its tiles with the outcome
 * before it goes back to BoardView's pool.
 */
public class SelectedWordTilesContainer
{
	public StringBuilder lettersString = new StringBuilder();
	public int Score;
	public ArrayList<Integer> gridIndicies = new ArrayList<Integer>();
	public boolean isReadyToRecycle;
	
	private ArrayList<TileView> tileViews = new ArrayList<TileView>();
	private int tilePoints;
	private int multiplier;
	
	private TextPaint textPaint;
	private Rect textSizeHelperRect = new Rect();
	
	private boolean isAnimatingOutcome;
	private long animateOutcomeBeginTime;
	
	public void Initialize(Context context)
	{
		if (textPaint == null)
			textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		
		lettersString.setLength(0);
		gridIndicies.clear();
		tileViews.clear();
		
		Score = 0;
		tilePoints = 0;
		multiplier = 1;
		
		isAnimatingOutcome = false;
		isReadyToRecycle = false;
	}
	
	/**
	 * Scores as Game.FindAllWords does: tile points, a double-letter tile counting twice, times 2
	 * for each double-word tile, plus the bonus for the word's length.
	 */
	public void AddTileView(TileView tileView)
	{
		tileViews.add(tileView);
		
		// TileView shows a two-character letter as "Qu"; the dictionary holds upper case.
		lettersString.append(tileView.letterString.toUpperCase());
		gridIndicies.add(tileView.gridIndex);
		
		int points = tileView.points;
		if (tileView.tileScoreModifier == Tile.TileScoreModifier.DoubleLetter)
			points *= 2;
		else if (tileView.tileScoreModifier == Tile.TileScoreModifier.DoubleWord)
			multiplier *= 2;
		tilePoints += points;
		
		Score = multiplier * tilePoints + Game.GetAdditionalScoreForWordLength(tileViews.size());
	}
	
	public void AnimateAccepted()
	{
		for (TileView tileView : tileViews)
			tileView.FlashAccepted();
		
		StartOutcomeAnimation();
	}
	
	public void AnimateNotAccepted()
	{
		for (TileView tileView : tileViews)
			tileView.FlashNotAccepted();
		
		StartOutcomeAnimation();
	}
	
	public void AnimateAlreadyPlayed()
	{
		for (TileView tileView : tileViews)
			tileView.FlashAlreadyPlayed();
		
		StartOutcomeAnimation();
	}
	
	private void StartOutcomeAnimation()
	{
		animateOutcomeBeginTime = System.currentTimeMillis();
		isAnimatingOutcome = true;
	}
	
	/**
	 * Draws the word centred in the pill between top and bottom, no wider than the pill. After a
	 * commit the word holds as long as the pill's flash and then fades with it; when that is over
	 * the container is ready to recycle. Returns true while animating.
	 */
	public boolean Draw(Canvas canvas, Paint paint, float viewWidth, float top, float bottom, float width)
	{
		if (isReadyToRecycle) return false;
		
		int alpha = 255;
		
		if (isAnimatingOutcome)
		{
			long timeDiff = System.currentTimeMillis() - animateOutcomeBeginTime;
			
			if (timeDiff > SelectedWordBackgroundView.ShowDuration + SelectedWordBackgroundView.FadeDuration)
			{
				isAnimatingOutcome = false;
				isReadyToRecycle = true;
				return false;
			}
			else if (timeDiff > SelectedWordBackgroundView.ShowDuration)
			{
				alpha = (int)(255 * (1 - (float)(timeDiff - SelectedWordBackgroundView.ShowDuration) / SelectedWordBackgroundView.FadeDuration));
			}
		}
		
		String text = lettersString.toString();
		float height = bottom - top;
		
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(height * 0.6f);
		
		float textWidth = textPaint.measureText(text);
		if (textWidth > width * 0.9f)
			textPaint.setTextSize(height * 0.6f * width * 0.9f / textWidth);
		
		textPaint.setAlpha(alpha);
		textPaint.getTextBounds(text, 0, text.length(), textSizeHelperRect);
		
		canvas.drawText(text, viewWidth * 0.5f, top + height * 0.5f - textSizeHelperRect.exactCenterY(), textPaint);
		
		return isAnimatingOutcome;
	}
}
