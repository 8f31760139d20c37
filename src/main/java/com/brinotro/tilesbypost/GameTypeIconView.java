/*
 * Draws a trophy icon, one image for ranked games and another for the rest. The icon sits centred
 * on the board, can glide to a new position and size, and can fade in or out. Each image is
 * decoded once and kept in static fields shared by every instance. SetPositionAndSize and the fade
 * methods record targets and start times, then invalidate the board view. OnDraw, called on each
 * redraw, advances those animations by the clock and returns true while a move is still running.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class GameTypeIconView {

    private Bitmap iconBitmap;
    private RectF rect=new RectF();
    private BoardView boardView;

    /**
     * curOffsetX is measured from the board's horizontal centre, curCenterY is absolute, and
     * curWidth is used for both sides, so the icon is drawn square.
     */
    private float curCenterY;
    private float curOffsetX;
    private float curWidth;

    private long animationDuration;
    private long animateBeginTime;

    private float animateStartWidth;
    private float animateStartCenterY;
    private float animateStartOffsetX;

    private float desiredWidth;
    private float desiredCenterY;
    private float desiredOffsetX;

    private boolean isAnimating= false;

    private Rect srcRect;

    /**
     * Decoded on the first construction of each kind and reused afterwards, so the Context is
     * needed only the first time.
     */
    private static Bitmap vsEveryoneTrophyBitmap;
    private static Rect vsEveryoneTrophyBitmapSrcRect;
    private static Bitmap rankedTrophyBitmap;
    private static Rect rankedTrophyBitmapSrcRect;

    boolean isAnimatingFadeIn;
    long animateFadeBeginTime;
    float currentFadePercent = 1.0f;
    long animateFadeDuration = 400;
    boolean isAnimatingFadeout;

    public GameTypeIconView(boolean IsRanked, BoardView boardView, Context context) {
        this.boardView=boardView;
        if(IsRanked){
            if(rankedTrophyBitmap==null) {
                rankedTrophyBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rankedtrophylarge);
                rankedTrophyBitmapSrcRect = new Rect(0,0, rankedTrophyBitmap.getWidth(),rankedTrophyBitmap.getHeight());
            }
            iconBitmap= rankedTrophyBitmap;
            srcRect= rankedTrophyBitmapSrcRect;
        }
        else{
            if(vsEveryoneTrophyBitmap==null) {
                vsEveryoneTrophyBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.vsalliconlarge);
                vsEveryoneTrophyBitmapSrcRect = new Rect(0,0, vsEveryoneTrophyBitmap.getWidth(),vsEveryoneTrophyBitmap.getHeight());
            }
            iconBitmap= vsEveryoneTrophyBitmap;
            srcRect= vsEveryoneTrophyBitmapSrcRect;
        }
    }

    /**
     * An animated change starts from the current drawn values, so a move started mid-move
     * continues from the last drawn frame. For example, a width change from 40 to 80 over 400 ms
     * is 50 wide after 100 ms.
     */
    public void SetPositionAndSize(float desiredOffsetX, float desiredCenterY, float desiredWidth, boolean animateChange, long animationDuration){
        if(animateChange){
            animateStartWidth=curWidth;
            animateStartCenterY=curCenterY;
            animateStartOffsetX=curOffsetX;
            this.desiredOffsetX=desiredOffsetX;
            this.desiredCenterY=desiredCenterY;
            this.desiredWidth=desiredWidth;
            this.animationDuration=animationDuration;
            animateBeginTime=System.currentTimeMillis();
            isAnimating=true;
        }
        else{
            curOffsetX=desiredOffsetX;
            curCenterY=desiredCenterY;
            curWidth= desiredWidth;
        }
        // Invalidating asks the board to redraw, which is what calls OnDraw and moves the
        // animation forward.
        boardView.invalidate();
    }

    public void AnimateFadeOut(){
        animateFadeBeginTime = System.currentTimeMillis();
        isAnimatingFadeout = true;
        isAnimatingFadeIn = false;
        boardView.invalidate();
    }

    public void AnimateFadeIn(){
        animateFadeBeginTime = System.currentTimeMillis();
        isAnimatingFadeIn = true;
        isAnimatingFadeout = false;
        boardView.invalidate();
    }

    /**
     * The fade-out and fade-in methods each clear the other's flag, so at most one of the two
     * blocks below changes the percent in a frame.
     */
    public boolean OnDraw(Canvas canvas,Paint paint, float boardWidth) {
        long currentTime;
        if (isAnimatingFadeout) {
            currentTime = System.currentTimeMillis();
            if (currentTime > animateFadeBeginTime + animateFadeDuration) {
                isAnimatingFadeout = false;
                currentFadePercent = 0.0f;
            } else if (currentTime > animateFadeBeginTime) {
                currentFadePercent = 1.0f - (float) (currentTime - animateFadeBeginTime) / (float) animateFadeDuration;
            }
        }
        if (isAnimatingFadeIn) {
            currentTime = System.currentTimeMillis();
            if (currentTime > animateFadeBeginTime + animateFadeDuration) {
                isAnimatingFadeIn = false;
                currentFadePercent = 1.0f;
            } else if (currentTime > animateFadeBeginTime) {
                currentFadePercent = (float) (currentTime - animateFadeBeginTime) / (float) animateFadeDuration;
            }
        }

        if(isAnimating) {
            currentTime = System.currentTimeMillis();
            // Once time runs out, the values snap exactly to the target, leaving no rounding
            // residue from the interpolation.
            if (currentTime > animateBeginTime + animationDuration) {
                isAnimating = false;
                curWidth=desiredWidth;
                curOffsetX=desiredOffsetX;
                curCenterY=desiredCenterY;
            } else if (currentTime > animateBeginTime) {
                // Progress is linear in time; there is no easing curve here.
                float animateProgress = (float) (currentTime - animateBeginTime) / (float) animationDuration;
                curWidth=animateStartWidth+(desiredWidth-animateStartWidth)*animateProgress;
                curOffsetX=animateStartOffsetX+(desiredOffsetX-animateStartOffsetX)*animateProgress;
                curCenterY=animateStartCenterY+(desiredCenterY-animateStartCenterY)*animateProgress;
            }
        }

        // The rect is a square of side curWidth centred at (boardWidth/2 + curOffsetX,
        // curCenterY). For example, with boardWidth 300, width 60 and offset 20, it spans x 140 to
        // 200.
        rect.set(boardWidth*0.5f-curWidth*0.5f+curOffsetX, curCenterY-curWidth*0.5f, boardWidth*0.5f+curWidth*0.5f+curOffsetX, curCenterY+curWidth*0.5f);

        // This sets the alpha on the caller's paint, so later draws with the same paint inherit
        // it.
        paint.setAlpha((int)(255.0f*currentFadePercent));
        canvas.drawBitmap(iconBitmap, srcRect, rect, paint);
        return isAnimating;
    }
}
