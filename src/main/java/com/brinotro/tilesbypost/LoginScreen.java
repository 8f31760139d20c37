/*
 * Lets the user either create an account or log in, switching between the two forms in place. On
 * success it saves the username, password hash and language ID to the settings database and opens
 * MainActivity. Submitting validates input on the UI thread, disables every control and starts a
 * worker thread. The worker calls the server and reads its tag-shaped reply. On failure it stores
 * a message in attemptedLoginErrorMessage and posts ShowError to the UI thread, which unlocks the
 * form again.
 */
package com.brinotro.tilesbypost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;

public class LoginScreen extends Activity {
	TextView createUsernameTitle;
	TextView directionsTextView;
	TextView errorFeedbackTextView;
	EditText usernameEditText;
	TextView passwordAgainPromptTextView;
	EditText passwordAgainEditText;
	Spinner languageSpinner;
	TextView languageTextView;
	EditText passwordEditText;
	Button enterButton;
	TextView loginAccountTextView;
	ProgressBar progressBar;
	TextView progressFeedback;
	String currentAttemptedUsername;
	/**
	 * Username and password hash of the attempt in progress. They are written on the UI thread
	 * before the worker starts, then read by the worker and by the already-registered dialog.
	 */
	String currentAttemptedPasswordHash;
	int currentAttemptedLanguageID;
	Runnable createAccountRunnable;
	Runnable loginRunnable;
	/**
	 * Cleared at the start of each request and set by GetUrl when the request throws.
	 */
	boolean InternetErrorDetected; 
	/**
	 * False means the create-account form with its second password and language fields; true means
	 * the shorter login form.
	 */
	boolean isLoginViewVisible = false;
	/**
	 * Message the worker leaves for ShowError(), set before each post of
	 * ShowLoginOrAccountCreationError.
	 */
	String attemptedLoginErrorMessage; 

	static String CreateAccountRestFormat = "http://www.wordtiles.example/app/methods/createaccount.php?user=%s&pass=%s&languageID=%d&cache=%s";
	static String VerifyLoginRestFormat = "http://www.wordtiles.example/app/methods/verify.php?user=%s&pass=%s&cache=%s";

