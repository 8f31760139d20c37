package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;

/**
 * One pooled star sprite. Fire() arms it, Draw() places it each frame, and isReadyToRecycle is set
 * once its duration has passed.
 */
public class Firework {
    // Used for tweening firework positions.
    public static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

    // Set once the animation has finished and the firework can be reused.
    public boolean isReadyToRecycle = false;
    // Whether this firework is green.
    public boolean isGreen;

    // Fireworks fade out for the last 150 MS.
    private static long fadeDuration = 150;

    // Amount to scale up the bitmap by over the course of the animation.
    private float endScale = 0.7f;

    // The matrix is used to scale/rotate/translate the firework during the animation.
    private Matrix matrix;

    // The firework bitmap and metrics.
    private static Bitmap fireworkStarGreen;
    private static Bitmap fireworkStarOrange;
    private static int fireworkHalfWidth;
    private static int fireworkHalfHeight;

    // The start/end pos.
    private float startX;
    private float startY;
    private float endX;
    private float endY;

    // How long this firework lasts.
    private long duration;
    // The time this firework was started at.
    private long startTime;
    // The rotation this firework uses over its lifetime.
    private float rotation;

    public Firework(Context context) {
        // The bitmaps and half-sizes are static, so they are decoded only once for all instances.
        // The half-sizes come from the green image and are also used to center the orange one.
        if (fireworkStarGreen == null) {
            // The statics have not been set up yet.
            // So load the image so we know where the center is.
            fireworkStarGreen = BitmapFactory.decodeResource(context.getResources(), R.drawable.stargreen);
            fireworkHalfWidth = (int) (fireworkStarGreen.getWidth() * .5f);
            fireworkHalfHeight = (int) (fireworkStarGreen.getHeight() * .5f);
        }

        if (fireworkStarOrange == null) {
            fireworkStarOrange = BitmapFactory.decodeResource(context.getResources(), R.drawable.staryellow);
        }

        matrix = new Matrix();
    }

    // Start the firework animating.
    public void Fire(float startX, float startY, float endX, float endY, long duration, float rotation) {
        isReadyToRecycle = false;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.duration = duration;
        this.rotation = rotation;
        this.startTime = System.currentTimeMillis();
    }

    // Draw this firework.
    public void Draw(Canvas canvas, Paint paint, long canvasTime) {
        matrix.reset();

        // Past the end, nothing is drawn and the firework is flagged for the pool. Before
        // startTime, nothing is drawn either.
        if (canvasTime > this.startTime + this.duration) {
            // We've finished animating.
            isReadyToRecycle = true;
            return;
        }

        if (canvasTime > this.startTime) {
            // Apply transformations.
            matrix.preTranslate(-fireworkHalfWidth, -fireworkHalfHeight);
            // The pre-operations are applied before the final translation.
            float time = ((float) (canvasTime - startTime)) / this.duration;
            // Rotation and scale pivot on the bitmap center, and the earlier -half translate moves
            // that center to the origin. The final postTranslate therefore puts the center exactly
            // on curX/curY.
            matrix.preScale(endScale * time, endScale * time, fireworkHalfWidth, fireworkHalfHeight);
            matrix.preRotate(rotation * time, fireworkHalfWidth, fireworkHalfHeight);

            // Get the X/Y value based on a curve.
            float interpolatedValue = decelerateInterpolator.getInterpolation(time);
            float curX = startX + (endX - startX) * interpolatedValue;
            float curY = startY + (endY - startY) * interpolatedValue;

            // This needs to be set after the others.
            matrix.postTranslate(curX, curY);

            // Calculate the alpha if we need to fade out.
            int alpha = 255;
            // Example with a 600 ms duration: the fade starts at 450 ms. At 525 ms, alphaTime = 1
            // - 75/150 = 0.5, which gives alpha 127.
            if (canvasTime > startTime + this.duration - fadeDuration) {
                // Over the last fadeDuration milliseconds, fade out.
                float alphaTime = 1f - ((float) (canvasTime - startTime - (this.duration - fadeDuration))) / fadeDuration;
                alpha = (int) (alphaTime * 255);
            }

            // The Paint is shared by all fireworks, so alpha is set on every draw; otherwise one
            // firework's fade would carry over to the next.
            paint.setAlpha(alpha);
            // Now draw.
            canvas.drawBitmap(this.isGreen ? fireworkStarGreen : fireworkStarOrange, matrix, paint);
        }
    }
}
