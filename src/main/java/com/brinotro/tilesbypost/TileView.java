/*
 * Draws one letter tile of a word-game board onto a canvas and runs its flip, spin, shake, slide,
 * score-modifier and colour-flash animations. The tile back image is a static bitmap shared by
 * every tile. Each tile builds its own front by copying that back image and cutting its letter and
 * point value out of it, so whatever is drawn underneath shows through. Public methods such as
 * FlipUp or FlashAccepted only set flags and start times, often offset by a delay. Draw reads the
 * clock each frame to work out every animation's progress, clears a flag once its animation is
 * over, and returns true while any animation is still running.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.text.TextPaint;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;

public class TileView {

    public int 						letterID;
    public String 					letterString = "";
    public int						points;
	public int 						gridIndex;
	public int						row;
	public int						col;
	private View                    boardView;
	Context 						context;



	private long 					flipAnimationStartTime;
	long 							flipAnimationDuration = 500;

	/**
	 * Plain fill behind each tile; the flash and held-highlight colours below are drawn around it
	 * as a border.
	 */
	static int backgroundColorUnselected = Color.argb(0xFF, 0x00, 0x00, 0x00);


    static int backgroundColorAccepted = Color.argb(0xFF, 0x00, 0xD7, 0x00);
    static int backgroundColorAlready = Color.argb(0xFF, 0xFF, 0x66, 0x00);
    static int backgroundColorNotAccepted = Color.argb(0xFF, 0xBB, 0x00, 0x00);

    public static int doubleLetterColor = Color.argb(0xFF, 0x00, 0x6B, 0x62);
    public static int doubleWordColor = Color.argb(0xFF, 0x3E, 0x00, 0x4B);

    public static String doubleLetterAbbreviation;
    public static String doubleWordAbbreviation;


    public static String doubleLetter;
    public static String doubleWord;




	RectF							rect = new RectF();
	RectF							helperRect = new RectF();

	TextPaint						textPaint;
	
	/**
	 * Shared by all instances and rebuilt in Draw whenever the tile size changes, so every tile on
	 * a board must be drawn at the same size.
	 */
	public static Bitmap			tileBackBitmap;
	/**
	 * Gap between the cell edge and the tile image, set to 5% of the cell width on each Draw; also
	 * the width of the coloured highlight border.
	 */
	public static float 			tileHighlightPadding;
	public Bitmap					tileFrontBitmap;


	public Rect                     tileFrontBitmapSrcRect = new Rect();

	private Canvas 					helperCanvas = new Canvas();

	Paint 							paint;
	Rect							textSizeHelperRect;
	
	public Tile.TileScoreModifier	tileScoreModifier = Tile.TileScoreModifier.None;

	private float dipScalar;

	private Matrix 	matrix = new Matrix();

	/**
	 * Cell rectangle from the latest Draw; Draw insets or offsets it while drawing, and any later
	 * caller sees the final state.
	 */
	public RectF currentRect = new RectF();


	/**
	 * Logical face state, set as soon as a flip is requested; isFlippingUp and isFlippingDown only
	 * say whether the turn is still being animated.
	 */
	private boolean					isFlipped = false;
	
	private boolean					isFlippingUp = false;
	private boolean					isFlippingDown = false;
	
	private boolean					isAnimatingScoreModifier = false;
	
	private long					animatingScoreModifierBeginTime;
	long							animatingScoreModifierSpinDuration = 1000;
	long							animatingScoreModifierHoldDuration = 700;
	long							animatingScoreModifierFadeOutDuration = 400;



	private AccelerateDecelerateInterpolator
									accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

	private Camera		camera = new Camera();
	
	public boolean					isTouchHighlighted = false;
	
	private boolean					isAnimatingSelectionColor = false;
	/**
	 * 0 selects the accepted colour, 1 not accepted, 2 already played.
	 */
	private int						animateSelectionColorType;
	long							animateSelectionColorHoldTime = 350;
	long							animateSelectionColorFadeTime = 300;
	private long					animateSelectionColorStartTime;
	
	private boolean					isAnimatingSpin = false;
	long							animateSpinDuration = 1000;
	private long					animateSpinStartTime;

	private boolean                 isAnimatingShake = false;
	private long                    animateShakeStartTime;
	private long                    animateShakeInitialDuration = 150;
	private long                    animateShakeBounceDuration = 500;

    static BounceInterpolator
            shakeInterpolator = new BounceInterpolator();

    boolean							isHoldingHighlight = false;
	boolean							isHighlightingAccepted = false;
	
	boolean							isAnimatingSlideOver = false;
	long							animateSlideOverStartTime;
	long							animateSlideOverDuration = 500;
	float							animateSlideOverEndOffset;
	
	
	boolean							isHidden = false;


	/**
	 * SRC_OUT keeps the destination only where the source is not drawn, so text painted with it
	 * becomes transparent holes in the tile image.
	 */
	static Xfermode					transferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);

	/**
	 * The localised modifier labels are static and loaded only when doubleLetterAbbreviation is
	 * still null, so the first TileView built loads them for every later one.
	 */
	public TileView(Context context, View view, float dipScalar) {

		this.context = context;
		this.boardView = view;
		this.dipScalar = dipScalar;

		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textSizeHelperRect = new Rect();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (doubleLetterAbbreviation == null) {
            doubleLetterAbbreviation = this.context.getResources().getString(R.string.TileDoubleLetterAbbreviated);
            doubleWordAbbreviation = this.context.getResources().getString(R.string.TileDoubleWordAbbreviated);

            doubleLetter = this.context.getResources().getString(R.string.TileDoubleLetter);
            doubleWord = this.context.getResources().getString(R.string.TileDoubleWord);
        }

	}

	/**
	 * Clearing tileFrontBitmap makes the next Draw rebuild the front with the new letter, points
	 * and modifier. isHidden is reset so a tile that has slid away can be reused.
	 */
	public void SetTileInfo(int letterID, int languageId, Tile.TileScoreModifier modifier, int gridIndex, int row, int col) {
		tileFrontBitmap = null;

		this.letterID = letterID;
		this.tileScoreModifier = modifier;
		this.letterString = TilesDictionary.getInstance().GetLetterStringForLetterID(this.letterID, languageId);
		// Multi-character letters are shown in title case, so "CH" becomes "Ch"; single characters
		// are left unchanged.
		if (this.letterString.length() > 1) {
            this.letterString = this.letterString.substring(0, 1).toUpperCase() + this.letterString.substring(1).toLowerCase();
        }

		this.points = TilesDictionary.getInstance().GetScoreForLetterID(this.letterID, languageId);
		this.gridIndex = gridIndex;
		this.row = row;
		this.col = col;
		isHidden = false;
	}

	/**
	 * Must run after tileBackBitmap exists; Draw ensures this by creating the back image first.
	 * The copy is mutable so helperCanvas can draw into it.
	 */
	private void CreateSizedTileFrontImage() {
        Bitmap.Config config = tileBackBitmap.getConfig();
        // getConfig can return null for some bitmap formats, so ARGB_8888 is used to keep an alpha
        // channel for the cut-out text.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        tileFrontBitmap = tileBackBitmap.copy(config, true);
		tileFrontBitmap.setHasAlpha(true);
        tileFrontBitmapSrcRect.set(0, 0, tileFrontBitmap.getWidth(), tileFrontBitmap.getHeight());


        float width = tileFrontBitmap.getWidth();

		// The letter box is inset 22% on every side, so it covers the middle 56% of the tile. The
		// bitmap is square, so width is also used for the vertical bounds.
		float letterRectHorizontalInset = width * 0.22f;
		helperCanvas.setBitmap(tileFrontBitmap);
		
		rect.set(letterRectHorizontalInset, letterRectHorizontalInset, width - letterRectHorizontalInset, width - letterRectHorizontalInset);
        DrawFillTransparentTextCenteredInRect(this.letterString, rect, helperCanvas);

		// Point value sits in the top 20% strip, right-aligned 3dp from the right edge.
		rect.set(0, 3f * dipScalar, width - (3f * dipScalar), width * 0.2f);
		DrawFillTransparentTextRightJustifiedInRect(Integer.toString(points), rect, helperCanvas);

		if (tileScoreModifier != Tile.TileScoreModifier.None) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(tileScoreModifier == Tile.TileScoreModifier.DoubleLetter ? doubleLetterColor : doubleWordColor);
			// Modifier badge fills the top-left 30% by 25% corner; its abbreviation is then fitted
			// into it with 1dp side margins and a 5% vertical margin.
			rect.set(0, 0, width * 0.3f, width * 0.25f);
			helperCanvas.drawRect(rect, paint);

			float verticalInset = (float) Math.ceil(width * 0.05);

			rect.inset(1f * dipScalar, verticalInset);
			DrawFillWidthTextInRect(tileScoreModifier == Tile.TileScoreModifier.DoubleLetter ? doubleLetterAbbreviation : doubleWordAbbreviation, rect,
					Color.WHITE, 255, helperCanvas);
		}
		
	}

	
	

	/**
	 * Measures the text at size 30 and scales the size linearly so it fits both the width and the
	 * height of rect, keeping the smaller size. Example: rect 40x20 with bounds 60x22 at size 30
	 * gives 20 for width and about 27.3 for height, so 20 is used.
	 */
	private void DrawFillWidthTextInRect(String text, RectF rect, int color, int alpha, Canvas canvas) {

		textPaint.setColor(color);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAlpha(alpha);
		int testFontSize = 30;
		textPaint.setTextSize(testFontSize);
		textPaint.getTextBounds(text, 0, text.length(), textSizeHelperRect);
		float widthFontSize = testFontSize * rect.width() / textSizeHelperRect.width();
		float heightFontSize = testFontSize * rect.height() / textSizeHelperRect.height();
		float finalFontSize = (heightFontSize < widthFontSize) ? heightFontSize : widthFontSize;
		textPaint.setTextSize(finalFontSize);
		textPaint.getTextBounds(text, 0, text.length(), textSizeHelperRect);
		float finalLeft = rect.left + rect.width() * 0.5f;
		// Subtracting the glyph bounds' centre from the rect's centre places the baseline so the
		// inked text is vertically centred.
		float finalBottom = rect.centerY() - textSizeHelperRect.exactCenterY();
		canvas.drawText(text, finalLeft, finalBottom, textPaint);
	}

	/**
	 * Sizes the text only by height, measured at 12 and scaled so the glyph bounds match rect
	 * height. The baseline sits on rect.bottom, so glyphs that descend below the baseline can
	 * extend past the rect.
	 */
	private void DrawFillTransparentTextCenteredInRect(String text, RectF rect, Canvas canvas) {

		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAlpha(255);
		// SRC_OUT punches the text out of the tile image
		textPaint.setXfermode(transferMode);
		int testFontSize = 12;
		textPaint.setTextSize(testFontSize);
		textPaint.getTextBounds(text, 0, text.length(), textSizeHelperRect);
		float heightFontSize = testFontSize * rect.height() / textSizeHelperRect.height();
		textPaint.setTextSize(heightFontSize);
		canvas.drawText(text, rect.left + rect.width() * 0.5f, rect.bottom, textPaint);
		// The shared textPaint keeps its transfer mode, so it is cleared here to keep later text
		// opaque.
		textPaint.setXfermode(null);
	}

	/**
	 * Same height-based sizing and cut-out as the centred version, but anchored at rect's right
	 * edge.
	 */
	private void DrawFillTransparentTextRightJustifiedInRect(String text, RectF rect, Canvas canvas) {

		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setAlpha(255);
		textPaint.setXfermode(transferMode);
		int testFontSize = 12;
		textPaint.setTextSize(testFontSize);
		textPaint.getTextBounds(text, 0, text.length(), textSizeHelperRect);
		float heightFontSize = testFontSize * rect.height() / textSizeHelperRect.height();
		textPaint.setTextSize(heightFontSize);
		canvas.drawText(text, rect.left + rect.width(), rect.bottom, textPaint);
		textPaint.setXfermode(null);
	}
	
	/**
	 * Does nothing if the tile already shows its front. A delay puts the start time in the future;
	 * Draw clamps the progress to 0 until then, so the back stays visible. Without animation the
	 * front appears on the next redraw.
	 */
	public void FlipUp(boolean animate, long delay) {
		if (isFlipped)	return;
		if (animate) {
			isFlippingUp = true;
			isFlippingDown = false;
			flipAnimationStartTime = System.currentTimeMillis() + delay;
		} else {
			isFlippingUp = false;
			isFlippingDown = false;
		}
		isFlipped = true;
		boardView.invalidate();
	}
	/**
	 * Mirror of FlipUp: ignored when already face down, and the delay works the same way.
	 */
	public void FlipDown(boolean animate, long delay) {
		if (!isFlipped)	return;
		if (animate) {
			isFlippingUp = false;
			isFlippingDown = true;
			flipAnimationStartTime = System.currentTimeMillis() + delay;
		} else {
			isFlippingUp = false;
			isFlippingDown = false;
		}
		isFlipped = false;
		boardView.invalidate();
	}

	
	/**
	 * Unlike the flip and flash methods, this does not invalidate the board, so the spin starts on
	 * the next Draw.
	 */
	public void Spin() {
		animateSpinStartTime = System.currentTimeMillis();
		isAnimatingSpin = true;
	}

	/**
	 * Also does not invalidate; the delay postpones the start in the same way as a flip.
	 */
	public void ShakeTile(long delay) {
        animateShakeStartTime = System.currentTimeMillis() + delay;
        isAnimatingShake = true;
    }




	/**
	 * When the slide ends, Draw marks the tile hidden, and later Draw calls return false until
	 * SetTileInfo is called again.
	 */
	public void SlideOver(float slideEndOffset, long startDelay) {
		animateSlideOverStartTime = System.currentTimeMillis() + startDelay;
		animateSlideOverEndOffset = slideEndOffset;
		isAnimatingSlideOver = true;
	}
	
	
	
	/**
	 * Tiles without a modifier ignore the request, so no flag is set and Draw draws nothing for
	 * them.
	 */
	public void ShowScoreModifier(long delay) {
		if (tileScoreModifier == Tile.TileScoreModifier.None) return;
		animatingScoreModifierBeginTime = System.currentTimeMillis() + delay;
		isAnimatingScoreModifier = true;
	}
	
	
	
	
	public void SetTouchHighlighted(boolean isTouchHighlighted) {
		this.isTouchHighlighted = isTouchHighlighted;
		boardView.invalidate();
	}
	
	
	
	
	/**
	 * Holding a highlight takes precedence over any colour flash in Draw, since the flash branch
	 * is only an else.
	 */
	public void ShowAccepted(boolean showEnabled) {
		isHighlightingAccepted = showEnabled;
		isHoldingHighlight = true;
		boardView.invalidate();
	}
	
	
	public void FlashAccepted() {
		animateSelectionColorType = 0;
		animateSelectionColorStartTime = System.currentTimeMillis();
		isAnimatingSelectionColor = true;
		boardView.invalidate();
	}
	
	
	public void FlashNotAccepted() {
		animateSelectionColorType = 1;
		animateSelectionColorStartTime = System.currentTimeMillis();
		isAnimatingSelectionColor = true;
		boardView.invalidate();
	}

	
	public void FlashAlreadyPlayed() {
		animateSelectionColorType = 2;
		animateSelectionColorStartTime = System.currentTimeMillis();
		isAnimatingSelectionColor = true;
		boardView.invalidate();
	}


	
	/**
	 * Returns true while an animation is still running. A zero-width rect skips drawing but still
	 * reports any flip in progress, and a hidden tile reports false.
	 */
	public boolean Draw(RectF destRect, Canvas canvas, Paint paint) {

        currentRect.set(destRect);

		if (destRect.width() == 0f)	return isFlippingUp | isFlippingDown;
		
		if (isHidden)	return false;
		
		
		long currentTime = System.currentTimeMillis();


		
		// Image covers 90% of the cell, leaving the 5% padding on each side. Example: a 100px cell
		// gives a 90px image offset by 5px.
		int imageSize = (int) (destRect.width() * 0.9f);
		

		if (tileBackBitmap == null || tileBackBitmap.getWidth() != imageSize) {
			Bitmap tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.tile_blank);
			tileBackBitmap = Bitmap.createScaledBitmap(tempBitmap, imageSize, imageSize, true);


        }
		tileHighlightPadding = destRect.width() * 0.05f;

		if (tileFrontBitmap == null || tileFrontBitmap.getWidth() != imageSize) {
            CreateSizedTileFrontImage();
        }
		
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(backgroundColorUnselected);
		// While sliding, the tile's own cell is not cleared, so the cell underneath stays visible
		// as the tile moves off.
		if (!isAnimatingSlideOver) {
            canvas.drawRect(currentRect, paint);
        }


		
		// Fills the cell with the highlight colour, then redraws the inner area in the base
		// colour, leaving a border as wide as the padding; the insets are undone so later code
		// sees the full cell.
		if (isHoldingHighlight) {
			int drawColor = isHighlightingAccepted ? backgroundColorAccepted : backgroundColorUnselected;
			paint.setColor(drawColor);
			paint.setAlpha(0xFF);
			canvas.drawRect(currentRect, paint);
			currentRect.inset(tileHighlightPadding, tileHighlightPadding);
			paint.setColor(backgroundColorUnselected);
			canvas.drawRect(currentRect, paint);
			currentRect.inset(-tileHighlightPadding, -tileHighlightPadding);
		} else if (isAnimatingSelectionColor) {
			int drawColor = backgroundColorAccepted;
			if (animateSelectionColorType == 1) drawColor =  backgroundColorNotAccepted;
			else if (animateSelectionColorType == 2) drawColor =  backgroundColorAlready;
			// The flash shows full colour for 350ms, then fades over 300ms. Example: 500ms in,
			// alpha is (1 - 150/300) * 255, about 127. After 650ms the flag clears and no colour
			// is drawn.
			if (currentTime > animateSelectionColorStartTime + animateSelectionColorHoldTime + animateSelectionColorFadeTime) {
				isAnimatingSelectionColor = false;
			} else if (currentTime > animateSelectionColorStartTime + animateSelectionColorHoldTime) {
				paint.setColor(drawColor);
				paint.setAlpha((int) ((1f - ((float) (currentTime - animateSelectionColorStartTime - animateSelectionColorHoldTime) / (float) animateSelectionColorFadeTime)) * 255f));
				canvas.drawRect(currentRect, paint);
			} else if (currentTime > animateSelectionColorStartTime) {
				paint.setColor(drawColor);
				paint.setAlpha(255);
				canvas.drawRect(currentRect, paint);
			}
			currentRect.inset(tileHighlightPadding, tileHighlightPadding);
			paint.setColor(backgroundColorUnselected);
			canvas.drawRect(currentRect, paint);
			currentRect.inset(-tileHighlightPadding, -tileHighlightPadding);
		}
		
		
		
		// White fill under the image shows through the cut-out letter and points.
		if (isTouchHighlighted) {
			paint.setColor(Color.WHITE);
			canvas.drawRect(currentRect, paint);
		}
		
		

		float percent = 0f;
		
		if (isFlippingUp || isFlippingDown) {
			// Progress is clamped to 0..1, so a delayed start holds at 0 and a late frame holds at
			// 1.
			percent = (float) (currentTime - flipAnimationStartTime) / (float) flipAnimationDuration;
			if (percent > 1f) percent = 1f;
			else if (percent < 0f) percent = 0f;
			// The PI terms cancel, giving percent * 180 degrees. From halfway, 180 is subtracted
			// so the face being shown is not mirrored. Example: 0.75 gives 135, then -45; 1.0 ends
			// at 0, lying flat.
			float rotationDegrees = (float) (percent * Math.PI * 180d / Math.PI);
			if (percent >= 0.5f) {
				rotationDegrees -= 180f;
			}
			camera.save();
			camera.rotateY(rotationDegrees);
		}

		float imageHalfSize = imageSize * 0.5f;

		
		matrix.reset();
		if (isAnimatingShake) {
		    if (currentTime > animateShakeStartTime + animateShakeInitialDuration + animateShakeBounceDuration) {
		        isAnimatingShake = false;
            } else if (currentTime > animateShakeStartTime + animateShakeInitialDuration) {
		        long windowTime = currentTime - (animateShakeStartTime + animateShakeInitialDuration);
		        float percentTime = (float) windowTime / animateShakeBounceDuration;
		        // The tile moves left 45dp in the first 150ms, then BounceInterpolator carries it
		        // back to rest over 500ms. Example: with dipScalar 2, at 75ms it sits at -45px.
		        float basePosition = -45f * dipScalar;
		        float xPos = basePosition * (1f - shakeInterpolator.getInterpolation(percentTime));
                matrix.postTranslate(xPos, 0);
            } else if (currentTime > animateShakeStartTime) {
                long windowTime = currentTime - animateShakeStartTime;
                float percentTime = (float) windowTime / animateShakeInitialDuration;
                float basePosition = -45f * dipScalar;
                float xPos = basePosition * percentTime;
                matrix.postTranslate(xPos, 0);
            }

        } else if (isAnimatingSlideOver) {
			if (currentTime > animateSlideOverStartTime + animateSlideOverDuration) {
				isAnimatingSlideOver = false;
				// Shake takes precedence; a slide only advances while no shake is running.
				matrix.postTranslate(animateSlideOverEndOffset, 0);
				isHidden = true;
			} else if (currentTime > animateSlideOverStartTime) {
				long windowTime = currentTime - animateSlideOverStartTime;
				float percentTime = (float) windowTime / (float) animateSlideOverDuration;
				matrix.postTranslate(animateSlideOverEndOffset * percentTime , 0);
				// A black square, inset by the padding, moves along with the tile at the same
				// offset.
				currentRect.offset(animateSlideOverEndOffset * percentTime, 0);
				currentRect.inset(tileHighlightPadding, tileHighlightPadding);
				paint.setColor(Color.BLACK);
				paint.setAlpha(0xFF);
				canvas.drawRect(currentRect, paint);
			}
		}

		if (isAnimatingScoreModifier) {
			if (currentTime > animatingScoreModifierBeginTime + animatingScoreModifierSpinDuration) {
				
			} else if (currentTime > animatingScoreModifierBeginTime) {
				long windowTime = currentTime - animatingScoreModifierBeginTime;
				float percentTime = (float) windowTime / (float) animatingScoreModifierSpinDuration;
				float interpolant = accelerateDecelerateInterpolator.getInterpolation(percentTime);
				// Over one second the image turns a full 360 degrees about its centre and grows to
				// 1.3x scale at the halfway point (1 + 0.6 * 0.5), then shrinks back.
				float degree = interpolant * 360f;
				float scale = 1f;
				if (interpolant < 0.5f) {
					scale = 1f + 0.6f * interpolant;
				} else {
					scale = 1f + 0.6f * (1f - interpolant);
				}
				
				matrix.preScale(scale, scale, imageHalfSize, imageHalfSize);
				matrix.preRotate(degree, imageHalfSize, imageHalfSize);
			}
		}


        
        if (isAnimatingSpin) {
		    if (currentTime > animateSpinStartTime + animateSpinDuration) {
		        isAnimatingSpin = false;
            } else if (currentTime > animateSpinStartTime) {
			    long windowTime = currentTime - animateSpinStartTime;
			    float percentTime = (float) windowTime / (float) animateSpinDuration;
			    float interpolant = accelerateDecelerateInterpolator.getInterpolation(percentTime);
			    float degree = interpolant * 360f;
			    matrix.preRotate(degree, imageHalfSize, imageHalfSize);
            }
        }
		
		if (isFlippingUp || isFlippingDown) {
			// The camera's rotation is copied into matrix, replacing what it held. The pre and
			// post translations move the pivot to the image centre so the tile turns about its
			// vertical midline.
			camera.getMatrix(matrix);
			matrix.preTranslate(-imageHalfSize, -imageHalfSize);
			matrix.postTranslate(imageHalfSize, imageHalfSize);
		}

		// Moves the image from its own origin into the cell, inset by the padding.
		matrix.postTranslate(destRect.left + tileHighlightPadding, destRect.top + tileHighlightPadding);
		
		


		if (isFlippingUp || isFlippingDown) {
			// The restore matches the camera.save made when the flip began. The flags are cleared
			// only after the final frame's matrix is built, so the flat end position still gets
			// drawn.
			camera.restore();
			if (percent >= 1f) {
				isFlippingDown = false;
				isFlippingUp = false;
			}
		}

		int transparency;


		// A flip up shows the back for the first half of the turn and the front for the second
		// half; a flip down does the reverse.
		if (isFlippingUp) {
			if (percent < 0.5f) {
				canvas.drawBitmap(TileView.tileBackBitmap, matrix, paint);
			} else {

				canvas.drawBitmap(tileFrontBitmap, matrix, paint);
			}
		} else if (isFlippingDown) {
			if (percent >= 0.5f) {
				canvas.drawBitmap(TileView.tileBackBitmap, matrix, paint);
			} else {

				canvas.drawBitmap(tileFrontBitmap, matrix, paint);
			}
		} else if (isFlipped) {

			canvas.drawBitmap(tileFrontBitmap, matrix, paint);
		} else  {

			canvas.drawBitmap(TileView.tileBackBitmap, matrix, paint);
		}




		// A banner in the bottom 20% of the cell names the modifier. It fades in during the first
		// half of the spin, stays fully opaque for 700ms, then fades out over 400ms; the flag
		// clears about 2.1s after the start.
		if (isAnimatingScoreModifier) {
			if (currentTime > animatingScoreModifierBeginTime + animatingScoreModifierSpinDuration + animatingScoreModifierHoldDuration + animatingScoreModifierFadeOutDuration) {
				isAnimatingScoreModifier = false;
			} else if (currentTime > animatingScoreModifierBeginTime + animatingScoreModifierSpinDuration + animatingScoreModifierHoldDuration) {
				long windowTime = currentTime - animatingScoreModifierBeginTime - animatingScoreModifierSpinDuration - animatingScoreModifierHoldDuration;
				percent = (float) windowTime / (float) animatingScoreModifierFadeOutDuration;
				helperRect.set(currentRect.left + tileHighlightPadding, currentRect.top + currentRect.height() * 0.8f, currentRect.right - tileHighlightPadding, currentRect.bottom);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(tileScoreModifier == Tile.TileScoreModifier.DoubleLetter ? doubleLetterColor : doubleWordColor);
				transparency = (int) ((1f - percent) * 255f);
				paint.setAlpha(transparency);
				canvas.drawRect(helperRect, paint);
				helperRect.inset(2 * dipScalar, 0f);
				DrawFillWidthTextInRect(tileScoreModifier == Tile.TileScoreModifier.DoubleLetter ? doubleLetter : doubleWord, helperRect, Color.WHITE, transparency, canvas);
			} else if (currentTime > animatingScoreModifierBeginTime + animatingScoreModifierSpinDuration) {
				helperRect.set(currentRect.left + tileHighlightPadding, currentRect.top + currentRect.height() * 0.8f, currentRect.right - tileHighlightPadding, currentRect.bottom);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(tileScoreModifier == Tile.TileScoreModifier.DoubleLetter ? doubleLetterColor : doubleWordColor);
				paint.setAlpha(255);
				canvas.drawRect(helperRect, paint);
				helperRect.inset(2 * dipScalar, 0f);
				DrawFillWidthTextInRect(tileScoreModifier == Tile.TileScoreModifier.DoubleLetter ? doubleLetter : doubleWord, helperRect, Color.WHITE, 255, canvas);
			} else if (currentTime > animatingScoreModifierBeginTime) {
				long windowTime = currentTime - animatingScoreModifierBeginTime;
				// Doubling the elapsed time means full opacity at 500ms. Example: at 250ms, alpha
				// is 127.
				percent = windowTime * 2f / (float) animatingScoreModifierSpinDuration;
				if (percent > 1f) percent = 1f;
				helperRect.set(currentRect.left + tileHighlightPadding, currentRect.top + currentRect.height() * 0.8f, currentRect.right - tileHighlightPadding, currentRect.bottom);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(tileScoreModifier == Tile.TileScoreModifier.DoubleLetter ? doubleLetterColor : doubleWordColor);
				transparency = ((int) (255f * percent));
				paint.setAlpha(transparency);
				canvas.drawRect(helperRect, paint);
				helperRect.inset(2 * dipScalar, 0f);
				DrawFillWidthTextInRect(tileScoreModifier == Tile.TileScoreModifier.DoubleLetter ? doubleLetter : doubleWord, helperRect, Color.WHITE, transparency, canvas);
			}
		}
		

		
		
		// Any active flag means a later frame will look different.
		if (isFlippingUp || isFlippingDown  || isAnimatingScoreModifier || isAnimatingSelectionColor || isAnimatingSpin || isAnimatingShake || isAnimatingSlideOver) {
			return true;
		}
		
		return false;
	}
	
}
