/*
 * Drives LoginScreen through creating an account and logging in, checking the error text shown for
 * each refused input and, on success, the settings stored on the device and the screen that opens
 * next. Open builds the screen, Enter types and submits, and the two Assert helpers read the
 * outcome. Accounts a test needs in advance are made directly with TestServer.Call before the
 * screen is opened.
 */
package com.brinotro.tilesbypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J2 create an account, J3 log in: LoginScreen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
    private static LoginScreen Open(boolean logIn)
    {
        // Runs before the screen is built, so whatever TestServer.get prepares is in place before
        // LoginScreen makes its first request.
        TestServer.get();
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        // Tapping this view switches the screen to log-in mode, and the log-in tests then leave
        // the repeat-password field empty.
        if ( logIn )
            login.loginAccountTextView.performClick();
        return login;
    }

    /** Types the fields, taps enter and waits for the outcome: an error shown or the main screen. */
    private static void Enter(LoginScreen login, String name, String password, String again) throws Exception
    {
        login.usernameEditText.setText(name);
        login.passwordEditText.setText(password);
        login.passwordAgainEditText.setText(again);
        login.enterButton.performClick();
        // Finishing means the main screen was started, and a visible error means the attempt was
        // refused; the wait ends on either one.
        TestServer.Await(() -> login.isFinishing() || login.errorFeedbackTextView.getVisibility() == View.VISIBLE);
    }

    private static void AssertError(LoginScreen login, int message)
    {
        // Comparing against the resource string keeps the check valid whatever wording the message
        // has.
        assertEquals(login.getString(message), login.errorFeedbackTextView.getText().toString());
    }

    private static void AssertSignedIn(LoginScreen login, String name, String password, String languageID)
    {
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(name, TestServer.Setting("username"));
        // The device keeps the MD5 hash of the password, so the expected value is hashed the same
        // way.
        assertEquals(MD5.hash(password), TestServer.Setting("password"));
        // The language comes from the server's record of the account, as the log-in test shows
        // with "2".
        assertEquals(languageID, TestServer.Setting("languageID"));
    }

    @Test
    public void createAccountMakesItOnServerAndOpensMain() throws Exception
    {
        LoginScreen login = Open(false);
        Enter(login, "j2alice", "secret", "secret");

        AssertSignedIn(login, "j2alice", "secret", "0");
        // The verify reply shows the account exists with the hashed password and language 0.
        assertEquals("<Success languageID='0' />", TestServer.Call("verify.php?user=j2alice&pass=" + MD5.hash("secret")));
    }

    @Test
    public void createAccountErrors() throws Exception
    {
        // Made first so the last attempt below uses a name already on the server.
        TestServer.Call("createaccount.php?user=j2taken&pass=x&languageID=0");
        LoginScreen login = Open(false);

        Enter(login, "", "secret", "secret");
        AssertError(login, R.string.LoginScreenMustEnterUsername);
        // The space and the "!" break the letters-and-numbers rule.
        Enter(login, "Al ice!", "secret", "secret");
        AssertError(login, R.string.LoginScreenUsernameLettersNumbers);
        Enter(login, "j2bob", "secret", "other");
        AssertError(login, R.string.LoginScreenPasswordMustBeTwice);
        Enter(login, "j2taken", "secret", "secret");
        AssertError(login, R.string.LoginScreenUsernameAlreadyTaken);
        // The mismatched-password attempt created no account, so "j2bob" is still unknown to the
        // server.
        assertEquals("<UnknownUsername />", TestServer.Call("verify.php?user=j2bob&pass=x"));
    }

    @Test
    public void logInSavesSettingsWithServersLanguage() throws Exception
    {
        // The server receives the hash as the password, and language 2 is set only there; logging
        // in must copy it to the device.
        TestServer.Call("createaccount.php?user=j3carol&pass=" + MD5.hash("pw") + "&languageID=2");
        LoginScreen login = Open(true);
        Enter(login, "j3carol", "pw", "");

        AssertSignedIn(login, "j3carol", "pw", "2");
    }

    @Test
    public void logInErrors() throws Exception
    {
        TestServer.Call("createaccount.php?user=j3dan&pass=" + MD5.hash("pw") + "&languageID=0");
        LoginScreen login = Open(true);

        Enter(login, "j3nobody", "pw", "");
        AssertError(login, R.string.LoginScreenNeedToCreateAccount);
        // The user exists this time, so the error changes from needing an account to a wrong
        // password.
        Enter(login, "j3dan", "wrong", "");
        AssertError(login, R.string.LoginScreenPasswordIncorrect);
    }
}
