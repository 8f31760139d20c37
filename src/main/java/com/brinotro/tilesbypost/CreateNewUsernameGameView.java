/*
 * Lets the player choose an opponent by username and starts an online game against them. The
 * opponent is picked from the friends list or typed in; SearchForUser checks the typed name
 * locally, then a background thread asks the server whether that user exists and posts the outcome
 * back to the UI. Tapping the found-username button runs CreateNewUsernameGame, whose background
 * thread waits for dictionary prefixes, generates three rounds of tiles, asks the server to create
 * the game and reads back its ID. On success the game is built and saved locally, then GameView
 * opens with request code 1, and when it returns this screen finishes with RESULT_OK.
 */
package com.brinotro.tilesbypost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class CreateNewUsernameGameView extends Activity {

	/**
	 * Chosen opponent, set by a friend-list tap or a passed search; used by both the search and
	 * the create request.
	 */
	String currentOpponentUsername="";
	String playerUsername;
	/**
	 * Loaded from settings in onCreate; parsed as an int when a game is created.
	 */
	String playerLanguageID;

	Runnable findUsernameGameRunnable;
	Runnable createNewUsernameGameRunnable;
	/**
	 * Reset and then set by GetUrl; true means the last request threw.
	 */
	boolean InternetErrorDetected;
	
	EditText enteredUsernameEditText;
	Button usernameSearchButton;
	
	View findUsernameProgressBar;
	TextView findUsernameSuccessTextView;
	TextView findUsernameErrorTextView;
	Button foundUsernameButton;
	
	View createNewUsernameGameProgressBar;
	TextView creatingGameProgressTextView;
	TextView createNewUsernameGameErrorTextView;

	FriendListAdapter friendsListAdapter;
	
	
	/**
	 * Filled with the opponent name, language ID and current time in milliseconds, so each request
	 * URL differs.
	 */
	static String SearchForUserRestFormat="http://www.tileserver.example/tilesbypost/methods/searchforuser.php?user=%s&languageID=%s&cache=%s";
	/**
	 * Slots in order: player, opponent, player-is-white, ranked, language, tiles, timestamp; the
	 * booleans format as "true" or "false".
	 */
	static String CreateGameRestFormat="http://www.tileserver.example/tilesbypost/methods/creategame.php?player=%s&opponent=%s&playerIsWhite=%s&isRanked=%s&languageid=%s&tiles=%s&cache=%s";
	
	String usernameError="";
	String createGameError="";
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_new_username_game_view);
        
        enteredUsernameEditText=(EditText)findViewById(R.id.enteredUsernameEditText);
        enteredUsernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					SearchForUser();
					return true;
				}
				return false;
			}
        });
        
        usernameSearchButton=(Button)findViewById(R.id.usernameSearchButton);
        usernameSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchForUser();
			}
		});
        
        findUsernameProgressBar=findViewById(R.id.findUsernameProgressBar);
        findUsernameSuccessTextView=(TextView)findViewById(R.id.findUsernameSuccessTextView);
        findUsernameErrorTextView=(TextView)findViewById(R.id.findUsernameErrorTextView);
        foundUsernameButton=(Button)findViewById(R.id.foundUsernameButton);
        foundUsernameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateNewUsernameGame();
			}
		});
        
        createNewUsernameGameProgressBar=findViewById(R.id.createNewUsernameGameProgressBar);
        creatingGameProgressTextView=(TextView)findViewById(R.id.creatingGameProgressTextView);
        createNewUsernameGameErrorTextView=(TextView)findViewById(R.id.createNewUsernameGameErrorTextView);
        
        //Setup friend choices if exist
        if(MainActivity.FriendsUsernamesList.size()>0)
        {
        	ListView friendsListView=(ListView)findViewById(R.id.friendsUsernamesListView);
            friendsListAdapter=new FriendListAdapter(this, R.layout.friend_row, MainActivity.FriendsUsernamesList);
            friendsListView.setAdapter(friendsListAdapter);
            
            friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				// Rows hold username strings; picking one goes straight to the found state.
    				String item = (String) parent.getItemAtPosition(position);
    				currentOpponentUsername=item;
    				ShowUsernameFound();
    			}
    		 });
            
            TextView findUsernameSearchInstructions=(TextView)findViewById(R.id.findusernamesearchinstructions);
            findUsernameSearchInstructions.setText(getResources().getString(R.string.CreatenewUsernameGameOrTypeInName));
        }
        else
        {
        	View friendsListContainer=findViewById(R.id.friendsUsernamesListContainer);
        	friendsListContainer.setVisibility(View.GONE);
        }
        
        SettingsDatabase db=new SettingsDatabase(this);
        db.open();
		playerUsername=db.getSetting("username");
		playerLanguageID=db.getSetting("languageID");
		db.close();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the GameView started after the game was created; whatever result it
		// returns, this screen closes reporting RESULT_OK.
		if(requestCode==1)
		{
			setResult(RESULT_OK);
			finish();
		}
	}


	/**
	 * Disables input and hides earlier results while a search runs; each exit path through
	 * ShowUsernameError or ShowUsernameFound enables the input again.
	 */
	private void SearchForUser()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(enteredUsernameEditText.getWindowToken(), 0);       
        
        enteredUsernameEditText.setEnabled(false);
		usernameSearchButton.setEnabled(false);
		findUsernameProgressBar.setVisibility(View.VISIBLE);
		findUsernameSuccessTextView.setVisibility(View.GONE);
		findUsernameErrorTextView.setVisibility(View.GONE);
		foundUsernameButton.setVisibility(View.GONE);
		
		createNewUsernameGameProgressBar.setVisibility(View.GONE);
        creatingGameProgressTextView.setVisibility(View.GONE);
        createNewUsernameGameErrorTextView.setVisibility(View.GONE);
		
		//Check valid username first
		String username=enteredUsernameEditText.getText().toString();
		// Lowercased before checking, so "Bob7" becomes "bob7" and passes; the lowercase form is
		// shown back in the field.
		username=username.toLowerCase();
		enteredUsernameEditText.setText(username);
		
		if(username.length()==0)
		{
			usernameError=getResources().getString(R.string.LoginScreenMustEnterUsername);
			ShowUsernameError();
			return;
		}
		// Only a-z and 0-9 are accepted; "bob_7" fails at the underscore.
		for(int i=0;i<username.length();i++)
		{
			char c=username.charAt(i);
			if((c>='a' && c<='z') || (c>='0' && c<='9'))
			{
				//ok
			}
			else
			{
				usernameError=getResources().getString(R.string.LoginScreenUsernameLettersNumbers);
				ShowUsernameError();
				return;
			}
		}
		
		//Check not equal user's
		if(playerUsername.compareTo(username)==0)
		{
			usernameError=getResources().getString(R.string.CreateNewUsernameGameUsernameMatchesYours);
			ShowUsernameError();
			return;
		}
		
		currentOpponentUsername=username;
		
		findUsernameGameRunnable = new Runnable()
	    {
			@Override
			public void run()
			{
				AsyncFindUsername();
			}
	    };
        
        // Fire off a background thread to do request a result
	    Thread thread = new Thread(null, findUsernameGameRunnable, "CreatingGameBackground");
	    thread.start();
	}
	
	
	private void AsyncFindUsername()
	{
		long now=(new Date()).getTime();
		String result=GetUrl(String.format(SearchForUserRestFormat, currentOpponentUsername, playerLanguageID, now));
		
		// An empty reply or a thrown request is treated as failure before any reply prefix is
		// checked.
		if(result.length()==0 || InternetErrorDetected)
		{
			usernameError=getResources().getString(R.string.CreateNewUsernameGameFailedMessage);
			runOnUiThread(ShowAsyncFindUsernameError);
			return;
		}
		
		// The reply is classified by its opening tag; any tag not listed falls through to the
		// general failure message.
		if(result.startsWith("<UserExists"))
		{
			runOnUiThread(ShowAsyncFindUsernameSuccess);
		}
		else if(result.startsWith("<UserNotFound"))
		{
			usernameError=getResources().getString(R.string.CreateNewUsernameGameNotFound);
			runOnUiThread(ShowAsyncFindUsernameError);
		}
		else if(result.startsWith("<UserPlaysDifferentLanguage"))
		{
			usernameError=getResources().getString(R.string.CreateNewUsernameGameWrongLanguage);
			runOnUiThread(ShowAsyncFindUsernameError);
		}
		else 
		{
			usernameError=getResources().getString(R.string.CreateNewUsernameGameFailedMessage);
			runOnUiThread(ShowAsyncFindUsernameError);
		}
	}
	
	
	private Runnable ShowAsyncFindUsernameSuccess=new Runnable() {
		@Override
		public void run() {
			ShowUsernameFound();
		}
	};
	
	private Runnable ShowAsyncFindUsernameError=new Runnable() {
		@Override
		public void run() {
			ShowUsernameError();
		}
	};
	
	private void ShowUsernameError()
	{
		findUsernameProgressBar.setVisibility(View.GONE);
		findUsernameSuccessTextView.setVisibility(View.GONE);
		findUsernameErrorTextView.setText(usernameError);
		findUsernameErrorTextView.setVisibility(View.VISIBLE);
		enteredUsernameEditText.setEnabled(true);
		usernameSearchButton.setEnabled(true);
	}
	
	
	private void ShowUsernameFound()
	{
		findUsernameProgressBar.setVisibility(View.GONE);
		findUsernameSuccessTextView.setVisibility(View.VISIBLE);
		findUsernameErrorTextView.setVisibility(View.GONE);
		enteredUsernameEditText.setEnabled(true);
		usernameSearchButton.setEnabled(true);
		foundUsernameButton.setText(currentOpponentUsername);
		foundUsernameButton.setVisibility(View.VISIBLE);
	}
	
	
	private void CreateNewUsernameGame()
	{
		// Locks every control while the game is created; only the error runnable unlocks them,
		// because success leaves this screen for GameView.
		enteredUsernameEditText.setEnabled(false);
		usernameSearchButton.setEnabled(false);
		foundUsernameButton.setEnabled(false);
		
		createNewUsernameGameProgressBar.setVisibility(View.VISIBLE);
        creatingGameProgressTextView.setVisibility(View.VISIBLE);
        createNewUsernameGameErrorTextView.setVisibility(View.GONE);
		
        createNewUsernameGameRunnable = new Runnable()
	    {
			@Override
			public void run()
			{
				AsyncCreateNewUsernameGame();
			}
	    };
	    Thread thread = new Thread(null, createNewUsernameGameRunnable, "CreatingGameBackground");
	    thread.start();
	}
	
	
	private void AsyncCreateNewUsernameGame()
	{
		int languageID=Integer.parseInt(playerLanguageID);
		// Blocks this background thread, checking every 400 ms, until the prefixes for this
		// language are loaded.
		while(!TilesDictionary.getInstance().IsLanguagePrefixesLoaded(languageID))
		{
			try
			{
				Thread.sleep(400);
			}
			catch(Exception ex) {}
		}
		
		// Rounds 0, 1 and 2 are joined with '-' as "r0-r1-r2"; OnCreateNewUsernameGameSuccess
		// splits on '-' to get them back.
		String tiles=TilesDictionary.getInstance().GenerateTilesStringForRound(0, languageID);
		tiles+="-";
		tiles+=TilesDictionary.getInstance().GenerateTilesStringForRound(1, languageID);
		tiles+="-";
		tiles+=TilesDictionary.getInstance().GenerateTilesStringForRound(2, languageID);
		
		// Games made here are unranked, and the creator plays black.
		boolean isRanked=false;
		boolean playerIsWhite=false;
		
		long now=(new Date()).getTime();
		String result=GetUrl(String.format(CreateGameRestFormat, playerUsername, currentOpponentUsername, playerIsWhite, isRanked, playerLanguageID, tiles, now));
		
		// An empty reply or a failed request shows the server error.
		if(result=="" || InternetErrorDetected)
		{
	    	createGameError=getResources().getString(R.string.CreateNewGameServerError);
	    	runOnUiThread(ShowAsyncCreateNewUsernameGameError);
		}
		else if(result.startsWith("<Success"))
		{
			createdGameTiles=tiles;
			// The ID sits between the first '>' at or after index 5 and the next '<':
			// "<Success>123</Success>" gives idx 8, idx2 12 and "123".
			int idx=result.indexOf(">", 5);
			int idx2=result.indexOf("<", idx+1);
			String id=result.substring(idx+1, idx2);
			createdGameID=Integer.parseInt(id);
			
			runOnUiThread(ShowAsyncCreateNewUsernameGameSuccess);
		}
		else
		{
			createGameError=getResources().getString(R.string.CreateNewGameServerError);
	    	runOnUiThread(ShowAsyncCreateNewUsernameGameError);
		}
	}
	
	
	private Runnable ShowAsyncCreateNewUsernameGameError=new Runnable() {
		@Override
		public void run() {
			enteredUsernameEditText.setEnabled(true);
			usernameSearchButton.setEnabled(true);
			foundUsernameButton.setEnabled(true);
			
			createNewUsernameGameProgressBar.setVisibility(View.GONE);
	        creatingGameProgressTextView.setVisibility(View.GONE);
	        
			createNewUsernameGameErrorTextView.setText(createGameError);
			createNewUsernameGameErrorTextView.setVisibility(View.VISIBLE);
		}
	};
	
	private Runnable ShowAsyncCreateNewUsernameGameSuccess=new Runnable() {
		@Override
		public void run() {
			OnCreateNewUsernameGameSuccess();
		}
	};
	
	
	String createdGameTiles;
	int createdGameID;
	
	private void OnCreateNewUsernameGameSuccess()
	{
		// Builds the current GMT time into a Date: Time.year is the full year while Date wants
		// year minus 1900, and both use 0-based months.
		Time curTime=new Time();
		curTime.setToNow();
		curTime.switchTimezone("GMT");

		Date curDate=new Date();
		curDate.setYear(curTime.year-1900);
		curDate.setMonth(curTime.month);
		curDate.setDate(curTime.monthDay);
		curDate.setHours(curTime.hour);
		curDate.setMinutes(curTime.minute);
		
		String[] tileSets=createdGameTiles.split("-");
		Game newGame=new Game();
		newGame.ID=createdGameID;
		newGame.TilesRound0=tileSets[0];
		newGame.TilesRound1=tileSets[1];
		newGame.TilesRound2=tileSets[2];
		// Matches the create request: the opponent is white and the player is black.
		newGame.WhitePlayer=currentOpponentUsername;
		newGame.BlackPlayer=playerUsername;
		newGame.IsRanked=false;
		newGame.LanguageID=Integer.parseInt(playerLanguageID);
		newGame.FirstMoveDate=curDate;
		newGame.LastMoveDate=curDate;
		newGame.PlayerIsWhite=false;
		newGame.Type=GameType.Online;
		newGame.GameWasAccepted=true;
		newGame.IsPractice=false;
		newGame.IsVsEveryone=false;
		
		// Saved and added to the master list before its ID goes to GameView under the same extra
		// key ChatView reads.
		MainActivity.SaveGameToStorage(getApplicationContext(),newGame);
		MainActivity.IncludeGameInMasterList(newGame);
		
		Intent gameViewIntent=new Intent(this, GameView.class);
        gameViewIntent.putExtra("com.TilesByPost.Game", newGame.ID);
        
        startActivityForResult(gameViewIntent, 1);
	}
	
	
	
	/**
	 * Reads the whole response in 50-byte chunks with the default charset; any exception yields an
	 * empty string and sets InternetErrorDetected.
	 */
	private String GetUrl(String url) {
  	 	String result = "";
  	 	//Each request starts without a previous connection error
  	 	InternetErrorDetected=false;
           try {
                URL requestUrl = new URL(url);

                InputStream urlStream = requestUrl.openConnection()
                .getInputStream();
                BufferedInputStream bufferInputStream = new BufferedInputStream(
                urlStream);
                ByteArrayOutputStream dataStringBuffer = new ByteArrayOutputStream();
                int readInt = -1;
                byte[] readByteArr = new byte[50];
                while ((readInt = bufferInputStream.read(readByteArr, 0, 50)) != -1) {
                	dataStringBuffer.write(readByteArr, 0, readInt);
                }
                bufferInputStream.close();
                byte[] dataByteArr = dataStringBuffer.toByteArray();
                
                result = new String(dataByteArr);
           } catch (Exception e) {
        		InternetErrorDetected=true;
           		result = "";
           }
    return result;
	}
	
}
