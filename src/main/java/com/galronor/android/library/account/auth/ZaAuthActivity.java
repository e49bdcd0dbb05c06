/*
 * Shows a login screen with three panels (login, lost password, register) and swaps between them
 * with showPanel. onCreate sends all seven buttons to one onClick. Each button either switches the
 * panel or starts a ServerTask. The task shows a progress dialog, makes one blocking ZaServer call
 * on a worker thread and returns any ZException to onPostExecute. There a successful login is
 * stored through loggedIn and the activity finishes, and every other outcome goes through
 * showDialog. A successful reset or create returns to the login panel with the email already
 * filled in.
 */
package com.galronor.android.library.account.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galronor.android.library.account.R;
import com.galronor.android.library.common.xcpt.ZException;

/**
 * The login screen that ZaAuthenticator starts, with the extras "app" (the calling package),
 * "username" (to prefill) and the authenticator response. It logs in, asks for a password reset or
 * creates an account; the server calls run off the main thread. A login stores the account with
 * its password hash and hands the token back to the authenticator's response.
 */
public class ZaAuthActivity extends AccountAuthenticatorActivity implements View.OnClickListener {

  /** The calling packages whose description is shown, and their descriptions. */
  private static final String[] APPS = {"com.galronor.android.postcards"};

  /**
   * Parallel to APPS: APP_DESCS[i] is the description for APPS[i], so both arrays must keep the
   * same length and order.
   */
  private static final int[] APP_DESCS = {R.string.za_auth_desc_zpc};

  /**
   * The job code picks the server call in doInBackground and the dialogs in onPostExecute; any
   * code that is neither login nor reset is handled as create.
   */
  private static final int JOB_LOGIN = 0;

  private static final int JOB_RESET = 1;

  private static final int JOB_CREATE = 2;

  /**
   * showPanel keeps exactly one of these three visible.
   */
  private View mLoginLayout, mLostLayout, mRegLayout;

  private EditText mName, mPass, mLostEmail, mRegEmail;

