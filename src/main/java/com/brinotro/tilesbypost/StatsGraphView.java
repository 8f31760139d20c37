/*
 * Draws a rating-over-time line graph for a list of StatsEntry items. Each onDraw first scans the
 * entries for rating and date ranges kept in fields, and DateToX and RatingToY map values into the
 * padded area using those ranges, so both are valid only after the scan. It then draws labelled
 * horizontal gridlines, a path through the entries in list order, and a dot with the rating for
 * the first entry.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;

public class StatsGraphView extends View
{
	ArrayList<StatsEntry> Entries;
	Context mContext;
	/**
	 * Graph height in density-independent units; the constructor multiplies it by pixelDensity.
	 */
	private static int ScreenHeight = 170;
	int ScreenWidth;
	float PixelDensity;
	private float LeftPadding = 20;
	private float RightPadding = 50;
	private float TopPadding = 15;
	private float BottomPadding = 30;
	private float RankGridlineCount = 5;
	
	public StatsGraphView(Context context, ArrayList<StatsEntry> entries, int screenWidth, float pixelDensity)
	{
		super(context);
		mContext = context;
		ScreenWidth = screenWidth;
		PixelDensity = pixelDensity;
		Entries = entries;
		// Paddings are converted to pixels once here, so the mapping methods work purely in
		// pixels.
		LeftPadding *= pixelDensity;
		RightPadding *= pixelDensity;
		TopPadding *= pixelDensity;
		BottomPadding *= pixelDensity;
		width = ScreenWidth;
		height = ScreenHeight * pixelDensity;
	}

	int minRating;
	int maxRating;
	Date minDate;
	Date maxDate;
	Paint myPaint = new Paint();
	
	protected void onDraw(Canvas canvas)
	{
		if(Entries == null || Entries.size() == 0)
		{
			return;
		}

		minRating = Integer.MAX_VALUE;
		maxRating = Integer.MIN_VALUE;
		minDate = new Date();
		maxDate = new Date(0);
		for(StatsEntry entry : Entries)
		{
			if(entry.Rating < minRating)
			{
				minRating = entry.Rating;
			}
			if(entry.Rating > maxRating)
			{
				maxRating = entry.Rating;
			}
			
			if(entry.Date.compareTo(minDate) < 0)
			{
				minDate = entry.Date;
			}
			if(entry.Date.compareTo(maxDate) > 0)
			{
				maxDate = entry.Date;
			}
		}
		
		// A single timestamp would make the date span zero and DateToX divide by zero; the span is
		// rebuilt from epoch, so the point lands near the right edge.
		if(maxDate.getTime() == minDate.getTime())
		{
			maxDate = new Date(minDate.getTime() + 50065408L);
			minDate = new Date(0);
		}

		// Equal ratings are spread by 50 each way, e.g. all 1500 gives 1450 to 1550. This keeps
		// RatingToY's divisor nonzero and centres the line.
		if(minRating == maxRating)
		{
			minRating -= 50;
			maxRating += 50;
		}
		
		// Splits the range into five steps, e.g. 1450 to 1550 gives 20 per step and lines at 1450,
		// 1470 and so on, up to six lines.
		float rankGridlineSpace = (maxRating - minRating) / RankGridlineCount;
		
		for(float rankGridlineNumber = minRating; rankGridlineNumber <= maxRating; rankGridlineNumber += rankGridlineSpace)
		{
			float x1 = DateToX(minDate);
			float x2 = DateToX(maxDate);
			float y1 = RatingToY(rankGridlineNumber);
			float y2 = RatingToY(rankGridlineNumber);
			
			myPaint.setStrokeWidth(1 * PixelDensity);
			myPaint.setColor(getResources().getColor(R.color.backgroundGreen));
			
			canvas.drawLine(x1, y1, x2, y2, myPaint);
			
			myPaint.setTextSize(12 * PixelDensity);
			// Each label sits at the left end of its gridline, 12 dp below it.
			canvas.drawText(String.format("%.0f", rankGridlineNumber), x1, y1 + 12 * PixelDensity, myPaint);
		}
		
		StatsEntry lastEntry = Entries.get(0);
		path.reset();
		path.moveTo(DateToX(lastEntry.Date), RatingToY(lastEntry.Rating));
		for(int i = 1; i < Entries.size(); i++)
		{
			StatsEntry entry = Entries.get(i);
			path.lineTo(DateToX(entry.Date), RatingToY(entry.Rating));
		}
		
		myPaint.setStrokeWidth(4 * PixelDensity);
		myPaint.setStyle(Paint.Style.STROKE);
		myPaint.setStrokeJoin(Paint.Join.MITER);
		myPaint.setStrokeMiter(0);
		myPaint.setColor(getResources().getColor(R.color.accent));
		
		canvas.drawPath(path, myPaint);
		
		myPaint.setStyle(Paint.Style.FILL);
		// The first entry in the list gets the filled dot and rating label.
		StatsEntry currentEntry = Entries.get(0);
		canvas.drawCircle(DateToX(currentEntry.Date), RatingToY(currentEntry.Rating), 7 * PixelDensity, myPaint);
		
		myPaint.setColor(Color.WHITE);
		myPaint.setTextSize(18 * PixelDensity);
		canvas.drawText(currentEntry.RatingString, DateToX(currentEntry.Date) - 20 * PixelDensity, RatingToY(currentEntry.Rating) - 10 * PixelDensity, myPaint);
		
		// Invalidating at the end of onDraw requests another draw, so the view keeps redrawing
		// while shown.
		this.invalidate();
	}

	Path path = new Path();
	float width;
	float height;
		
	/**
	 * Linear map from minDate to LeftPadding and maxDate to width minus RightPadding; e.g. width
	 * 1000 with paddings 20 and 50 puts the midpoint date at 0.5 × 930 + 20 = 485.
	 */
	private float DateToX(Date date)
	{
		double percent = (date.getTime() - minDate.getTime()) / (double)(maxDate.getTime() - minDate.getTime());
		float pixelsPerTime = (width - LeftPadding - RightPadding);
		return (float)(percent * pixelsPerTime + LeftPadding);
	}

	/**
	 * Flips the result because canvas y grows downward: minRating maps to height minus
	 * BottomPadding and maxRating to TopPadding.
	 */
	private float RatingToY(float rating)
	{
		float percent = (rating - minRating) / (float)(maxRating - minRating);
		float pixelsPerRating = (height - TopPadding - BottomPadding);
		float result = percent * pixelsPerRating + BottomPadding;
		result = height - result;
		return result;
	}
}
