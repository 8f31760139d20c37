/*
 * Shows the list of practice games and lets the user open one, delete one after confirming, or
 * create a new one on a background thread that then opens it. The fragment keeps practiceGames and
 * hands that same list to PracticeGamesListAdapter, which sorts it in place. Because of that, row
 * positions and indexes into practiceGames stay in step for the delete dialog. Games passed to
 * UpdateGamesList before the view exists are kept and shown once onCreateView calls
 * RefreshListView.
 */
package com.brinotro.tilesbypost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class PracticeFragment extends Fragment
{
    Button createPracticeGameButton;
    View createGameProgressView;
    PracticeGamesListAdapter practiceGamesListAdapter;
    ArrayList<Game> practiceGames = new ArrayList<Game>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The adapter is created here, before any view exists, so RefreshListView can run whenever
        // UpdateGamesList is called after this point.
        practiceGamesListAdapter = new PracticeGamesListAdapter(getResources());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With no parent container the fragment has no UI to show, so no layout is inflated.
        if (container == null)
        {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_practice, container, false);

        ListView listView = (ListView) view.findViewById(R.id.practice_games_listview);
        listView.setAdapter(practiceGamesListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Intent intent = new Intent(getActivity().getApplicationContext(), GameView.class);
                // The row's Game comes from the adapter, so its ID names the game shown at that
                // position; the key is the same one PracticeWordListView reads.
                intent.putExtra("com.TilesByPost.Game", ((Game) parent.getItemAtPosition(position)).ID);
                startActivityForResult(intent, 1);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                // Returning true consumes the long press, so it does not also fire the click that
                // would open the game.
                AttemptToDeleteGameItem(position);
                return true;
            }
        });


        createGameProgressView = view.findViewById(R.id.createPracticeGameProgressView);
        createPracticeGameButton = (Button) view.findViewById(R.id.createPracticeGameButton);
        createPracticeGameButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The button stays disabled and the progress view stays visible until onStart runs
                // again, so a second tap cannot start a second creation thread while the first is
                // running.
                createPracticeGameButton.setEnabled(false);
                createGameProgressView.setVisibility(View.VISIBLE);
                // MainActivity.CreatePracticeGame runs off the UI thread inside
                // createPracticeGameRunnable.
                Thread thread = new Thread(null, createPracticeGameRunnable, "CreatePracticeGameBackground");
                thread.start();
            }
        });

        // Shows any games that were received before the view existed.
        RefreshListView();

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Undoes the disabled, in-progress state left by a create click when the fragment becomes
        // visible again, e.g. after returning from the newly created game.
        createPracticeGameButton.setEnabled(true);
        createGameProgressView.setVisibility(View.GONE);
    }


    /**
     * Creates a game and, when an ID comes back, opens it in GameView with request code 1, the
     * same code used when a row is tapped.
     */
    private Runnable createPracticeGameRunnable = new Runnable() {
        @Override
        public void run() {
            int gameID = MainActivity.CreatePracticeGame(getActivity().getApplicationContext());

            // 0 means no game was created, and without an activity the screen was left meanwhile;
            // either way no view is opened.
            if (gameID == 0 || getActivity() == null)
            {
                return;
            }

            Intent intent = new Intent(getActivity().getApplicationContext(), GameView.class);
            intent.putExtra("com.TilesByPost.Game", gameID);

            startActivityForResult(intent, 1);
        }
    };



    public void UpdateGamesList(ArrayList<Game> practiceGames)
    {
        // The adapter sorts this list in place and keeps a reference to it, so the fragment and
        // the adapter share one list.
        this.practiceGames = practiceGames;
        RefreshListView();
    }



    public void RefreshListView()
    {
        // Calls made before onCreate have no adapter yet; the list is still stored and shown
        // later.
        if (practiceGamesListAdapter == null)
        {
            return;
        }

        practiceGamesListAdapter.UpdateGames(practiceGames);
    }

    /**
     * position is a row index into the sorted shared list.
     */
    private void AttemptToDeleteGameItem(final int position)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.DeleteGameDialogTitle));
        builder.setMessage(getResources().getString(R.string.DeleteGameDialogMessage));

        builder.setPositiveButton(getResources().getString(R.string.DeleteGameDialogYes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The game is deleted through MainActivity first, then the same index is removed
                // from the shared list, so the row disappears without a reload.
                Game game = practiceGames.get(position);
                MainActivity.DeleteAGame(getContext(), game);
                practiceGames.remove(position);
                practiceGamesListAdapter.notifyDataSetChanged();
                practiceGamesListAdapter.notifyDataSetInvalidated();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.DeleteGameDialogCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }


}
