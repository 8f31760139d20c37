/*
 * Draws a 4 by 4 grid of tiles for a finished round and highlights one word's tiles on it.
 * SetTiles parses the dot-separated tile string into the sixteen TileView objects made at
 * construction, and onDraw lays them out row by row in the same order. Each TileView paints itself
 * into the rect it is given. While any of them reports it is still drawing, the view schedules
 * another redraw, which keeps animations moving. HighlightWord resets every tile and then marks
 * the tiles of one word by grid index.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class RoundResultTilesGridView extends View {
	float dipScalar;
	/**
	 * Stays false until SetTiles runs; until then onDraw paints only black.
	 */
	boolean isTilesSet = false;
	Paint paint;
	
	/**
	 * Holds tiles in grid order, so index i sits at row i / 4, column i % 4.
	 */
	ArrayList<TileView> tileViews = new ArrayList<TileView>(16);
	
	public RoundResultTilesGridView(Context context) {
        super(context);
        Initialize(context);
    }

    public RoundResultTilesGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize(context);
    }

    public RoundResultTilesGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Initialize(context);
    }

    /**
     * Builds all sixteen tiles up front, so SetTiles and HighlightWord can index into the list
     * without null checks.
     */
    private void Initialize(Context context) {
    	dipScalar = context.getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	
		tileViews.clear();
    	for (int i = 0; i < 16; i++) {
    		TileView tileView = new TileView(context, this, dipScalar);
    		tileView.FlipUp(false, 0);
    		tileViews.add(tileView);
    	}
    }
    
    public void SetTiles(String tilesString, int languageID) {
    	// The string is dot-separated letter ids. "A" marks double letter and "B" double word,
    	// for example "3.2A.5B". Any other non-numeric token throws NumberFormatException, and
    	// more than 16 tokens overruns tileViews.
    	String[] tileStrings = tilesString.split("\\.");
    	int tilePosition = 0;
    	int row = 0;
    	int col = 0;
    	for (String tileString : tileStrings) {       		
    		Tile.TileScoreModifier scoreModifier = Tile.TileScoreModifier.None;    		
    		int letterID;
    		// "A" is tested before "B", so a token with both takes the double-letter branch and
    		// keeps its "B" when parsed.
    		if (tileString.contains("A")) {
    			scoreModifier = Tile.TileScoreModifier.DoubleLetter;
    			letterID = Integer.parseInt( tileString.replace("A", "") );
    		} else if (tileString.contains("B")) {
    			scoreModifier = Tile.TileScoreModifier.DoubleWord;
    			letterID = Integer.parseInt( tileString.replace("B", "") );
    		} else {
    			letterID = Integer.parseInt( tileString );
    		}
    		// The row and column follow the token index, so token 5 goes to row 1, column 1.
    		tileViews.get(tilePosition).SetTileInfo(letterID, languageID, scoreModifier, tilePosition, row, col);
    		
    		tilePosition++;
    		col++;
    		if (col == 4) {
    			row++;
    			col = 0;
    		}
    	}
    	dipScalar = getResources().getDisplayMetrics().density;
    	isTilesSet = true;
    	this.invalidate();
    }
    
    /**
     * Every tile is cleared first, so no highlight from an earlier word remains. An empty index
     * list leaves all tiles plain. Any index outside 0 to 15 throws from get.
     */
    public void HighlightWord(Word word) {
    	for (TileView tileView : tileViews) {
    		tileView.SetTouchHighlighted(false);
    		tileView.ShowAccepted(false);
    	}
    	    	
    	boolean first = true;
    	for (int index = 0; index < word.GridIndicies.size(); index++) {
    		int thisGridIndex = word.GridIndicies.get(index);
    		TileView tileView = tileViews.get(thisGridIndex);
     		// The word's first tile gets the touch highlight and the rest get the accepted look.
     		if (first) {
	    		tileView.SetTouchHighlighted(true);
	    	} else {
	    		tileView.ShowAccepted(true);
	    	}
    		first = false;
    	}
    }
    
    /**
     * One rect is reused for the background and for every tile on each draw.
     */
    RectF rect = new RectF();
    
	
	/**
	 * Each run only invalidates, so onDraw runs again and decides whether to post it once more.
	 */
	private Runnable animationRunnable = new Runnable() {
        public void run() {
        	invalidate();
        }
    };
    
    @Override
	protected void onDraw(Canvas canvas) {
    	if (!isTilesSet) {
    		canvas.drawColor(Color.BLACK);
    		return;
    	}
    	
    	float width = getWidth();
        float height = getHeight();    
        
    	// Fill entire view
		rect.set(0, 0, width, height);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor( TilesGridView.backgroundFillColor );
		canvas.drawRect(rect, paint);
		
		// Stroke outter edge
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor( TilesGridView.backgroundStrokeColor );
        paint.setStrokeWidth(1.0f * dipScalar);
        canvas.drawRect(rect, paint);
		
		float inset = 1.0f * dipScalar;
		// Tiles are square and sized from the width only. At width 402 px and density 1, the inset
		// is 1 and tileWidth is 100, so the tile at column 2, row 1 spans x 201 to 301 and y 101
		// to 201.
		float tileWidth = ( (width - inset - inset) * 0.25f );
		
		int row = 0;
		int col = 0;
		boolean isStillDrawing = false; 
		for (TileView tileView : tileViews) {
			rect.set(col * tileWidth + inset, row * tileWidth + inset, (col + 1) * tileWidth + inset, (row + 1) * tileWidth + inset);			
			// The |= keeps the flag true once any tile returns true, and every tile is still
			// drawn.
			isStillDrawing |= tileView.Draw(rect, canvas, paint);
			col++; 
			if (col == 4) {
				row++;
				col = 0;
			}
		}
		
		// The 10 ms repost loop ends on the first frame where no tile reports it is still drawing.
		if (isStillDrawing) {
			postDelayed(animationRunnable, 10);
		}
	}
}
