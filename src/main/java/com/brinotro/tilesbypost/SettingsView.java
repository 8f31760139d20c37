/*
 * Shows and changes the user's account and notification settings, loading every stored value from
 * SettingsDatabase in onCreate and wiring each control to a handler. Chat-preference changes, push
 * unregistration and account deletion each run a server request on a new thread through GetUrl.
 * Their results come back to the UI thread via runOnUiThread, where shared runnables hide the
 * progress view or show an error toast and put the control back. Push registration instead starts
 * RegistrationIntentService and waits for a REGISTRATION_COMPLETE or REGISTRATION_FAILED
 * broadcast, which the receiver only hears between onResume and onPause.
 */
package com.brinotro.tilesbypost;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import com.brinotro.pushnotifications.RegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class SettingsView extends Activity
{
	Spinner chatPreferenceSpinner;
	CheckBox pushEnabledCheckBox;
	CheckBox playSoundOnNotificationCheckBox;
	CheckBox vibrateCheckBox;
	View updatingProgressView;
	/**
	 * Holds the background task created by deleteUserAccount; it is replaced each time a deletion
	 * is confirmed.
	 */
	Runnable deleteAccountRunnable;
	
	/**
	 * Credentials are read on the UI thread and used later by the background threads to build
	 * request URLs; UnregisterForPush and deleteUserAccount reload them from storage before
	 * starting their threads.
	 */
	String Username;
	String Password;
	/**
	 * Last preference confirmed by the server or loaded from storage. It doubles as the spinner
	 * position, so stored values must follow the order of the spinner's entries.
	 */
	int chatPreference;
	/**
	 * Spinner position just picked by the user; written by the listener on the UI thread and read
	 * by the background thread when it builds the request.
	 */
	int desiredChatPreference;
	/**
	 * Placeholders are username, password, preference index and a millisecond timestamp. The
	 * timestamp in the cache parameter gives every request a distinct URL.
	 */
	static String ChangeChatPreferenceRestFormat = "http://www.boardgames.example/tilesbypost/methods/setchatpreferences.php?user=%s&pass=%s&chat=%d&cache=%s";
	/**
	 * Used here only by asyncDeleteAccount, which passes the current password and the new one.
	 */
	static String ChangePasswordRestFormat = "http://www.boardgames.example/tilesbypost/methods/setnewpassword.php?user=%s&pass=%s&newpass=%s&cache=%s";
	Runnable asyncChangeChatPreferenceRunnable;
	
	Runnable asyncSubmitUnRegisterRunnable;
	/**
	 * Sends only user, password and timestamp; AsyncSubmitUnRegister treats a reply beginning with
	 * <Success as unregistered.
	 */
	static String SubmitUnRegisterRestFormat = "http://www.boardgames.example/tilesbypost/methods/registerandroidpushchannel.php?user=%s&pass=%s&cache=%s";
	
	/**
	 * Reads all stored settings before creating any listener, so each control starts from the
	 * saved state. Integer.parseInt throws if any of the four numeric settings is not a number.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_view);
		
		// Shown while a server change is pending and hidden again by the Indicate runnables.
		updatingProgressView = findViewById(R.id.changingSettingProgressView);
		
		SettingsDatabase settingsDB = new SettingsDatabase(this);
		settingsDB.open();
		Username = settingsDB.getSetting("username");
		Password = settingsDB.getSetting("password");
		chatPreference = Integer.parseInt(settingsDB.getSetting("chatpreference"));		
		// Flags are stored as text; only the value 1 reads as enabled, and any other number reads
		// as disabled.
		boolean isPushEnabled = (Integer.parseInt(settingsDB.getSetting("ispushenabled")) == 1);
		boolean playSoundOnPushNotification = (Integer.parseInt(settingsDB.getSetting("playsoundonnotification")) == 1);
		boolean vibrateOnNotification = Integer.parseInt(settingsDB.getSetting("vibrateonnotification")) == 1;
		settingsDB.close();
		
		
		chatPreferenceSpinner = (Spinner)findViewById(R.id.chat_preference_spinner);
		chatPreferenceSpinner.setSelection(chatPreference);
		chatPreferenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// A selection can arrive for the position that is already confirmed, for example
				// when a failed change sets the spinner back. In that case desired equals current
				// and SaveChatPreference returns without a request.
				desiredChatPreference = pos;
				SaveChatPreference();
			}
			
			public void onNothingSelected(AdapterView<?> parent)
			{
				//Do nothing.
			}
		});
		
		pushEnabledCheckBox = (CheckBox)findViewById(R.id.settingsViewPushEnabledCheckBox);
		pushEnabledCheckBox.setChecked(isPushEnabled);
		pushEnabledCheckBox.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{				
				// The box has already toggled when onClick runs, so isChecked is the newly
				// requested state. The progress view stays visible until a broadcast, the
				// unregister thread or a failed Play Services check hides it.
				boolean isChecked = pushEnabledCheckBox.isChecked();
				updatingProgressView.setVisibility(View.VISIBLE);
				if(isChecked)
				{
					RegisterForPush();
				}
				else
				{
					UnregisterForPush();
				}
			}
			
		});
		
		// From API 26 (notification channels), sound and vibration are not kept in the settings
		// database. The two checkboxes are hidden and a button opens the system notification
		// settings for this package instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			playSoundOnNotificationCheckBox = findViewById(R.id.settingsViewPlaySoundOnNotificationCheckBox);
			playSoundOnNotificationCheckBox.setVisibility(View.GONE);
			vibrateCheckBox = findViewById(R.id.settingsViewVibrateOnNotificationCheckBox);
			vibrateCheckBox.setVisibility(View.GONE);
			
			Button changeNotificationSettingsButton = findViewById(R.id.settingsChangeNotificationSettingsButton);
			changeNotificationSettingsButton.setVisibility(View.VISIBLE);
			changeNotificationSettingsButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
							.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
					startActivity(intent);
				}
			});
		}
		else
		{
			// On older versions each checkbox writes its 1/0 flag to the settings database at
			// once, with no server call and no progress view.
			playSoundOnNotificationCheckBox = (CheckBox)findViewById(R.id.settingsViewPlaySoundOnNotificationCheckBox);
			playSoundOnNotificationCheckBox.setChecked(playSoundOnPushNotification);
			playSoundOnNotificationCheckBox.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					boolean isChecked = playSoundOnNotificationCheckBox.isChecked();
					SavePlaySoundOnNotificationSetting(isChecked);
				}
			});
			
			vibrateCheckBox = (CheckBox)findViewById(R.id.settingsViewVibrateOnNotificationCheckBox);
			vibrateCheckBox.setChecked(vibrateOnNotification);
			vibrateCheckBox.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					boolean isChecked = vibrateCheckBox.isChecked();
					SaveVibrateSetting(isChecked);
				}
			});
		}
		
		Button foundBugButton = (Button)findViewById(R.id.settingsFoundBugButton);
		foundBugButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(SettingsView.this, ContactView.class);
				startActivityForResult(intent, MainActivity.SHOW_CONTACTVIEW);
			}
		});
		
		Button rateAppButton = (Button)findViewById(R.id.settingsRateAppButton);
		rateAppButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Tries the store app's market scheme first; if no activity handles it,
				// ActivityNotFoundException triggers the web page for the same package name.
				Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				// NO_HISTORY keeps the store screen off the back stack once the user leaves it,
				// and NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its own.
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				try
				{
					startActivity(goToMarket);
				}
				catch (android.content.ActivityNotFoundException anfe)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
				}
			}
		});
		
		Button viewChatRulesButton = (Button)findViewById(R.id.settingsRulesButton);
		viewChatRulesButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(SettingsView.this, RulesView.class);
				startActivityForResult(intent, MainActivity.SHOW_RULESVIEW);
			}
		});
		
		Button changePasswordButton = (Button)findViewById(R.id.settingsChangePasswordButton);
		changePasswordButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(SettingsView.this, ChangePasswordView.class);
				startActivityForResult(intent, MainActivity.SHOW_CHANGEPASSWORDVIEW);
			}
		});
		
		Button getMoreGamesButton = (Button)findViewById(R.id.settingsGetMoreBrinoTroButton);
		getMoreGamesButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent browserIntent = new Intent("android.intent.action.VIEW");
				browserIntent.setData(Uri.parse("http://www.boardgames.example"));
				startActivity(browserIntent);
			}
		});
		
		Button deleteAccount = findViewById(R.id.settingsDeleteAccountButton);
		// Deletion starts only from the dialog's positive button; Cancel just closes the dialog.
		deleteAccount.setOnClickListener((_view) ->
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Delete Account!");
			alert.setMessage("Are you sure you want to completely delete your Tiles By Post account?  This action is permanent and can not be undone.");
			alert.setPositiveButton("Delete Account", (dialog, which) ->
			{
				deleteUserAccount();
			});
			alert.setNegativeButton("Cancel", (dialog, which) ->
			{
				// Do nothing.
			});
			alert.show();
		});
	}
	
	/**
	 * Skips the request when the chosen position matches the confirmed preference. Otherwise it
	 * shows progress and submits on a new thread, so the network call never runs on the UI thread.
	 */
	private void SaveChatPreference()
	{
		if(desiredChatPreference == chatPreference)
		{
			return;
		}
		updatingProgressView.setVisibility(View.VISIBLE);
		asyncChangeChatPreferenceRunnable = new Runnable()
		{
			public void run()
			{
				AsyncSubmitChatPreference();
			}
		};
		Thread changeChatPreferenceThread = new Thread(null, asyncChangeChatPreferenceRunnable, "SubmitChatPreferenceOnBackground");
		changeChatPreferenceThread.start();
	}
	
	/**
	 * Runs on the background thread. A reply starting with <Success updates the field and storage,
	 * then hides progress. Any other reply, including the empty result GetUrl gives on an
	 * exception, sets the spinner back and shows the error toast.
	 */
	private void AsyncSubmitChatPreference()
	{
		long timestamp = (new Date()).getTime();
		String url = String.format(ChangeChatPreferenceRestFormat, Username, Password, desiredChatPreference, timestamp);
		String result = GetUrl(url);
		if(result.startsWith("<Success"))
		{
			// The in-memory value is updated before storage, so a later selection of the same
			// position is skipped by SaveChatPreference.
			chatPreference = desiredChatPreference;
			SettingsDatabase settingsDb = new SettingsDatabase(this);
			settingsDb.open();
			settingsDb.putSetting("chatpreference", String.format("%d", desiredChatPreference));
			settingsDb.close();
			runOnUiThread(IndicateSettingChangeSuccess);
		}
		else
		{
			// Both runnables are posted from the same thread and run in order: the spinner reset
			// first, then the error toast.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					chatPreferenceSpinner.setSelection(chatPreference);
				}
			});
			runOnUiThread(IndicateSettingChangeError);
		}
	}
	
	/**
	 * Writes "1" or "0", the same encoding onCreate parses back.
	 */
	private void SaveVibrateSetting(boolean isVibrateEnabled)
	{
		SettingsDatabase settingsDB = new SettingsDatabase(this);
		settingsDB.open();
		if(isVibrateEnabled)
		{
			settingsDB.putSetting("vibrateonnotification", "1");
		}
		else
		{
			settingsDB.putSetting("vibrateonnotification", "0");
		}
		settingsDB.close();
	}
	
	private void SavePlaySoundOnNotificationSetting(boolean isSoundEnabled)
	{
		SettingsDatabase settingsDB = new SettingsDatabase(this);
		settingsDB.open();
		if(isSoundEnabled)
		{
			settingsDB.putSetting("playsoundonnotification", "1");
		}
		else
		{
			settingsDB.putSetting("playsoundonnotification", "0");
		}
		settingsDB.close();
	}
	
	/**
	 * Registration itself happens in RegistrationIntentService; its result returns as a broadcast
	 * to registerForPushNotificationsReceiver. Without Play Services the checkbox is reverted at
	 * once through IndicateRegisteredForPushFailed.
	 */
	private void RegisterForPush()
	{
		if(checkPlayServices())
		{
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}
		else
		{
			runOnUiThread(IndicateRegisteredForPushFailed);
		}
	}
	
	/**
	 * Request code handed to the resolution dialog shown by checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Returns true only for ConnectionResult.SUCCESS. A problem the user can fix shows the
	 * library's resolution dialog; any other problem logs and finishes this activity. Both failure
	 * paths return false.
	 */
	private boolean checkPlayServices()
	{
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if(resultCode != ConnectionResult.SUCCESS)
		{
			if(apiAvailability.isUserResolvableError(resultCode))
			{
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				Log.i("TilesByPost", "This device is not supported for play services.");
				finish();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Registration here pairs with the unregister in onPause; the two must stay balanced, since
	 * unregisterReceiver throws for a receiver that is not registered.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("REGISTRATION_COMPLETE");
		filter.addAction("REGISTRATION_FAILED");
		registerReceiver(registerForPushNotificationsReceiver, filter);
	}
	
	@Override
	protected void onPause()
	{
		unregisterReceiver(registerForPushNotificationsReceiver);
		super.onPause();
	}
	
	/**
	 * Set to true by GetUrl whenever a request throws.
	 */
	boolean InternetErrorDetected;
	
	/**
	 * Handles only the two actions in onResume's filter and ignores others. Registered without a
	 * handler, it runs on the main thread, so runOnUiThread runs each runnable immediately.
	 */
	private BroadcastReceiver registerForPushNotificationsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals("REGISTRATION_COMPLETE"))
			{
				runOnUiThread(IndicateRegisteredForPushSuccess);
			}
			else if(action.equals("REGISTRATION_FAILED"))
			{
				runOnUiThread(IndicateRegisteredForPushFailed);
			}
		}
	};
	
	/**
	 * The shown notification is cancelled immediately, whatever the server later answers;
	 * ispushenabled becomes 0 only after a successful reply.
	 */
	private void UnregisterForPush()
	{
		SettingsDatabase settingsDB = new SettingsDatabase(this);
		settingsDB.open();
		Username = settingsDB.getSetting("username");
		Password = settingsDB.getSetting("password");
		settingsDB.close();
		
		asyncSubmitUnRegisterRunnable = new Runnable()
		{
			public void run()
			{
				AsyncSubmitUnRegister();
			}
		};
		Thread submitUnRegisterThread = new Thread(null, asyncSubmitUnRegisterRunnable, "SubmitUnRegistrationBackground");
		submitUnRegisterThread.start();
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(RegistrationIntentService.NOTIFICATION_ID);
	}
	
	/**
	 * A reply starting with <Success marks push disabled in storage. Any other reply, including
	 * the empty result from a failed request, ticks the box again and shows the error.
	 */
	private void AsyncSubmitUnRegister()
	{
		long timestamp = (new Date()).getTime();
		String url = String.format(SubmitUnRegisterRestFormat, Username, Password, timestamp);
		String result = GetUrl(url);
		if(result.startsWith("<Success"))
		{
			SettingsDatabase settingsDB = new SettingsDatabase(this);
			settingsDB.open();
			settingsDB.putSetting("ispushenabled", "0");
			settingsDB.close();
			
			runOnUiThread(IndicateSettingChangeSuccess);
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					pushEnabledCheckBox.setChecked(true);
					runOnUiThread(IndicateSettingChangeError);
				}
			});
		}
	}
	
	/**
	 * Reads the whole response in 50-byte chunks until read returns -1 and decodes it with the
	 * platform default charset. Any exception sets InternetErrorDetected and returns an empty
	 * string, which fails every caller's <Success check.
	 */
	private String GetUrl(String url_str)
	{
		try
		{
			URL url = new URL(url_str);
			
			URLConnection ucon = url.openConnection();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayOutputStream baf = new ByteArrayOutputStream();
			int BUFFER_SIZE = 50;
			byte[] buffer = new byte[BUFFER_SIZE];
			
			while(true)
			{
				int amountToRead = bis.read(buffer, 0, BUFFER_SIZE);
				if(amountToRead == -1)
				{
					break;
				}
				else
				{
					baf.write(buffer, 0, amountToRead);
				}
			}
			bis.close();
			
			return new String(baf.toByteArray());
		}
		catch(Exception e)
		{
			InternetErrorDetected = true;
			return "";
		}
	}
	
	/**
	 * Posted after each successful server change; it only hides progress, because each caller has
	 * already written storage.
	 */
	private Runnable IndicateSettingChangeSuccess = new Runnable()
	{
		public void run()
		{
			updatingProgressView.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Runs when the service broadcasts completion. Only here is ispushenabled set to 1, so the
	 * stored flag changes only after registration completes.
	 */
	private Runnable IndicateRegisteredForPushSuccess = new Runnable()
	{
		public void run()
		{
			SettingsDatabase settingsDB = new SettingsDatabase(getApplicationContext());
			settingsDB.open();
			settingsDB.putSetting("ispushenabled", "1");
			settingsDB.close();
			updatingProgressView.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Shared failure path for chat preference, unregister and delete requests; each caller
	 * restores its own control first.
	 */
	private Runnable IndicateSettingChangeError = new Runnable()
	{
		public void run()
		{
			updatingProgressView.setVisibility(View.GONE);
			CharSequence text = "Failed to change setting.  Please check your network connection.";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(getApplicationContext(), text, duration);
			toast.show();
		}
	};

	/**
	 * Posted through runOnUiThread, so the nested runOnUiThread executes at once and unticks the
	 * box before the toast appears.
	 */
	private Runnable IndicateRegisteredForPushFailed = new Runnable()
	{
		public void run()
		{
			updatingProgressView.setVisibility(View.GONE);
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					pushEnabledCheckBox.setChecked(false);
				}
			});
			CharSequence text = "Failed to change setting.  Please check your network connection.";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(getApplicationContext(), text, duration);
			toast.show();
		}
	};
	
	/**
	 * Reloads credentials and runs asyncDeleteAccount on a new thread; no progress view is shown
	 * for this request.
	 */
	private void deleteUserAccount()
	{
		SettingsDatabase settingsDB = new SettingsDatabase(this);
		settingsDB.open();
		Username = settingsDB.getSetting("username");
		Password = settingsDB.getSetting("password");
		settingsDB.close();
		
		deleteAccountRunnable = this::asyncDeleteAccount;
		Thread DeleteAccountThread = new Thread(null, deleteAccountRunnable, "DeleteAccountBackground");
		DeleteAccountThread.start();
	}
	
	private void asyncDeleteAccount()
	{
		// The account is deleted by changing its password to a fixed marker value.
		String newPassword = MD5.hash("deletedaccount");
		long timestamp = (new Date()).getTime();
		String url = String.format(ChangePasswordRestFormat, Username, Password, newPassword, timestamp);
		String result = GetUrl(url);
		// Requires the exact reply <Success />, stricter than the prefix checks above. On success
		// the stored credentials are blanked before the app closes.
		if(result.equals("<Success />"))
		{
			SettingsDatabase settingsDB = new SettingsDatabase(this);
			settingsDB.open();
			settingsDB.putSetting("username", "");
			settingsDB.putSetting("password", "");
			settingsDB.close();
			runOnUiThread(this::OnFinishedDeletingAccount);
		}
		else
		{
			runOnUiThread(IndicateSettingChangeError);
		}
	}
	
	private void OnFinishedDeletingAccount()
	{
		// Close every activity of the app and end the process.
		finishAffinity();
		System.exit(0);
	}
}
