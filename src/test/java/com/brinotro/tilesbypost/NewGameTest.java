/*
 * Works through the new-game screens that MainActivity's "+" button starts: a ranked game against
 * a random opponent, a game against a chosen username, and inviting a phone contact by e-mail or
 * text. Started is the hop between screens: it takes the intent the previous activity fired and
 * builds the target from it, so extras carry across. Accounts and waiting games come from
 * GamesListTest's helpers and direct TestServer calls, and Await polls until a server reply has
 * changed the views. A small ContentProvider answers the contact lookups.
 */
package com.brinotro.tilesbypost;

import static com.brinotro.tilesbypost.GamesListTest.Account;
import static com.brinotro.tilesbypost.GamesListTest.Language;
import static com.brinotro.tilesbypost.GamesListTest.Move;
import static com.brinotro.tilesbypost.GamesListTest.StartMain;
import static com.brinotro.tilesbypost.GamesListTest.Tiles;
import static com.brinotro.tilesbypost.TestServer.Await;
import static com.brinotro.tilesbypost.TestServer.Call;
import static com.brinotro.tilesbypost.TestServer.ServerDown;
import static com.brinotro.tilesbypost.VsEveryonePracticeTest.AwaitStartedActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/** J6 to J8: the new game screens as the "+" button of MainActivity starts them. */
@RunWith(RobolectricTestRunner.class)
public class NewGameTest
{
    static <T extends Activity> T Started(Activity from, Class<T> screen)
    {
        // Reading the next started intent consumes it, so each call sees the activity started
        // after the previous read.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the same intent hands its extras to the new screen, as a real start would.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static CreateNewGameView OpenNewGame(MainActivity main)
    {
        main.findViewById(R.id.addGameButton).performClick();
        return Started(main, CreateNewGameView.class);
    }

    /** "+" → random opponent → confirm; answers the id of the game GameView was opened on. */
    static int CreateRandomGame(CreateNewGameView screen) throws Exception
    {
        screen.findViewById(R.id.createRandomOpponentGameButton).performClick();
        screen.findViewById(R.id.createRandomGameConfirmationButton).performClick();
        Intent opened = AwaitStartedActivity(screen);
        assertEquals(GameView.class.getName(), opened.getComponent().getClassName());
        // The game id travels as the "com.TilesByPost.Game" extra, and 0 comes back if it is
        // missing.
        return opened.getIntExtra("com.TilesByPost.Game", 0);
    }

    @Test
    public void rankedGameVsRandomOpponent() throws Exception
    {
        Account("sixa", Language);
        Account("sixb", Language);
        MainActivity main = StartMain("sixa", Language);
        CreateNewGameView screen = OpenNewGame(main);
        View error = screen.findViewById(R.id.createRandomGameErrorView);

        // ServerDown returns the proxy port in use, which is written back once the failure has
        // shown.
        String port = ServerDown();
        screen.findViewById(R.id.createRandomOpponentGameButton).performClick();
        screen.findViewById(R.id.createRandomGameConfirmationButton).performClick();
        Await(() -> error.getVisibility() == View.VISIBLE);
        System.setProperty("http.proxyPort", port);
        // Tapping OK hides the error view again, as the INVISIBLE check below confirms.
        screen.findViewById(R.id.createRandomGameErrorOKButton).performClick();

        // no game waits: a new one waits for an opponent
        Game created = MainActivity.GetGameWithID(CreateRandomGame(screen));
        assertEquals(View.INVISIBLE, error.getVisibility());
        assertTrue(created.IsRanked);
        assertEquals("sixa", created.BlackPlayer);
        assertEquals("", created.GetOpponentName());
        assertEquals(Language, created.LanguageID);

        // another player's game waits: the player joins it as white
        int waiting = Integer.parseInt(Call("createrandomopponentgame.php?user=sixb&languageid=" + Language + "&tiles=" + Tiles).replaceAll("\\D", ""));
        // sixb plays the first move, scoring 8, so the game sixa joins already carries that move.
        Move("sixb", waiting, 8);
        assertEquals(waiting, CreateRandomGame(screen));
        Game joined = MainActivity.GetGameWithID(waiting);
        assertTrue(joined.PlayerIsWhite);
        assertEquals("sixb", joined.GetOpponentName());
        assertEquals(8, joined.AllMoves.get(0).Score);

        // Two more random games make four for sixa (created, joined and these), and after them the
        // confirm option is withdrawn.
        CreateRandomGame(screen);
        CreateRandomGame(screen);
        // The limit must show both on the screen that just created a game and on one opened
        // afresh.
        for ( CreateNewGameView limited : new CreateNewGameView[] { screen, OpenNewGame(main) } )
        {
            TextView instructions = limited.findViewById(R.id.createRandomGameInstructions);
            assertEquals(limited.getString(R.string.CreateNewRankedGameLimitReached), instructions.getText().toString());
            assertEquals(View.GONE, limited.findViewById(R.id.createRandomGameConfirmationButton).getVisibility());
        }
    }

    static void Search(CreateNewUsernameGameView screen, String name, String expectedError) throws Exception
    {
        ((EditText) screen.findViewById(R.id.enteredUsernameEditText)).setText(name);
        screen.findViewById(R.id.usernameSearchButton).performClick();
        View found = screen.findViewById(R.id.foundUsernameButton);
        TextView error = screen.findViewById(R.id.findUsernameErrorTextView);
        // Waits for either outcome of the lookup; a null expectedError means the name must be
        // found.
        Await(() -> found.getVisibility() == View.VISIBLE || error.getVisibility() == View.VISIBLE);
        if ( expectedError == null )
            assertEquals(View.VISIBLE, found.getVisibility());
        else
            assertEquals(expectedError, error.getText().toString());
    }

    @Test
    public void gameVsUsername() throws Exception
    {
        Account("sevena", Language);
        Account("sevenb", Language);
        // sevenc uses language 0, and the wrong-language error below depends on that differing
        // from Language.
        Account("sevenc", 0);
        Account("sevend", Language);
        // The friends list comes from this app file, one name per line, written before
        // MainActivity starts.
        try (FileOutputStream friends = RuntimeEnvironment.getApplication().openFileOutput("friendsUsernames", 0))
        {
            friends.write("sevend\n".getBytes());
        }
        MainActivity main = StartMain("sevena", Language);
        CreateNewGameView newGame = OpenNewGame(main);
        newGame.findViewById(R.id.createUsernameGameButton).performClick();
        CreateNewUsernameGameView screen = Started(newGame, CreateNewUsernameGameView.class);
        Button found = screen.findViewById(R.id.foundUsernameButton);

        // Typed with capitals, the name is still found and shown in lower case.
        Search(screen, "SevenB", null);
        assertEquals("sevenb", found.getText().toString());
        Search(screen, "nobody", screen.getString(R.string.CreateNewUsernameGameNotFound));
        Search(screen, "sevena", screen.getString(R.string.CreateNewUsernameGameUsernameMatchesYours));
        Search(screen, "sevenc", screen.getString(R.string.CreateNewUsernameGameWrongLanguage));

        ListView friendsList = screen.findViewById(R.id.friendsUsernamesListView);
        // Clicking item 0, the only stored friend, fills the found button just as a search does.
        friendsList.performItemClick(friendsList.getAdapter().getView(0, null, friendsList), 0, 0);
        assertEquals("sevend", found.getText().toString());

        // Tapping the found name creates the game and opens GameView on it.
        found.performClick();
        Intent opened = AwaitStartedActivity(screen);
        assertEquals(GameView.class.getName(), opened.getComponent().getClassName());
        Game game = MainActivity.GetGameWithID(opened.getIntExtra("com.TilesByPost.Game", 0));
        assertEquals("sevend", game.GetOpponentName());
        assertFalse(game.IsRanked);
        assertEquals(Language, game.LanguageID);

        // leaving GameView closes both new game screens
        shadowOf(screen).receiveResult(opened, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        shadowOf(newGame).receiveResult(new Intent(newGame, CreateNewUsernameGameView.class), Activity.RESULT_OK, null);
        assertTrue(newGame.isFinishing());
    }

    /** Contacts 1 (an e-mail), 2 (a phone number) and 3 (both), as the contacts provider answers them. */
    public static class Contacts extends ContentProvider
    {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            // A phone query is told apart from an e-mail query by its URI, and the single column
            // gets the name that kind of lookup reads.
            boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(new String[] { phones ? ContactsContract.CommonDataKinds.Phone.NUMBER : ContactsContract.CommonDataKinds.Email.DATA });
            // args[0] is the contact id as text: for ids 2 and 3 a phone query gets a row, for ids
            // 1 and 3 an e-mail query does, and other ids get an empty cursor.
            if ( (phones ? "23" : "13").contains(args[0]) )
                cursor.addRow(new Object[] { phones ? "5550100" : "friend@mail.example" });
            return cursor;
        }

        /**
         * onCreate returns true so the provider counts as loaded; the other methods do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static Intent Pick(CreateNewGameView screen, Intent picker, int contact)
    {
        // The picker's answer is a Contacts URI ending in the contact id, which the screen then
        // looks up through the provider.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
        // Returns null when the pick started nothing, as for a contact that has both an e-mail and
        // a phone.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void inviteContact() throws Exception
    {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        CreateNewGameView screen = OpenNewGame(StartMain("eighta", Language));
        screen.findViewById(R.id.contactsButton).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());

        Intent email = Pick(screen, picker, 1);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] { "friend@mail.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The invite text carries the inviting player's name.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("eighta"));

        Intent text = Pick(screen, picker, 2);
        assertEquals(Intent.ACTION_VIEW, text.getAction());
        assertEquals("5550100", text.getStringExtra("address"));
        assertTrue(text.getStringExtra("sms_body").contains("eighta"));

        // Contact 3 has both, so nothing starts and a dialog asks which one to use.
        assertEquals(null, Pick(screen, picker, 3));
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5550100", shadowOf(screen).getNextStartedActivity().getStringExtra("address"));
        Pick(screen, picker, 3);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
