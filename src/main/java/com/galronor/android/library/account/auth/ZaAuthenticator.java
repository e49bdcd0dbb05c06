/*
 * Plugs this app's account type into Android's AccountManager. Adding an account, or failing to
 * get a token, returns an intent that opens ZaAuthActivity, carrying the caller's response and the
 * requesting package under "app". getAuthToken otherwise exchanges the stored password with
 * ZaServer for a token. The stored password is SHA-256 hashed before use unless the account's
 * "version" user data equals VERSION_CURRENT, and the static helpers apply the same rule so
 * ZonerAccount derives an identical credential.
 */
package com.galronor.android.library.account.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galronor.android.library.common.xcpt.ZException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class ZaAuthenticator extends AbstractAccountAuthenticator {

  public final static String ACCOUNT_TYPE = "com.galronor.android.account";

  public final static String TOKEN_TYPE = "default";

  public final static String USERDATA_VERSION = "version";

  public final static String USERDATA_ID = "userId";

  /**
   * Accounts whose version user data equals this value are taken to store the already hashed
   * password; a missing or different value means the stored password is hashed on each use.
   */
  public final static String VERSION_CURRENT = "3";

  private Context mContext;

  private AccountManager mAM;

  ZaAuthenticator(Context context) {
    super(context);
    mContext = context;
    mAM = AccountManager.get(context);
  }

  @Override
  public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] features, Bundle options) throws NetworkErrorException {
    // Requests for any other account type get null instead of an intent.
    if (!accountType.equals(ACCOUNT_TYPE)) {
      return null;
    }

    final Intent intent = new Intent(mContext, ZaAuthActivity.class);
    intent.putExtra("app", ((options == null) ? null : options.getString("app")));
    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

    Bundle bundle = new Bundle();
    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
    return bundle;
  }

  @Override
  public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
    // With no stored password, as after ZonerAccount clears it, the server is skipped and the
    // login intent below is returned.
    String pass = mAM.getPassword(account);
    if (pass != null) {
      String version = mAM.getUserData(account, USERDATA_VERSION);
      if (version == null || !version.equals(VERSION_CURRENT)) {
        pass = passwordHash(pass);
      }
      String token = null;
      try {
        // A ZException leaves token null, so any server or credential failure falls through to the
        // interactive login.
        token = ZaServer.getNewAuthToken(account.name, pass, mContext.getResources().getConfiguration().locale.getLanguage());
      } catch (ZException e) {
      }

      if (token != null) {
        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
      }
    }

    // Passing the response lets ZaAuthActivity deliver its result to the AccountManager caller
    // that is still waiting.
    final Intent intent = new Intent(mContext, ZaAuthActivity.class);
    intent.putExtra("username", account.name);
    intent.putExtra("app", ((options == null) ? null : options.getString("app")));
    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
    final Bundle bundle = new Bundle();
    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
    return bundle;
  }

  @Override
  public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
    // Reports false for every feature list, so feature-filtered account queries match none of
    // these accounts.
    final Bundle result = new Bundle();
    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
    return result;
  }

  // not implemented:

  @Override
  public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
    return null;
  }

  @Override
  public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
    return null;
  }

  @Override
  public String getAuthTokenLabel(String token) {
    return null;
  }

  @Override
  public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String tokenType, Bundle options) throws NetworkErrorException {
    return null;
  }

  /**
   * Hashes the password's default-charset bytes and formats them as lowercase hex. The %064x
   * pattern pads to 64 digits because BigInteger drops leading zero bytes: a digest starting 0x00
   * 0x0f still yields a string starting "000f". Returns null if the algorithm is unavailable.
   */
  static String passwordHash(String pass) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.reset();
      byte[] input = digest.digest(pass.getBytes());
      return String.format("%064x", new BigInteger(1, input));
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }

  /**
   * Yields the same credential that getAuthToken sends: the stored value unchanged for
   * current-version accounts, otherwise its hash.
   */
  public static String getPasswordHash(AccountManager manager, Account account) {
    String pass = manager.getPassword(account);
    String version = manager.getUserData(account, USERDATA_VERSION);
    if (version == null || !version.equals(VERSION_CURRENT))
      pass = passwordHash(pass);
    return pass;
  }

  /**
   * Returns null only when no account of this type exists; a null name, or a name that matches no
   * account, yields the first account listed.
   */
  public static Account getAccount(AccountManager manager, String name) {
    Account[] accounts = manager.getAccountsByType(ACCOUNT_TYPE);
    if (accounts.length == 0) {
      return null;
    }
    if (name == null) {
      return accounts[0];
    }
    for (Account account : accounts) {
      if (account.name.equals(name))
        return account;
    }
    return accounts[0];
  }
}