  /**
   * Language code of the device locale (for example "en"), read once in onCreate and passed to
   * every ZaServer call.
   */
  private String mLang;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.za_authact);
    mLang = getResources().getConfiguration().locale.getLanguage();

    mLoginLayout = findViewById(R.id.za_auth_login_layout);
    mLostLayout = findViewById(R.id.za_auth_lost_layout);
    mRegLayout = findViewById(R.id.za_auth_reg_layout);
    mName = (EditText) findViewById(R.id.za_auth_name);
    mPass = (EditText) findViewById(R.id.za_auth_pass);
    mLostEmail = (EditText) findViewById(R.id.za_auth_lost_email);
    mRegEmail = (EditText) findViewById(R.id.za_auth_reg_email);
    // The two back buttons have no branch of their own in onClick and reach its final else.
    int[] buttons = {R.id.za_auth_login, R.id.za_auth_lost, R.id.za_auth_reg, R.id.za_auth_forgot,
        R.id.za_auth_forgot_back, R.id.za_auth_create, R.id.za_auth_create_back};
    for (int id : buttons)
      findViewById(id).setOnClickListener(this);

    String username = getIntent().getStringExtra("username");
    if (username != null)
      mName.setText(username);

    // The description of the calling app, if it is one of ours.
    String app = getIntent().getStringExtra("app");
    // -1 means no match, which includes a null "app" extra. The loop does not break, so a package
    // listed twice would use its last index.
    int desc = -1;
    for (int i = 0; i < APPS.length; i++)
      if (APPS[i].equals(app))
        desc = i;
    if (desc < 0)
      findViewById(R.id.za_auth_desc_layout).setVisibility(View.GONE);
    else
      ((TextView) findViewById(R.id.za_auth_desc)).setText(APP_DESCS[desc]);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.za_auth_login) {
      // The password is taken as typed, spaces included, while the email goes through text(),
      // which trims it.
      String pass = mPass.getText().toString();
      // An empty password stays empty, so that ZaServer rejects it.
      new ServerTask(JOB_LOGIN, text(mName), pass.length() == 0 ? "" : ZaAuthenticator.passwordHash(pass)).execute();
    } else if (id == R.id.za_auth_lost) {
      // Carries the typed name over as the email so the user need not type it again; the register
      // button does the same.
      mLostEmail.setText(text(mName));
      showPanel(mLostLayout);
    } else if (id == R.id.za_auth_reg) {
      mRegEmail.setText(text(mName));
      showPanel(mRegLayout);
    } else if (id == R.id.za_auth_forgot) {
      // Reset and create send no password hash, so the task's mPassHash stays null.
      new ServerTask(JOB_RESET, text(mLostEmail), null).execute();
    } else if (id == R.id.za_auth_create) {
      new ServerTask(JOB_CREATE, text(mRegEmail), null).execute();
    } else {
      // Reached by both back buttons and by any other clicked id; it always returns to the login
      // panel.
      showPanel(mLoginLayout);
    }
  }

  private static String text(EditText edit) {
    return edit.getText().toString().trim();
  }

  private void showPanel(View panel) {
    // Views are compared by identity, so a view that is not one of the three panels hides all of
    // them.
    mLoginLayout.setVisibility(panel == mLoginLayout ? View.VISIBLE : View.GONE);
    mLostLayout.setVisibility(panel == mLostLayout ? View.VISIBLE : View.GONE);
    mRegLayout.setVisibility(panel == mRegLayout ? View.VISIBLE : View.GONE);
  }

  /**
   * Stores the account with the password hash and the version that marks the password as hashed,
   * then hands the result to the authenticator's response.
   */
  private void loggedIn(String email, String passHash, String token) {
    AccountManager am = AccountManager.get(this);
    Account account = new Account(email, ZaAuthenticator.ACCOUNT_TYPE);
    // addAccountExplicitly returns false when an account with this name and type already exists,
    // and then only its password is replaced.
    if (!am.addAccountExplicitly(account, passHash, null))
      am.setPassword(account, passHash);
    am.setUserData(account, ZaAuthenticator.USERDATA_VERSION, ZaAuthenticator.VERSION_CURRENT);
    // after setPassword, which drops the tokens
    am.setAuthToken(account, ZaAuthenticator.TOKEN_TYPE, token);

    Bundle result = new Bundle();
    result.putString(AccountManager.KEY_ACCOUNT_NAME, email);
    result.putString(AccountManager.KEY_ACCOUNT_TYPE, ZaAuthenticator.ACCOUNT_TYPE);
    result.putString(AccountManager.KEY_AUTHTOKEN, token);
    // AccountAuthenticatorActivity hands this bundle to the authenticator response in finish(), so
    // it must be set before finish() is called.
    setAccountAuthenticatorResult(result);
    finish();
  }

  /**
   * A dialog with an OK button; toLogin shows the login panel afterwards, with the email filled in.
   */
  private void showDialog(int title, String message, final String toLogin) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
    // A title of 0 means no title, which login failures use.
    if (title != 0)
      builder.setTitle(title);
    builder.setPositiveButton(R.string.za_btn_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // With a null toLogin the button only closes the dialog and the current panel stays.
        if (toLogin != null) {
          mName.setText(toLogin);
          // Clears the old password so the next login starts from an empty field.
          mPass.setText("");
          showPanel(mLoginLayout);
        }
      }
    }).show();
  }

  /**
   * One task per button press, and each runs once. The result is the ZException the call threw, or
   * null on success.
   */
  private class ServerTask extends AsyncTask<Void, Void, ZException> {

    private final int mJob;

    private final String mEmail, mPassHash;

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible on the main thread.
     */
    private String mToken;

    private ProgressDialog mProgress;

    ServerTask(int job, String email, String passHash) {
      mJob = job;
      mEmail = email;
      mPassHash = passHash;
    }

    @Override
    protected void onPreExecute() {
      // Indeterminate (the last argument is true); it stays up until onPostExecute dismisses it.
      mProgress = ProgressDialog.show(ZaAuthActivity.this, getString(R.string.za_auth_progress), getString(R.string.za_auth_requesting), true);
    }

    @Override
    protected ZException doInBackground(Void... unused) {
      try {
        if (mJob == JOB_LOGIN)
          mToken = ZaServer.getNewAuthToken(mEmail, mPassHash, mLang);
        else if (mJob == JOB_RESET)
          ZaServer.requestResetPassword(mEmail, mLang);
        else
          ZaServer.requestCreateAccount(mEmail, mLang);
      } catch (ZException e) {
        // Returned instead of thrown so the main thread can show the message; other exception
        // types are not caught here.
        return e;
      }
      return null;
    }

    @Override
    protected void onPostExecute(ZException error) {
      // Dismissed first, so no outcome leaves the spinner on screen.
      mProgress.dismiss();
      if (mJob == JOB_LOGIN) {
        if (error == null)
          loggedIn(mEmail, mPassHash, mToken);
        else
          showDialog(0, error.getMessage(), null);
      } else if (mJob == JOB_RESET) {
        if (error == null)
          showDialog(R.string.za_auth_dlg_reset_ok_title, getString(R.string.za_auth_forgot_solution), mEmail);
        else
          showDialog(R.string.za_auth_dlg_reset_fail_title, error.getMessage(), null);
      } else {
        if (error == null)
          showDialog(R.string.za_auth_dlg_new_ok_title, getString(R.string.za_auth_create_solution), mEmail);
        else
          showDialog(R.string.za_auth_dlg_new_fail_title, error.getMessage(), null);
      }
    }
  }
}
