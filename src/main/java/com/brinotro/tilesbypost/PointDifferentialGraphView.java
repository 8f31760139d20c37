/*
 * Draws a line graph of each entry's AvgPointDiff across the view, with labelled horizontal
 * gridlines and a marked, labelled point for the first entry. The constructor converts paddings to
 * pixels and fixes the drawing size. Each onDraw pass recomputes minDifferential and
 * maxDifferential into fields that RatingToY reads, so the range must be set before any Y mapping.
 * XAxisPercentageToX is reversed, so the first entry lands at the right edge.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;

public class PointDifferentialGraphView extends View
{
        Context mContext;
        ArrayList<HeadToHeadEntry> Entries;
        int ScreenWidth;
        float PixelDensity;
        /**
         * Static and unscaled; multiplied by pixelDensity to give the drawing height.
         */
        private static int ScreenHeight = 150;
        private float LeftPadding = 20f;
        private float RightPadding = 50f;
        private float TopPadding = 5f;
        private float BottomPadding = 25f;
        private float RankTopPadding = 20f;
        private float RankBottomPadding = 20f;
        private float RankGridlineSpacing = 20f;
        Paint myPaint = new Paint();
        Path path = new Path();
        float width;
        float height;
        float minDifferential;
        float maxDifferential;

        public PointDifferentialGraphView(Context context, ArrayList<HeadToHeadEntry> entries, int screenWidth, float pixelDensity)
        {
            super(context);
            mContext = context;
            ScreenWidth = screenWidth;
            PixelDensity = pixelDensity;
            Entries = entries;

            // Paddings are given in density-independent units and scaled to pixels once here.
            LeftPadding *= pixelDensity;
            RightPadding *= pixelDensity;
            TopPadding *= pixelDensity;
            BottomPadding *= pixelDensity;
            RankTopPadding *= pixelDensity;
            RankBottomPadding *= pixelDensity;
            RankGridlineSpacing *= pixelDensity;

            // Width is taken as already in pixels and is not scaled.
            width = (float)screenWidth;
            height = (float)ScreenHeight * pixelDensity;
        }

        protected void onDraw(Canvas canvas)
        {
            if(Entries == null || Entries.size() == 0)
                return;

            // Starting at the opposite extremes lets the first entry set both bounds.
            minDifferential = (float)Integer.MAX_VALUE;
            maxDifferential = (float)Integer.MIN_VALUE;
            for(HeadToHeadEntry e : Entries)
            {
                if(e.AvgPointDiff < minDifferential)
                    minDifferential = e.AvgPointDiff;
                if(e.AvgPointDiff > maxDifferential)
                    maxDifferential = e.AvgPointDiff;
            }
            // With density 2, a range of 5..10 widens by 40 each way to -35..50, which keeps the
            // range nonzero even when all entries are equal, as long as density is positive.
            minDifferential -= RankBottomPadding;
            maxDifferential += RankTopPadding;

            myPaint.setStrokeWidth(1.5f);
            myPaint.setColor(0x99009E00);


            // Gridlines start at the widened minimum, so with -35..50 and spacing 40 they fall at
            // -35, 5 and 45.
            for(float rating = minDifferential; rating <= maxDifferential; rating += RankGridlineSpacing)
            {
                float lineStartX = XAxisPercentageToX(0f);
                float lineEndX = XAxisPercentageToX(1.0f);
                float lineStartY = RatingToY(rating);
                float lineEndY = RatingToY(rating);

                myPaint.setStrokeWidth(2f);
                myPaint.setColor(0x99009E00);
                canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, myPaint);

                myPaint.setTextSize(12f * PixelDensity);
                canvas.drawText(String.format("%.0f", rating), lineStartX, lineStartY + 12f * PixelDensity, myPaint);
            }

            float yValue;
            float xValue;

            float count = (float) Entries.size();
            // The path starts at the last entry, at fraction 1.0, which is the left edge.
            HeadToHeadEntry lastEntry = Entries.get(Entries.size() - 1);
            path.reset();
            xValue = XAxisPercentageToX(1.0f);
            yValue = RatingToY(lastEntry.AvgPointDiff);
            path.moveTo(xValue, yValue);
            // The path runs from the last entry back to the first, placing entry i at fraction
            // i/(count-1) of the width; a lone entry sits at 0.
            for(int i = Entries.size() - 1; i >= 0; i--) {
                HeadToHeadEntry entry = Entries.get(i);

                xValue = XAxisPercentageToX(count > 1f ? (float)i/(count - 1f) : 0f);
                yValue = RatingToY(entry.AvgPointDiff);
                path.lineTo(xValue, yValue);
            }

            myPaint.setStrokeWidth(2f * PixelDensity);
            myPaint.setStyle(Paint.Style.STROKE);
            myPaint.setStrokeJoin(Paint.Join.MITER);
            myPaint.setStrokeMiter(0f);
            myPaint.setColor(0xFF009E00);
            canvas.drawPath(path, myPaint);

            HeadToHeadEntry first = Entries.get(0);
            myPaint.setStyle(Paint.Style.FILL);
            xValue = XAxisPercentageToX(0f);
            yValue = RatingToY(first.AvgPointDiff);
            canvas.drawCircle(xValue, yValue,
                    4f * PixelDensity, myPaint);

            myPaint.setColor(Color.WHITE);
            myPaint.setTextSize(20f * PixelDensity);
            // A negative value already prints its minus sign, so only non-negative values get "+";
            // the int cast truncates toward zero, so 0.4 shows "+0" and -0.4 shows "0".
            if (first.AvgPointDiff < 0f)
            {
                canvas.drawText(String.format("%d", (int)first.AvgPointDiff), XAxisPercentageToX(0f) - 20f * PixelDensity, RatingToY(first.AvgPointDiff) - 10f * PixelDensity, myPaint);
            }
            else
            {
                canvas.drawText(String.format("+%d", (int)first.AvgPointDiff), XAxisPercentageToX(0f) - 20f * PixelDensity, RatingToY(first.AvgPointDiff) - 10f * PixelDensity, myPaint);
            }
            // Requesting another draw from inside onDraw makes the view redraw over and over.
            this.invalidate();
        }

        /**
         * Fraction 0 maps to the right edge and 1 to the left; with width 1080, left padding 40
         * and right padding 100, 0 gives 980 and 1 gives 40.
         */
        private float XAxisPercentageToX(float perc)
        {
            return (width - LeftPadding - RightPadding) * (1f - perc) + LeftPadding;
        }

        /**
         * Uses the range set in onDraw: minDifferential maps to height minus BottomPadding and
         * maxDifferential to TopPadding, with larger values drawn higher.
         */
        private float RatingToY(float rating)
        {
            float percWithinRatingRange = (rating - minDifferential)/(maxDifferential - minDifferential);
            return height - ((height - TopPadding - BottomPadding) * percWithinRatingRange + BottomPadding);
        }
    }
