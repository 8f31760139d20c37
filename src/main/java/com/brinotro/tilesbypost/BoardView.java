/*
 * Draws the game board as stacked layers and routes its touches and word selections. The layers
 * are an optional game-type icon, optional game-over options, the selected-word background, the
 * tile grid and one container per selected word. Touches go to the grid first, then to the
 * background. Letters picked on the grid build the current container, and committing it scores the
 * word through gameView, which must be assigned before those calls. Each frame, onDraw moves
 * containers flagged isReadyToRecycle into a pool and reposts a redraw every 10 ms while any layer
 * reports it is still animating.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;
import java.util.Stack;

public class BoardView extends View
{
	
	/**
	 * Static, so every BoardView shares this one interpolator object.
	 */
	public static AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
	
	/**
	 * Assigned from outside after construction; OnAppearUnsplit,
	 * OnSelectedWordBackgroundViewClicked and OnSelectedLettersCommitted dereference it without a
	 * null check.
	 */
	public GameView gameView;
	
    private Paint paint;
    
    /**
     * Stays null until SetGameTypeIcon runs; every use in this class checks for null first.
     */
    private GameTypeIconView gameTypeIconView;
    /**
     * Created once by ShowGameOverOptions; null until then, and every use checks for it.
     */
    private GameOverOptionsView gameOverOptionsView;
    
    public SelectedWordBackgroundView selectedWordBackgroundView;
    
    public TilesGridView tilesGridView;
    
    /**
     * Word currently being built from tiles; null between a commit and the next selected letter.
     */
    private SelectedWordTilesContainer currentSelectedWordContainer;
    /**
     * Containers being drawn, including committed ones still playing their accept or reject
     * animation.
     */
    private ArrayList<SelectedWordTilesContainer> selectedWordTilesContainers = new ArrayList<SelectedWordTilesContainer>();
    /**
     * Popped in OnSelectedLetterAdded and pushed in onDraw, so finished containers are reused
     * instead of reallocated.
     */
    private Stack<SelectedWordTilesContainer> selectedWordTilesContainersPool = new Stack<SelectedWordTilesContainer>(); //using Stacks even though we don't care about the order

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public BoardView(Context context) {
        super(context);
        Initialize(context);
    }

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize(context);
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    private void Initialize(Context context)
    {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        selectedWordBackgroundView = new SelectedWordBackgroundView(context);
        // Gives the background view a reference back to this board.
        selectedWordBackgroundView.boardView = this;
        
        tilesGridView = new TilesGridView(context, this);
    }
    
    /**
     * Each call replaces any previous icon view; no redraw is requested here.
     */
    public void SetGameTypeIcon(boolean isRankTrophy)
    {
    	if (isRankTrophy) 
    	{
    		gameTypeIconView = new GameTypeIconView(true, this, getContext());
    	}
    	else
    	{
    		gameTypeIconView = new GameTypeIconView(false, this, getContext());	
    	}

    }
    
    /**
     * Index 0 centres an 80 dp icon above the background's defaultInitialOffset, 1 puts a 40 dp
     * icon 70 dp to the left, and any other value gives a 50 dp icon at 60 dp. At density 2, index
     * 0 uses y = defaultInitialOffset - 80 - 20 = defaultInitialOffset - 100 px and size 160 px.
     */
    public void SetGameIconPosition(int positionIndex, boolean animate, long duration)
    {
    	if (gameTypeIconView != null)
    	{
    		// Density converts the dp constants below to pixels.
    		float d = getResources().getDisplayMetrics().density;
    		
	        if (positionIndex == 0)  
	        	//right in the middle
	        	gameTypeIconView.SetPositionAndSize(0, selectedWordBackgroundView.defaultInitialOffset - 0.5f * 80 * d- 10*d, 80 * d, animate, duration);
	        else if (positionIndex == 1) 
	    		//to the left
	        	gameTypeIconView.SetPositionAndSize(-70 * d, 0.5f * 40 * d + 15*d, 40 * d, animate, duration);
	        else   
	        	gameTypeIconView.SetPositionAndSize(0, 60 * d, 50 * d, animate, duration);    	
    	}
    }
    
    /**
     * Runs only once, because after the first call gameOverOptionsView is no longer null and later
     * calls do nothing.
     */
    public void ShowGameOverOptions(Game game, boolean animate)
    {
    	if (gameOverOptionsView == null)
    	{
	    	float d = getResources().getDisplayMetrics().density;
	    	
	    	gameOverOptionsView = new GameOverOptionsView(game, getContext(), d, animate);
	    	
	    	// Same position and size as the fallback case of SetGameIconPosition, with a fixed
	    	// 1000 ms.
	    	if (gameTypeIconView != null)
	    		gameTypeIconView.SetPositionAndSize(0, 60 * d, 50 * d, animate, 1000);
	    	
	    	// Only the second line of text changes with game.IsRanked: a new ranked game or a
	    	// rematch.
	    	selectedWordBackgroundView.SetStartButtonText(
				getResources().getString(R.string.TapHereTo), 
				16, 
				game.IsRanked ? 
					getResources().getString(R.string.StartANewRankedGame) 
					: getResources().getString(R.string.StartARematchGame),
				24,
				true, //rematch with tagline
				animate,
				4000);
	    	
	        invalidate();
    	}
    }
    
    public void FadeOutRankTrophy()
    {
        if (gameTypeIconView != null) 
        	gameTypeIconView.AnimateFadeOut();
    }
    
    /**
     * Only the non-animated case fades anything out here; with animate true the layers are left as
     * they are.
     */
    public void OnDisappearSplit(boolean animate)
    {
    	if (animate == false) 
    	{
    		if (gameTypeIconView != null) gameTypeIconView.AnimateFadeOut();
	    	
	    	if (gameOverOptionsView != null) gameOverOptionsView.AnimateFadeOut();
	    	
	    	selectedWordBackgroundView.AnimateFadeOut();
    	}
    }
    
    public void OnAppearUnsplit()
    {
    	if (gameTypeIconView != null) gameTypeIconView.AnimateFadeIn();    	
    	if (gameOverOptionsView != null) gameOverOptionsView.AnimateFadeIn();
    	
    	// The start button text is refreshed before the background fades back in, so it reappears
    	// with current text.
    	gameView.UpdateStartButtonText();
    	
    	// Placed here: a slide still running (e.g. up after a sent move) must not move it again.
    	selectedWordBackgroundView.isAnimatingPosition = false;
    	// Snaps the background to its initial offset now that no position animation can override
    	// it.
    	selectedWordBackgroundView.currentTopOffset = selectedWordBackgroundView.defaultInitialOffset;
    	selectedWordBackgroundView.AnimateFadeIn();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////
    //GENERAL
    
    public void SetTiles(String lettersString, int languageID)
    {
    	tilesGridView.SetTiles(lettersString, languageID); 
    }
    
    /**
     * Animated mode slides the background and the grid together with matching values, then reveals
     * the tiles 1000 ms after the 700 ms slide. Non-animated mode snaps both into place and
     * reveals the tiles after 700 ms.
     */
    public void PositionTilesForPracticeGame(boolean animate)
    {
    	if (animate)
    	{
	        selectedWordBackgroundView.AnimateTopOffset(selectedWordBackgroundView.defaultTopOffset, 700, 500);

	        //start below the screen and slide up into place
	        tilesGridView.currentTopOffset = getResources().getDisplayMetrics().heightPixels;
	        tilesGridView.AnimateTopOffset(tilesGridView.defaultTopOffset, 700, 500);         
    		tilesGridView.SetIsVisible(true);
    		tilesGridView.AnimateTilesAppearWithDelay(700 + 1000, true);
	    }
	    else
	    {
	    	selectedWordBackgroundView.currentTopOffset = selectedWordBackgroundView.defaultTopOffset;
	        tilesGridView.currentTopOffset = tilesGridView.defaultTopOffset;
    		tilesGridView.SetIsVisible(true);
    		tilesGridView.AnimateTilesAppearWithDelay(700, true);    		
	    }	 
	   
	    invalidate();
    }
    
    /**
     * Snaps the layers into place and shows the grid without the tile reveal animation.
     */
    public void PositionTilesForPausedGame()
    {
    	selectedWordBackgroundView.currentTopOffset = selectedWordBackgroundView.defaultTopOffset;
        tilesGridView.currentTopOffset = tilesGridView.defaultTopOffset;
        tilesGridView.SetIsVisible(true);
    }
    
    /**
     * Like the paused layout, but every tile is shown immediately because the move is already
     * played.
     */
    public void PositionTilesForFinishedButUnsubmittedMove()
    {
    	selectedWordBackgroundView.currentTopOffset = selectedWordBackgroundView.defaultTopOffset;
        tilesGridView.currentTopOffset = tilesGridView.defaultTopOffset;
        tilesGridView.SetIsVisible(true);
        tilesGridView.ShowAllTiles();
    }
    
    /**
     * Same slide as animated practice positioning, plus the ready/go prompt timed to the tile
     * reveal at 1700 ms.
     */
    public void SlideInTilesGridAndStartRound()
    {	
    	selectedWordBackgroundView.AnimateTopOffset(selectedWordBackgroundView.defaultTopOffset, 700, 500);
        //start below the screen and slide up into place
        tilesGridView.currentTopOffset = getResources().getDisplayMetrics().heightPixels;
        tilesGridView.AnimateTopOffset(tilesGridView.defaultTopOffset, 700, 500);         
        
        tilesGridView.SetIsVisible(true);
        
        tilesGridView.AnimateTilesAppearWithDelay(700 + 1000, true);

        selectedWordBackgroundView.AnimateReadyGo(700 + 1000);  
    }        
    
    /**
     * Moves both layers up by one screen height from wherever they currently sit; this local
     * viewHeight hides the field of the same name.
     */
    public void SlideUpAfterFinishedMove()
    {
    	float viewHeight = getResources().getDisplayMetrics().heightPixels;
    	
        selectedWordBackgroundView.AnimateTopOffset(selectedWordBackgroundView.currentTopOffset - viewHeight, 1800, 0);
        
        tilesGridView.AnimateTopOffset(tilesGridView.currentTopOffset - viewHeight, 1800, 0);
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    //SELECTING WORDS
    
    public boolean OnTouches(MotionEvent e)
    {
    	if (tilesGridView.OnTouches(e)) return true; 	
    	if (selectedWordBackgroundView.OnTouches(e)) return true;
    	return false;
    }
    
    public void OnSelectedWordBackgroundViewClicked()
    {
    	gameView.OnSelectedWordBackgroundViewClicked();
    }
    
    /**
     * The first letter of a word takes a container from the pool, or makes one when the pool is
     * empty; later letters go into that same container.
     */
    public void OnSelectedLetterAdded(TileView tileView)
    {
    	boolean isNewContainer = false;
    	if (currentSelectedWordContainer == null)
    	{
    		isNewContainer = true;
    		
    		if (selectedWordTilesContainersPool.size() > 0)
    		{
    			currentSelectedWordContainer = selectedWordTilesContainersPool.pop();   			
    		}
    		else
    		{
    			currentSelectedWordContainer = new SelectedWordTilesContainer();    			
    		}
    		
    		// Runs on pooled and new containers alike, before any tile is added.
    		currentSelectedWordContainer.Initialize(getContext());
    	}
    	
    	currentSelectedWordContainer.AddTileView(tileView);
    	
    	if (isNewContainer)
    	{
    		// Added only when first created, so each container appears in the list once, however
    		// many letters follow.
    		selectedWordTilesContainers.add(currentSelectedWordContainer);
    	}
    	
    	invalidate();
    }
    
    /**
     * Does nothing when no letter was selected. An already-played word is rejected before the
     * dictionary check and scores nothing.
     */
    public void OnSelectedLettersCommitted()
    {    	
    	if (currentSelectedWordContainer == null) return;
    	
    	Word word = new Word();
    	
    	word.LettersString = currentSelectedWordContainer.lettersString.toString();
    	word.Score = currentSelectedWordContainer.Score;
    	
    	if (gameView.currentMove.IsWordAlreadyPlayed(word))   	
    	{
    		selectedWordBackgroundView.AnimateAlreadyPlayed();  			
    		currentSelectedWordContainer.AnimateAlreadyPlayed();
    	}
    	else
    	{
	    	//if word is valid
	    	if (TilesDictionary.getInstance().IsValidWord(word.LettersString, gameView.game.LanguageID))
	    	{
	    		// Grid indices are copied only for accepted words.
	    		word.GridIndicies.addAll(currentSelectedWordContainer.gridIndicies);
	    		
		        gameView.currentMove.FoundWords.add(word);        
		        gameView.currentMove.Score += word.Score;                            
		        
		        // Practice games update the scoreboard and completion text; other games only
		        // update the timer's points.
		        if (gameView.game.IsPractice)
		        {
		        	gameView.scoreboardView.SetPointsCount(gameView.currentMove.Score, true);
		        	gameView.scoreboardView.SetWordsCount(gameView.currentMove.FoundWords.size(), true);
		        
			        // Completion is the larger of the points fraction and the words fraction, each
			        // 0 when its total is 0 so nothing divides by zero. For example, 30 of 200
			        // points (0.15) and 12 of 40 words (0.30) gives 0.30.
			        float previousCompletionPercent = Math.max(
			        		gameView.game.TotalPointsAvailable > 0 ? (float)gameView.game.TotalPointsFound / (float)gameView.game.TotalPointsAvailable : 0f,
			        		gameView.game.TotalWordsAvailable > 0 ? (float)gameView.game.TotalWordsFound / (float)gameView.game.TotalWordsAvailable : 0f);
			        
			        // The game totals are overwritten with this move's counts, not added to.
			        gameView.game.TotalWordsFound = gameView.currentMove.FoundWords.size();
			        gameView.game.TotalPointsFound = gameView.currentMove.Score;
				        
			        float newCompletionPercent = Math.max(
			        		gameView.game.TotalPointsAvailable > 0 ? (float)gameView.game.TotalPointsFound / (float)gameView.game.TotalPointsAvailable : 0f,
			        		gameView.game.TotalWordsAvailable > 0 ? (float)gameView.game.TotalWordsFound / (float)gameView.game.TotalWordsAvailable : 0f);
			        
			        // Floors to a whole percent, so 0.497 shows as 49.
			        gameView.gameTitleThirdLine.setText(String.format(getResources().getString(R.string.BoardViewPercentCompleted), (int)Math.floor(newCompletionPercent * 100)));
			        
			        //celebrate crossing the halfway mark
			        if (previousCompletionPercent < 0.5f && newCompletionPercent >= 0.5f)
			        {
			        	// Fires only on an upward crossing: 0.48 to 0.52 triggers it, but 0.52 to
			        	// 0.60 does not.
			        	ShowThatUserPassedThreshold();
			        }
		        }
		        else
		        {
			        gameView.timerView.SetPointsCount(gameView.currentMove.Score, true);	        	
		        }

		        //Show fire works
		        if (word.Score > 6)		        	
		        {
		        	// Scores above 6 give (score - 3) / 2, truncated: 7 gives 2 and 10 gives 3 for
		        	// each of the two bursts, which sit a quarter of the background width left and
		        	// right of centre.
		        	int count = (int)((word.Score - 3) * 0.5);
		        	gameView.fireworksOverlay.Fire(viewWidth * 0.5f - selectedWordBackgroundView.backgroundRect.width() * 0.25f, selectedWordBackgroundView.backgroundRect.centerY(), count, true);
		        	gameView.fireworksOverlay.Fire(viewWidth * 0.5f + selectedWordBackgroundView.backgroundRect.width() * 0.25f, selectedWordBackgroundView.backgroundRect.centerY(), count, false);
		        }
		        // Words longer than six tiles add a half-circle burst at the background's current
		        // top offset.
		        if (word.GridIndicies.size() > 6)
		        {
		        	gameView.fireworksOverlay.FireHalfCircle(viewWidth * 0.5f, selectedWordBackgroundView.currentTopOffset, true);
		        }
		        
		        selectedWordBackgroundView.AnimatedAccepted();
		        currentSelectedWordContainer.AnimateAccepted();
		        
	    	}
	    	else
	    	{	    		
	    		selectedWordBackgroundView.AnimateNotAccepted();
        		currentSelectedWordContainer.AnimateNotAccepted();	    		
	    	}
    	}
    	
        // Cleared on every outcome, so the next letter starts a new container; the old one stays
        // in the list until it is ready to recycle.
        currentSelectedWordContainer = null;
    	
    	invalidate();
    }
    
    /**
     * Half-circle burst at the top of the view, the scoreboard's threshold effect and a spin of
     * every tile.
     */
    private void ShowThatUserPassedThreshold()
    {
    	gameView.fireworksOverlay.FireHalfCircle(viewWidth * 0.5f, 0, false);
    	
    	gameView.scoreboardView.ShowThatUserPassedThreshold();
    
    	tilesGridView.SpinAllTiles();
    }

    ////////////////////////////////////////////////////////////////
    //DRAWING
    
    float viewWidth; 
    /**
     * Both are refreshed at the start of each onDraw; the commit and threshold methods read these
     * cached values, which are 0 before the first draw.
     */
    float viewHeight;
    
    @Override
    protected void onDraw(Canvas canvas)
    {
    	viewWidth = getWidth();
    	viewHeight = getHeight();
    	
    	boolean hasAnimation = false;
    	
    	canvas.drawColor(0x00000000);
    	
        // Layers draw in order, with later ones painting over earlier ones; each Draw returns
        // whether it is still animating, and the results are ORed together.
        if (gameTypeIconView != null) 
        	hasAnimation |= gameTypeIconView.OnDraw(canvas, paint, viewWidth);
        if (gameOverOptionsView != null)
        	hasAnimation |= gameOverOptionsView.OnDraw(canvas, paint, viewWidth);
            
        float topMargin = 0;
        float bottomMargin = 0;
        
        float currentWordWidth = 0;

        if (selectedWordBackgroundView != null)
        { 
        	hasAnimation |= selectedWordBackgroundView.Draw(canvas, paint, viewWidth);

            // The containers are drawn against the background rectangle's edges and width; these
            // stay 0 if the background is null.
            topMargin = selectedWordBackgroundView.backgroundRect.top;
            bottomMargin = selectedWordBackgroundView.backgroundRect.bottom;   
            currentWordWidth = selectedWordBackgroundView.backgroundRect.width();
        }
        
        hasAnimation |= tilesGridView.Draw(canvas, paint, viewWidth, viewHeight);
        
        for (SelectedWordTilesContainer tilesContainer : selectedWordTilesContainers)
        {
        	hasAnimation |= tilesContainer.Draw(canvas, paint, viewWidth, topMargin, bottomMargin, currentWordWidth);
        }
        
        //cleanup any containers that are finished animating and are not needed anymore
        for (int i = 0; i < selectedWordTilesContainers.size(); i++)
        {
        	SelectedWordTilesContainer c = selectedWordTilesContainers.get(i);
        	if (c.isReadyToRecycle)
        	{
        		selectedWordTilesContainersPool.push(c);
        		selectedWordTilesContainers.remove(i);
        		i--;	
        	}
        }
        // Keeps redrawing about every 10 ms until no layer reports animation.
        if (hasAnimation) postDelayed(animationRunnable, 10);
    }
    
    /**
     * Its invalidate triggers onDraw, which reposts this runnable while animation continues,
     * forming the redraw loop.
     */
    private Runnable animationRunnable = new Runnable()
    {
    	@Override 
    	public void run()
    	{
    		invalidate();
    	}
    };
}
