/*
 * Opens SettingsView from MainActivity and works each control: the chat preference spinner, the
 * buttons that lead to other screens or links, the password change and the account deletion.
 * Server failures are brought about with ServerDown, and the saved proxy port is put back once the
 * failure has shown. Deleting an account ends the app through System.exit, so the test installs a
 * SecurityManager whose exit check throws. It catches that exception, then checks the account is
 * gone from both device and server.
 */
package com.brinotro.tilesbypost;

import static com.brinotro.tilesbypost.GamesListTest.Account;
import static com.brinotro.tilesbypost.GamesListTest.Language;
import static com.brinotro.tilesbypost.GamesListTest.StartMain;
import static com.brinotro.tilesbypost.NewGameTest.Started;
import static com.brinotro.tilesbypost.StatsLeaderboardTest.Shown;
import static com.brinotro.tilesbypost.TestServer.Await;
import static com.brinotro.tilesbypost.TestServer.Call;
import static com.brinotro.tilesbypost.TestServer.PutSettings;
import static com.brinotro.tilesbypost.TestServer.ServerDown;
import static com.brinotro.tilesbypost.TestServer.Setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** J18: the settings screen as MainActivity's settings button opens it (push is PushTest's). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    static void ChangePassword(ChangePasswordView screen, String password, String again, String expectedError) throws Exception
    {
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.passwordagain)).setText(again);
        screen.findViewById(R.id.changePasswordButton).performClick();
        // The button is enabled again once the attempt has finished, so the error check sees its
        // outcome.
        Await(() -> screen.findViewById(R.id.changePasswordButton).isEnabled());
        // expectedError is compared with what Shown reports for the error view.
        assertEquals(expectedError, Shown(screen, R.id.errorfeedback));
    }

    static void DeleteAccount(SettingsView settings)
    {
        settings.findViewById(R.id.settingsDeleteAccountButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void settingsScreenActs() throws Exception
    {
        Account("eighteen", Language);
        MainActivity main = StartMain("eighteen", Language);
        main.findViewById(R.id.settingsButton).performClick();
        SettingsView settings = Started(main, SettingsView.class);

        Spinner chat = settings.findViewById(R.id.chat_preference_spinner);
        chat.setSelection(1);
        // Position 1 is saved on the device once the server accepts it.
        Await(() -> Setting("chatpreference").equals("1"));
        String port = ServerDown();
        chat.setSelection(2);
        Await(() -> ShadowToast.getLatestToast() != null);
        System.setProperty("http.proxyPort", port);
        // With the server down, the change to 2 is refused: a toast appears, and both the spinner
        // and the stored value stay at 1.
        assertEquals(1, chat.getSelectedItemPosition());
        assertEquals("1", Setting("chatpreference"));

        settings.findViewById(R.id.settingsRulesButton).performClick();
        Started(settings, RulesView.class);
        settings.findViewById(R.id.settingsFoundBugButton).performClick();
        Started(settings, ContactView.class);
        settings.findViewById(R.id.settingsRateAppButton).performClick();
        assertEquals("market://details?id=com.brinotro.tilesbypost", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.settingsGetMoreBrinoTroButton).performClick();
        // Peeking leaves the intent in place, so the next line reads the same one.
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).peekNextStartedActivity().getAction());
        assertEquals("http://www.boardgames.example", shadowOf(settings).getNextStartedActivity().getDataString());

        settings.findViewById(R.id.settingsChangePasswordButton).performClick();
        ChangePasswordView change = Started(settings, ChangePasswordView.class);
        String twice = change.getString(R.string.LoginScreenPasswordMustBeTwice);
        // Empty fields and unequal fields both give the must-be-twice message.
        ChangePassword(change, "", "", twice);
        ChangePassword(change, "new1", "new2", twice);
        // A stored hash that differs from the account's password makes the change fail with the
        // incorrect-password message; the correct hash for "pw" is put back afterwards.
        PutSettings("password", MD5.hash("not the password"));
        ChangePassword(change, "new1", "new1", change.getString(R.string.LoginScreenPasswordIncorrect));
        PutSettings("password", MD5.hash("pw"));
        ((EditText) change.findViewById(R.id.password)).setText("new1");
        ((EditText) change.findViewById(R.id.passwordagain)).setText("new1");
        change.findViewById(R.id.changePasswordButton).performClick();
        // Success shows a dialog, and by then both the device's hash and the server's password are
        // the new one.
        Await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(MD5.hash("new1"), Setting("password"));
        assertTrue(Call("verify.php?user=eighteen&pass=" + MD5.hash("new1")).startsWith("<Success"));

        // delete account: the app closes itself with System.exit, which the test turns into an exception
        String exit = null;
        System.setSecurityManager(new SecurityManager()
        {
            // Allowing every other permission check lets the rest of the test run, including the
            // call that removes this manager.
            @Override
            public void checkPermission(Permission permission)
            {
            }

            @Override
            public void checkExit(int status)
            {
                throw new SecurityException("exit " + status);
            }
        });
        port = ServerDown();
        try
        {
            // with the server down the account is kept: an error toast, and the app stays open
            int toasts = ShadowToast.shownToastCount();
            DeleteAccount(settings);
            // The count taken before the tap lets the wait detect the new error toast.
            Await(() -> ShadowToast.shownToastCount() > toasts);
            System.setProperty("http.proxyPort", port);
            assertFalse(settings.isFinishing());
            DeleteAccount(settings);
            // The second delete runs with the server back. This condition never holds, so only the
            // exit check's SecurityException, caught below, lets the test go on to pass.
            Await(() -> false);
        }
        catch (SecurityException e)
        {
            exit = e.getMessage();
        }
        finally
        {
            // Port and security manager are put back whichever way the block ends, so later tests
            // run with neither change.
            System.setProperty("http.proxyPort", port);
            System.setSecurityManager(null);
        }
        // The captured message proves System.exit was called with status 0; then the username
        // setting must be cleared and the server must no longer know the account.
        assertEquals("exit 0", exit);
        assertTrue(settings.isFinishing());
        assertEquals("", Setting("username"));
        assertEquals("<UnknownUsername />", Call("verify.php?user=eighteen&pass=" + MD5.hash("new1")));
    }
}
