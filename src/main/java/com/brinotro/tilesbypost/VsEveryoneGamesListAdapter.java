/*
 * Shows each "vs everyone" game as one row in a list, newest game ID first. UpdateGames swaps in
 * and reorders the data, then tells the list to refresh. getView then fills each row. A finished
 * game shows its percentile, a wording from TilesDictionary and a star rating. An unfinished game
 * shows what the player should do next and hides the stars.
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

public class VsEveryoneGamesListAdapter extends BaseAdapter {
	
	// data
	ArrayList<Game> allItemsList = new ArrayList<Game>();
	Resources resources;
	
	/**
	 * A finished game shows its percentile only if the round is finished or more than this many
	 * players have results, so exactly 3 players is not enough.
	 */
	private static int MinimumVsEveryoneFinishedPlayersToShow = 3;
	
	public VsEveryoneGamesListAdapter(Resources resources) {
		this.resources = resources;
	}
	
	/**
	 * Sorts the passed list in place and keeps a reference to it, so the caller's list is
	 * reordered too. The comparator puts the higher VsEveryoneGameID first, e.g. IDs 5, 9, 7
	 * become 9, 7, 5.
	 */
	public void UpdateGames(ArrayList<Game> games) {
		allItemsList = games;
        Collections.sort(allItemsList, new Comparator<Game>() {
	        @Override
	        public int compare(Game lhs, Game rhs) {
	            return rhs.VsEveryoneGameID - lhs.VsEveryoneGameID;
	        }
        });
		this.notifyDataSetChanged();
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
		// The IDs are just positions, so an item's ID changes whenever UpdateGames reorders the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {	
		// A recycled row keeps the text and visibility from its last game, so each branch below
		// must set every text view and the stars' visibility.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.game_row_vs_everyone, parent, false);
		}
		
		Game game = allItemsList.get(position);
		
		// percentile score
		TextView percentileTextView = (TextView) rowView.findViewById(R.id.game_row_vs_everyone_percentile_string);
		TextView percentileAnnotationTextView = (TextView) rowView.findViewById(R.id.game_row_vs_everyone_percentile_annotation_string);
		TextView percentileLabel = (TextView)rowView.findViewById(R.id.game_row_vs_everyone_percentile_label);
		
		// How many stars
		final ProgressStars howManyStarsView = (ProgressStars) rowView.findViewById(R.id.game_row_practice_progress_stars);
		
		if (game.GameOver) {
			if (game.VsEveryoneResultScoresIsFinished || game.VsEveryoneResultPlayerCount > MinimumVsEveryoneFinishedPlayersToShow) {
				int percentile = 0;
				float percent = 0.0f;
				if (game.VsEveryoneResultPlayerCount > 1) {
					// Rank 1 of 5 gives 1 - 0/4 = 1.0, shown as 100; rank 3 gives 1 - 2/4 = 0.5,
					// shown as 50; rank 5 gives 0. With one player or none, percent stays 0, which
					// avoids dividing by zero.
					percent = 1.0f - (float)(game.VsEveryonePlayerRank - 1) / (float)(game.VsEveryoneResultPlayerCount - 1);
					percentile = (int)(percent * 100.0f);
				}
				
				percentileTextView.setText(String.format("%d", percentile));
				percentileAnnotationTextView.setText(TilesDictionary.getInstance().GetPercentileAnnotation(percentile, game.LanguageID));
				percentileLabel.setText(resources.getString(R.string.percentile));
				
				howManyStarsView.SetPercent(percent);
			}
			else {
				// Not enough results yet, so a placeholder is shown with no stars filled.
				percentileTextView.setText("??");
				percentileAnnotationTextView.setText("");
				percentileLabel.setText(resources.getString(R.string.percentile));
				
				howManyStarsView.SetPercent(0);
			}
			howManyStarsView.setVisibility(View.VISIBLE);
		}
		else {
			percentileTextView.setText(resources.getString(R.string.VsEveryone));
			percentileAnnotationTextView.setText("");
            // With no move yet the row offers to play; after a move it asks to finish the round
            // and adds a paused prefix if that move is paused.
            Move lastMove = game.GetLastMove();
            if (lastMove != null) {
				if (lastMove.IsPaused) {
					percentileLabel.setText(resources.getString(R.string.Paused) + " - " + resources.getString(R.string.FinishThisRound));
				}
				else {
					percentileLabel.setText(resources.getString(R.string.FinishThisRound));
				}
			}
			else {
				percentileLabel.setText(resources.getString(R.string.PlayNow));	
			}
			
			howManyStarsView.setVisibility(View.GONE);
		}
		
		return rowView;
	}
}
