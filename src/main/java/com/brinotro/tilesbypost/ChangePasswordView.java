/*
 * Lets the user set a new password. The two fields must be non-empty and match; the new password
 * is hashed, the stored username and old hash are read, and the request is sent on a background
 * thread. The server's reply is matched against exact strings, and the outcome returns to the UI
 * thread as an error message or a success dialog. Inputs stay disabled from the moment the user
 * submits until ShowError or the success path re-enables them. Fields written on the background
 * thread, such as changePasswordErrorMessage, are read by runnables posted to the UI thread.
 */
package com.brinotro.tilesbypost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class ChangePasswordView extends Activity
{	
	EditText passwordEditText;
	EditText passwordAgainEditText;
	Button changePasswordButton;
	TextView errorFeedbackTextView;
	ProgressBar progressBar;
	TextView progressFeedback;
	/**
	 * Its four %s slots are filled in order by DoChangePassword: username, old hash, new hash,
	 * then a millisecond timestamp.
	 */
	static String ChangePasswordRestFormat = "http://www.games-server.example/tilesbypost/methods/setnewpassword.php?user=%s&pass=%s&newpass=%s&cache=%s";
	/**
	 * Reset before each request and set by GetUrl when the request throws.
	 */
	boolean InternetErrorDetected;
	
	String username;
	String oldPasswordHash;
	String newPasswordHash;
	
	/**
	 * Written on the background thread just before showErrorWithMessage is posted, which reads it
	 * on the UI thread.
	 */
	String changePasswordErrorMessage;
	Runnable changePasswordRunnable;
	
	private Runnable showErrorWithMessage = new Runnable()
	{
		public void run() 
		{
			ShowError(changePasswordErrorMessage);
		}	
	};
	
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.change_password_view);
		
		errorFeedbackTextView = (TextView)findViewById(R.id.errorfeedback);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressFeedback = (TextView)findViewById(R.id.progressFeedback);
		
		changePasswordButton = (Button)findViewById(R.id.changePasswordButton);
        changePasswordButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	ChangePassword();
            }
        });    
        
        passwordEditText = (EditText)findViewById(R.id.password);
        // Focus moves from the first field to the repeat field, then to the button.
        passwordEditText.setNextFocusDownId(R.id.passwordagain);
        
        passwordAgainEditText = (EditText)findViewById(R.id.passwordagain);
        passwordAgainEditText.setNextFocusDownId(R.id.changePasswordButton);   
        passwordAgainEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
            	// Keyboard actions may arrive with a null event; the check makes a hardware Enter
            	// run ChangePassword once, on key down. Every action is reported as handled.
            	if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) // Enter on a keyboard comes down and up
            		ChangePassword();
                return true;
            }
         });
	}
	
	/**
	 * Inputs are disabled first; each validation failure then goes through ShowError, which
	 * re-enables them. An empty password and a mismatch show the same message.
	 */
	public void ChangePassword()
	{			
		InputMethodManager inputManager 
			= (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
		
		//hide the keyboard
		inputManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

		passwordEditText.setEnabled(false);
		passwordAgainEditText.setEnabled(false);
		changePasswordButton.setEnabled(false);
		
        // Hides any error left from a previous attempt.
        errorFeedbackTextView.setVisibility(View.INVISIBLE);

        String password = passwordEditText.getText().toString();
        
        if (password.length() == 0) 
        {
        	ShowError(getResources().getString(R.string.LoginScreenPasswordMustBeTwice));
        	return;
        }
        				        
        if (!passwordAgainEditText.getText().toString().equals(password))
        {
        	ShowError(getResources().getString(R.string.LoginScreenPasswordMustBeTwice));
        	return;
        }
        
        // Only the hash is kept; the plain text is not stored in a field.
        newPasswordHash = MD5.hash(password);
		
		AsyncChangePassword();
	}
	
	public void ResetAllFieldsToEnabled()
	{
		passwordEditText.setEnabled(true);
		passwordAgainEditText.setEnabled(true);
		changePasswordButton.setEnabled(true);
		progressBar.setVisibility(View.INVISIBLE);
		progressFeedback.setVisibility(View.INVISIBLE);		
	}
	
	public void ShowError(String error) 
	{
		errorFeedbackTextView.setText(error);
    	errorFeedbackTextView.setVisibility(View.VISIBLE);
    	
		ResetAllFieldsToEnabled();
	}
	
	/**
	 * Reads the stored username and hash on the calling thread, then does the network work on a
	 * new thread.
	 */
	public void AsyncChangePassword()
	{
		SettingsDatabase settingsDatabase = new SettingsDatabase(this);
		settingsDatabase.open();
		username = settingsDatabase.getSetting("username");
		oldPasswordHash = settingsDatabase.getSetting("password");
		settingsDatabase.close();
		
		changePasswordRunnable = new Runnable() 
		{
			public void run() 
			{
				DoChangePassword();
			}
		};
		
		Thread thread = new Thread(null, changePasswordRunnable, "ChangePasswordBackground");
		thread.start();
	}
	
	/**
	 * Runs on the background thread, and the timestamp makes each request URL distinct. An empty
	 * reply or a thrown request gives the network message. An unrecognised reply gives the same
	 * failure message as the update-error reply.
	 */
	public void DoChangePassword()
	{					
		Date now = new Date();
		long cache = now.getTime();
        String requestUrl = String.format(ChangePasswordRestFormat, username, oldPasswordHash, newPasswordHash, cache);
                
        InternetErrorDetected = false;
        String response = GetUrl(requestUrl);
        
        if (response.isEmpty() || InternetErrorDetected)
        {
        	changePasswordErrorMessage = getResources().getString(R.string.NetworkConnectionFailedTryAgain);
        	runOnUiThread(showErrorWithMessage);
        }
        else if (response.equals("<Success />"))
        {
        	//store the new password hash
        	SettingsDatabase settingsDatabase = new SettingsDatabase(this);
        	settingsDatabase.open();
        	// Stores the new hash so the local copy matches what the server now holds.
        	settingsDatabase.putSetting("password", newPasswordHash);
			settingsDatabase.close();

			runOnUiThread(ShowPasswordChangedSuccessRunnable); 
        }
        else if (response.equals("<PasswordError />"))
        {
        	changePasswordErrorMessage = getResources().getString(R.string.LoginScreenPasswordIncorrect);
        	runOnUiThread(showErrorWithMessage);
        }
        else if (response.equals("<PasswordUpdateError />"))
        {
        	changePasswordErrorMessage = getResources().getString(R.string.ChangePasswordFailed);
        	runOnUiThread(showErrorWithMessage);
        }
        else 
        {
        	changePasswordErrorMessage = getResources().getString(R.string.ChangePasswordFailed);
        	runOnUiThread(showErrorWithMessage);
        }
	}
	
	private Runnable ShowPasswordChangedSuccessRunnable = new Runnable()
	{
		public void run() 
		{
			ShowPasswordChangedSuccess();
		}	
	};
	
	/**
	 * Re-enables the fields; the dialog's OK button only dismisses it.
	 */
	private void ShowPasswordChangedSuccess()
	{
		ResetAllFieldsToEnabled();
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(ChangePasswordView.this);
        
		dialog.setTitle(getResources().getString(R.string.Success));

		dialog.setMessage(getResources().getString(R.string.ChangePasswordSuccess));

		dialog.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
        {
             
        public void onClick(DialogInterface dialog, int whichButton) 
            {
             	//do nothing
            }
        });
                
        dialog.show();		
	}
	
    /**
     * Reads the whole body in 50-byte chunks and decodes it with the platform default charset. On
     * any exception it sets InternetErrorDetected and returns an empty string.
     */
    private String GetUrl(String url)
    {
    	try {
    		URL restUrl = new URL(url);
    		InputStream in = restUrl.openConnection().getInputStream();
    		BufferedInputStream bin = new BufferedInputStream(in);

    		ByteArrayOutputStream out = new ByteArrayOutputStream();
    		byte[] buffer = new byte[50];
    		int read;
    		while (true)
    		{
    			read = bin.read(buffer, 0, 50);

    			if (read == -1) break;

    			out.write(buffer, 0, read);
    		}
    		bin.close();
    		return new String(out.toByteArray());
    	}
    	catch (Exception e)
    	{
    		InternetErrorDetected = true;
    		return "";
    	}
    }
}
