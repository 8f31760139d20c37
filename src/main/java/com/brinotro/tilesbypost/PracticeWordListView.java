/*
 * Lists every word of a practice game's round 0, grouped by length from 2 to 16 letters, with each
 * length in its own GridView under a header that counts found words against the total. The game ID
 * arrives as an intent extra. The round-0 move supplies the words, and the round-1 move decides
 * through IsWordAlreadyPlayed which of them were found. Each length that has words gets a
 * PracticeWordsAdapter kept in adapters, so ToggleShowWords can switch all of them between hiding
 * and revealing the words not found.
 */
package com.brinotro.tilesbypost;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

public class PracticeWordListView extends Activity
{
    /**
     * Screen density in pixels per dp, used to size the grid columns.
     */
    private float dipScalar;
    private TextView gameTitleSecondLine;
    private TextView showAllWordsTextButton;

    /**
     * False shows found words plus placeholders only; ToggleShowWords flips it.
     */
    private boolean isShowingAllWords = false;

    /**
     * The 16 is only an initial capacity; the list holds one adapter per length that has words, at
     * most 15.
     */
    private ArrayList<PracticeWordsAdapter > adapters = new ArrayList<PracticeWordsAdapter>(16);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.practice_word_list_view);

        final Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        dipScalar = metrics.density;

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The extra must be present; without a bundle, getExtras returns null and this line
        // throws.
        int gameID = bundle.getInt("com.TilesByPost.Game");

        Game game = MainActivity.GetGameWithID(gameID);

        game.LoadAllGameWordCharacters();

        // Round 0's FoundWords are the full set of words that gets split into found and not found
        // below; a game with fewer than two moves throws on these lookups.
        Move round0Move = game.AllMoves.get(0);
        ArrayList<Word> round0Words = round0Move.FoundWords;

        Move round1Move = game.AllMoves.get(1);

        // Indexed directly by word length, so slots 0 to 16 exist; a slot stays null until a word
        // of that length is seen, and a word using more than 16 grid cells would be out of range.
        ArrayList<Word>[] foundWordsArray = (ArrayList<Word>[]) new ArrayList[17];
        ArrayList<Word>[] notFoundWordsArray = (ArrayList<Word>[]) new ArrayList[17];
        for (Word word : round0Words)
        {
            // Length is the number of grid cells the word covers.
            int wordLength = word.GridIndicies.size();
            // A word counts as found when the round-1 move already holds it.
            if (round1Move.IsWordAlreadyPlayed(word))
            {
                ArrayList<Word> wordsList = foundWordsArray[wordLength];
                if (wordsList == null)
                {
                    wordsList = new ArrayList<Word>();
                    foundWordsArray[wordLength] = wordsList;
                }
                wordsList.add(word);
            }
            else
            {
                ArrayList<Word> wordsList = notFoundWordsArray[wordLength];
                if (wordsList == null)
                {
                    wordsList = new ArrayList<Word>();
                    notFoundWordsArray[wordLength] = wordsList;
                }
                wordsList.add(word);
            }
        }

        // Starts at 2 because the shorter slots are never shown, and ends at 16, the last slot in
        // the arrays.
        for (int wordLengthInt = 2; wordLengthInt < 17; ++wordLengthInt)
        {
            // These defaults are the 2-letter views; the switch overwrites them for every length
            // in the loop's range, so they only give the variables a starting value.
            GridView gridView = (GridView) findViewById(R.id.gridView_2LetterWords);
            View headerView = findViewById(R.id.practice_words_header_2);
            TextView foundText = (TextView) findViewById(R.id.practice_words_header_2_found_text);

            // Column width grows by 11 dp for each extra letter, from 50 dp at length 2: a
            // 5-letter grid gets 50 + 3 × 11 = 83 dp, multiplied by dipScalar to give pixels.
            int width = (int)((50 + (wordLengthInt - 2) * 11) * dipScalar);

            switch (wordLengthInt)
            {
                case 2:
                    gridView = (GridView) findViewById(R.id.gridView_2LetterWords);
                    headerView = findViewById(R.id.practice_words_header_2);
                    foundText = (TextView) findViewById(R.id.practice_words_header_2_found_text);
                    break;
                case 3:
                    gridView = (GridView) findViewById(R.id.gridView_3LetterWords);
                    headerView = findViewById(R.id.practice_words_header_3);
                    foundText = (TextView) findViewById(R.id.practice_words_header_3_found_text);
                    break;
                case 4:
                    gridView = (GridView) findViewById(R.id.gridView_4LetterWords);
                    headerView = findViewById(R.id.practice_words_header_4);
                    foundText = (TextView) findViewById(R.id.practice_words_header_4_found_text);
                    break;
                case 5:
                    gridView = (GridView) findViewById(R.id.gridView_5LetterWords);
                    headerView = findViewById(R.id.practice_words_header_5);
                    foundText = (TextView) findViewById(R.id.practice_words_header_5_found_text);
                    break;
                case 6:
                    gridView = (GridView) findViewById(R.id.gridView_6LetterWords);
                    headerView = findViewById(R.id.practice_words_header_6);
                    foundText = (TextView) findViewById(R.id.practice_words_header_6_found_text);
                    break;
                case 7:
                    gridView = (GridView) findViewById(R.id.gridView_7LetterWords);
                    headerView = findViewById(R.id.practice_words_header_7);
                    foundText = (TextView) findViewById(R.id.practice_words_header_7_found_text);
                    break;
                case 8:
                    gridView = (GridView) findViewById(R.id.gridView_8LetterWords);
                    headerView = findViewById(R.id.practice_words_header_8);
                    foundText = (TextView) findViewById(R.id.practice_words_header_8_found_text);
                    break;
                case 9:
                    gridView = (GridView) findViewById(R.id.gridView_9LetterWords);
                    headerView = findViewById(R.id.practice_words_header_9);
                    foundText = (TextView) findViewById(R.id.practice_words_header_9_found_text);
                    break;
                case 10:
                    gridView = (GridView) findViewById(R.id.gridView_10LetterWords);
                    headerView = findViewById(R.id.practice_words_header_10);
                    foundText = (TextView) findViewById(R.id.practice_words_header_10_found_text);
                    break;
                case 11:
                    gridView = (GridView) findViewById(R.id.gridView_11LetterWords);
                    headerView = findViewById(R.id.practice_words_header_11);
                    foundText = (TextView) findViewById(R.id.practice_words_header_11_found_text);
                    break;
                case 12:
                    gridView = (GridView) findViewById(R.id.gridView_12LetterWords);
                    headerView = findViewById(R.id.practice_words_header_12);
                    foundText = (TextView) findViewById(R.id.practice_words_header_12_found_text);
                    break;
                case 13:
                    gridView = (GridView) findViewById(R.id.gridView_13LetterWords);
                    headerView = findViewById(R.id.practice_words_header_13);
                    foundText = (TextView) findViewById(R.id.practice_words_header_13_found_text);
                    break;
                case 14:
                    gridView = (GridView) findViewById(R.id.gridView_14LetterWords);
                    headerView = findViewById(R.id.practice_words_header_14);
                    foundText = (TextView) findViewById(R.id.practice_words_header_14_found_text);
                    break;
                case 15:
                    gridView = (GridView) findViewById(R.id.gridView_15LetterWords);
                    headerView = findViewById(R.id.practice_words_header_15);
                    foundText = (TextView) findViewById(R.id.practice_words_header_15_found_text);
                    break;
                case 16:
                    gridView = (GridView) findViewById(R.id.gridView_16LetterWords);
                    headerView = findViewById(R.id.practice_words_header_16);
                    foundText = (TextView) findViewById(R.id.practice_words_header_16_found_text);
                    break;
            }

            ArrayList<Word> foundWords = foundWordsArray[wordLengthInt];
            ArrayList<Word> notFoundWords = notFoundWordsArray[wordLengthInt];

            // A length with neither list has nothing to show, so its grid and header are hidden
            // and no adapter is created.
            if (foundWords == null && notFoundWords == null)
            {
                gridView.setVisibility(View.GONE);
                headerView.setVisibility(View.GONE);
                continue;
            }

			// Either list may be null here, and the adapter treats a null list as empty; its
			// constructor also sorts both lists in place.
			PracticeWordsAdapter wordsAdapter = new PracticeWordsAdapter(this, foundWords, notFoundWords);
            gridView.setColumnWidth(width);
            gridView.setAdapter(wordsAdapter);
            adapters.add(wordsAdapter);

            // A null list counts as zero, so the header reads e.g. 3 of 7 when three of seven
            // words were found.
            int foundWordsCount = 0;
            if (foundWords != null)
            {
                foundWordsCount = foundWords.size();
            }
            int notFoundWordsCount = 0;
            if (notFoundWords != null)
            {
                notFoundWordsCount = notFoundWords.size();
            }
            int totalWordsCount = foundWordsCount + notFoundWordsCount;
            // The resource string must take two integer arguments: the found count, then the
            // total.
            String headerCountString = String.format(getResources().getString(R.string.PracticeAllWordsViewNofMWordsFound), foundWordsCount, totalWordsCount);
            foundText.setText(headerCountString);
        }

        gameTitleSecondLine = (TextView) findViewById(R.id.gameTitleSecondLine);

        showAllWordsTextButton = (TextView) findViewById(R.id.showAllWordsButtonText);
        showAllWordsTextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ToggleShowWords();
            }
        });

    }

    /**
     * Switches between showing only found words and also revealing the missing ones, and updates
     * the title and button label to match the new state.
     */
    private void ToggleShowWords()
    {
        isShowingAllWords = !isShowingAllWords;
        if (isShowingAllWords)
        {
            gameTitleSecondLine.setText(getResources().getString(R.string.PracticeWordsAllWords));
            showAllWordsTextButton.setText(getResources().getString(R.string.ShowFoundWords));
        }
        else
        {
            gameTitleSecondLine.setText(getResources().getString(R.string.PracticeFoundWords));
            showAllWordsTextButton.setText(getResources().getString(R.string.ShowAllWords));
        }

        // Each adapter reads isShowingNotFound in getView, so notifyDataSetChanged makes every
        // grid redraw in the new state.
        for (PracticeWordsAdapter adapter : adapters)
        {
            adapter.isShowingNotFound = isShowingAllWords;
            adapter.notifyDataSetChanged();
        }
    }
}
