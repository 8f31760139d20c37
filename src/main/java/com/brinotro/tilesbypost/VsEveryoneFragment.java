/*
 * Shows the player's vs-everyone games in a list and creates new ones on a background thread.
 * Tapping a row opens GameView for that game's ID, and a long press asks before deleting the game
 * from storage and from the list. The create button starts a worker that reads the account
 * settings, waits for the language prefixes, builds a tile string, sends it to the server and
 * parses the reply into a new local Game. The worker saves and registers that game, then posts a
 * runnable to the UI thread that opens GameView for it, or posts an error dialog instead.
 * createdVsEveryoneGameID and InternetErrorDetected are written on the worker and read by the
 * posted runnables.
 */
package com.brinotro.tilesbypost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class VsEveryoneFragment extends Fragment {

    VsEveryoneGamesListAdapter vsEveryoneGamesListAdapter;
    /**
     * Backing list for the adapter; UpdateGamesList replaces it and the delete dialog removes
     * entries from it by list position.
     */
    ArrayList<Game> vsEveryoneGames = new ArrayList<Game>();

    Button createVsEveryoneGameButton;
    View createGameProgressView;

    /**
     * Set by the worker thread before it posts OnFinishedCreatingVsEveryoneGameRunnable, which
     * reads it on the UI thread.
     */
    int createdVsEveryoneGameID;

    boolean InternetErrorDetected;

    /**
     * Four %s slots: username, password, tile string and the creation time in ms, so requests made
     * in different milliseconds never share a URL.
     */
    private static String CreateVsEveryoneGameRestFormat = "http://www.boardgames.example/words/methods/vse.php?a=0&b=%s&c=%s&d=%s&cache=%s";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        vsEveryoneGamesListAdapter = new VsEveryoneGamesListAdapter(getResources());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container there is nothing to attach to, so no view is built and the widget
        // fields below stay unset.
        if (container == null) {
            return null;
        }

        final View view = inflater.inflate(R.layout.fragment_vseveryone, container, false);

        ListView myListView = (ListView) view.findViewById(R.id.vsEveryone_games_listview);
        myListView.setAdapter(vsEveryoneGamesListAdapter);

        //launch the game view activity
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(getActivity().getApplicationContext(), GameView.class);
                // GameView receives only the local game ID under this extra key, not the Game
                // object.
                intent.putExtra("com.TilesByPost.Game", ((Game) parent.getItemAtPosition(position)).ID);
                startActivityForResult(intent, 1);
            }
        });

        //create an attempt to delete a game when a list item is long clicked
        myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

                AttemptToDeleteGameItem(position);
                return true;
            }
        });

        createGameProgressView = view.findViewById(R.id.createVsEveryoneGameProgressView);
        createVsEveryoneGameButton = (Button) view.findViewById(R.id.create_vs_everyone_button);

        createVsEveryoneGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createVsEveryoneGameButton.setEnabled(false);
                createGameProgressView.setVisibility(View.VISIBLE);

                // The network request and the prefix wait run off the UI thread; the button stays
                // disabled until an error dialog or onStart re-enables it.
                Thread t = new Thread (null, createVsEveryoneGameRunnable, "CreateVsEveryoneGameBackground");
                t.start();

            }
        });

        //probably should use a cursor when this gets big, but for now I am loading the entire list into memory for efficiency reasons
        RefreshListView();

        return view;
    }

    @Override
    public void onStart(){
        // onStart also runs on returning from GameView, so the button and spinner are reset after
        // a created game has been opened.
        super.onStart(); //super goes first....

        //make the create game button usable again
        createVsEveryoneGameButton.setEnabled(true);
        createGameProgressView.setVisibility(View.GONE);
    }

    public void UpdateGamesList(ArrayList<Game> gamesList){
        // Assigns the caller's list by reference, so later deletions by position act on that same
        // list.
        vsEveryoneGames = gamesList;
        RefreshListView();
    }

    public void RefreshListView(){
        // onCreate builds the adapter, so calls arriving before then are ignored and the current
        // list is pushed again from onCreateView.
        if (vsEveryoneGamesListAdapter == null){
            return;
        }
        vsEveryoneGamesListAdapter.UpdateGames(vsEveryoneGames);
    }

    private void AttemptToDeleteGameItem(final int position){


        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(getResources().getString(R.string.DeleteGameDialogTitle));
        builder.setMessage(getResources().getString(R.string.DeleteGameDialogMessage));
        builder.setPositiveButton(getResources().getString(R.string.DeleteGameDialogYes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) { //this is where we remove the game from the player's list

                // position comes from the long-clicked row and is used as an index into
                // vsEveryoneGames, so the adapter order must match this list.
                Game deleteGame = vsEveryoneGames.get(position);
                MainActivity.DeleteAGame(getContext(), deleteGame);
                // Removed from storage first, then from the in-memory list, then the adapter is
                // told to redraw.
                vsEveryoneGames.remove(position);
                vsEveryoneGamesListAdapter.notifyDataSetChanged();
                vsEveryoneGamesListAdapter.notifyDataSetInvalidated();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.DeleteGameDialogCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private Runnable createVsEveryoneGameRunnable = new Runnable() {
        @Override
        public void run() {

            // Runs on the worker thread; settings are read once and the database is closed before
            // the long waits.
            SettingsDatabase settingsDatabase = new SettingsDatabase(getContext());
            settingsDatabase.open();
            String username = settingsDatabase.getSetting("username");
            String password = settingsDatabase.getSetting("password");
            // Integer.parseInt throws if the stored languageID is missing or not a number.
            int languageID = Integer.parseInt(settingsDatabase.getSetting("languageID"));
            settingsDatabase.close();

            //wait for the prefixes to load, if they haven't already
            while(TilesDictionary.getInstance().IsLanguagePrefixesLoaded(languageID) == false){
                try {
                    Thread.sleep(100);
                }
                catch (Exception e){
                    Log.d("TilesByPost", "interrupted while waiting for prefixes to load");
                    return;
                }
            }

            // Generated only after the loop above has seen the prefixes loaded for this language.
            String tilesString = TilesDictionary.getInstance().GenerateTilesStringForRound(0, languageID);

            // Milliseconds since the epoch; it fills the fourth URL slot.
            long createTime = new Date().getTime();
            String createGameUrlString = String.format(CreateVsEveryoneGameRestFormat,
                    username,
                    password,
                    tilesString,
                    Long.toString(createTime));

            // Blocks this worker until the whole reply is read; returns "" and sets
            // InternetErrorDetected on any exception.
            String vseURLResult = GetUrl(createGameUrlString);

            //the screen was left while the request ran: its view goes before the fragment is detached
            if (getView() == null){
                return;
            }

            // UI work is posted to the view because this code runs on the worker thread.
            if (vseURLResult == "" || InternetErrorDetected){
                getView().post(ShowAsyncCreateNewVsEveryoneGameError);
                return;
            }

            //a successful reply is a <NextPuzzle ... id='...'>tiles</NextPuzzle> element
            if (vseURLResult.startsWith("<NextPuzzle")){
                Game game = new Game();
                // A local ID is taken only once the reply is known to be a puzzle, so failed
                // requests use none.
                createdVsEveryoneGameID = MainActivity.GetNextLocalGameID();
                game.ID = createdVsEveryoneGameID;

                // For a reply like <NextPuzzle id='42'>ABC</NextPuzzle>, indexOf finds " id='" and
                // +5 steps past those five characters to '4'; the substring up to the next quote
                // gives "42".
                int startIndex = vseURLResult.indexOf(" id='") + 5;
                String idString = vseURLResult.substring(startIndex, vseURLResult.indexOf("'", startIndex));

                // Throws NumberFormatException if the id attribute is not an integer.
                game.VsEveryoneGameID = Integer.parseInt(idString);

                // Continues from the id, so the tiles are the text between the next '>' and the
                // next '<', e.g. "ABC".
                startIndex = vseURLResult.indexOf(">", startIndex) + 1;
                game.TilesRound0 = vseURLResult.substring(startIndex, vseURLResult.indexOf("<", startIndex));
                // The local player is black and "Everyone" is white, with both scores starting at
                // zero.
                game.Type = GameType.Local;
                game.BlackPlayer = getResources().getString(R.string.You);
                game.WhitePlayer = getResources().getString(R.string.Everyone);
                game.WhiteScore = 0;
                game.BlackScore = 0;
                game.PlayerIsWhite = false;
                game.IsRanked = false;
                game.FirstMoveDate = new Date();
                game.LastMoveDate = new Date();
                game.IsVsEveryone = true;
                game.IsPractice = false;
                game.LanguageID = languageID;

                // Stored and added to the master list before GameView is opened with this ID.
                MainActivity.SaveGameToStorage(getContext(), game);
                MainActivity.IncludeGameInMasterList(game);

                // Added to that list before GameView is opened for this game.
                MainActivity.localHandoffGameIDs.add(createdVsEveryoneGameID);

                getView().post(OnFinishedCreatingVsEveryoneGameRunnable);

            }else{
                getView().post(ShowAsyncCreateNewVsEveryoneGameError);
            }
        }
    };

    /**
     * Posted to the UI thread; after the dialog it re-enables the create button and hides the
     * spinner so the player can retry.
     */
    private Runnable ShowAsyncCreateNewVsEveryoneGameError = new Runnable() {
        @Override
        public void run() {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.NetworkError));
            builder.setMessage(getResources().getString(R.string.NetworkConnectionFailedTryAgain));

            builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            builder.show();

            createVsEveryoneGameButton.setEnabled(true);
            createGameProgressView.setVisibility(View.GONE);
        }
    };

    private Runnable OnFinishedCreatingVsEveryoneGameRunnable = new Runnable() {
        @Override
        public void run() {
            // Same extra key and request code 1 as tapping a list row, using the ID set by the
            // worker.
            Intent intent = new Intent(getActivity().getApplicationContext(), GameView.class);
            intent.putExtra("com.TilesByPost.Game", createdVsEveryoneGameID);
            startActivityForResult(intent, 1);
        }
    };

    /**
     * Runs on the worker thread; it resets InternetErrorDetected on entry so each call reports
     * only its own failure.
     */
    private String GetUrl(String url) {
        InternetErrorDetected = false;
        try {
            URL connectURL = new URL(url);

            InputStream inputStream = connectURL.openConnection().getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            ByteArrayOutputStream dataStringBuffer = new ByteArrayOutputStream();
            // Copies the response 50 bytes at a time into a growing buffer until read returns -1
            // at end of stream.
            byte[] scratchBuffer = new byte[50];
            int bytesRead = 0;

            while (true) {
                bytesRead = bufferedInputStream.read(scratchBuffer, 0, 50);
                if (bytesRead == -1) {
                    break;
                }
                dataStringBuffer.write(scratchBuffer, 0, bytesRead);
            }
            bufferedInputStream.close();

            // new String(byte[]) decodes with the platform's default charset.
            return new String(dataStringBuffer.toByteArray());
        } catch (Exception e) {
            // Any exception in connecting or reading ends here, returning "" with the flag set for
            // the caller.
            InternetErrorDetected = true;
            return "";
        }
    }


}
