/*
 * Shows one round's result as a panel over the game. Initialize inflates the layout, caps its
 * width and wires the close button, the show-all toggle and the word list's scroll listener.
 * InitializeRoundResults must then supply the game and round: it fills the names, the result bar,
 * the tile grid for that round and the word list adapter. As the list scrolls,
 * ShowCurrentSelectedWord treats the word nearest the top as selected, fills the score breakdown
 * and highlights its tiles in the grid. The Animate methods slide the panel in from below or out
 * of the screen and hide it when the slide ends. The public gameView must be set before the close
 * button is used, since closing calls it first.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class RoundResultView extends RelativeLayout {
    private Game game;
    private int round;
    private RoundResultBarView roundResultBarView;
    private ListView roundResultListView;
    private RoundResultTilesGridView tilesGridView;
    /**
     * Stays null until InitializeRoundResults runs, and ShowCurrentSelectedWord checks it to skip
     * work before then.
     */
    private RoundResultListAdapter roundResultListAdapter;
    private DecelerateInterpolator easeOutInterpolator = new DecelerateInterpolator();
    private AccelerateInterpolator easeInInterpolator = new AccelerateInterpolator();

    TextView selectedWordLettersTextView;
    TextView selectedWordTilePointsTextView;
    View selectedWordBonusRow;
    TextView selectedWordBonusMultiplierTextView;
    TextView selectedWordBonusMultiplierDescriptionTextView;
    TextView selectedWordWordLengthTextView;
    TextView selectedWordTotalPointsTextView;
    View gameOverPrompt;
    private ToggleButton showAllToggleButton;
    
    String doubleWordString;
    String scoreMultiplierString;
    
    /**
     * Index of the word whose details are shown. -1 matches no row, so the next
     * ShowCurrentSelectedWord refresh is never skipped.
     */
    int currentSelectedWordIndex = -1;
    float dipScalar;
    
    public RoundResultView(Context context) {
        super(context);
        Initialize(context);
    }

    public RoundResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize(context);
    }
    
    private void Initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without attaching it, so its layout params can be replaced before
        // addView.
        View contentView = inflater.inflate(R.layout.round_result_view, this, false);
        
        float density = getResources().getDisplayMetrics().density;
        float widthOfScreen = getResources().getDisplayMetrics().widthPixels;
        float idealMaxWidth = 400 * density;
        // At density 2 the cap is 800 px. A 1080 px screen gets an 800 px panel centred both ways,
        // while a 720 px screen keeps the layout's own params.
        if (widthOfScreen > idealMaxWidth ) {
            LayoutParams lp = new LayoutParams((int)idealMaxWidth, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
            lp.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
            
            contentView.setLayoutParams(lp);
        }
        addView(contentView);
        
        ImageButton closeButton = (ImageButton)findViewById(R.id.close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AnimateDisappearDown();
            }
        });
        
        showAllToggleButton = (ToggleButton)findViewById(R.id.round_result_view_show_all_toggle);
        showAllToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {    
                // The reset makes the detail panel refresh after the adapter switches lists, even
                // when the top index stays the same.
                currentSelectedWordIndex = -1;
                if (isChecked) {
                    roundResultListAdapter.ShowAllWords();                    
                } else {
                    roundResultListAdapter.ShowFoundWords();
                }
                ShowCurrentSelectedWord();
                // The list is sent back to its first row after the swap.
                roundResultListView.setSelection(0);
            }
        });
        
        selectedWordLettersTextView = (TextView)findViewById(R.id.round_result_view_selected_word);
        selectedWordTilePointsTextView = (TextView)findViewById(R.id.round_result_view_tile_points);
        selectedWordBonusRow = findViewById(R.id.round_result_view_bonus_multiplier_row);
        selectedWordBonusMultiplierTextView = (TextView)findViewById(R.id.round_result_view_bonus_multiplier);
        selectedWordBonusMultiplierDescriptionTextView = (TextView)findViewById(R.id.round_result_view_bonus_multiplier_description);
        selectedWordWordLengthTextView = (TextView)findViewById(R.id.round_result_view_word_length);
        selectedWordTotalPointsTextView = (TextView)findViewById(R.id.round_result_view_total_points);
        
        doubleWordString = getResources().getString(R.string.RoundResultViewDoubleWord);
        scoreMultiplierString = getResources().getString(R.string.RoundResultViewMultiplier);
        
        gameOverPrompt = findViewById(R.id.game_over_see_who_won_prompt);
        
        dipScalar = getResources().getDisplayMetrics().density;
        roundResultListView = (ListView)findViewById(R.id.round_result_list_view);
        roundResultListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Each scroll event recomputes the top word, and only a change of index updates
                // the text and the grid.
                ShowCurrentSelectedWord();
            }
        });
    }
    
    /**
     * The selected index is derived from scroll distance on the assumption that every row is 35 dp
     * tall.
     */
    private void ShowCurrentSelectedWord() {
        float rowHeight = 35 * dipScalar;
        View topRow = roundResultListView.getChildAt(0);
        // With dipScalar 2 the row height is 70 px. If the first visible position is 3 and its top
        // is at -30, scrollY is 30 + 210 = 240. With no child, scrollY is 0.
        int scrollY = (topRow != null) ? (int)(-topRow.getTop() + roundResultListView.getFirstVisiblePosition() * rowHeight) : 0;
        // 240 / 70 is 3.43, which rounds to index 3, the row nearest the top edge.
        int wordIndex = Math.round((float)scrollY / rowHeight);
    
        if (roundResultListAdapter != null && 
                currentSelectedWordIndex != wordIndex) {
            // The index is stored before the null check, so an index whose getItem is null is not
            // retried until the index changes.
            currentSelectedWordIndex = wordIndex;
            Object listItem = roundResultListAdapter.getItem(currentSelectedWordIndex);
            if (listItem != null) {
                Word word = (Word)listItem;
                selectedWordLettersTextView.setText(word.LettersString);
                selectedWordTilePointsTextView.setText(Integer.toString(word.ScoreTilePoints));                
                
                // Any multiplier above 1 is shown as "x2" with the double-word text. Otherwise the
                // value is blank and the generic multiplier label is shown.
                if (word.ScoreMultiplier > 1) {
                    selectedWordBonusMultiplierTextView.setText("x2");
                    selectedWordBonusMultiplierDescriptionTextView.setText(doubleWordString);                                     
                } else {
                    selectedWordBonusMultiplierTextView.setText("");
                    selectedWordBonusMultiplierDescriptionTextView.setText(scoreMultiplierString);            
                }
                
                selectedWordWordLengthTextView.setText("+" + Integer.toString(word.ScoreTileCountBonus));
                selectedWordTotalPointsTextView.setText(Integer.toString(word.Score));
                
                // tilesGridView is assigned in InitializeRoundResults before the adapter, so it is
                // set whenever this line is reached.
                tilesGridView.HighlightWord(word); 
            }
        }
    }
 
    public FireworksOverlay fireworksOverlay;
    public GameView gameView;
    public void InitializeRoundResults(Game game, int round, FireworksOverlay fireworksOverlay) {
        this.fireworksOverlay = fireworksOverlay;
        this.game = game;
        this.round = round;
        TextView roundTitle = (TextView)findViewById(R.id.round_title);
        // round is zero-based, so the title shows round + 1.
        roundTitle.setText(getResources().getString(R.string.RoundSummaryViewRound) + 
                " " + Integer.toString(this.round + 1));
                
        TextView playerBlackNameTextView = (TextView)findViewById(R.id.player_black_name);                
        // The name slot for the local player shows the "You" string, and the other slot shows the
        // opponent's stored name.
        playerBlackNameTextView.setText(this.game.PlayerIsWhite ? this.game.BlackPlayer : getResources().getString(R.string.You));
        
        TextView playerWhiteNameTextView = (TextView)findViewById(R.id.player_white_name);
        // A null or empty white player name counts as missing and shows "???".
        boolean whitePlayerExists = (this.game.WhitePlayer != null && this.game.WhitePlayer.length() > 0);
        if (whitePlayerExists) {
            playerWhiteNameTextView.setText(this.game.PlayerIsWhite ? getResources().getString(R.string.You) : this.game.WhitePlayer);
        } else {
            playerWhiteNameTextView.setText("???");
        }
        
        roundResultBarView = (RoundResultBarView)findViewById(R.id.round_result_bar_view);        
        // The bar view gets this view, which lets it reach back here after its result animation.
        roundResultBarView.SetValues(this.game, this.round, this.fireworksOverlay, this);
        
        tilesGridView = (RoundResultTilesGridView)findViewById(R.id.roundResultTilesGridView);
        // Rounds 0 and 1 use their own tile strings, and any other value falls through to
        // TilesRound2.
        if (this.round == 0) {
            tilesGridView.SetTiles(this.game.TilesRound0, this.game.LanguageID);
        } else if (this.round == 1) {
            tilesGridView.SetTiles(this.game.TilesRound1, this.game.LanguageID);
        } else {
            tilesGridView.SetTiles(this.game.TilesRound2, this.game.LanguageID);
        }
        
        roundResultListAdapter = new RoundResultListAdapter(this.getContext(), game, round);
        roundResultListView.setAdapter(roundResultListAdapter);       
        // Show the top word at once instead of waiting for a scroll event; -1 forces the refresh,
        // as the index left from an earlier round may match.
        currentSelectedWordIndex = -1;
        ShowCurrentSelectedWord();
        
        // If the toggle was on, the change fires its listener, which switches the adapter back to
        // found words and refreshes the selection. If it was already off, no listener call
        // happens.
        showAllToggleButton.setChecked(false);
        
        // The bonus multiplier row is hidden only for the first round.
        if (this.round == 0) {
            selectedWordBonusRow.setVisibility(View.GONE);
        } else {
            selectedWordBonusRow.setVisibility(View.VISIBLE);
        }
    }
    
    public void AnimateAppearFromBelow(long delay) {
        // The game-over prompt starts hidden so ShowGameOverPrompt can fade it in later.
        gameOverPrompt.setVisibility(View.INVISIBLE);  
        int distance = getResources().getDisplayMetrics().heightPixels;
        // The slide starts one screen height below and ends at the view's own position.
        TranslateAnimation anim = new TranslateAnimation(0, 0, distance, 0);
        
        anim.setStartOffset(delay);   
        // How fast the view slides up to fill the screen
        anim.setDuration(700); 
        // Fill-before holds the view below the screen during the start delay, so it does not show
        // early.
        anim.setFillBefore(true);
        anim.setInterpolator(easeOutInterpolator);  
        startAnimation(anim); 
        
        setVisibility(VISIBLE);
        
        // The result bar animation starts right away. It is not held back by the slide's delay.
        roundResultBarView.AnimateResult(1000);
    }
    
    public void ShowGameOverPrompt() {
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
        // Fill-after keeps the prompt fully opaque once the fade ends.
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(500);
        gameOverPrompt.startAnimation( fadeInAnimation );        
        gameOverPrompt.setVisibility(VISIBLE);
    }
    
    public void AnimateDisappearDown() {
        // The game view is told first, before the 700 ms slide begins.
        gameView.OnCloseRoundResultView();
        
        int distance = getResources().getDisplayMetrics().heightPixels;
        Animation slideDownAnimation = new TranslateAnimation(0, 0, 0, distance);
        slideDownAnimation.setDuration(700);        
        // Fill-before applies the start offset of 0, so the slide begins from the view's current
        // position.
        slideDownAnimation.setFillBefore(true);
        slideDownAnimation.setInterpolator(easeInInterpolator);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is removed from layout only after the slide finishes, so the whole
                // motion stays visible.
                setVisibility(GONE);
            }
        });
        startAnimation(slideDownAnimation);
    }
    
    public void AnimateDisappearUp() {
        int distance = getResources().getDisplayMetrics().heightPixels;
        Animation slideUpAnimation = new TranslateAnimation(0, 0, 0, -distance);
        slideUpAnimation.setDuration(700);        
        // Fill-after holds the view above the screen after the slide, until the end callback hides
        // it.
        slideUpAnimation.setFillAfter(true);
        slideUpAnimation.setInterpolator(easeInInterpolator);
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(GONE);
            }
        });
        startAnimation(slideUpAnimation);
    }
}
