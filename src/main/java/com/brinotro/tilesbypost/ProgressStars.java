/*
 * Draws a row of stars filled from the left to a given fraction: orange below one half or when
 * forced, green otherwise. It draws the full back bitmap, then over it the part of the front
 * bitmap up to the fill fraction, both scaled to the target rectangle. The four bitmaps are
 * static, so the first instance decodes them and every later one shares them. onDraw sizes the
 * stars to the view's width, while DrawToCanvas draws them into any rectangle on another canvas.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressStars extends View
{
    /**
     * Static and decoded once, so they last for the whole process rather than for one view.
     */
    static public Bitmap GreenStarsBack;
    static public Bitmap GreenStarsFront;

    static public Bitmap OrangeStarsBack;
    static public Bitmap OrangeStarsFront;

    public static float HeightToWidthRatio = 0.17842324f;

    Paint paint;

    /**
     * A fraction from 0 to 1; the view starts full until SetPercent is called.
     */
    private float currentFillPercent = 1.0f;
    private boolean isForcedOrange = false;

    Rect maskRectSrc;
    RectF maskRectDst;
    Rect starsRectSrc;
    RectF starsRectDest;

    public ProgressStars(Context context)
    {
        super(context);
        Initialize(context);
    }

    public ProgressStars(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Initialize(context);
    }

    private void Initialize(Context context)
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (GreenStarsBack == null)
        {
            GreenStarsBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.progress_green_back);
        }
        if (GreenStarsFront == null)
        {
            GreenStarsFront = BitmapFactory.decodeResource(context.getResources(), R.drawable.progress_green_front);
        }
        if (OrangeStarsBack == null)
        {
            OrangeStarsBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.progress_orange_back);
        }
        if (OrangeStarsFront == null)
        {
            OrangeStarsFront = BitmapFactory.decodeResource(context.getResources(), R.drawable.progress_orange_front);
        }

        maskRectSrc = new Rect(0, 0, 1, 1);
        maskRectDst = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
        // The source rectangle covers the whole green back bitmap, and the same source size is
        // used for every bitmap drawn.
        starsRectSrc = new Rect(0, 0, GreenStarsBack.getWidth(), GreenStarsBack.getHeight());
        starsRectDest = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    }

    public void SetPercent(float percent)
    {
        currentFillPercent = percent;
        // invalidate schedules onDraw with the new fraction.
        invalidate();
    }

    public void MakeFillOrange()
    {
        // Only onDraw reads this flag and nothing redraws here, so it takes effect on the next
        // draw; DrawToCanvas ignores it.
        isForcedOrange = true;
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        canvas.drawColor(Color.TRANSPARENT);

        float width = (float)getWidth();
        // Keeps the bitmap's aspect ratio: a 400×80 bitmap in a view 200 pixels wide is drawn 40
        // pixels high.
        float stretchedHeight = (float)GreenStarsBack.getHeight() * width / (float)GreenStarsBack.getWidth();
        starsRectDest.set(0.0f, 0.0f, width, stretchedHeight);

        // Source and destination are cut at the same fraction, so the front image is not squeezed:
        // at 0.6 that is 240 source pixels drawn into 120 view pixels.
        maskRectSrc.set(0, 0, (int)((float)starsRectSrc.width() * currentFillPercent), starsRectSrc.height());
        maskRectDst.set(0, 0, starsRectDest.width() * currentFillPercent, starsRectDest.height());

        if (isForcedOrange || currentFillPercent < 0.50f)
        {
            canvas.drawBitmap(OrangeStarsBack, starsRectSrc, starsRectDest, paint);
            canvas.drawBitmap(OrangeStarsFront, maskRectSrc, maskRectDst, paint);
        }
        else
        {
            canvas.drawBitmap(GreenStarsBack, starsRectSrc, starsRectDest, paint);
            canvas.drawBitmap(GreenStarsFront, maskRectSrc, maskRectDst, paint);
        }
    }


    public void DrawToCanvas(float percent, RectF rect, Canvas canvas)
    {
        // The height comes from HeightToWidthRatio times the rectangle's width, not from the
        // bitmap, and the rectangle's own bottom is not used.
        starsRectDest.set(rect.left, rect.top, rect.right, rect.top + rect.width() * HeightToWidthRatio);

        maskRectSrc.set(0, 0, (int)((float)starsRectSrc.width() * percent), starsRectSrc.height());
        // These rectangle fields are shared with onDraw, which sets them again before every use,
        // so drawing here does not disturb it.
        maskRectDst.set(starsRectDest.left, starsRectDest.top, starsRectDest.left + rect.width() * percent, starsRectDest.bottom);

        if (percent < 0.50f)
        {
            canvas.drawBitmap(OrangeStarsBack, starsRectSrc, starsRectDest, paint);
            canvas.drawBitmap(OrangeStarsFront, maskRectSrc, maskRectDst, paint);
        }
        else
        {
            canvas.drawBitmap(GreenStarsBack, starsRectSrc, starsRectDest, paint);
            canvas.drawBitmap(GreenStarsFront, maskRectSrc, maskRectDst, paint);
        }
    }
}
