/*
 * Supplies a ListView with rows for practice games, ordered by PracticeGameID from highest to
 * lowest. Each row shows the game number, the sixteen round-0 tiles looked up through
 * TilesDictionary for the game's language, a completion percentage and a ProgressStars bar set to
 * the same fraction. UpdateGames keeps the caller's list rather than a copy, sorts it and notifies
 * observers, so positions the list reports back refer to that sorted list.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PracticeGamesListAdapter extends BaseAdapter {

    /**
     * Starts empty, so getCount is 0 until UpdateGames is called.
     */
    ArrayList<Game> allItemsList = new ArrayList<Game>();
    Resources resources;

    public PracticeGamesListAdapter(Resources resources) {
        this.resources = resources;
    }


    public void UpdateGames(ArrayList<Game> allItemsList )
    {
        this.allItemsList = allItemsList;
        // Sorts the caller's list in place; the comparator returns rhs minus lhs, so IDs 3, 7, 5
        // become 7, 5, 3.
        Collections.sort(this.allItemsList, new Comparator<Game>() {
            @Override
            public int compare(Game lhs, Game rhs) {
                return (rhs.PracticeGameID - lhs.PracticeGameID);
            }
        });
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return allItemsList.size();
    }

    @Override
    public Object getItem(int position) {
        return allItemsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the ID, so IDs shift when rows are removed or the list is
        // sorted again.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the ListView has none to recycle; every field below is set
        // again, so a reused row keeps nothing from its previous game.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.game_row_practice, parent, false);
        }

        TilesDictionary tileDictionary = TilesDictionary.getInstance();

        Game game = allItemsList.get(position);
        // TilesRound0 is a dot-separated list; the dot is escaped because split takes a regular
        // expression, where a bare dot matches any character.
        String[] round0TilesArray = game.TilesRound0.split("\\.");

        TextView practiceGameID = (TextView) convertView.findViewById(R.id.game_row_practice_gameID);
        practiceGameID.setText(Integer.toString(game.PracticeGameID));

        // Indexes 0 to 15 are read, so the split must give at least sixteen entries or
        // SetTileLetter throws.
        SetTileLetter(0, R.id.game_row_practice_tile_0, round0TilesArray, tileDictionary, game.LanguageID, convertView);
        SetTileLetter(1, R.id.game_row_practice_tile_1, round0TilesArray, tileDictionary, game.LanguageID, convertView);
        SetTileLetter(2, R.id.game_row_practice_tile_2, round0TilesArray, tileDictionary, game.LanguageID, convertView);
        SetTileLetter(3, R.id.game_row_practice_tile_3, round0TilesArray, tileDictionary, game.LanguageID, convertView);
        SetTileLetter(4, R.id.game_row_practice_tile_4, round0TilesArray, tileDictionary, game.LanguageID, convertView);
        SetTileLetter(5, R.id.game_row_practice_tile_5, round0TilesArray, tileDictionary, game.LanguageID, convertView);
        SetTileLetter(6, R.id.game_row_practice_tile_6, round0TilesArray, tileDictionary, game.LanguageID, convertView);
        SetTileLetter(7, R.id.game_row_practice_tile_7, round0TilesArray, tileDictionary, game.LanguageID, convertView);
        SetTileLetter(8, R.id.game_row_practice_tile_8, round0TilesArray, tileDictionary, game.LanguageID, convertView);
        SetTileLetter(9, R.id.game_row_practice_tile_9, round0TilesArray, tileDictionary, game.LanguageID, convertView);
        SetTileLetter(10, R.id.game_row_practice_tile_10, round0TilesArray, tileDictionary, game.LanguageID, convertView);
        SetTileLetter(11, R.id.game_row_practice_tile_11, round0TilesArray, tileDictionary, game.LanguageID, convertView);
        SetTileLetter(12, R.id.game_row_practice_tile_12, round0TilesArray, tileDictionary, game.LanguageID, convertView);
        SetTileLetter(13, R.id.game_row_practice_tile_13, round0TilesArray, tileDictionary, game.LanguageID, convertView);
        SetTileLetter(14, R.id.game_row_practice_tile_14, round0TilesArray, tileDictionary, game.LanguageID, convertView);
        SetTileLetter(15, R.id.game_row_practice_tile_15, round0TilesArray, tileDictionary, game.LanguageID, convertView);

        TextView percentCompleteTextView = (TextView) convertView.findViewById(R.id.game_row_practice_percent_complete);

        // Each fraction stays 0 when nothing is available, which avoids a division by zero.
        float pointsPercent = 0.0f;
        if (game.TotalPointsAvailable > 0)
        {
            pointsPercent = (float)game.TotalPointsFound / (float)game.TotalPointsAvailable;
        }

        float wordsPercent = 0.0f;
        if (game.TotalPointsAvailable > 0)
        {
            wordsPercent = (float)game.TotalWordsFound / (float)game.TotalWordsAvailable;
        }

        // The larger of the two fractions is shown: 30 of 120 points gives 0.25 and 4 of 10 words
        // gives 0.4, so 0.4 is used.
        float percent = Math.max(pointsPercent, wordsPercent);

        // The value is floored rather than rounded, so 0.399 shows as 39%; %% prints a literal
        // percent sign.
        String percentString = String.format("%d%%", (int)Math.floor(100.0f * percent));
        percentCompleteTextView.setText(percentString);

        ProgressStars progressStars = (ProgressStars) convertView.findViewById(R.id.game_row_practice_progress_stars);
        progressStars.SetPercent(percent);

        return convertView;
    }

    /**
     * Fills one tile view from one entry of the split round-0 string.
     */
    private void SetTileLetter(int tileIndex, int viewID, String[] round0TilesArray, TilesDictionary tileDictionary, int languageID, View convertView)
    {
        TextView tile = (TextView) convertView.findViewById(viewID);

        String tileString = round0TilesArray[tileIndex];

        // Any A or B characters are removed so only digits remain; e.g. "5A" becomes "5", which is
        // parsed as letter ID 5. An empty entry or one with other non-digit characters makes
        // parseInt throw NumberFormatException.
        if (tileString.contains("A"))
        {
            tileString = tileString.replace("A","");
        }
        if (tileString.contains("B"))
        {
            tileString = tileString.replace("B", "");
        }
        int tileInt = Integer.parseInt(tileString);
        String tileLetter = tileDictionary.GetLetterStringForLetterID(tileInt, languageID);
        tile.setText(tileLetter);
    }

}
