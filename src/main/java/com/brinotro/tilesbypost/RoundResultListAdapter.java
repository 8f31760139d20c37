/*
 * Supplies the rows of a list of the words in one round. The constructor finds every word that the
 * round's starting tiles allow, marks the words each player's move played, and sorts both the full
 * list and the found subset by score, highest first. ShowAllWords and ShowFoundWords swap which
 * list backs the rows and notify the list. Rows are shifted by two: row 0 is blank, row 1 is a
 * header with counts, the words follow, and two blank rows end the list.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RoundResultListAdapter extends BaseAdapter {
    private Game game;
    private Context context;
    /**
     * Round 0 to 2 selects tiles and moves; any other value keeps TilesRound0 and no moves.
     */
    private int round;

    private ArrayList<Word> allWords;
    private ArrayList<Word> foundWords;
    private ArrayList<Word> currentWords;

    int totalWordsAvailable;
    int totalPointsAvailable;
    int totalWordsFoundBlack;
    int totalWordsFoundWhite;

    private boolean isShowingAllWords = false;

    int accentColor = Color.argb(255, 0, 160, 0);

    float wordTextSize = 26;
    float titleTextSize = 18;

    public RoundResultListAdapter(Context context, Game game, int round) {
        super();

        this.context = context;
        this.game = game;
        this.round = round;

        this.game.LoadAllGameWordCharacters();

        // Identify the moves relevant to this round
        String startingTiles = game.TilesRound0;
        Move blackMove = null;
        Move whiteMove = null;
        // Same move layout as the bar view, with black at round*2 and white at round*2+1; a
        // missing move stays null, so that side marks no words.
        switch (this.round) {
            case 0:
                blackMove = game.AllMoves.size() > 0 ? game.AllMoves.get(0) : null;
                whiteMove = game.AllMoves.size() > 1 ? game.AllMoves.get(1) : null;
                break;
            case 1:
                startingTiles = game.TilesRound1;
                blackMove = game.AllMoves.size() > 2 ? game.AllMoves.get(2) : null;
                whiteMove = game.AllMoves.size() > 3 ? game.AllMoves.get(3) : null;
                break;
            case 2:
                startingTiles = game.TilesRound2;
                blackMove = game.AllMoves.size() > 4 ? game.AllMoves.get(4) : null;
                whiteMove = game.AllMoves.size() > 5 ? game.AllMoves.get(5) : null;
                break;
        }

        // Find all words based on starting tiles
        FindAllWordsResult result = new FindAllWordsResult();
        allWords = Game.FindAllWords(startingTiles, this.game.LanguageID, result);
        foundWords = new ArrayList<>();

        totalWordsAvailable = allWords.size();
        totalPointsAvailable = result.totalPointsAvailable;
        // Header counts come from each move's own FoundWords size, not from the words marked
        // below.
        totalWordsFoundBlack = blackMove != null ? blackMove.FoundWords.size() : 0;
        totalWordsFoundWhite = whiteMove != null ? whiteMove.FoundWords.size() : 0;

        // Find those words found by each player/cpu
        for (Word w : allWords) {
            boolean isFoundWord = false;

            if (blackMove != null) {
                if (blackMove.IsWordAlreadyPlayed(w)) {
                    w.IsFoundByBlack = true;
                    isFoundWord = true;
                }
            }
            if (whiteMove != null) {
                if (whiteMove.IsWordAlreadyPlayed(w)) {
                    w.IsFoundByWhite = true;
                    isFoundWord = true;
                }
            }

            if (isFoundWord) {
                foundWords.add(w);
            }
        }

        // Sort from highest score
        Collections.sort(allWords, new Comparator<Word>() {
            @Override
            public int compare(Word first, Word second) {
                return second.Score - first.Score;
            }
        });

        Collections.sort(foundWords, new Comparator<Word>() {
            @Override
            public int compare(Word first, Word second) {
                return second.Score - first.Score;
            }
        });

        isShowingAllWords = false;
        currentWords = foundWords;
    }

    public void ShowAllWords() {
        if (!isShowingAllWords) {
            isShowingAllWords = true;
            currentWords = allWords;
            this.notifyDataSetChanged();
        }
    }

    public void ShowFoundWords() {
        if (isShowingAllWords) {
            isShowingAllWords = false;
            currentWords = foundWords;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Every row is display-only; none can be selected or clicked.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }

    @Override
    public int getCount() {
        // Two leading rows and two trailing blank rows; for example, 5 words give 9 rows.
        return currentWords.size() + 4;
    }

    /**
     * Clamps position into 0..size-1 and indexes currentWords directly, without the two-row shift
     * that getView uses; for example, position 7 with 5 words returns the last word. An empty list
     * returns null.
     */
    @Override
    public Object getItem(int position) {
        if (position < 0) {
            position = 0;
        }
        if (position > currentWords.size() - 1) {
            position = currentWords.size() - 1;
        }

        if (position < 0) {
            return null;
        } else {
            return currentWords.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled row may come from any branch below, so each branch sets the visibility of
        // both score containers.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.round_result_word_item, parent, false);
        }

        TextView wordTextView = (TextView)v.findViewById(R.id.round_result_list_item_word);
        TextView blackScoreTextView = (TextView)v.findViewById(R.id.round_result_list_item_black_score);
        View blackScoreLayout = v.findViewById(R.id.round_result_list_item_black_score_container);
        TextView whiteScoreTextView = (TextView)v.findViewById(R.id.round_result_list_item_white_score);
        View whiteScoreLayout = v.findViewById(R.id.round_result_list_item_white_score_container);
        String whiteText = "";
        String wordText = "";
        String blackText = "";

        if (position < 2) {
            wordTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
            blackScoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
            whiteScoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);

            if (position != 0) {
                if (isShowingAllWords) {
                    wordTextView.setText(context.getResources().getString(R.string.VsEveryoneListAllWords));
                } else {
                    wordTextView.setText(context.getResources().getString(R.string.VsEveryoneListFoundWords));
                }

                // In all-words mode both columns show the total number of words available;
                // otherwise each shows that player's own found count.
                if (isShowingAllWords) {
                    blackText = "(" + Integer.toString(totalWordsAvailable) + ")";
                    whiteText = "(" + Integer.toString(totalWordsAvailable) + ")";
                } else {
                    blackText = "(" + Integer.toString(totalWordsFoundBlack) + ")";
                    whiteText = "(" + Integer.toString(totalWordsFoundWhite) + ")";
                }

                blackScoreTextView.setText(blackText);
                // A transparent background clears any accent colour a recycled word row may carry.
                blackScoreLayout.setBackgroundColor(0);
                blackScoreLayout.setVisibility(View.VISIBLE);

                whiteScoreTextView.setText(whiteText);
                whiteScoreLayout.setBackgroundColor(0);
                whiteScoreLayout.setVisibility(View.VISIBLE);
            } else {
                wordTextView.setText("");
                blackScoreLayout.setVisibility(View.GONE);
                whiteScoreLayout.setVisibility(View.GONE);
            }
        } else if (position - 2 < currentWords.size()) {

            Word w = currentWords.get(position - 2);
            wordTextView.setText(w.LettersString.toUpperCase());
            wordTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, wordTextSize);
            blackScoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, wordTextSize);
            whiteScoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, wordTextSize);

            // A score cell is shown only if that side found the word, and only the local player's
            // column gets the accent background.
            if (w.IsFoundByBlack) {
                blackText = Integer.toString(w.Score);
                blackScoreTextView.setText(blackText);
                blackScoreLayout.setBackgroundColor(game.PlayerIsWhite ? 0 : accentColor);
                blackScoreLayout.setVisibility(View.VISIBLE);
            } else {
                blackScoreLayout.setVisibility(View.GONE);
            }
            if (w.IsFoundByWhite) {
                whiteText = Integer.toString(w.Score);
                whiteScoreTextView.setText(whiteText);
                whiteScoreLayout.setBackgroundColor(game.PlayerIsWhite ? accentColor : 0);
                whiteScoreLayout.setVisibility(View.VISIBLE);
            } else {
                whiteScoreLayout.setVisibility(View.GONE);
            }
        } else {
            // Trailing rows past the last word are blank.
            wordTextView.setText(wordText);
            blackScoreLayout.setVisibility(View.GONE);
            whiteScoreLayout.setVisibility(View.GONE);
        }

        return v;
    }

}
