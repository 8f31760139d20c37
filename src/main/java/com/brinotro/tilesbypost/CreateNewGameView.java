/*
 * Activity screen that starts a new game in one of four ways: a ranked game against a random
 * opponent (through a confirmation panel), a game by username (handed to another activity), a game
 * against everyone, or an invitation sent to a picked contact by email or text message. The two
 * network flows run on a background thread. Each reads settings, waits until the dictionary's
 * prefixes for the language are loaded, generates tile strings, and calls the server through
 * GetUrl. It then parses the reply by plain string searching and posts a Runnable back to the UI
 * thread, which saves the game, adds it to the master list and opens GameView. The background
 * thread fills fields such as createdGameId, createdGameTiles, existingGameFound and Username, and
 * only then posts the Runnable that reads them.
 */
package com.brinotro.tilesbypost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CreateNewGameView extends Activity {
	
	/**
	 * The confirmation panel for a ranked random game; its visibility also decides whether the
	 * back key closes the panel or leaves the screen.
	 */
	View createNewGameConfirmationView;
	TextView instructions;
	View createRandomOpponentGameButton;
	View createUsernameGameButton;
	View createVsEveryoneGameButton;
	
	/**
	 * Reassigned on each click, then handed to a new Thread; the field only keeps the latest one.
	 */
	Runnable createNewGameRunnable;
	Runnable createNewVsEveryoneGameRunnable;

	View createRandomGameProgressView;
	View createRandomGameErrorView;
	View createVsEveryoneGameProgressView;
	
	/**
	 * Filled on the background thread when the server replies with an existing game, and read by
	 * OnFoundExistingGameSuccess on the UI thread after ShowAsyncFoundExistingGameSuccess is
	 * posted.
	 */
	Game existingGameFound;
	/**
	 * Server game ID and hyphen-joined tiles of a newly created ranked game, set by
	 * AsyncCreateNewGame and consumed by OnCreateNewGameSuccess.
	 */
	int createdGameId;
	/**
	 * Local ID given to the vs-everyone game, used both as the stored Game.ID and as the extra
	 * passed to GameView.
	 */
	int createdVsEveryoneGameID;
	String createdGameTiles;
	Button createRandomGameConfirmButton;
	Button createRandomGameCancelButton;
	
	/**
	 * Written by the background methods from settings; Username is later used as the black player
	 * of a newly created ranked game.
	 */
	String Username;
	String Password;
	/**
	 * Set only by AsyncCreateNewGame; AsyncCreateGameVsEveryone reads the language into a local of
	 * the same name, so this field is not updated on that path.
	 */
	int languageID;
	
	/**
	 * Reset at the start of each GetUrl call and set when the request throws; callers check it
	 * together with an empty result.
	 */
	boolean InternetErrorDetected;
	View contactsButton;
	/**
	 * Request code that lets onActivityResult tell the contact picker apart from codes 4 (username
	 * game) and 1 (GameView).
	 */
	private final static int CONTACT_PICKER_RESULT=1001;
	
	/**
	 * Filled in order with username, language ID, the three round tile strings joined by hyphens,
	 * and the current time in milliseconds, so each request URL differs.
	 */
	private static String CreateRandomGameRestFormat = "http://www.wordgames.example/tiles/methods/createrandomopponentgame.php?user=%s&languageid=%s&tiles=%s&cache=%s";
	/**
	 * Filled in order with the stored username, the stored password, the round 0 tile string and
	 * the current time in milliseconds.
	 */
	private static String CreateVsEveryoneGameRestFormat = "http://www.wordgames.example/tiles/methods/vse.php?a=0&b=%s&c=%s&d=%s&cache=%s";

	/**
	 * Parses the startdate and lastmovedate attribute values of an existing-game reply in one
	 * fixed pattern with US locale.
	 */
	static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The layout must be set before any findViewById call below, or those lookups return null.
		setContentView(R.layout.create_new_game_view);
		
		Resources resources = this.getResources();
		
		createVsEveryoneGameProgressView = this.findViewById(R.id.createVsEveryoneGameProgressView);

		createNewGameConfirmationView = this.findViewById(R.id.createRandomGameConfirmationView);
		
		createRandomGameProgressView = this.findViewById(R.id.createRandomGameProgressView);
		createRandomGameErrorView = this.findViewById(R.id.createRandomGameErrorView);
		
		createRandomGameConfirmButton = (Button) this.findViewById(R.id.createRandomGameConfirmationButton);
		createRandomGameConfirmButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CreateNewRandomGame();
			}
		});
		
		// Dismisses the error view and restores the panel state and buttons; the same error view
		// is shown by the vs-everyone failure path, so this button ends both flows.
		Button createRandomGameErrorOKButton = (Button) this.findViewById(R.id.createRandomGameErrorOKButton);
		createRandomGameErrorOKButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createRandomGameErrorView.setVisibility(View.INVISIBLE);
				HideCreateNewRandomGameView();
			}
		});
		
		createRandomGameCancelButton = (Button)findViewById(R.id.createRandomGameConfirmationCancelButton);
		createRandomGameCancelButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CreateNewGameView.this.HideCreateNewRandomGameView();
			}
		});
		
		instructions = (TextView)this.findViewById(R.id.createRandomGameInstructions);
		
		// With three or more unanswered ranked games, the confirm button is hidden and cancel
		// reads OK, so the panel only explains the limit; OnCreateNewGameSuccess repeats this
		// check after refreshing the count.
		if (MainActivity.unansweredRankedGamesCount >= 3) {
			createRandomGameConfirmButton.setVisibility(View.GONE);
			instructions.setText(resources.getString(R.string.CreateNewRankedGameLimitReached));
			createRandomGameCancelButton.setText(resources.getString(R.string.OK));
		}
		else {
			createRandomGameConfirmButton.setVisibility(View.VISIBLE);
			instructions.setText(resources.getString(R.string.CreateNewGameRankedInstructions));
			createRandomGameCancelButton.setText(resources.getString(R.string.Cancel));
		}
		
		createRandomOpponentGameButton = this.findViewById(R.id.createRandomOpponentGameButton);
		createRandomOpponentGameButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CreateNewGameView.this.ShowCreateNewRandomGameView();
			}
		});
		
		createUsernameGameButton = this.findViewById(R.id.createUsernameGameButton);
		createUsernameGameButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateNewGameView.this, CreateNewUsernameGameView.class);
				// Request code 4: when that activity returns RESULT_OK, onActivityResult finishes
				// this screen too.
				CreateNewGameView.this.startActivityForResult(intent,4);				
			}
		});
		
		createVsEveryoneGameButton = this.findViewById(R.id.createVsEveryoneGameButton);
		createVsEveryoneGameButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CreateNewVsEveryoneGame();
			}
		});
		
		contactsButton = this.findViewById(R.id.contactsButton);
		contactsButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the system contact picker; the chosen contact's URI comes back in
				// onActivityResult under CONTACT_PICKER_RESULT.
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back while the confirmation panel is showing only closes the panel and consumes the key;
		// in every other case the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.createNewGameConfirmationView.getVisibility() == View.VISIBLE) {
			HideCreateNewRandomGameView();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	String contactPhone;
	String contactEmail;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent result) 
	{
		super.onActivityResult(requestCode, resultCode, result);
		
	    // A RESULT_OK from GameView (code 1) matches neither inner branch and leaves the screen
	    // open; any other result with code 1 finishes it.
	    if (resultCode == RESULT_OK) {
	    	
	    	if (requestCode == 4) {
		    	this.finish();
	    	}
	    	else if (requestCode == CONTACT_PICKER_RESULT) {
                // Both details are cleared on each pick so a previous contact's email or phone is
                // never reused.
                Cursor cur = null;
                contactEmail = "";
                contactPhone = "";
                try {
                    String contactId ="";
                    
    	    		Uri uri = result.getData();
    	    	    // The last path segment of the picked contact URI is the contact ID used to
    	    	    // filter both the Email and the Phone data tables.
    	    	    contactId = uri.getLastPathSegment();
    	    	    cur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{ contactId }, null);
    	    	    int emailIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
    	    	    // Only the first email row is taken when a contact has several; likewise only
    	    	    // the first phone number below.
    	    	    if (cur.moveToFirst()) {
    	           	  contactEmail = cur.getString(emailIdx);
    	            }
                    // The email cursor is closed before the variable is reused; the phone cursor
                    // is closed in the finally block.
                    cur.close();
                    cur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{ contactId }, null);
                    int phoneIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
    	    	    if (cur.moveToFirst()) {
    	           	  contactPhone = cur.getString(phoneIdx);
    	            }
                }
                catch (Exception e) {
                	// contact details stay empty; the checks below then offer nothing
                }
                finally
                {
                	if (cur!=null)
                	{
                		cur.close();
                	}
                	
                	// With only an email it opens email; with only a phone, a text message; with
                	// both, a dialog lets the user choose; with neither, nothing happens. For
                	// example, an email with an empty phone goes straight to OpenEmail.
                	if (contactEmail.length() > 0 && contactPhone.length() == 0) {
                		OpenEmail(contactEmail);
                	}
                	else if (contactEmail.length() == 0 && contactPhone.length() > 0) {
                		OpenTextMessage(contactPhone);
                	}
                	else if (contactEmail.length() > 0 && contactPhone.length() > 0) {
                		// Positive button sends a text, neutral sends an email, negative only
                		// dismisses; the listeners read the contactPhone and contactEmail fields
                		// when clicked.
                		AlertDialog.Builder builder = new AlertDialog.Builder(this);
                		builder.setTitle(this.getResources().getString(R.string.ContactMethodTitle));
                		builder.setPositiveButton(this.getResources().getString(R.string.ContactMethodTextMessage), new DialogInterface.OnClickListener() {
                			
                			@Override
                			public void onClick(DialogInterface dialog, int which) {
                				dialog.dismiss();
                				OpenTextMessage(contactPhone);
                			}
                		});
    	                builder.setNeutralButton(this.getResources().getString(R.string.ContactMethodEmail), new DialogInterface.OnClickListener() {
    	                	
      	                  @Override
      	                  public void onClick(DialogInterface dialog, int which) {
    		                    	dialog.dismiss();
    		                    	OpenEmail(contactEmail);
      	                  }
      	                });
 	                    
      	                builder.setNegativeButton(this.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
      	                	
      	                  @Override
      	                  public void onClick(DialogInterface dialog, int which) {
    		                    	dialog.dismiss();
      	                  }
      	                });
      	                builder.show();
                	}
                	
            	}
	    	}
	    }
	    else if (requestCode == 1) {
	    	this.finish();
	    }
	}

	/**
	 * Reads the username from settings to fill the invitation body format, then hands a send
	 * intent with recipient, subject and body to another app.
	 */
	private void OpenEmail(String email) {
		SettingsDatabase db = new SettingsDatabase(this);
		db.open();
		String Username = db.getSetting("username");
		db.close();
		
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] {email});
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.CreateNewGameEmailSubject));
		i.setType("plain/text");
		i.putExtra(android.content.Intent.EXTRA_TEXT, String.format(this.getResources().getString(R.string.CreateNewGameEmailBody), Username));
		this.startActivity(i);
	}
	
	/**
	 * Builds an SMS view intent whose "address" and "sms_body" extras carry the phone number and
	 * an invitation containing the stored username.
	 */
	private void OpenTextMessage(String contactPhone)
	{
		SettingsDatabase db = new SettingsDatabase(this);
		db.open();
		String Username = db.getSetting("username");
		db.close();
		
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setType("vnd.android-dir/mms-sms");
		intent.putExtra("address", contactPhone);
		intent.putExtra("sms_body", String.format(this.getResources().getString(R.string.CreateNewGameContactsTextMessage),Username));
		this.startActivity(intent);
	}
	
	/**
	 * Reads the whole response in 50-byte chunks into memory and returns it as a String; on any
	 * exception it sets InternetErrorDetected and returns an empty string.
	 */
	private String GetUrl(String urlText) {
		// Cleared first so a failure from an earlier request does not mark this one as failed.
		InternetErrorDetected = false;
		try {
			URL url = new URL(urlText);
			InputStream is = url.openConnection().getInputStream();
		
			BufferedInputStream reader = new BufferedInputStream(is);

			ByteArrayOutputStream contents = new ByteArrayOutputStream();

			int bufferSize = 50;
			byte[] buffer = new byte[bufferSize];
			
		    // Read bytes to the Buffer until there is nothing more to read(-1).
			for(int bytesRead = -1; (bytesRead = reader.read(buffer,0,bufferSize)) != -1; ) 
			{
				contents.write(buffer, 0, bytesRead);     
			}
			reader.close();
			
			// Bytes are decoded with the platform default charset.
			return new String(contents.toByteArray());		
		}
		catch (Exception e) {
			InternetErrorDetected = true;
		}
		
		return "";
	}
	
    /**
     * All four entry buttons are disabled while the panel is visible so no other flow can start;
     * HideCreateNewRandomGameView reverses exactly these steps.
     */
    private void ShowCreateNewRandomGameView() {
    	this.createRandomOpponentGameButton.setEnabled(false);
    	this.createUsernameGameButton.setEnabled(false);
    	this.contactsButton.setEnabled(false);
    	this.createVsEveryoneGameButton.setEnabled(false);
    	this.createNewGameConfirmationView.setVisibility(View.VISIBLE);
    }
    
    private void HideCreateNewRandomGameView() {
    	this.createRandomOpponentGameButton.setEnabled(true);
    	this.createUsernameGameButton.setEnabled(true);
    	this.contactsButton.setEnabled(true);
    	this.createVsEveryoneGameButton.setEnabled(true);
    	this.createNewGameConfirmationView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Disables the entry buttons, shows progress, and runs the server call off the UI thread. On
     * success the buttons are re-enabled by OnFinishedCreatingVsEveryoneGameRunnable; on failure
     * they stay disabled until the error view's OK button calls HideCreateNewRandomGameView.
     */
    private void CreateNewVsEveryoneGame() {
      	this.createRandomOpponentGameButton.setEnabled(false);
      	this.createUsernameGameButton.setEnabled(false);
      	this.contactsButton.setEnabled(false);
      	this.createVsEveryoneGameButton.setEnabled(false);
      	this.createVsEveryoneGameProgressView.setVisibility(View.VISIBLE);
    	
      	createNewVsEveryoneGameRunnable = new Runnable() {
			
			@Override
			public void run() {
				AsyncCreateGameVsEveryone(CreateNewGameView.this.getApplicationContext());
			}
		};
		
		// Fire off a thread to do some work that we shouldn't do directly in the UI thread
		Thread thread =  new Thread(null, createNewVsEveryoneGameRunnable, "CreatingGameBackground");
		thread.start();
    }
    
	/**
	 * Runs on the background thread; every UI change it causes goes through runOnUiThread.
	 */
	private void AsyncCreateGameVsEveryone(Context context) {
		SettingsDatabase db = new SettingsDatabase(context);
		db.open();
		Username = db.getSetting("username");
		Password = db.getSetting("password");
		int languageID = Integer.parseInt(db.getSetting("languageID"));
		db.close();
		
		// Polls every 100 ms until the dictionary prefixes for the language are loaded; if the
		// sleep is interrupted it reports an error and returns instead of looping on.
		while (TilesDictionary.getInstance().IsLanguagePrefixesLoaded(languageID) == false) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				
				Log.d("TilesByPost", "interrupted while waiting for prefixes to load");
				
				runOnUiThread(ShowAsyncCreateNewVsEveryoneGameError);
				return;
			}
		}

		// Only round 0 tiles are generated and sent for this game type.
		String rnd0 = TilesDictionary.getInstance().GenerateTilesStringForRound(0, languageID);
		
		long now = new Date().getTime();
		String requestURL = String.format(CreateVsEveryoneGameRestFormat, Username, Password, rnd0, now);
		
		String results = GetUrl(requestURL);
		if (results == "" || InternetErrorDetected) {
			runOnUiThread(ShowAsyncCreateNewVsEveryoneGameError);
		}
		else {
			
			// In a reply such as <NextPuzzle id='42'>ABC</NextPuzzle>, id0 is 11 where " id='"
			// starts, the ID runs from 16 to the quote at 18, giving "42"; the tiles are the text
			// after the next '>' (20) up to the next '<' (23), giving "ABC".
			if (results.startsWith("<NextPuzzle")) {
				Game newGame = new Game();

				int offset0 = 5;
				int id0 = results.indexOf(" id='", offset0);
				int id1 = results.indexOf("'", id0 + 5);
				String strGameID = results.substring(id0 + 5, id1);
				
				// The local ID comes from MainActivity, while the server's ID is kept separately
				// in VsEveryoneGameID.
				this.createdVsEveryoneGameID = MainActivity.GetNextLocalGameID();
				
				newGame.ID = this.createdVsEveryoneGameID;
				newGame.VsEveryoneGameID = Integer.parseInt(strGameID);

				int offset1 = id0 + 5;
				
				int tiles0 = results.indexOf(">", offset1) + 1;
				int tiles1 = results.indexOf("<", tiles0);
				newGame.TilesRound0 = results.substring(tiles0,  tiles1);
				
				// Stored as a local, unranked game in which the player is black, with the two
				// player names taken from string resources.
				newGame.Type = GameType.Local;
				newGame.BlackPlayer = this.getResources().getString(R.string.You);
				newGame.WhitePlayer =  this.getResources().getString(R.string.Everyone);
				newGame.WhiteScore = 0;
				newGame.BlackScore = 0;
				newGame.PlayerIsWhite = false;
				newGame.IsRanked = false;
				newGame.FirstMoveDate = new Date();
				newGame.LastMoveDate = new Date();
				newGame.IsVsEveryone= true;
				newGame.IsPractice = false;
				newGame.LanguageID = languageID;
				
				MainActivity.SaveGameToStorage(this.getApplicationContext(), newGame);
				
				MainActivity.IncludeGameInMasterList(newGame);
				
				// The local ID is added to the handoff list before the UI Runnable opens GameView
				// for it.
				MainActivity.localHandoffGameIDs.add(this.createdVsEveryoneGameID);
				runOnUiThread(this.OnFinishedCreatingVsEveryoneGameRunnable);
			}
			else {
				runOnUiThread(ShowAsyncCreateNewVsEveryoneGameError);
			}
		}
	}
	
    /**
     * The buttons remain disabled from ShowCreateNewRandomGameView; only the panel is swapped for
     * the progress view here.
     */
    private void CreateNewRandomGame() {
    	
    	this.createNewGameConfirmationView.setVisibility(View.INVISIBLE);
    	this.createRandomGameProgressView.setVisibility(View.VISIBLE);
    	
		createNewGameRunnable = new Runnable() {
			
			@Override
			public void run() {
				AsyncCreateNewGame();
			}
		};
		
		// Fire off a thread to do some work that we shouldn't do directly in the UI thread
		Thread thread =  new Thread(null, createNewGameRunnable, "CreatingGameBackground");
		thread.start();
    	
    }

    /**
     * Runs on the background thread and leaves its results in fields before posting a UI Runnable
     * that reads them.
     */
    private void AsyncCreateNewGame() {
		SettingsDatabase db = new SettingsDatabase(this);
		db.open();
		Username = db.getSetting("username");
		languageID = Integer.parseInt(db.getSetting("languageID"));
		db.close();
		
		// Polls every 400 ms until the prefixes are loaded; an interrupted sleep is ignored and
		// waiting goes on.
		while (TilesDictionary.getInstance().IsLanguagePrefixesLoaded(languageID) == false) {
			try {
				Thread.sleep(400);
			} catch (Exception e) {}
		}

		// Three rounds joined with hyphens, as in "abc-def-ghi"; OnCreateNewGameSuccess splits
		// this string on "-" and reads indices 0 to 2, which assumes no round contains a hyphen.
		String rnd0 = TilesDictionary.getInstance().GenerateTilesStringForRound(0, languageID);
		String rnd1 = TilesDictionary.getInstance().GenerateTilesStringForRound(1, languageID);
		String rnd2 = TilesDictionary.getInstance().GenerateTilesStringForRound(2, languageID);
		String rndTiles = rnd0 + "-" + rnd1 + "-" + rnd2;
		
		long now = new Date().getTime();
		String requestURL = String.format(CreateRandomGameRestFormat, Username, languageID, rndTiles, now);
		
		String results = GetUrl(requestURL);
		if (results == "" || InternetErrorDetected) {
			runOnUiThread(ShowAsyncCreateNewRandomGameError);
		}
		else {
			// For <CreatedGame>17</CreatedGame>, the first '>' from index 5 is at 12, so id0 is
			// 13, the next '<' is at 15, and the ID parses as 17.
			if (results.startsWith("<CreatedGame")) {
				// Assigned before ShowAsyncCreateNewGameSuccess is posted, because that Runnable
				// splits it into the three rounds.
				createdGameTiles = rndTiles;
				int offset0 = 5;
				int id0 = results.indexOf(">", offset0) + 1;
				int id1 = results.indexOf("<", id0 + 1);
				createdGameId = Integer.parseInt(results.substring(id0, id1));
				
				runOnUiThread(ShowAsyncCreateNewGameSuccess);
			}
			else if (results.startsWith("<ExistingGame")) {
				// Each attribute is found by its marker and read up to the next quote; the number
				// added is the marker's length, for example " opponentrank='" has 15 characters
				// and " tiles='" has 8.
				Game newGame = new Game();

				int offset0 = 5;
				int id0 = results.indexOf(" id='", offset0) + 5;
				int id1 = results.indexOf("'", id0);
				String strGameID= results.substring(id0, id1);
				newGame.ID = Integer.parseInt(strGameID);

				int rank0 = results.indexOf(" opponentrank='") + 15;
				int rank1 = results.indexOf("'", rank0);
				String strRank = results.substring(rank0, rank1);
				newGame.OpponentRank = Integer.parseInt(strRank);

				int languageID0 = results.indexOf(" languageid='") + 13;
				int languageID1 = results.indexOf("'", languageID0);
				// This local shadows the languageID field, so the field keeps the value read from
				// settings.
				String languageID = results.substring(languageID0, languageID1);
				newGame.LanguageID = Integer.parseInt(languageID);
				
				int tiles0 = results.indexOf(" tiles='") + 8;
				int tiles1 = results.indexOf("'", tiles0);
				// The tiles attribute holds the three rounds joined by hyphens, split back into
				// rounds 0 to 2.
				String tiles[] = results.substring(tiles0,  tiles1).split("-");
				newGame.TilesRound0 = tiles[0];
				newGame.TilesRound1 = tiles[1];
				newGame.TilesRound2 = tiles[2];
				
				int whitePlayer0 = results.indexOf(" playerwhite='") + 14;
				int whitePlayer1 = results.indexOf("'", whitePlayer0);
				String whitePlayer = results.substring(whitePlayer0, whitePlayer1);
				newGame.WhitePlayer = whitePlayer;
				
				int blackPlayer0 = results.indexOf(" playerblack='") + 14;
				int blackPlayer1 = results.indexOf("'", blackPlayer0);
				String blackPlayer = results.substring(blackPlayer0, blackPlayer1);
				newGame.BlackPlayer = blackPlayer;
				
				int whiteScore0 = results.indexOf(" whitescore='") + 13;
				int whiteScore1 = results.indexOf("'", whiteScore0);
				String whiteScore = results.substring(whiteScore0, whiteScore1);
				newGame.WhiteScore = Integer.parseInt(whiteScore);
				
				int blackScore0 = results.indexOf(" blackscore='") + 13;
				int blackScore1 = results.indexOf("'", blackScore0);
				String blackScore = results.substring(blackScore0, blackScore1);
				newGame.BlackScore = Integer.parseInt(blackScore);
				
				int startDate0 = results.indexOf(" startdate='") + 12;
				int startDate1 = results.indexOf("'", startDate0);
				String startDate = results.substring(startDate0, startDate1);
				// If parsing fails, FirstMoveDate keeps whatever value Game gives it by default;
				// the same holds for LastMoveDate below.
				try {
					newGame.FirstMoveDate = FORMATTER.parse(startDate);
				}
				catch (Exception e) {}
				
				int lastMoveDate0 = results.indexOf(" lastmovedate='") + 15;
				int lastMoveDate1 = results.indexOf("'", lastMoveDate0);
				String lastMoveDate = results.substring(lastMoveDate0, lastMoveDate1);
				try {
					newGame.LastMoveDate = FORMATTER.parse(lastMoveDate);
				}
				catch (Exception e) {}
				
				newGame.GameWasAccepted = true;
				newGame.IsRanked = true;
				// In a game found this way the player is white, and the game is ranked, online and
				// already accepted.
				newGame.PlayerIsWhite = true;
				newGame.Type = GameType.Online;
				newGame.IsPractice = false;
				newGame.IsVsEveryone = false;
				
				//parse all the moves out of the moves node
				String ScoreToSearchFor = " s='";
				String MoveToSearchFor = " m='";
				
				// Only the first move inside <Moves> is read: its score from the value after "
				// s='", then its data from the value after the next " m='" (both markers are 4
				// characters), converted by Move.GenerateMoveFromServerData.
				int movesIndex = results.indexOf("<Moves>");
				int score0 = results.indexOf(ScoreToSearchFor, movesIndex) + 4;
				int score = Integer.parseInt(results.substring(score0, results.indexOf("'",score0)));

				int move0 = results.indexOf(MoveToSearchFor,score0) + 4;
				int move1 = results.indexOf("'", move0);
				String moveData = results.substring(move0, move1);
				
				Move newMove = Move.GenerateMoveFromServerData(moveData, false);
				newMove.Score = score;
				newGame.AllMoves.add(newMove);
				
				int messageIndex = move1;
				
				//parse all the messages out of the messages node
				final String NextMessageToSearchFor = "<c n='";
				// Each message starts at "<c n='"; its text runs from the next '>' to "</c>", so
				// <c n='x'>hi</c> yields "hi". The search resumes at the end tag, and every
				// message is marked as sent by the opponent.
				messageIndex = results.indexOf(NextMessageToSearchFor, messageIndex);
				while (messageIndex != -1) {
					int txtIdx0 = messageIndex + 6;
					int txtIdx1 = results.indexOf(">", txtIdx0) + 1;
					int txtIdx2 = results.indexOf("</c>", txtIdx1);
					Message newMessage = new Message();
					newMessage.IsSentByOpponent = true;
					newMessage.Text = results.substring(txtIdx1, txtIdx2);
					
					newGame.Messages.add(newMessage);
					messageIndex = results.indexOf(NextMessageToSearchFor, txtIdx2);
				}
				
				// Set before the success Runnable is posted, since OnFoundExistingGameSuccess
				// saves and opens this Game.
				existingGameFound = newGame;
				runOnUiThread(ShowAsyncFoundExistingGameSuccess);
			}
			else {
				runOnUiThread(ShowAsyncCreateNewRandomGameError);
			}
		}
    }
    
	/**
	 * Hides the vs-everyone progress and shows the shared error view; the buttons stay disabled
	 * until its OK button is pressed.
	 */
	private Runnable ShowAsyncCreateNewVsEveryoneGameError = new Runnable() {
		
		@Override
		public void run() {
	      	CreateNewGameView.this.createVsEveryoneGameProgressView.setVisibility(View.INVISIBLE);
	      	CreateNewGameView.this.createRandomGameErrorView.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Re-enables the entry buttons, removes the progress view, then opens GameView with request
	 * code 1 using the local ID.
	 */
	private Runnable OnFinishedCreatingVsEveryoneGameRunnable = new Runnable() {
		
		@Override
		public void run() {
			CreateNewGameView.this.createRandomOpponentGameButton.setEnabled(true);
			CreateNewGameView.this.createUsernameGameButton.setEnabled(true);
	      	CreateNewGameView.this.contactsButton.setEnabled(true);
			CreateNewGameView.this.createVsEveryoneGameButton.setEnabled(true);
	      	CreateNewGameView.this.createVsEveryoneGameProgressView.setVisibility(View.GONE);

			Intent intent = new Intent(CreateNewGameView.this, GameView.class);
			intent.putExtra("com.TilesByPost.Game", CreateNewGameView.this.createdVsEveryoneGameID);
			CreateNewGameView.this.startActivityForResult(intent,1);
		}
	};
	
	/**
	 * Error path for the ranked flow: swaps the progress view for the shared error view.
	 */
	private Runnable ShowAsyncCreateNewRandomGameError = new Runnable() {
		
		@Override
		public void run() {
	      	CreateNewGameView.this.createRandomGameProgressView.setVisibility(View.INVISIBLE);
	      	CreateNewGameView.this.createRandomGameErrorView.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Runs OnFoundExistingGameSuccess on the UI thread after AsyncCreateNewGame has set
	 * existingGameFound.
	 */
	private Runnable ShowAsyncFoundExistingGameSuccess = new Runnable() {
	
		@Override
		public void run() {
			CreateNewGameView.this.OnFoundExistingGameSuccess();
		}
	};
	
	/**
	 * Runs OnCreateNewGameSuccess on the UI thread after AsyncCreateNewGame has set createdGameId
	 * and createdGameTiles.
	 */
	private Runnable ShowAsyncCreateNewGameSuccess = new Runnable() {
		
		@Override
		public void run() {
			CreateNewGameView.this.OnCreateNewGameSuccess();
		}
	};
	
	/**
	 * Saves and lists the found game, restores the buttons and panel state, and opens GameView
	 * with the server's game ID.
	 */
	private void OnFoundExistingGameSuccess() {

		
		MainActivity.SaveGameToStorage(this.getApplicationContext(), this.existingGameFound);
		MainActivity.IncludeGameInMasterList(this.existingGameFound);

		this.createRandomGameProgressView.setVisibility(View.INVISIBLE);
		HideCreateNewRandomGameView();

		Intent intent = new Intent(CreateNewGameView.this, GameView.class);
		intent.putExtra("com.TilesByPost.Game", existingGameFound.ID);
		this.startActivityForResult(intent,1);
	}
	
	/**
	 * Builds a Game locally from createdGameId and createdGameTiles, saves and lists it, refreshes
	 * the unanswered-game limit, and opens GameView.
	 */
	private void OnCreateNewGameSuccess() {
		Time time = new Time();
		time.setToNow();
		// The current time's GMT fields are copied into a Date whose setters work in the device's
		// default zone; seconds and milliseconds stay those of new Date().
		time.switchTimezone("GMT");
		
		Date date = new Date();
		// Date.setYear takes years since 1900, so a year Y becomes Y - 1900; Time.month and Date
		// months both count from 0.
		date.setYear(time.year - 1900);
		date.setMonth(time.month);
		date.setDate(time.monthDay);
		date.setHours(time.hour);
		date.setMinutes(time.minute);
	
		String tiles[] = createdGameTiles.split("-");
		
		Game newGame = new Game();
		newGame.ID = this.createdGameId;
		newGame.TilesRound0 = tiles[0];
		newGame.TilesRound1 = tiles[1];
		newGame.TilesRound2 = tiles[2];
		// The opponent is not known yet, so white is empty with rank 0, and the player is black
		// under the stored username.
		newGame.WhitePlayer = "";
		newGame.BlackPlayer = this.Username;
		newGame.OpponentRank = 0;
		newGame.IsRanked = true;
		newGame.LanguageID = this.languageID;
		newGame.FirstMoveDate = date;
		newGame.LastMoveDate = date;
		newGame.PlayerIsWhite = false;
		newGame.Type = GameType.Online;
		newGame.GameWasAccepted = true;
		newGame.IsPractice = false;
		newGame.IsVsEveryone = false;

		MainActivity.SaveGameToStorage(this.getApplicationContext(), newGame);

		MainActivity.IncludeGameInMasterList(newGame);

		this.createRandomGameProgressView.setVisibility(View.INVISIBLE);
		HideCreateNewRandomGameView();

		// The count is refreshed and the limit re-applied, so after the third pending ranked game
		// the panel shows the limit message next time it opens.
		MainActivity.UpdateUnansweredRandomGamesCount();
		
		if (MainActivity.unansweredRankedGamesCount >= 3) {
			

			createRandomGameConfirmButton.setVisibility(View.GONE);
			instructions.setText(getResources().getString(R.string.CreateNewRankedGameLimitReached));
			createRandomGameCancelButton.setText(getResources().getString(R.string.OK));
		}
		else {
			createRandomGameConfirmButton.setVisibility(View.VISIBLE);
			instructions.setText(getResources().getString(R.string.CreateNewGameRankedInstructions));
			createRandomGameCancelButton.setText(getResources().getString(R.string.Cancel));
		}

		// Request code 1: when GameView returns anything other than RESULT_OK, onActivityResult
		// finishes this screen.
		Intent intent = new Intent(CreateNewGameView.this, GameView.class);
		intent.putExtra("com.TilesByPost.Game", newGame.ID);
		this.startActivityForResult(intent,1);

	}
}
