package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;
import java.util.Stack;

/**
 * Overlay that draws fireworks. While any are live, it redraws itself about every 10 ms.
 */
public class FireworksOverlay extends View {
    /**
     * The same Runnable is posted for every frame.
     */
    private Runnable animationRunnable = new Runnable() {
        public void run() {
            invalidate();
        }
    };

    // Display density used to scale distances.
    float dipScalar;
    Paint paint;

    // Collections of fireworks for use/reuse.
    ArrayList<Firework> fireworks = new ArrayList<Firework>();
    /**
     * Fireworks move from fireworks back to fireworksPool in onDraw once they finish. The pool
     * starts with 60.
     */
    Stack<Firework> fireworksPool = new Stack<Firework>();

    // Min and max values for duration and distance.
    float minDuration = 600;
    float maxDuration = 900;
    float minDistance = 20;
    float maxDistance = 80;

    Random random = new Random();

    public FireworksOverlay(Context context) {
        super(context);
        Initialize(context);
    }

    public FireworksOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize(context);
    }

    private void Initialize(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Density scales only the distances; durations stay in milliseconds.
        dipScalar = context.getResources().getDisplayMetrics().density;

        // Apply dip scalar to all the variables.
        minDistance *= dipScalar;
        maxDistance *= dipScalar;

        // Prepopulate the pool.
        for (int i = 0; i < 60; i++) {
            fireworksPool.add(new Firework(context));
        }
    }

    /**
     * When the pool is empty a new Firework is made, and it joins the pool when it finishes, so
     * the pool can grow past 60.
     */
    private Firework GetNextFirework(boolean isGreen) {
        if (this.fireworksPool.size() > 0) {
            Firework firework = this.fireworksPool.pop();
            firework.isGreen = isGreen;
            return firework;
        }

        // We probably don't want to ever use this path.
        Firework firework = new Firework(getContext());
        firework.isGreen = isGreen;
        return firework;
    }

    /**
     * amount is clamped to 0..10. isFull picks between two angle ranges.
     */
    public void Fire(float x, float y, int amount, boolean isFull) {
        if (amount < 0) {
            // For safety.
            amount = 0;
        }
        if (amount > 10) {
            // For safety.
            amount = 10;
        }

        // Create a bunch of random fireworks.
        for (int i = 0; i < amount; i++) {
            // Alternate green and orange.
            boolean isGreen = (i % 2 == 1);
            Firework firework = GetNextFirework(isGreen);

            // Randomize distance.
            float distance = minDistance + random.nextFloat() * (maxDistance - minDistance);
            // Randomize duration.
            long duration = (long) (minDuration + random.nextFloat() * (maxDuration - minDuration));
            // Random angle and new X/Y.
            double angle = random.nextFloat() * 2;
            if (!isFull) {
                angle -= 1.57f;
            }
            // -sin and -cos make angle 0 point straight up. For example, angle 0 gives newX = x
            // and newY = y - distance.
            float newX = x + (float) (-Math.sin(angle) * distance);
            float newY = y + (float) (-Math.cos(angle) * distance);

            // Even indices are orange and spin -30 degrees; odd ones are green and spin +30.
            firework.Fire(x, y, newX, newY, duration, (i % 2 == 0) ? -30 : 30);

            this.fireworks.add(firework);
        }

        invalidate();
    }

    public void FireHalfCircle(float x, float y, boolean reverse) {
        // Create 10 fireworks in a arc with a radius from 150 to 200.
        float outerRadius = 200 * this.dipScalar;
        float innerRadius = 150 * this.dipScalar;
        int count = 10;

        for (int i = 0; i < count; i++) {
            boolean isGreen = (i % 2 == 1);
            Firework firework = GetNextFirework(isGreen);

            // Randomize duration.
            long duration = (long) (1200 + 500 * random.nextFloat());

            // Spread the fireworks evenly across a half circle.
            double angle = (((double) i) / (count - 1) * Math.PI - Math.PI / 2);
            if (reverse) {
                angle += Math.PI;
            }
            // Radius.
            float radius = innerRadius + (outerRadius - innerRadius) * random.nextFloat();

            float newX = x + (float) (-Math.sin(angle) * radius);
            // This uses +cos, unlike Fire(), so angle 0 points down here.
            float newY = y + (float) (Math.cos(angle) * radius);
            firework.Fire(x, y, newX, newY, duration, (i % 2 == 0) ? -30 : 30);

            // Add it.
            this.fireworks.add(firework);
        }

        invalidate();
    }

    public void FireHorizontalHalfCircle(float x, float y, boolean reverse) {
        // Create 10 fireworks in a arc with a radius from 150 to 200.
        float outerRadius = 200 * this.dipScalar;
        float innerRadius = 150 * this.dipScalar;
        int count = 10;

        for (int i = 0; i < count; i++) {
            boolean isGreen = (i % 2 == 1);
            Firework firework = GetNextFirework(isGreen);

            // Randomize duration.
            long duration = (long) (1200 + 500 * random.nextFloat());

            // Spread the fireworks evenly across a half circle.
            double angle = (double) i / (count - 1) * Math.PI;
            if (reverse) {
                angle += Math.PI;
            }
            // Radius.
            float radius = innerRadius + (outerRadius - innerRadius) * random.nextFloat();

            float newX = x + (float) (-Math.sin(angle) * radius);
            float newY = y + (float) (Math.cos(angle) * radius);
            firework.Fire(x, y, newX, newY, duration, (i % 2 == 0) ? -30 : 30);

            // Add it.
            this.fireworks.add(firework);
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clears to fully transparent so the views beneath the overlay show through.
        canvas.drawColor(0);

        // This is sampled before drawing. A frame in which the last firework finishes still
        // schedules one more redraw, which then finds the list empty and stops.
        boolean animating = (fireworks.size() > 0);

        // One timestamp per frame keeps every firework on the same clock.
        long canvasTime = System.currentTimeMillis();

        for (Firework firework : fireworks) {
            firework.Draw(canvas, paint, canvasTime);
        }

        // Now, remove the Fireworks that have finished.
        for (int i = 0; i < fireworks.size(); i++) {
            Firework firework = fireworks.get(i);
            if (firework.isReadyToRecycle) {
                // Remove from one and add to the other.
                fireworks.remove(i);
                fireworksPool.push(firework);
                i--;
            }
        }

        if (animating) {
            // If we're still animating when we're done drawing, then invalidate again.
            postDelayed(animationRunnable, 10);
        }
    }
}
