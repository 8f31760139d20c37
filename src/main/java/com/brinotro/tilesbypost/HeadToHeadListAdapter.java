/*
 * Shows head-to-head entries as list rows with date, both scores and result, and reports every row
 * as disabled so none can be selected.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class HeadToHeadListAdapter extends ArrayAdapter<HeadToHeadEntry> {
	private ArrayList<HeadToHeadEntry> entries;
	
	public HeadToHeadListAdapter(Context context, int textViewResourceId,
			ArrayList<HeadToHeadEntry> objects) {
		super(context, textViewResourceId, objects);
		
		this.entries = objects;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	 public boolean isEnabled(int position) {
		return false;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;	   
    	// Reuses a recycled row when one is given and inflates the row layout only otherwise.
    	if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.head_to_head_row, null);
        }

        HeadToHeadEntry entry = entries.get(position);
        // A null entry leaves a recycled row's old text in place.
        if (entry != null) {
        	TextView dateTextView = (TextView)v.findViewById(R.id.headtoheadrowDate);
        	TextView userScoreTextView = (TextView)v.findViewById(R.id.headtoheadrowYourScore);
        	TextView opponentScoreTextView = (TextView)v.findViewById(R.id.headtoheadrowTheirScore);
        	TextView resultTextView = (TextView)v.findViewById(R.id.headtoheadrowResult);
                
            // The Date getters give years since 1900 and a zero-based month, hence the +1900 and
            // +1; the text reads year/month/day without zero padding.
            dateTextView.setText(String.format("%s/%s/%s", entry.GameDate.getYear() + 1900, entry.GameDate.getMonth() + 1,entry.GameDate.getDate()));
            userScoreTextView.setText(String.format("%d", entry.UserScore));
            opponentScoreTextView.setText(String.format("%d", entry.OpponentScore));
            resultTextView.setText(entry.Result);
        }
        return v;
    }
	
}
