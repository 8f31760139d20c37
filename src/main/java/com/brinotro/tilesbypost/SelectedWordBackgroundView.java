/*
 * Draws a pill-shaped panel centred across the top of a board canvas and animates it: fading in
 * and out, sliding its top offset, a coloured flash after a word is judged, two lines of
 * start-button text, a Ready/Go sequence and a Time Is Up banner. Callers start an effect through
 * the Animate*, ShowTimeIsUp and SetStartButtonText methods. Each records a begin time from
 * System.currentTimeMillis and sets a flag, and most then invalidate boardView. The board calls
 * Draw every frame; it advances each running effect from the clock and returns true while any
 * still needs frames. boardView must be set before these methods, OnTouches or Draw run, since
 * they dereference it.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;

public class SelectedWordBackgroundView
{
	/**
	 * Panel height is width times this ratio; the default 320dp width gives a height of about
	 * 54.6dp.
	 */
	public static float HeightToWidthRatio = 0.17056856f;
	
	public BoardView boardView;
	
	Context context;
	TextPaint textPaint; 
	
	public boolean IsStartButtonEnabled = false;
	String startButtonLine1 = "";
	float startButtonLine1TextSize = 14;
	
	String startButtonLine2 = "";
	float startButtonLine2TextSize = 24;
	
	float startButtonTextSpacing = 3;
	
	Rect text1SizeHelperRect = new Rect();
	Rect text2SizeHelperRect = new Rect();
	
	/**
	 * Rebuilt on every Draw; OnTouches hit-tests against the rect from the last frame, and the
	 * initial empty RectF contains no point.
	 */
	public RectF backgroundRect;
	/**
	 * Starts at 320dp and Draw only ever lowers it to the canvas width, so it stays small if the
	 * canvas later widens.
	 */
	float backgroundWidth;
	float dipScalar;
	
	float defaultTopOffset = 80;
	public float currentTopOffset = 200;
	public float defaultInitialOffset = 200;
	/**
	 * The compound multiply truncates to int: density 1.5 gives 3px, density 2.75 gives 5px.
	 */
	int padding = 2;
	
	/**
	 * A colour flash holds fully opaque for ShowDuration ms, then fades out over FadeDuration ms.
	 */
	public static long ShowDuration = 350;
	public static long FadeDuration = 300;
	long animateColorBeginTime;
	boolean isAnimatingColor;
	/**
	 * 0 selects the accepted colours, 1 already played, 2 not accepted; any other value falls back
	 * to the accepted colours in Draw.
	 */
	int animationColorType;
	
	int backgroundColorDefault = Color.argb(0xFF, 0x00, 0x80, 0x00);
	int backgroundColorAccepted = Color.argb(0xFF, 0x00, 0xD7, 0x00);
	int backgroundColorAlready = Color.argb(0xFF, 0xFF, 0x66, 0x00);
	int backgroundColorNotAccepted = Color.argb(0xFF, 0xBB, 0x00, 0x00);
	
	int strokeColorDefault = Color.argb(0xFF, 0x55, 0xFF, 0x71);
	int strokeColorAccepted = Color.argb(0xFF, 0x00, 0xE1, 0x00);
	int strokeColorAlready = Color.argb(0xFF, 0xFF, 0xB6, 0x85);
	int strokeColorNotAccepted = Color.argb(0xFF, 0xFF, 0, 0);
	
	/**
	 * Scales the panel's alpha and the default text alpha: 0 is hidden, 1 is fully shown.
	 */
	float currentFadePercent = 1.0f;
	boolean isAnimatingFadeIn;
	boolean isAnimatingFadeout;
	long animateFadeDuration = 400;
	long animateFadeBeginTime;
	
	float animatePositionStartPosition;
	float animatePositionEndPosition;
	long animatePositionDuration;
	boolean isAnimatingPosition;
	long animatePositionBeginTime;
	
	long animateInStartButtonTextDuration = 500;
	boolean isAnimatingInStartButtonText;
	long animateInStartButtonTextBeginTime;
	
	public SelectedWordBackgroundView(Context context)
	{
		this.context = context;
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		backgroundRect = new RectF();

		dipScalar = this.context.getResources().getDisplayMetrics().density;
		
		backgroundWidth = 320*dipScalar;
		
		currentTopOffset *= dipScalar;
		defaultTopOffset *= dipScalar;
		defaultInitialOffset *= dipScalar;
		
		startButtonTextSpacing *= dipScalar;
		
		padding *= dipScalar;
	}

	/**
	 * Consumes only DOWN and UP events that land inside the panel. MOVE and events outside return
	 * false. A click fires on UP alone, so a press that starts outside and ends inside still
	 * counts, and only while IsStartButtonEnabled is set.
	 */
	public boolean OnTouches(MotionEvent event)
	{
		int action = event.getAction();
		
		float touchX = event.getX();
		float touchY = event.getY();
		
		if(backgroundRect.contains(touchX, touchY))
		{
			if(action == MotionEvent.ACTION_DOWN)
			{
				return true;
			}
			else if(action == MotionEvent.ACTION_UP)
			{
				if(IsStartButtonEnabled)
					boardView.OnSelectedWordBackgroundViewClicked();
				
				return true;
			}
		}
		
		return false;
	}
	
	public void SetStartButtonText(String line1, float line1TextSize, String line2, float line2TextSize, boolean isButtonUnlockEnabled)
	{
		SetStartButtonText(line1, line1TextSize, line2, line2TextSize, isButtonUnlockEnabled, false, 0);
	}
	
	/**
	 * Sizes arrive in dp and are scaled to pixels here. With isAnimatingIn, the text alpha ramps
	 * from 0 to 255 over 500ms starting timeOffset ms from now, and is drawn at 0 before then.
	 * Clearing isStillShowingTimeUp lets this text replace a lingering Time Is Up banner.
	 */
	public void SetStartButtonText(String line1, float line1TextSize, String line2, float line2TextSize, boolean isButtonUnlockEnabled, boolean isAnimatingIn, long timeOffset)
	{
		isStillShowingTimeUp = false;
		
		startButtonLine1 = line1;
		startButtonLine1TextSize = line1TextSize*dipScalar;
		
		startButtonLine2 = line2;
		startButtonLine2TextSize = line2TextSize*dipScalar;
		
		IsStartButtonEnabled = isButtonUnlockEnabled;
		
		if(isAnimatingIn)
		{
			animateInStartButtonTextBeginTime = System.currentTimeMillis()+timeOffset;
			
			isAnimatingInStartButtonText = true;
		}
		
		boardView.invalidate();
	}
	
	/**
	 * Starts from the current offset, even mid-slide, so a new call retargets smoothly.
	 * endPosition is in pixels. The offset holds still until the delayed begin time. A zero
	 * duration jumps straight to the end on the first frame after that time.
	 */
	public void AnimateTopOffset(float endPosition, long animationDuration, long timeOffset) 
	{
		animatePositionStartPosition = currentTopOffset;
		animatePositionEndPosition = endPosition;
		animatePositionBeginTime = System.currentTimeMillis()+timeOffset;
		animatePositionDuration = animationDuration;
		isAnimatingPosition = true;
		
		boardView.invalidate();
	}
	
	/**
	 * Ready fades in over 750ms, then fades out over 750ms; Go then grows for 1000ms, 2500ms in
	 * all.
	 */
	long animateReadyGoStartTime;
	public long animateReadyGoFadeInDuration = 750;
	public long animateReadyGoFadeOutDuration = 750;
	long animateReadyGoHoldDuration = 1000;
	String readyString = "";
	String goString = "";
	boolean isAnimatingReadyGo;
	boolean isStillShowingTimeUp;
	
	/**
	 * Clearing readyGoFireworksFired lets each run start the round and fire the fireworks again.
	 */
	public void AnimateReadyGo(long delayOffset) 
	{
		isStillShowingTimeUp = false;
		animateReadyGoStartTime = System.currentTimeMillis()+delayOffset;
		readyString = context.getResources().getString(R.string.Ready);
		goString = context.getResources().getString(R.string.Go);
		readyGoFireworksFired = false;
		isAnimatingReadyGo = true;
		
		boardView.invalidate();
	}

	/**
	 * Only one begin time and type are kept, so a new flash replaces any flash already running;
	 * the other two triggers work the same way.
	 */
	public void AnimatedAccepted()
	{
		animationColorType = 0;
		animateColorBeginTime = System.currentTimeMillis();
		
		isAnimatingColor = true;
		
		boardView.invalidate();
	}
	
	public void AnimateAlreadyPlayed()
	{
		animationColorType = 1;
		animateColorBeginTime = System.currentTimeMillis();
		
		isAnimatingColor = true;
		
		boardView.invalidate();
	}
	
	public void AnimateNotAccepted()
	{
		animationColorType = 2;
		animateColorBeginTime = System.currentTimeMillis();
		
		isAnimatingColor = true;
		
		boardView.invalidate();
	}
	
	/**
	 * The fade value comes from elapsed time alone, so a fade-out started mid fade-in jumps to
	 * full first; both directions take animateFadeDuration, 400ms.
	 */
	public void AnimateFadeOut() 
	{
		animateFadeBeginTime = System.currentTimeMillis();
		
		isAnimatingFadeIn = false;
		isAnimatingFadeout = true;
		
		boardView.invalidate();
	}
	
	public void AnimateFadeIn() 
	{
		animateFadeBeginTime = System.currentTimeMillis();
		
		isAnimatingFadeout = false;
		isAnimatingFadeIn = true;
		
		boardView.invalidate();
	}
	
	/**
	 * Hides at once, but a running fade-in or fade-out overwrites this value on the next Draw.
	 */
	public void HideView()
	{
		currentFadePercent = 0;
		boardView.invalidate();
	}
	

	boolean readyGoFireworksFired = false;

	long animateTimeUpStartTime;
	long animateTimeUpFadeInDuration = 450;
	long animateTimeUpFadeOutDuration = 450;
	String timeUpString = "";
	boolean isAnimatingTimeUp;
	
	/**
	 * Does not invalidate, so the banner first shows on the next frame the board draws.
	 * isStillShowingTimeUp keeps it on screen after the animation until SetStartButtonText or
	 * AnimateReadyGo clears it.
	 */
	public void ShowTimeIsUp()
	{
		timeUpString = context.getResources().getString(R.string.TimeIsUp);
		animateTimeUpStartTime = System.currentTimeMillis();
		isAnimatingTimeUp = true;
		isStillShowingTimeUp = true;
	}
	
	// Returns true while any animation is still running and another frame is needed.
	public boolean Draw(Canvas canvas, Paint paint, float canvasWidth)
	{
		// Shrinks the panel to fit a narrower canvas.
		if(canvasWidth < backgroundWidth)
			backgroundWidth = canvasWidth;
		
		float backgroundHeight = backgroundWidth*HeightToWidthRatio;

		// Linear fade: 100ms into the 400ms fade-out the value is 1-100/400 = 0.75.
		if(isAnimatingFadeout)
		{
			long currentTime = System.currentTimeMillis();
			long endTime = animateFadeBeginTime+animateFadeDuration;
			
			if(currentTime > endTime)
			{
				isAnimatingFadeout = false;
				currentFadePercent = 0;
			}
			else if(currentTime > animateFadeBeginTime)
			{
				long timeDiff = currentTime-animateFadeBeginTime;
				
				currentFadePercent = 1-(float)timeDiff/animateFadeDuration;
			}
		}
		
		if(isAnimatingFadeIn)
		{
			long currentTime = System.currentTimeMillis();
			long endTime = animateFadeBeginTime+animateFadeDuration;
			
			if(currentTime > endTime)
			{
				isAnimatingFadeIn = false;
				currentFadePercent = 1;
			}
			else if(currentTime > animateFadeBeginTime)
			{
				long timeDiff = currentTime-animateFadeBeginTime;
				
				currentFadePercent = (float)timeDiff/animateFadeDuration;
			}
		}
		
		// BoardView's shared interpolator reshapes the elapsed fraction before it blends start and
		// end offsets; past the end time the offset snaps exactly to the end value.
		if(isAnimatingPosition)
		{
			long currentTime = System.currentTimeMillis();
			long endTime = animatePositionBeginTime+animatePositionDuration;
			
			if(currentTime > endTime)
			{
				currentTopOffset = animatePositionEndPosition;
				isAnimatingPosition = false;
			}
			else if(currentTime > animatePositionBeginTime)
			{
				long timeDiff = currentTime-animatePositionBeginTime;
				
				float lerpFactor = BoardView.accelerateDecelerateInterpolator.getInterpolation((float)timeDiff/animatePositionDuration);
				
				currentTopOffset = animatePositionStartPosition+(animatePositionEndPosition-animatePositionStartPosition)*lerpFactor;
			}
		}
		
		// Centred horizontally and inset by padding on every side. For example, canvas 1080, width
		// 960 and padding 6 give left 6+60 = 66 and right 1080-60-6 = 1014.
		backgroundRect.set(padding+(canvasWidth-backgroundWidth)*0.5f, 
							padding+currentTopOffset, 
							canvasWidth-(canvasWidth-backgroundWidth)*0.5f-padding, 
							padding+currentTopOffset+backgroundHeight);
		
		// The default panel is always drawn first at the fade alpha, and the colour flash is
		// painted over it.
		DrawRect(strokeColorDefault, backgroundColorDefault, 1*currentFadePercent, canvas, paint);
		
		if(isAnimatingColor)
		{
			int strokeColor = strokeColorAccepted;
			int backgroundColor = backgroundColorAccepted;
			
			switch(animationColorType)
			{
				case 0:
					break;
				
				case 1:
					strokeColor = strokeColorAlready;
					backgroundColor = backgroundColorAlready;
					break;
				
				case 2:
					strokeColor = strokeColorNotAccepted;
					backgroundColor = backgroundColorNotAccepted;
					break;
			}
			
			long currentTime = System.currentTimeMillis();
			
			// Phases from the begin time: 0–350ms opaque, 350–650ms fading, where 500ms gives
			// alpha 1-150/300 = 0.5, then finished. The flash ignores currentFadePercent.
			if(currentTime > animateColorBeginTime+ShowDuration+FadeDuration)
			{
				isAnimatingColor = false;
			}
			else if(currentTime > animateColorBeginTime+ShowDuration)
			{
				long delta = currentTime-animateColorBeginTime-ShowDuration;
				float floatDeltaPercent = (float)delta/FadeDuration;
				
				if(floatDeltaPercent > 1)
					floatDeltaPercent = 1;
				
				float alpha = 1-floatDeltaPercent;
			
				DrawRect(strokeColor, backgroundColor, alpha, canvas, paint);
			}
			else if(currentTime > animateColorBeginTime)
			{
				DrawRect(strokeColor, backgroundColor, 1, canvas, paint);
			}
		}
		
		// Default alpha for the text and for Go, derived from the panel fade.
		int alpha = (int) (0xFF*currentFadePercent);
		
		// While ramping in, the start text alpha replaces the fade-based value instead of
		// multiplying it. For example, 250ms of 500ms gives 127.
		if(isAnimatingInStartButtonText)
		{
			long currentTime = System.currentTimeMillis();
			long endTime = animateInStartButtonTextBeginTime+animateInStartButtonTextDuration;
			
			if(currentTime > endTime)
			{
				isAnimatingInStartButtonText = false;
			}
			else if(currentTime > animateInStartButtonTextBeginTime)
			{
				long timeDiff = currentTime-animateInStartButtonTextBeginTime;
				float floatDeltaPercent = (float)timeDiff/animateInStartButtonTextDuration;
				alpha = (int) (0xFF*floatDeltaPercent);
				
			}
			else
			{
				alpha = 0;
			}
		}
		
		if(startButtonLine1.length() > 0 || startButtonLine2.length() > 0)
			DrawTextCenteredInRect(startButtonLine1, startButtonLine1TextSize, startButtonLine2, startButtonLine2TextSize, alpha, backgroundRect, canvas);
		
		// Phases: 0–750ms Ready fades in, 750–1500ms Ready fades out, 1500–2500ms Go grows. The
		// local padding here shadows the field.
		if(isAnimatingReadyGo)
		{
			long currentTime = System.currentTimeMillis();
			
			long endTime = animateReadyGoStartTime+animateReadyGoFadeInDuration+animateReadyGoFadeOutDuration+animateReadyGoHoldDuration;
			
			if(currentTime > endTime)
			{
				isAnimatingReadyGo = false;
			}
			else if(currentTime > animateReadyGoStartTime+animateReadyGoFadeInDuration+animateReadyGoFadeOutDuration)
			{
				long timeDiff = currentTime-animateReadyGoStartTime-animateReadyGoFadeInDuration-animateReadyGoFadeOutDuration;
				float floatDeltaPercent = (float)timeDiff/animateReadyGoHoldDuration;
				
				// Padding shrinks from half the panel height, an empty rect, by 30dp over the
				// hold. Because the text is scaled to the rect height, Go grows from nothing.
				float padding = backgroundRect.height()*0.5f-30*dipScalar*floatDeltaPercent;
				
				readyGoTextRect.set(	backgroundRect.left, 
										backgroundRect.top+padding, 
										backgroundRect.right, 
										backgroundRect.bottom-padding);
				
				// Go uses the shared alpha, so it follows the panel fade or the start-text ramp.
				DrawReadyGoText(goString, readyGoTextRect, alpha, canvas);
			}
			else if(currentTime > animateReadyGoStartTime+animateReadyGoFadeInDuration)
			{
				long timeDiff = currentTime-animateReadyGoStartTime-animateReadyGoFadeInDuration;
				float floatDeltaPercent = (float)timeDiff/animateReadyGoFadeOutDuration;
				
				float padding = 15*dipScalar;
				
				readyGoTextRect.set(	backgroundRect.left, 
										backgroundRect.top+padding, 
										backgroundRect.right, 
										backgroundRect.bottom-padding);
				
				DrawReadyGoText(readyString, readyGoTextRect, (int)((1-floatDeltaPercent)*0xFF), canvas);
			}
			else if(currentTime > animateReadyGoStartTime)
			{
				long timeDiff = currentTime-animateReadyGoStartTime;
				float floatDeltaPercent = (float)timeDiff/animateReadyGoFadeInDuration;
				
				float padding = 15*dipScalar;
				
				readyGoTextRect.set(	backgroundRect.left, 
										backgroundRect.top+padding, 
										backgroundRect.right, 
										backgroundRect.bottom-padding);
				DrawReadyGoText(readyString, readyGoTextRect, (int)(floatDeltaPercent*0xFF), canvas);
			}
			
			// Fires the fireworks and starts the round once, on the first frame drawn in the
			// Go phase or after it (none may fall in the phase while the screen is off).
			// AnimateReadyGo resets the flag.
			if(currentTime > animateReadyGoStartTime+animateReadyGoFadeInDuration+animateReadyGoFadeOutDuration && !readyGoFireworksFired)
			{
				readyGoFireworksFired = true;
				boardView.gameView.fireworksOverlay.FireHalfCircle(canvasWidth*0.5f, currentTopOffset+backgroundRect.height()*0.5f, true);
				
				boardView.gameView.OnRoundStarted();
			}
		}
		
		// Time Is Up fades in over 450ms while its padding shrinks from 15dp to 0, so it grows. It
		// then holds full alpha while the padding returns to 15dp. When it ends, the chat button
		// is shown once and the banner stays at 15dp padding through isStillShowingTimeUp.
		if(isAnimatingTimeUp)
		{
			long currentTime = System.currentTimeMillis();
			
			long endTime = animateTimeUpStartTime+animateTimeUpFadeInDuration+animateTimeUpFadeOutDuration;
			
			if(currentTime > endTime)
			{
				isAnimatingTimeUp = false;
				boardView.gameView.ShowChatButton();
			}
			else if(currentTime > animateTimeUpStartTime+animateTimeUpFadeInDuration)
			{
				long timeDiff = currentTime-animateTimeUpStartTime-animateTimeUpFadeInDuration;
				float floatDeltaPercent = (float)timeDiff/animateTimeUpFadeOutDuration;
				
				float padding = floatDeltaPercent*15*dipScalar;
				
				readyGoTextRect.set(	backgroundRect.left, 
										backgroundRect.top+padding, 
										backgroundRect.right, 
										backgroundRect.bottom-padding);
				
				DrawReadyGoText(timeUpString, readyGoTextRect, alpha, canvas);
			}
			else if(currentTime > animateTimeUpStartTime)
			{
				long timeDiff = currentTime-animateTimeUpStartTime;
				float floatDeltaPercent = (float)timeDiff/animateTimeUpFadeInDuration;
				
				float padding = (1-floatDeltaPercent)*15*dipScalar;
				
				readyGoTextRect.set(	backgroundRect.left, 
										backgroundRect.top+padding, 
										backgroundRect.right, 
										backgroundRect.bottom-padding);
				// Scales the fade-based alpha by the fade-in fraction, so a hidden panel also
				// hides this text.
				DrawReadyGoText(timeUpString, readyGoTextRect, (int)(alpha*floatDeltaPercent), canvas);
			}
		}
		else if(isStillShowingTimeUp)
		{
			float padding = 15*dipScalar;
			
			readyGoTextRect.set(	backgroundRect.left, 
									backgroundRect.top+padding, 
									backgroundRect.right, 
									backgroundRect.bottom-padding);
			DrawReadyGoText(timeUpString, readyGoTextRect, alpha, canvas);
		}
		// Non-short-circuit OR of every running flag; a finished colour flash or fade no longer
		// keeps frames coming.
		return (isAnimatingColor|isAnimatingPosition|isAnimatingFadeIn|isAnimatingFadeout|isAnimatingInStartButtonText|isAnimatingReadyGo|isAnimatingTimeUp);
	}
	
	/**
	 * Measures the text at 48dp, then scales the size linearly so the glyph height fills the rect.
	 * For example, 70px tall at 48dp in a 35px rect halves the size. The baseline sits on
	 * rect.bottom, so descenders fall below the rect.
	 */
	private void DrawReadyGoText(String text, RectF rect, int alpha, Canvas canvas) 
	{
		float textSize = 48*dipScalar;
		textPaint.setTextSize(textSize);
		textPaint.getTextBounds(text, 0, text.length(), textSizeHelperRect);
	    
		textSize = textSize*rect.height()/textSizeHelperRect.height();
		
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAlpha(alpha);
		
		canvas.drawText(text, rect.left+rect.width()*0.5f, rect.bottom, textPaint);
	}

	/**
	 * Scratch objects shared by every Ready/Go and Time Is Up phase.
	 */
	RectF readyGoTextRect = new RectF();
	Rect textSizeHelperRect = new Rect();
	
	/**
	 * Stacks the two lines around the rect's vertical centre, with spacing between them.
	 * Subtracting exactCenterY, which is relative to the baseline, centres each line's glyphs. For
	 * example, centre 100, line1 glyphs from -20 to 0 and a line2 height of 30 with spacing 3 give
	 * baseline 100+10-15-1.5 = 93.5, so line1's glyphs centre at 83.5.
	 */
	private void DrawTextCenteredInRect(String line1, float line1TextSize, String line2, float line2TextSize, int alpha, RectF rect, Canvas canvas) 
	{
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAlpha(alpha);
		
		textPaint.setTextSize(line1TextSize);
		textPaint.getTextBounds(line1, 0, line1.length(), text1SizeHelperRect);

		textPaint.setTextSize(line2TextSize);
		textPaint.getTextBounds(line2, 0, line2.length(), text2SizeHelperRect);
		
		textPaint.setTextSize(line1TextSize);
		canvas.drawText(line1, rect.left+rect.width()*0.5f, rect.centerY()-text1SizeHelperRect.exactCenterY()-text2SizeHelperRect.height()*0.5f-startButtonTextSpacing*0.5f, textPaint);

		textPaint.setTextSize(line2TextSize);
		canvas.drawText(line2, rect.left+rect.width()*0.5f, rect.centerY()-text2SizeHelperRect.exactCenterY()+text1SizeHelperRect.height()*0.5f+startButtonTextSpacing*0.5f, textPaint);
	}
	
	/**
	 * A corner radius of half the height gives fully round ends. The fill is drawn after the
	 * stroke over the same rect and covers the stroke's inner half. Alpha is reset to 255
	 * afterwards, but the caller's paint keeps the colour, style and stroke width set here.
	 */
	private void DrawRect(int strokeColor, int backgroundColor, float alpha, Canvas canvas, Paint paint) 
	{
		paint.setColor(strokeColor);
		
		paint.setAlpha((int) (0xFF*alpha));
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1*dipScalar);
		
		canvas.drawRoundRect(backgroundRect, backgroundRect.height()*0.5f, backgroundRect.height()*0.5f, paint);
		
		paint.setColor(backgroundColor);
		paint.setAlpha((int) (0xFF*alpha));
		paint.setStyle(Paint.Style.FILL);
		
		canvas.drawRoundRect(backgroundRect, backgroundRect.height()*0.5f, backgroundRect.height()*0.5f, paint);
		paint.setAlpha(0xFF);
	}
}
