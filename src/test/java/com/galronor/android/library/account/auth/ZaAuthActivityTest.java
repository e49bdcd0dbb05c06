/*
 * Tests the login activity end to end against a local account server. Each test starts a fresh
 * server, points ZaRequest at it and runs AsyncTask work inline. The activity opens from the
 * intent that ZaAuthenticator.addAccount returns, so its result bundle reaches the answer field.
 * Helpers type into fields, click and drain the main looper, read the latest dialog as
 * "title|message", and capture standard output to pull out the password the server prints. One
 * test covers failed logins and the stored account; the other covers registration, password reset
 * and signing in with the new password.
 */
package com.galronor.android.library.account.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galronor.android.library.account.R;
import com.galronor.android.library.account.soap.ZaRequest;
import com.galronor.android.stubs.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ZaAuthActivityTest {
    private static final String EMAIL = "jane@example.com";
    private Context ctx;
    private AccountServer server;
    private Bundle answer;
    private ZaAuthActivity activity;

    @Before
    public void start() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = AccountServer.start(0, EMAIL, "secret", true);
        ZaRequest.SERVER_URL = server.url();
        // AsyncTask work then runs at once on the thread that starts it, so a click followed by
        // idling the looper leaves the server's answer already handled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The login screen as the authenticator starts it for the app.
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            // Keeps the bundle the activity hands back through the authenticator response, which
            // the login test reads.
            @Override public void onResult(Bundle value) { answer = value; }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { }
        });
        Bundle options = new Bundle();
        options.putString("app", ctx.getPackageName());
        // The bundle addAccount returns carries the activity's intent under KEY_INTENT, and that
        // intent carries the response above.
        Intent intent = new ZaAuthenticator(ctx).addAccount(response, ZaAuthenticator.ACCOUNT_TYPE, ZaAuthenticator.TOKEN_TYPE, null, options)
                .getParcelable(AccountManager.KEY_INTENT);
        activity = Robolectric.buildActivity(ZaAuthActivity.class, intent).setup().get();
    }

    @After
    public void stop() {
        server.stop();
        ZaRequest.SERVER_URL = null;
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted, including the task results, before the test asserts
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void login(String email, String password) {
        type(R.id.za_auth_name, email);
        type(R.id.za_auth_pass, password);
        click(R.id.za_auth_login);
    }

    /** The title and message of the dialog shown last. */
    private String dialog() {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // A dialog without a title gives an empty first part, which is what the login error checks
        // expect.
        return dialog.getTitle() + "|" + dialog.getMessage();
    }

    /** Runs the click and gives the password that the server printed for the address. */
    private String printedPassword(int button) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes everything printed during the click visible in the captured bytes.
        System.setOut(new PrintStream(printed, true));
        try {
            click(button);
        } finally {
            // Restored in finally, so a failing click does not leave standard output redirected
            // for later tests.
            System.setOut(out);
        }
        // Takes the first word after " is " in the captured output; when none is found, the
        // assertion message is the dialog shown.
        Matcher m = Pattern.compile(" is (\\w+)").matcher(printed.toString());
        assertTrue(dialog(), m.find());
        return m.group(1);
    }

    @Test
    public void loginChecksThePasswordThenStoresTheHashedAccountAndAnswers() throws Exception {
        assertEquals(ctx.getString(R.string.za_auth_desc_zpc), ((TextView) activity.findViewById(R.id.za_auth_desc)).getText().toString());
        // An empty password gives the bad-password message, while a wrong one gives the
        // authentication error; neither adds an account.
        login(EMAIL, "");
        assertEquals("|" + ctx.getString(R.string.za_acc_badpass), dialog());
        login(EMAIL, "wrong");
        assertEquals("|" + ctx.getString(R.string.za_accauth), dialog());
        AccountManager am = AccountManager.get(ctx);
        assertEquals(0, am.getAccountsByType(ZaAuthenticator.ACCOUNT_TYPE).length);

        // The address has a leading space, yet the stored account name is the plain address.
        login(" " + EMAIL, "secret");
        assertTrue(activity.isFinishing());
        assertEquals(EMAIL, answer.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("POSTCARDS", answer.getString(AccountManager.KEY_AUTHTOKEN));
        Account account = am.getAccountsByType(ZaAuthenticator.ACCOUNT_TYPE)[0];
        // The account manager holds the hash of the password, not the password itself.
        assertEquals(ZaAuthenticator.passwordHash("secret"), am.getPassword(account));
        assertEquals(ZaAuthenticator.VERSION_CURRENT, am.getUserData(account, ZaAuthenticator.USERDATA_VERSION));
    }

    @Test
    public void createAnAccountThenResetItsPassword() throws Exception {
        click(R.id.za_auth_reg);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.za_auth_reg_layout).getVisibility());
        type(R.id.za_auth_reg_email, "joe@example.com");
        String password = printedPassword(R.id.za_auth_create);
        assertEquals(ctx.getString(R.string.za_auth_dlg_new_ok_title) + "|" + ctx.getString(R.string.za_auth_create_solution), dialog());
        // Creating the same address a second time fails; its message has the purchase error and a
        // line break, then further text.
        click(R.id.za_auth_create);
        assertTrue(dialog().startsWith(ctx.getString(R.string.za_auth_dlg_new_fail_title) + "|" + ctx.getString(R.string.za_purchase_error) + "\n"));

        click(R.id.za_auth_create_back);
        click(R.id.za_auth_lost);
        type(R.id.za_auth_lost_email, "nobody@example.com");
        click(R.id.za_auth_forgot);
        // A reset for an address the server does not know fails.
        assertTrue(dialog().startsWith(ctx.getString(R.string.za_auth_dlg_reset_fail_title) + "|"));
        type(R.id.za_auth_lost_email, "joe@example.com");
        String newPassword = printedPassword(R.id.za_auth_forgot);
        assertEquals(ctx.getString(R.string.za_auth_dlg_reset_ok_title) + "|" + ctx.getString(R.string.za_auth_forgot_solution), dialog());
        // The reset gives a password different from the one printed at creation.
        assertNotEquals(password, newPassword);

        // OK leads back to the login with the address filled in; the new password signs in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.za_auth_login_layout).getVisibility());
        assertEquals("joe@example.com", ((EditText) activity.findViewById(R.id.za_auth_name)).getText().toString());
        // After the reset the old password is rejected, and only the new one signs in.
        type(R.id.za_auth_pass, password);
        click(R.id.za_auth_login);
        assertEquals("|" + ctx.getString(R.string.za_accauth), dialog());
        type(R.id.za_auth_pass, newPassword);
        click(R.id.za_auth_login);
        assertEquals("joe@example.com", answer.getString(AccountManager.KEY_ACCOUNT_NAME));
    }
}
