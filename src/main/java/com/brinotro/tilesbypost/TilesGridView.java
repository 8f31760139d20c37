/*
 * Keeps a 4x4 grid of sixteen TileView objects inside a BoardView, draws them on a bordered
 * background and turns touch gestures into an ordered chain of selected tiles. The constructor
 * scales dimensions to pixels and creates the tiles, SetTiles gives them letters, and the
 * animation methods hand timed flips, shakes and slides to each tile. Draw lays out the background
 * and tiles on every frame and stores currentTouchRegion and tileWidth, which OnTouches and
 * GetClosestTile read, so touches only match tiles after a visible Draw. Input is ignored until
 * isActive is set, which AnimateTilesAppearWithDelay does from a background thread; selections are
 * reported to BoardView through OnSelectedLetterAdded and OnSelectedLettersCommitted.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;

public class TilesGridView
{
	// Primary views
    public BoardView boardView;
    /**
     * Tiles in the current gesture, in the order they were added; the last entry is the one that
     * ACTION_MOVE checks adjacency against.
     */
    private ArrayList<TileView> selectedTiles = new ArrayList<TileView>(16);

    
    // Properties and animation
    private boolean isTouched = false;
    /**
     * Milliseconds that activateRunnable sleeps before setting isActive; it is written just before
     * the activation thread starts.
     */
    private long activateDelay;  // for animating the tiles in
    public boolean isActive = false; // for activing the grid after the tile flip up animation
    private boolean isVisible = false;
    
    // Background
    float padding = 10.0f;
    float tileViewPadding = 3.0f;
    /**
     * Top edge of the background in pixels once the constructor scales it; AnimateTopOffset moves
     * it, through Draw.
     */
    float currentTopOffset = 280.0f;
    float defaultTopOffset = 150.0f;
    /**
     * A quarter of the touch region width, set in Draw; it stays zero until the first visible
     * Draw, so GetClosestTile's limit is zero and no tile can match.
     */
    float tileWidth;
    float backgroundWidth;
    float dipScalar;

    // Tile views
    ArrayList<TileView> tileViews = new ArrayList<TileView>(16);
    
    // Background rect, also reused for each tile while drawing
    RectF currentRect;
    /**
     * Copy of the background rectangle from the last visible Draw, used to decide whether a touch
     * belongs to the grid.
     */
    RectF currentTouchRegion;
    
    // Colors
    public static final int backgroundStrokeColor = Color.argb(255, 0, 255, 0);
    public static final int backgroundFillColor = Color.argb(255, 0, 0, 0);
    
	
    // Animate position
    long animatePositionDuration;
    /**
     * Start time in milliseconds; it can lie in the future when AnimateTopOffset is given a delay.
     */
    long animatePositionBeginTime;
    boolean isAnimatingPosition;
    float animatePositionStartPosition;
    float animatePositionEndPosition;
    

    

    public TilesGridView(Context context, BoardView view)
    {
    	this.boardView = view;
    	
    	currentTouchRegion = new RectF();
    	currentRect = new RectF();
    	    	
		final float scale = context.getResources().getDisplayMetrics().density;
		this.dipScalar = scale;
	
		this.backgroundWidth = MainActivity.MaxBoardWidth * scale;
	
	     // Scale dimensions from dips to pixels
	    this.defaultTopOffset *= scale;
	    this.currentTopOffset *= scale;
	    this.padding *= scale;
	    this.tileViewPadding *= scale;
	    
        this.tileViews.clear();
    	// Exactly sixteen tiles for the 4x4 grid; SetTiles, Draw and ShakeAllTilesSplit index the
    	// list assuming rows of four.
    	for(int i = 0; i < 16; i ++)
    	{
    		TileView tileView = new TileView(context, this.boardView, this.dipScalar); 
    		this.tileViews.add(tileView);
    	}
    	
    }
    
    
    /**
     * Returns true when the event is consumed; while isActive is false every event is left
     * unhandled.
     */
    public boolean OnTouches(MotionEvent event)
    {
        if (!this.isActive)
            return false;

    	int eventAction = event.getAction();
    	float touchX = event.getX();
    	float touchY = event.getY();
    
    	// Once a gesture has started, isTouched keeps it going even when the finger leaves the
    	// grid.
    	if (this.isTouched || this.currentTouchRegion.contains(touchX, touchY))
    	{
    		TileView view;
    		
    		switch(eventAction)
    		{
    			case MotionEvent.ACTION_DOWN:
    			case MotionEvent.ACTION_UP:
    			case MotionEvent.ACTION_CANCEL:
    				
    				// A new down while a gesture is still marked touched commits and clears the
    				// earlier selection first.
    				if (eventAction == MotionEvent.ACTION_DOWN && this.isTouched)
    				{
    					// End last input
    					this.boardView.OnSelectedLettersCommitted();
    					for (TileView tile : tileViews)
    						tile.SetTouchHighlighted(false);
    					this.selectedTiles.clear();
    					this.isTouched = false;
    				}
    	            
    				// Start this input depending on action
                    if (eventAction == MotionEvent.ACTION_DOWN)
    				{
                    	// A down uses the larger radius, tileWidth squared over 3, to start a
                    	// selection.
                    	view = GetClosestTile(touchX, touchY, true);
                    	if (view != null)
        				{
                    		this.selectedTiles.clear();
        					this.isTouched = true;
        					
        					view.SetTouchHighlighted(true);
    						this.selectedTiles.add(view);
        					this.boardView.OnSelectedLetterAdded(view);
        					return true;
        				}
    					else if (this.currentTouchRegion.contains(touchX, touchY))
                        {
    						// There has been some processing to the existing or new touch. Mark as handled
    						return true;
                        }
    				}
                    else
                    {
    				    // Both ACTION_UP and ACTION_CANCEL commit the current selection to the
    				    // board.
    				    if (this.isTouched)
                        {
            				// Commit tap to boardView
            				this.boardView.OnSelectedLettersCommitted();
            				for (TileView tile : tileViews)
        						tile.SetTouchHighlighted(false);
                            this.selectedTiles.clear();
        					this.isTouched = false;
        					return true;
                        }
    				}
    			    break;
    			case MotionEvent.ACTION_MOVE:
    				
        			// The larger radius only applies while nothing is selected, so starting a drag
        			// is easier than extending one.
        			view = GetClosestTile(touchX, touchY, this.selectedTiles.size() == 0);
        			if (view != null)
        			{
        				if (this.selectedTiles.size() == 0)
        				{
        					this.isTouched = true;
    						view.SetTouchHighlighted(true);
        					this.selectedTiles.add(view);
    	    				this.boardView.OnSelectedLetterAdded(view);
        				}
        				else
        				{
                            TileView previousTile = this.selectedTiles.get(this.selectedTiles.size() - 1);

        					// Only allow adjacent tiles to be added
                            if ((Math.abs(view.row - previousTile.row) < 2) && Math.abs(view.col - previousTile.col) < 2)
                            {
        					    view.SetTouchHighlighted(true);
        					    this.selectedTiles.add(view);
    	        				this.boardView.OnSelectedLetterAdded(view);
                            }
        				}
        				
        				// The move counts as handled even when a non-adjacent tile was refused.
        				return true;
        			}            			
        			
        			break;
    			default:
    				return false;
    		}
    	}
    	return false;
    }
        
    
    /**
     * Returns the first tile in list order whose centre, the top-left of its currentRect plus half
     * a tile width, lies within the radius, not the nearest one. Squared distances are compared;
     * e.g. tileWidth 90 gives a limit of 2700 (about 52 px) with the bigger radius or 1620 (about
     * 40 px) without.
     */
    private TileView GetClosestTile(float touchX, float touchY, boolean isBiggerRadius)
    {
        double maxLimit = (tileWidth * tileWidth)/(isBiggerRadius ? 3.0 : 5.0);
        for (TileView view : tileViews)
        {
            if (view.isTouchHighlighted)
                continue;
            
            float viewX = view.currentRect.left + (tileWidth * 0.5f);
            float viewY = view.currentRect.top + (tileWidth * 0.5f); 
            
            float deltaX = touchX - viewX;
            float deltaY = touchY - viewY;
            
            float deltaLength = deltaX*deltaX + deltaY*deltaY;
            if (deltaLength < maxLimit)
            	return view;
        }
        
        return null;
    }
            
    
    
    
    /**
     * Tokens are separated by dots, each a letter ID with an optional A for double letter or B for
     * double word, and fill the grid in rows of four. E.g. the second token "12A" gives ID 12,
     * DoubleLetter, index 1, tileY 0, tileX 1. A non-numeric token throws NumberFormatException
     * and more than sixteen throw from get.
     */
    public void SetTiles(String tilesString, int languageID)
    {    	    
        String[] tileStrings = tilesString.split("\\.");
        int currentTile = 0;
        int tileX = 0;
        int tileY = 0;
        int letterID;
        TileView tileView;
        
        for (String tileString : tileStrings)
        {
        	Tile.TileScoreModifier tileModifier = Tile.TileScoreModifier.None;
        	
        	if (tileString.contains("A"))
        	{
        		tileModifier = Tile.TileScoreModifier.DoubleLetter;
        		letterID = Integer.parseInt(tileString.replace("A", ""));
        	}
        	else if (tileString.contains("B"))
        	{
        		tileModifier = Tile.TileScoreModifier.DoubleWord;
        		letterID = Integer.parseInt(tileString.replace("B", ""));
        	}
        	else
				letterID = Integer.parseInt(tileString);
			
			tileView = this.tileViews.get(currentTile);        
        	
        	tileView.SetTileInfo(letterID, languageID, tileModifier, currentTile, tileY, tileX);
        	currentTile++;
        	tileX++;
        	
        	if (tileX == 4 )
        	{
        		tileX = 0;
        		tileY++;        		
        	}
        }
    }
    
    public void SetIsVisible(boolean _isVisible)
    {
    	this.isVisible = _isVisible;
        this.boardView.invalidate();
    }
    
    
    /**
     * The animation starts from the current offset; Draw computes each step, and before the delay
     * passes the offset stays where it is.
     */
    public void AnimateTopOffset(float newOffset, long duration, long delay)
    {
        this.animatePositionStartPosition = this.currentTopOffset;
        this.animatePositionEndPosition = newOffset;
        this.animatePositionBeginTime = System.currentTimeMillis() + delay;
        this.animatePositionDuration = duration;
        this.isAnimatingPosition = true;
        this.boardView.invalidate();
    }

    
    /**
     * A negative duration flips every tile up at once and activates with no delay. Otherwise
     * duration is the first tile's value and grows by 50 per tile: 200 gives 200, 250 up to 950,
     * score modifiers at 1300 and an activation delay of 1000.
     */
    public void AnimateTilesAppearWithDelay(long duration,  boolean activateWhenComplete)
    {
        long maxDelay = 0;

        if (duration < 0)
        {
            for (TileView element : this.tileViews)
                element.FlipUp(false, 0);
        }
        else
        {
            // Flip up the tiles one after another
            for (TileView element : this.tileViews)
            {
                element.FlipUp(true, duration);
                duration += 50;
            }

            // Show score modifiers
            for (TileView element : this.tileViews)
                element.ShowScoreModifier(duration + 300);

            maxDelay = duration;
        }


        if (activateWhenComplete)
        {
        	this.activateDelay = maxDelay;
	        // Sleeping runs on its own thread so the caller's thread is not blocked.
	        Thread activationThread = new Thread(null, this.activateRunnable, "ActivateTilesGridDelayBackground");
	        activationThread.start();
        }
    }
    
    
    Runnable activateRunnable = new Runnable()
    {
    	public void run() {
    	    try
    	    {
    	    	// If the sleep is interrupted the grid is activated anyway.
    	    	Thread.sleep(activateDelay);
            }
    	    catch(Exception e)
    	    {

    	    }
        	TilesGridView.this.isActive = true;
    	}
    };
    

    public void ShowAllTiles()
    {
        for (TileView element : this.tileViews)
            element.FlipUp(false, 0);
    }
    
    
    public void HideAllTiles(boolean isAnimated)
    {
        if (!isAnimated)
        {
            for (TileView element : this.tileViews)
                element.FlipDown(false, 0);
        }
        else
        {
            int delay = 0;
            for (TileView element : this.tileViews)
            {
                element.FlipDown(true, delay);
                // Each tile starts flipping down 50 ms after the one before.
                delay += 50;
            }
        }
        
        this.boardView.invalidate();
    }
    
    
    public void SpinAllTiles()
    {
        for (TileView element : this.tileViews)
            element.Spin();
        
        this.boardView.invalidate();
    }
    
    
    /**
     * Shakes the tiles 50 ms apart, then from 2000 ms slides columns 0 and 1 left and columns 2
     * and 3 right by backgroundWidth. Each group is walked from the last tile back with 70 ms
     * steps; the left group runs 13, 12, 9, 8, 5, 4, 1, 0 at 2000 to 2490 ms.
     */
    public void ShakeAllTilesSplit()
    {
        int delay = 0;
        for (TileView element : this.tileViews)
        {
            element.ShakeTile(delay);
            delay += 50;
        }      
        
        int counter = 0;
        
        int last = this.tileViews.size() - 1;
        
        int slideDelay = 2000;
        float offset = this.backgroundWidth;
        for (int i = last; i >= 0; i--)
        {
            TileView view = this.tileViews.get(i);
            
            // move to the left
            if (i % 4 == 0 || i % 4 == 1)
            {
                view.SlideOver(-offset, slideDelay + counter * 70);
                counter++;
            }
        }
        
        
        counter = 0;
        for (int i = last; i >= 0; i--)
        {
            TileView view = this.tileViews.get(i);
            
            // Move to the right
            if (i % 4 == 2 || i % 4 == 3)
            {
                view.SlideOver(offset, slideDelay + counter * 70);
                counter++;
            }
        }
        
        this.boardView.invalidate();
    }


    
    public void ClearAllHighlightedTiles()
    {
        for (TileView element : this.tileViews)
           element.SetTouchHighlighted(false);

        this.boardView.invalidate();
    }
    
    

    // Draw method returns whether this element needs to be redrawn
    public boolean Draw(Canvas canvas, Paint paint, float fullWidth, float fullHeight)
    {
    		
    	// The clamps overwrite the field, so the width only shrinks; e.g. fullHeight 1000 with
    	// defaultTopOffset 300 caps it at 700 even on later, larger views.
    	if (fullWidth < this.backgroundWidth)
   			this.backgroundWidth = fullWidth;
    		            	
    	// Restrict the width of the background view
    	if (this.backgroundWidth + this.defaultTopOffset > fullHeight)
    		this.backgroundWidth = fullHeight - this.defaultTopOffset;
    	
    	// Sizing runs even when hidden, but nothing is drawn and no redraw is requested.
    	if (!this.isVisible) return false;    	
    	
    	if (this.isAnimatingPosition)
	    {
	        long t = System.currentTimeMillis();
	
	        // After the end the offset snaps to its target; in between the elapsed fraction is
	        // eased, e.g. begin 1000, duration 500 and t 1250 pass 0.5 to the interpolator; before
	        // the start the offset holds while redraws continue.
	        if (t > this.animatePositionBeginTime + this.animatePositionDuration)
	        {
	            this.currentTopOffset = this.animatePositionEndPosition;
	            this.isAnimatingPosition = false;
	        }
	        else if (t > this.animatePositionBeginTime)
	        {
	            float physicsT = BoardView.accelerateDecelerateInterpolator.getInterpolation((float)(t - this.animatePositionBeginTime) / (float)this.animatePositionDuration);
	
	            this.currentTopOffset = this.animatePositionStartPosition + (this.animatePositionEndPosition - this.animatePositionStartPosition)*physicsT;
	        }
	    }
    	
    	// The background is centred horizontally and inset by padding; its width and height are
    	// both backgroundWidth minus twice the padding, so it is square.
    	this.currentRect.set((fullWidth - this.backgroundWidth) * 0.5f + this.padding, this.currentTopOffset, fullWidth - (fullWidth - this.backgroundWidth) * 0.5f - this.padding,  this.currentTopOffset + this.backgroundWidth - padding * 2);    	
    	this.currentTouchRegion.set(this.currentRect);
    	// The tile width for hit testing comes from the background, which is slightly wider than
    	// the drawn tile grid below.
    	tileWidth = this.currentTouchRegion.width() * 0.25f;
    	
    	// Fill in the background
     	paint.setStyle(Paint.Style.FILL);
    	paint.setColor(backgroundFillColor);
        canvas.drawRect(this.currentRect, paint);
        
        // Draw border
    	paint.setStyle(Paint.Style.STROKE);
        paint.setColor(backgroundStrokeColor);
    	paint.setStrokeWidth(1.0f * this.dipScalar);
    	canvas.drawRect(this.currentRect, paint);

    	
    	// Tiles are inset by padding plus tileViewPadding at the sides but only by tileViewPadding
    	// from the top.
    	float tileViewOffset = this.padding + this.tileViewPadding;
    	float startX = (fullWidth - this.backgroundWidth) * 0.5f + tileViewOffset;
    	float startY = this.currentTopOffset + this.tileViewPadding;
    	float endX =  fullWidth - (fullWidth - this.backgroundWidth) * 0.5f - this.padding - this.tileViewPadding;	
    	// E.g. backgroundWidth 700, padding 20 and tileViewPadding 6 leave 648 pixels, so each
    	// cell is 162.
    	float gridSize = (endX - startX)*0.25f;

    	int currentRowIndex = 0;
    	int currentColIndex = 0;
    	boolean shouldRedraw = false;
    	
    	for (TileView view : this.tileViews)
    	{    		
            // currentRect is reused for every tile, after the touch region has already been copied
            // from it.
            this.currentRect.set(startX + currentColIndex*gridSize, startY + currentRowIndex*gridSize, startX + (currentColIndex + 1)*gridSize, startY + (currentRowIndex + 1)*gridSize);
            currentColIndex++;
        
        	// The non-short-circuit OR runs every tile's Draw even after one has asked for a
        	// redraw.
        	shouldRedraw = (shouldRedraw | view.Draw(this.currentRect, canvas, paint));
        	
        	// move to new row
        	if (currentColIndex == 4)
            {
        		currentColIndex = 0;
        		currentRowIndex++;
        	}
    	}
    	
    	// Redrawing continues while the offset animation is running, including its delay.
    	return shouldRedraw | this.isAnimatingPosition;
    	
    }

}
