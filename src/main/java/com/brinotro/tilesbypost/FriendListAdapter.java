/*
 * Builds one list row for each friend name. getView reuses the row it is handed, or inflates
 * friend_row when there is none. It then fills the username text and a single upper-cased tile
 * letter from the name at that position.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class FriendListAdapter extends ArrayAdapter<String> {
    private ArrayList<String> friends;

    public FriendListAdapter(Context context, int textViewResourceId, ArrayList<String> friends) {
        super(context, textViewResourceId, friends);
        this.friends = friends;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list passes back a row it built earlier as convertView, so inflation happens only
        // when no such row is available.
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.friend_row, null);
        }
        String friendName = this.friends.get(position);
        if (friendName != null) {
            TextView usernameTextView = (TextView) v.findViewById(R.id.usernametext);
            usernameTextView.setText(friendName);
        }
        // The length check keeps substring(0, 1) from throwing on an empty name; an empty name
        // still sets the username text.
        if (friendName != null && friendName.length() > 0) {
            // Use the first letter of the name as the tile text.
            String tileLetter = friendName.substring(0, 1);
            TextView tiletextview = (TextView) v.findViewById(R.id.friendTileLetterText);
            tiletextview.setText(tileLetter.toUpperCase());
        }
        return v;
    }
}
