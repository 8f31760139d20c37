/*
 * Shows the player's games in a list built from three game lists: your move, their move and
 * finished. Tapping an entry opens GameView for that game. UpdateGamesList stores new lists and
 * RefreshListView pushes them into the adapter. The adapter exists only after onCreateView, so
 * lists supplied earlier are kept and applied when the view is built.
 */
package com.brinotro.tilesbypost;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class GamesFragment extends Fragment {

    GamesListAdapter gamesListAdapter;
    ListView gamesListView;
    /**
     * These start as empty lists, so the adapter always receives non-null lists even before the
     * first update.
     */
    ArrayList<Game> yourMoveGames = new ArrayList<Game>();
    ArrayList<Game> theirMoveGames = new ArrayList<Game>();
    ArrayList<Game> finishedGames = new ArrayList<Game>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container, no view or adapter is built, and RefreshListView then does nothing.
        if (container == null) {
            return null;
        }

        gamesListAdapter= new GamesListAdapter(this.getResources());

        View view =inflater.inflate(R.layout.fragment_games, container, false);

        gamesListView = (ListView) view.findViewById(R.id.gamesListView);
        gamesListView.setAdapter(gamesListAdapter);

        gamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent gameViewIntent = new Intent(getActivity().getApplicationContext(), GameView.class);
                // Only the game's ID is passed, under this key, with request code GAME_CHANGE.
                gameViewIntent.putExtra("com.TilesByPost.Game", ((Game) parent.getItemAtPosition(position)).ID);
                // The started screen's result comes back to this fragment under
                // MainActivity.GAME_CHANGE.
                startActivityForResult(gameViewIntent, MainActivity.GAME_CHANGE);
            }
        });

        RefreshListView();
        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The lists are stored as given, not copied, and are applied at once if the view already
     * exists.
     */
    public void UpdateGamesList(ArrayList<Game> yourMoveGames, ArrayList<Game> theirMoveGames,
                                ArrayList<Game> finishedGames){
        this.yourMoveGames=yourMoveGames;
        this.theirMoveGames=theirMoveGames;
        this.finishedGames=finishedGames;
        RefreshListView();
    }

    public void RefreshListView(){
        // Before onCreateView runs, the lists are only held here; onCreateView calls this again
        // once the adapter exists.
        if(gamesListAdapter==null){
            return;
        }
        gamesListAdapter.UpdateGames(yourMoveGames,theirMoveGames,finishedGames);
    }
}
