/*
 * Supplies the rows of a leaderboard list, one per LeaderboardEntry, showing rank, username,
 * rating and record. Rows cannot be tapped or selected. Each row layout holds a plain and a
 * highlighted copy of every text view. getView fills the highlighted copies for the entry whose
 * username equals the one given at construction and shows only that set; every other row shows
 * only the plain set.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class LeaderboardListAdapter extends ArrayAdapter<LeaderboardEntry> {

	/**
	 * The same list object handed to the ArrayAdapter constructor, so getView reads by position
	 * from the list the superclass counts and changes.
	 */
	private ArrayList<LeaderboardEntry> entries;
	/**
	 * Username whose row gets the highlighted text views; it is compared with a case-sensitive
	 * equals against each entry's username.
	 */
	private String Username;
	
	public LeaderboardListAdapter(Context context, int textViewResourceId, ArrayList<LeaderboardEntry> newEntries, String aUsername) {
        super(context, textViewResourceId, newEntries);
        entries = newEntries;
        Username = aUsername;
	}
	
	/**
	 * Returning false here for every position, along with areAllItemsEnabled, keeps rows from
	 * responding to taps or selection.
	 */
	public boolean isEnabled(int position)
    {
            return false;
    }
	
	public boolean areAllItemsEnabled()
    {
            return false;
    }

	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as is; a new leaderboard_row is inflated only when the list has
        // none to offer.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.leaderboard_row, null);
        }
        LeaderboardEntry e = entries.get(position);
        if (e != null) {
        	TextView Rank = (TextView) v.findViewById(R.id.leaderboardrowRank);
        	TextView HighlightedRank = (TextView) v.findViewById(R.id.leaderboardrowRankHighlighted);
            TextView usernameTextView = (TextView) v.findViewById(R.id.leaderboardrowUsername);
            TextView usernameHighlightedTextView = (TextView) v.findViewById(R.id.leaderboardrowHighlightedUsername);
            TextView RatingTextView = (TextView) v.findViewById(R.id.leaderboardrowRating);
            TextView RatingHighlightedTextView = (TextView) v.findViewById(R.id.leaderboardrowRatingHighlighted);
            TextView RecordTextView = (TextView) v.findViewById(R.id.leaderboardrowRecord);
            TextView RecordHighlightedTextView = (TextView) v.findViewById(R.id.leaderboardrowRecordHighlighted);

                    Rank.setText(e.Rank);
                    usernameTextView.setText(e.Username);
                    RatingTextView.setText(e.Rating);
                    RecordTextView.setText(e.Record);
                    // The highlighted views are filled only on the current user's row. On other
                    // rows they may keep stale text, but they stay hidden.
                    if (e.Username.equals(Username)) {
                    		usernameHighlightedTextView.setText(Username);
                    		HighlightedRank.setText(e.Rank);
                            RatingHighlightedTextView.setText(e.Rating);
                            RecordHighlightedTextView.setText(e.Record);
                            Rank.setVisibility(View.GONE);
                    		HighlightedRank.setVisibility(View.VISIBLE);
                            usernameTextView.setVisibility(View.GONE);
                            usernameHighlightedTextView.setVisibility(View.VISIBLE);
                            RatingTextView.setVisibility(View.GONE);
                            RatingHighlightedTextView.setVisibility(View.VISIBLE);
                            RecordTextView.setVisibility(View.GONE);
                            RecordHighlightedTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                           // Visibility is reset on every plain row because a recycled view may
                           // come from the highlighted row and would otherwise keep showing the
                           // highlighted set.
                           Rank.setVisibility(View.VISIBLE);
                           HighlightedRank.setVisibility(View.GONE);
                           usernameTextView.setVisibility(View.VISIBLE);
                           usernameHighlightedTextView.setVisibility(View.GONE);
                           RatingTextView.setVisibility(View.VISIBLE);
                           RatingHighlightedTextView.setVisibility(View.GONE);
                           RecordTextView.setVisibility(View.VISIBLE);
                           RecordHighlightedTextView.setVisibility(View.GONE);
                   }
        }
        return v;
}

}