	private Runnable ShowLoginOrAccountCreationError = new Runnable() {
		  public void run() {
			  ShowError();
		  }
		};

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        createUsernameTitle = (TextView)findViewById(R.id.createUsernameTitle);
        directionsTextView = (TextView)findViewById(R.id.directions);
        errorFeedbackTextView = (TextView)findViewById(R.id.errorfeedback);
        usernameEditText = (EditText)findViewById(R.id.username);
        usernameEditText.setNextFocusDownId(R.id.password);
        passwordAgainPromptTextView = (TextView)findViewById(R.id.passwordagainprompt);
        
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressFeedback = (TextView)findViewById(R.id.progressFeedback);
       
        
        enterButton = (Button)findViewById(R.id.enterButton);
        enterButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CreateAccountOrLogin();
			}
		});

        passwordEditText = (EditText)findViewById(R.id.password);
        passwordEditText.setNextFocusDownId(R.id.passwordagain);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// In login mode the password field is the last one, so its action submits. In
				// create mode, returning false lets the keyboard move on to the second password
				// field. A soft-keyboard action arrives with a null event.
				if (isLoginViewVisible) {
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) // Enter on a keyboard comes down and up
						CreateAccountOrLogin();
					return true;
				}
				return false;
			}
        });
        
        passwordAgainEditText = (EditText)findViewById(R.id.passwordagain);
        passwordAgainEditText.setNextFocusDownId(R.id.enterButton);
        passwordAgainEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The second password field is shown only in create mode, so its action always
				// submits.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) // Enter on a keyboard comes down and up
					CreateAccountOrLogin();
				return true;
			}
        });

        languageTextView = (TextView)findViewById(R.id.languageprompt);
        languageSpinner = (Spinner)findViewById(R.id.language);
        String defaultLocaleLanguage = Locale.getDefault().getLanguage();
        // Preselects the spinner from the device locale: es 1, fr 2, no 3, anything else keeps
        // position 0. That position is later sent as the language ID, so an fr device submits
        // languageID=2 unless the user changes it.
        if (defaultLocaleLanguage.compareToIgnoreCase("es") == 0) {
        	languageSpinner.setSelection(1);
        } else if (defaultLocaleLanguage.compareToIgnoreCase("fr") == 0) {
        	languageSpinner.setSelection(2);
        } else if (defaultLocaleLanguage.compareToIgnoreCase("no") == 0) {
        	languageSpinner.setSelection(3);
        }
        
        loginAccountTextView = (TextView)findViewById(R.id.alreadyAccount);
        loginAccountTextView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Resources aResources = getResources();
				// Switches to whichever form is not showing, and the flag flips after the views
				// change. Login mode hides the second password and language fields and makes the
				// password key a Go action.
				if (isLoginViewVisible) {
					createUsernameTitle.setText(aResources.getString(R.string.LoginScreenCreateAUsername));
					directionsTextView.setText(aResources.getString(R.string.LoginScreenDirections));
					loginAccountTextView.setText(aResources.getString(R.string.LoginScreenAlreadyHaveAnAccount));
					passwordEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					
					passwordAgainEditText.setVisibility(View.VISIBLE);
			        passwordAgainPromptTextView.setVisibility(View.VISIBLE);
			        languageSpinner.setVisibility(View.VISIBLE);
			        languageTextView.setVisibility(View.VISIBLE);
			        
				}
				else {
					createUsernameTitle.setText(aResources.getString(R.string.LoginScreenLogin));
					directionsTextView.setText(aResources.getString(R.string.LoginScreenDirectionsLogIn));
					loginAccountTextView.setText(aResources.getString(R.string.LoginScreenSwitchToCreateAccount));
					passwordEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
					
					passwordAgainEditText.setVisibility(View.GONE);
			        passwordAgainPromptTextView.setVisibility(View.GONE);
			        languageSpinner.setVisibility(View.GONE);
			        languageTextView.setVisibility(View.GONE);
				}
				isLoginViewVisible = !isLoginViewVisible;
			}
		});
    }

    /**
     * Validates, then hands off to a worker. Each failure goes through ShowError, which re-enables
     * the controls disabled at the top, so every early return leaves the form usable.
     */
    public void CreateAccountOrLogin() {
    	InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
    	usernameEditText.setEnabled(false);
		passwordEditText.setEnabled(false);
		passwordAgainEditText.setEnabled(false);
		languageSpinner.setEnabled(false);
		enterButton.setEnabled(false);
		loginAccountTextView.setEnabled(false);
		errorFeedbackTextView.setVisibility(View.INVISIBLE);

		// The username is lowercased and written back into the field, so the user sees the name
		// that will be sent. Only a-z and 0-9 are then accepted; "Ann_1" becomes "ann_1" and is
		// rejected for the underscore.
		String typedText = usernameEditText.getText().toString().toLowerCase();
		usernameEditText.setText(typedText); // change case to lower case automatically
		if (typedText.length() == 0) {
 			ShowError(getResources().getString(R.string.LoginScreenMustEnterUsername));
			return;
		}
		for (int i =0;i<typedText.length();i++) {
			char c = typedText.charAt(i);
			if ((c>='a' && c<='z') || (c>= '0' && c<='9')) {
			}
			else {
				ShowError(getResources().getString(R.string.LoginScreenUsernameLettersNumbers));
				return;
			}
		}
		
		String passwordTypedText = passwordEditText.getText().toString();
		// An empty password is rejected in both modes before any request is made.
		if (passwordTypedText.length() == 0) {
 			ShowError(getResources().getString(R.string.LoginScreenPasswordMustBeTwice));
			return;
		}
		
		if (isLoginViewVisible) {
			// Log in
			progressFeedback.setText(getResources().getString(R.string.LoginScreenLoggingIn));
			progressBar.setVisibility(View.VISIBLE);
			progressFeedback.setVisibility(View.VISIBLE);

			AsyncLogin(typedText, MD5.hash(passwordTypedText));
		} else {
			// Create account 
			progressFeedback.setText(getResources().getString(R.string.LoginScreenCreatingYourAccount));
			progressBar.setVisibility(View.VISIBLE);
			progressFeedback.setVisibility(View.VISIBLE);

			// In create mode both typed passwords must match exactly. The progress indicator
			// already shown is hidden again by ShowError's reset.
			String passwordAgainTypedText = passwordAgainEditText.getText().toString();
			if (!passwordAgainTypedText.equals(passwordTypedText)) {
	 			ShowError(getResources().getString(R.string.LoginScreenPasswordMustBeTwice));
				return;
			}
			// The spinner position itself becomes the language ID sent to the server and stored on
			// success.
			int languageIndex = languageSpinner.getSelectedItemPosition();
			AsyncCreateAccount(typedText, MD5.hash(passwordTypedText), languageIndex);
		}
    }
    
    /**
     * Undoes the locking done at the start of CreateAccountOrLogin and hides the progress
     * indicators; it runs after every error.
     */
    public void ResetAllFieldsToEnabled() {
   		usernameEditText.setEnabled(true);
		passwordEditText.setEnabled(true);
		passwordAgainEditText.setEnabled(true);
		languageSpinner.setEnabled(true);
		enterButton.setEnabled(true);
		loginAccountTextView.setEnabled(true);

		progressBar.setVisibility(View.INVISIBLE);
		progressFeedback.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Runs on the UI thread through ShowLoginOrAccountCreationError and shows the message the
     * worker stored.
     */
    public void ShowError() {
    	ShowError(attemptedLoginErrorMessage);
	}
    public void ShowError(String error) {
    	// A taken username first opens the dialog offering to log in, and the flag is cleared so
    	// later errors don't reopen it. The error text is still set and the form re-enabled behind
    	// the dialog.
    	if (UsernameAlreadyRegistered) {
    		UsernameAlreadyRegistered = false;
    		ShowUserThatTheyCanLogInWithTheUsername();
    	}
    	errorFeedbackTextView.setText(error);
		errorFeedbackTextView.setVisibility(View.VISIBLE);
		ResetAllFieldsToEnabled();
	}
    
    
	/**
	 * Copies the attempt into fields because the worker runnable reads them, then starts a new
	 * thread for this attempt.
	 */
	public void AsyncCreateAccount(String username, String passwordHash, int languageID) {
		currentAttemptedUsername = username;
		currentAttemptedPasswordHash = passwordHash;
		currentAttemptedLanguageID = languageID;
		createAccountRunnable = new Runnable() {
		  public void run() {
			  DoCreateAccount();
		  }
		};
		Thread thread = new Thread(null, createAccountRunnable, "CreateAccountBackground");
		thread.start(); 
	}
	
	public void AsyncLogin(String username, String passwordHash) {
		currentAttemptedUsername = username;
		currentAttemptedPasswordHash = passwordHash;
		loginRunnable = new Runnable() {
		  public void run() {
			  DoLogin();
		  }
		};
		Thread thread = new Thread(null, loginRunnable, "LoginBackground");
		thread.start(); 
	}
	
	public void DoCreateAccount() {
		Date dt = new Date();
		long CacheBypass = dt.getTime();
		// The flag persists across attempts on this activity, so it is reset before each request.
		InternetErrorDetected = false;
		String CreateAccountResponse = GetUrl(String.format(CreateAccountRestFormat, currentAttemptedUsername, currentAttemptedPasswordHash, currentAttemptedLanguageID, CacheBypass));
		// An empty body and a thrown exception both count as the server being unreachable.
		if (CreateAccountResponse.length() == 0 || InternetErrorDetected) {
			attemptedLoginErrorMessage = getResources().getString(R.string.LoginScreenServerDownMessage);
			runOnUiThread(ShowLoginOrAccountCreationError);
		} else {
			// Success must be the exact body <Success />. The credentials are then stored, with
			// the language index as text that LeaderboardView parses back to an int.
			if (CreateAccountResponse.equals("<Success />")) {
				SettingsDatabase sdb = new SettingsDatabase(this);
				sdb.open();
				sdb.putSetting("username", currentAttemptedUsername);
				sdb.putSetting("password", currentAttemptedPasswordHash);
				sdb.putSetting("languageID", Integer.toString(currentAttemptedLanguageID));
				sdb.close();
				GotoMainView();
			} else if (CreateAccountResponse.equals("<UsernameAlreadyTaken />")) {
				// Read by ShowError on the UI thread after the post below.
				UsernameAlreadyRegistered = true;
				attemptedLoginErrorMessage = getResources().getString(R.string.LoginScreenUsernameAlreadyTaken);
				runOnUiThread(ShowLoginOrAccountCreationError);
			} else if (CreateAccountResponse.startsWith("<ErrorMessage")) {
				// The message is the text between the opening tag and the next '<'. Adding 14
				// skips "<ErrorMessage>", so "<ErrorMessage>Try later</ErrorMessage>" yields "Try
				// later".
				int SearchIndex = CreateAccountResponse.indexOf("<ErrorMessage");
				SearchIndex += 14;
				int CloseIndex = CreateAccountResponse.indexOf("<", SearchIndex);
				attemptedLoginErrorMessage = CreateAccountResponse.substring(SearchIndex, CloseIndex);
				runOnUiThread(ShowLoginOrAccountCreationError);
			} else {
				attemptedLoginErrorMessage = getResources().getString(R.string.LoginScreenServerDownMessage);
				runOnUiThread(ShowLoginOrAccountCreationError);
			}
		}
	}
	
	public void DoLogin() {
		Date dt = new Date();
		long CacheBypass = dt.getTime();
		InternetErrorDetected = false;
		String VerifyResponse = GetUrl(String.format(VerifyLoginRestFormat, currentAttemptedUsername, currentAttemptedPasswordHash, CacheBypass));
		if (VerifyResponse.length() == 0 || InternetErrorDetected) {
			attemptedLoginErrorMessage = getResources().getString(R.string.LoginScreenServerDownMessage);
			runOnUiThread(ShowLoginOrAccountCreationError);
		} else {
			// Login success needs only the prefix, since this reply carries attributes. The
			// language ID saved comes from the reply, not from the spinner.
			if (VerifyResponse.startsWith("<Success")) {
				SettingsDatabase sdb = new SettingsDatabase(this);
				sdb.open();
				sdb.putSetting("username", currentAttemptedUsername);
				sdb.putSetting("password", currentAttemptedPasswordHash);
				
				// Adding 12 skips languageID=' and the value runs to the next quote, so <Success
				// languageID='3' /> stores "3".
				int SearchIndex = VerifyResponse.indexOf("languageID") + 12;
				int NextQuote = VerifyResponse.indexOf("'", SearchIndex);
				String languageID = VerifyResponse.substring(SearchIndex, NextQuote);
				sdb.putSetting("languageID", languageID);
				
				sdb.close();
				GotoMainView();
			} else if (VerifyResponse.equals("<UnknownUsername />")) {
				attemptedLoginErrorMessage = getResources().getString(R.string.LoginScreenNeedToCreateAccount);
				runOnUiThread(ShowLoginOrAccountCreationError);
			} else if (VerifyResponse.equals("<PasswordError />")) {
				attemptedLoginErrorMessage = getResources().getString(R.string.LoginScreenPasswordIncorrect);
				runOnUiThread(ShowLoginOrAccountCreationError);
			} else if (VerifyResponse.startsWith("<ErrorMessage")) {
				int SearchIndex = VerifyResponse.indexOf("<ErrorMessage");
				SearchIndex += 14;
				int CloseIndex = VerifyResponse.indexOf("<", SearchIndex);
				attemptedLoginErrorMessage = VerifyResponse.substring(SearchIndex, CloseIndex);
				runOnUiThread(ShowLoginOrAccountCreationError);
			} else {
				attemptedLoginErrorMessage = getResources().getString(R.string.LoginScreenServerDownMessage);
				runOnUiThread(ShowLoginOrAccountCreationError);
			}
		}
	}

	/**
	 * finish() removes the login screen so Back from MainActivity does not return to it.
	 */
	public void GotoMainView() {
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}
	
	/**
	 * The same download as in LeaderboardView: 50-byte reads and the default charset. Any
	 * exception sets InternetErrorDetected and returns "", so callers check length rather than
	 * null.
	 */
	private String GetUrl(String baseUrl) {
		try {
			URL url = new URL(baseUrl);
			URLConnection tc = url.openConnection();
	
			InputStream in = tc.getInputStream();
	
			BufferedInputStream bis = new BufferedInputStream(in);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
	
			byte[] buffer = new byte[50];
			int result = bis.read(buffer, 0, 50);
			while (result != -1) {
				buf.write(buffer, 0, result);
				result = bis.read(buffer, 0, 50);
			}
			bis.close();
	
			return new String(buf.toByteArray());
		} catch (Exception ex) {
			InternetErrorDetected = true;
			return "";
		}
	}

	/**
	 * Set by DoCreateAccount on the username-taken reply and consumed once by ShowError(String).
	 */
	private boolean UsernameAlreadyRegistered = false;
    /**
     * Vibrates for 250 ms and shows a dialog naming the taken username (twice in the message). OK
     * puts the form into login mode with the username still in its field and clears the error;
     * Cancel only closes the dialog.
     */
    private void ShowUserThatTheyCanLogInWithTheUsername () {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		builder.setTitle(String.format(getResources().getString(R.string.LoginScreenUsernameAlreadyRegisteredTitle), currentAttemptedUsername));
 		builder.setMessage(String.format(getResources().getString(R.string.LoginScreenUsernameAlreadyRegisteredMessage), currentAttemptedUsername, currentAttemptedUsername));
 		builder.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialogInterface, int i) {
 				// Switch to login
 				errorFeedbackTextView.setText(""); // Clear the error
          		errorFeedbackTextView.setVisibility(View.GONE);
 				
				Resources aResources = getResources();
            	createUsernameTitle.setText(aResources.getString(R.string.LoginScreenLogin));
            	directionsTextView.setText(aResources.getString(R.string.LoginScreenDirectionsLogIn));
            	loginAccountTextView.setText(aResources.getString(R.string.LoginScreenSwitchToCreateAccount));
            	passwordEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
				
            	passwordAgainEditText.setVisibility(View.GONE);
            	passwordAgainPromptTextView.setVisibility(View.GONE);
            	languageTextView.setVisibility(View.GONE);
            	languageSpinner.setVisibility(View.GONE);
            	
 				// Set directly rather than toggled, so the flag matches the login views just shown
 				// whatever its earlier value.
 				isLoginViewVisible = true;
 			}
 		});
 		builder.setNegativeButton(getResources().getString(R.string.Cancel), null);
 	 	Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
 	 	v.vibrate(250);
 		builder.show();
    }
}
