/*
 * Shows one game's chat and sends new messages to it. onCreate finds the game by the ID in the
 * launching intent, builds one MessageView per stored message, marks them all as read, saves the
 * game and listens for sync broadcasts. SendMessage cleans the typed text. For a local game it
 * stores the message at once; otherwise a background thread posts it to the server through GetUrl
 * and hands success or error back to the UI thread. The fields isSendingMessage, currentMessage
 * and currentNewMessageView are shared between the UI thread and that send thread, and
 * SendMessageCompleted restores the input controls when a send ends.
 */
package com.brinotro.tilesbypost;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class ChatView extends Activity {
	
	/**
	 * Game being chatted about, looked up in onCreate; message rebuilds, read markers and saves
	 * all act on it.
	 */
	Game game;
	/**
	 * Built on the UI thread in SendMessage and read later by the background thread in
	 * AsyncSendMessage.
	 */
	Message currentMessage;
	EditText messageEditText;
	Button chatSendButton;
	LinearLayout chatMessagesLayout;
	View firstChatHint;
	ScrollView chatScrollView;
	View sendingProgressView;
	TextView errorMessageTextView;
	View errorView;
	
	/**
	 * Stops a second send from starting while one is pending; set in SendMessage and cleared only
	 * in SendMessageCompleted.
	 */
	boolean isSendingMessage=false;
	
	/**
	 * Set by GetUrl when the request threw; AsyncSendMessage checks it together with the reply
	 * text.
	 */
	boolean InternetErrorDetected;
	Runnable sendingMessageRunnable;

	/**
	 * The four %s slots are filled in order with username, password, game ID and the URI-encoded
	 * message text.
	 */
	static String SubmitMessageRestFormat="http://www.tileserver.example/tilesbypost/methods/submitmessage.php?user=%s&pass=%s&gameID=%s&message=%s";
	
	String curGameFile;
	String sendErrorMessage;

	/**
	 * Only the completed action does any work: it looks for this game's ID in the '@'-separated ID
	 * lists in the extras, so "12@40" with game.ID 40 matches.
	 */
	private BroadcastReceiver syncGamesReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals(SyncGames.SYNCGAMES_STARTED))
			{
				//Background task has started, so no need to do anything.
			}
			else if(action.equals(SyncGames.SYNCGAMES_ERROR))
			{
				//No need to do anything
			}
			else if(action.equals(SyncGames.SYNCGAMES_COMPLETED))
			{
				Bundle extras=intent.getExtras();
				// Changed moves only flag a refresh for the calling screen; the chat list itself
				// is left as it is.
				if(extras.containsKey(SyncGames.SYNC_GAMESWITHCHANGEDMOVES))
				{
					String ids=extras.getString(SyncGames.SYNC_GAMESWITHCHANGEDMOVES);
					if(ids.length()>0)
					{
						String[] idSet=ids.split("@");
						for(int i=0;i<idSet.length;i++)
						{
							int curID=Integer.parseInt(idSet[i]);
							if(curID==game.ID)
							{
								SetResultSoThatGameViewRefreshes();
							}
						}
					}
				}
				
				// Changed chats rebuild the message list and mark all of it as read again.
				if(extras.containsKey(SyncGames.SYNC_GAMESWITHCHANGEDCHATS))
				{
					String ids=extras.getString(SyncGames.SYNC_GAMESWITHCHANGEDCHATS);
					if(ids.length()>0)
					{
						String[] idSet=ids.split("@");
						for(int i=0;i<idSet.length;i++)
						{
							int curID=Integer.parseInt(idSet[i]);
							if(curID==game.ID)
							{
								RefreshDueToOpponentChat();
							}
						}
					}
				}
			}
		}
	};
	
	
	
	
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_view);
        
        Intent intent=getIntent();
        Bundle extras = intent.getExtras();
        
        // The game ID comes from the launching intent's extras under this key.
        int gameID=extras.getInt("com.TilesByPost.Game");
        game=MainActivity.GetGameWithID(gameID);
        
        messageEditText=(EditText)findViewById(R.id.enteredMessageEditText);
        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					SendMessage();
					return true;
				}
				return false;
			}
        });
        
        chatSendButton=(Button)findViewById(R.id.chatSendButton);
        chatSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendMessage();
			}
		});
        
        chatMessagesLayout=(LinearLayout)findViewById(R.id.chatMessagesLayout);
        firstChatHint=findViewById(R.id.firstchathint);
        chatScrollView=(ScrollView)findViewById(R.id.chatScrollView);
        
        sendingProgressView=findViewById(R.id.sendingProgressView);
        
        errorMessageTextView=(TextView)findViewById(R.id.errorFeedbackTextView);
        errorView=findViewById(R.id.errorMessage);
        
        Button errorAcceptButton=(Button)findViewById(R.id.errorAcceptButton);
        errorAcceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorView.setVisibility(View.GONE);
				SendMessageCompleted();
			}
		});
        
        SetMessages();
        // Opening the chat marks every message as read; with no messages the index becomes -1.
        game.LastMessageViewedIndex=game.Messages.size()-1;
        MainActivity.SaveGameToStorage(getApplicationContext(), game);
        
        IntentFilter intentFilter = new IntentFilter();
      	intentFilter.addAction(SyncGames.SYNCGAMES_STARTED);
      	intentFilter.addAction(SyncGames.SYNCGAMES_ERROR);
      	intentFilter.addAction(SyncGames.SYNCGAMES_COMPLETED);
      	// This receiver must be unregistered again in onDestroy.
      	registerReceiver(syncGamesReceiver, intentFilter);
	}
	
	
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(syncGamesReceiver);
		super.onDestroy();
	}
	
	
	private void SetResultSoThatGameViewRefreshes()
	{
	   	// Reports to the calling activity, through the result code, that the game needs
	   	// refreshing.
	   	setResult(MainActivity.RESULT_REFRESHNEEDED);
	}
	

	private void RefreshDueToOpponentChat()
	{
		SetMessages();
        game.LastMessageViewedIndex=game.Messages.size()-1;
        MainActivity.SaveGameToStorage(getApplicationContext(), game);
	}
	
	/**
	 * Rebuilds the list from scratch: with no game it leaves the list empty, and with no messages
	 * it shows the hint instead.
	 */
	private void SetMessages()
	{
		chatMessagesLayout.removeAllViewsInLayout();
		if(game==null)
		{
			return;
		}
		if(game.Messages.size()==0)
		{
			firstChatHint.setVisibility(View.VISIBLE);
			return;
		}
		
		firstChatHint.setVisibility(View.GONE);
		for(Message message : game.Messages)
		{
			MessageView newMessageView=new MessageView(this, message);
			chatMessagesLayout.addView(newMessageView);
		}
		
		// The scroll is posted so it runs after the newly added views have been laid out.
		chatScrollView.post(new Runnable() {
	        @Override
	        public void run() {
	        	chatScrollView.fullScroll(ScrollView.FOCUS_DOWN);
	        }
	    });
	}
	
	
	
	private void SendMessage()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);       
		
		// While a send is pending, further sends are ignored, though the keyboard is still hidden.
		if(!isSendingMessage)
		{
			//In case somehow user sent an additional message
			isSendingMessage=true;
			
			sendingProgressView.setVisibility(View.VISIBLE);
			firstChatHint.setVisibility(View.GONE);
			chatSendButton.setEnabled(false);
			messageEditText.setEnabled(false);
			
			currentMessage=new Message();
			String text=messageEditText.getText().toString();
			// Removes these characters and turns line breaks into spaces, so "a<b>\nc" becomes "ab
			// c"; the cleaned text is also written back into the field.
			text=text.replaceAll("<", "");
			text=text.replaceAll(">", "");
			text=text.replaceAll("'", "");
			text=text.replaceAll("&", "");
			text=text.replaceAll("\"", "");
			text=text.replaceAll("#", "");
			text=text.replaceAll("\r", " ");
			text=text.replaceAll("\n", " ");
			
			messageEditText.setText(text);
			
			currentMessage.Text=text;
			currentMessage.IsSentByOpponent=false;
			
			// Blank text, including text made only of removed characters, skips sending and just
			// restores the controls.
			if(text.length()>0)
			{
				// Local games have no server round trip, so the message is stored and shown
				// straight away.
				if(game.Type==GameType.Local)
				{
					game.Messages.add(currentMessage);
					game.LastMessageViewedIndex=game.Messages.size()-1;
					
					currentNewMessageView=new MessageView(this, currentMessage);
					MainActivity.SaveGameToStorage(getApplicationContext(), game);
					// Called from the UI thread, so runOnUiThread runs the runnable immediately.
					runOnUiThread(SendMessageCompletedSuccessRunnable);
				}
				else
				{
					// The network request runs off the UI thread; its outcome comes back through
					// runOnUiThread.
					sendingMessageRunnable = new Runnable()
				    {
						@Override
						public void run()
						{
							AsyncSendMessage();
						}
				    };
			        
			        // Fire off a background thread to send the message
				    Thread thread = new Thread(null, sendingMessageRunnable, "SendMessageBackground");
					thread.start();
				}
			}
			else //Message is blank
			{
				SendMessageCompleted();
			}
		}
	}
	
	

	private void AsyncSendMessage()
	{
		String username;
		String password;
		
		// Credentials are read from the settings database on every send.
		SettingsDatabase db=new SettingsDatabase(this);
		db.open();
		username=db.getSetting("username");
		password=db.getSetting("password");
		db.close();
		
		// Only the message text is URI-encoded; the username, password and ID are inserted as
		// stored.
		String result=GetUrl(String.format(SubmitMessageRestFormat, username, password, game.ID, Uri.encode(currentMessage.Text)));
		if(result!="" && !InternetErrorDetected)
		{
        	// The reply must equal this text exactly; any other reply is a submit error, while an
        	// empty reply or a thrown request counts as the server being down.
        	if(result.equals("<Success />"))
        	{
        		// The message joins the game only after the server accepts it, so a failed send
        		// leaves the game unchanged.
        		game.Messages.add(currentMessage);
    			game.LastMessageViewedIndex=game.Messages.size()-1;
    			
    			currentNewMessageView=new MessageView(this, currentMessage);
    			MainActivity.SaveGameToStorage(getApplicationContext(), game);
        		runOnUiThread(SendMessageCompletedSuccessRunnable);
        	}
        	else 
        	{
        		sendErrorMessage="Oops, there was an error submitting this message.";
        		runOnUiThread(ShowSendError);
        	}
    
		}
		else
		{
			sendErrorMessage="Oops, the server seems to be down.  Please check your internet connection and try again.  If the problem persists, please contact us to let us know!";
			runOnUiThread(ShowSendError);
		}
	}
	
	/**
	 * View for the message just sent, created before the UI-thread runnable adds it to the layout.
	 */
	MessageView currentNewMessageView;
	
	private Runnable SendMessageCompletedSuccessRunnable=new Runnable() {
		@Override
		public void run() {
			chatMessagesLayout.addView(currentNewMessageView);
			SendMessageCompleted();
		}
	};
	
	/**
	 * Restores the input after a send ends, whether it succeeded, was blank, or its error was
	 * dismissed; the text field is cleared in each case.
	 */
	private void SendMessageCompleted()
	{
		isSendingMessage=false;
		sendingProgressView.setVisibility(View.GONE);
		chatSendButton.setEnabled(true);
		
		messageEditText.setText("");
		messageEditText.setEnabled(true);
		
		chatScrollView.post(new Runnable() {
	        @Override
	        public void run() {
	        	chatScrollView.fullScroll(ScrollView.FOCUS_DOWN);
	        }
	    });
	}
	
	/**
	 * Shows the error panel; the controls stay disabled until its accept button calls
	 * SendMessageCompleted.
	 */
	private Runnable ShowSendError=new Runnable() {
		@Override
		public void run() {
			errorMessageTextView.setText(sendErrorMessage);
			errorView.setVisibility(View.VISIBLE);
		}
	};
	
	
	/**
	 * Reads the whole response in 50-byte chunks and decodes it with the default charset; any
	 * exception yields an empty string and sets InternetErrorDetected.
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
                 
                 result = new String(dataStringBuffer.toByteArray());
            } catch (Exception e) {
            	InternetErrorDetected=true;
            	result = "";
            }
     return result;
	}
}
