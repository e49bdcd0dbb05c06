/*
 * Keeps one process-wide session for the account type, caching in a ZaToken the account, its name,
 * its hashed password and the auth token. Each public query first ensures a token exists, logging
 * in with the account last used or adding one through the AccountManager. It then runs a SOAP
 * request with the cached name and password through getResponse. On an auth error the token is
 * invalidated, the stored password cleared, a fresh token fetched and the request retried once.
 */
package com.galronor.android.library.account.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.galronor.android.library.account.R;
import com.galronor.android.library.account.soap.ZaRequest;
import com.galronor.android.library.account.soap.ZaRequestGetAccessToken;
import com.galronor.android.library.account.soap.ZaRequestGetAvatar;
import com.galronor.android.library.account.soap.ZaRequestGetDetails;
import com.galronor.android.library.account.soap.ZaRequestGetServiceUsageState;
import com.galronor.android.library.account.soap.ZaResponse;
import com.galronor.android.library.account.soap.ZaResponseGetAccessToken;
import com.galronor.android.library.account.soap.ZaResponseGetAvatar;
import com.galronor.android.library.account.soap.ZaResponseGetDetails;
import com.galronor.android.library.account.soap.ZaResponseGetServiceUsageState;
import com.galronor.android.library.common.xcpt.ZException;

import java.util.Map;

public class ZonerAccount {

  public final static String DETAIL_FULL_NAME = "User.Fullname";

  public final static String DETAIL_EMAIL = "__Email";

  public final static String DETAIL_AVATAR_PATH = "__AvatarPath";

  public final static String DETAIL_AVATAR_CHANGED = "User.Avatar.Changed";
  
  public final static String DETAIL_FREE_POSTCARDS = "Postcards.Free";

  /**
   * Holds the single instance; getInstance keeps the state derived from the context of its first
   * call.
   */
  private static ZonerAccount mInstance;

  private AccountManager mAM;

  private SharedPreferences mPrefs;

  /**
   * Null until a login succeeds and again after logout; each query method checks it and logs in
   * first.
   */
  private ZaToken mToken;

  private String mLang;

  private String mPackageName;

  /**
   * Preference key storing the name of the last logged-in account, used to pick the account at the
   * next login.
   */
  private static final String PREF_ZA_LASTACC = "za_lastacc";

  private ZonerAccount(Context ctx) {
    mAM = AccountManager.get(ctx);
    mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    // The language code goes with each request that takes one; "en" is used if the locale reports
    // none.
    mLang = ctx.getResources().getConfiguration().locale.getLanguage();
    if (mLang == null)
      mLang = "en";
    mPackageName = ctx.getPackageName();
  }

  public static ZonerAccount getInstance(Context ctx) {
    if (mInstance == null)
      mInstance = new ZonerAccount(ctx);

    return mInstance;
  }

  public boolean loggedIn() {
    return mToken != null;
  }

  public Account getLastAccount() {
    String name = mPrefs.getString(PREF_ZA_LASTACC, null);
    return ZaAuthenticator.getAccount(mAM, name);
  }

  public void logout() {
    if (mToken == null)
      return;

    // Clearing the stored password makes ZaAuthenticator return the login intent on the next token
    // request instead of logging in silently.
    if (mToken.account != null)
      mAM.clearPassword(mToken.account);

    mToken = null;
  }

  public void useAccount(Account account) throws ZException {
    // Logs in without an activity. If the authenticator would need user input, the token fetch
    // yields null and mToken stays null instead of a screen being shown.
    mToken = login(account, null);
  }

  public String getAccName(Activity activity) throws ZException {
    // A cancelled or impossible login gives null here, while exceptions from login propagate.
    if (mToken == null) {
      mToken = login(activity);
      if (mToken == null)
        return null;
    }
    return mToken.accName;
  }

  public String getAccPass(Activity activity) throws ZException {
    if (mToken == null) {
      mToken = login(activity);
      if (mToken == null)
        return null;
    }
    return mToken.accPass;
  }

  /**
   * Returns null when no login is possible, otherwise whether any active service entry carries the
   * name checked below.
   */
  public Boolean hasZonerama(Activity activity) throws ZException {
    if (mToken == null) {
      mToken = login(activity);
      if (mToken == null)
        return null;
    }

    ZaRequestGetServiceUsageState req = new ZaRequestGetServiceUsageState(mToken.accName, mToken.accPass, mLang);
    ZaResponseGetServiceUsageState res = getResponse(req, activity);
    boolean hasZonerama = false;
    for (ZaResponseGetServiceUsageState.ZaServiceUsageState state : res.serviceStates)
      if (state.active && state.service.equals("ZONERAMA")) {
        hasZonerama = true;
        break;
      }

    return hasZonerama;
  }

  public Map<String, String> getAccountDetails(Activity activity) throws ZException {
    if (mToken == null) {
      mToken = login(activity);
      if (mToken == null)
        return null;
    }

    ZaRequestGetDetails req = new ZaRequestGetDetails(mToken.accName, mToken.accPass, mLang, null);
    ZaResponseGetDetails res = getResponse(req, activity);
    // The account name is added under DETAIL_EMAIL to the response's own map, and that map is
    // returned.
    res.details.put(DETAIL_EMAIL, mToken.accName);
    return res.details;
  }
  
  public boolean hasFreePostcards(Activity activity) throws ZException {
    if (mToken == null) {
      mToken = login(activity);
      // Unlike the other queries, a failed login gives false here, as does any value other than
      // "true" (compared ignoring case).
      if (mToken == null)
        return false;
    }

    ZaRequestGetDetails req = new ZaRequestGetDetails(mToken.accName, mToken.accPass, mLang, DETAIL_FREE_POSTCARDS);
    ZaResponseGetDetails res = getResponse(req, activity);
    String v = res.details.get(DETAIL_FREE_POSTCARDS);
    return (v != null && v.equalsIgnoreCase("true"));
  }

  public byte[] getAvatar(Activity activity, int smaller, int larger) throws ZException {
    if (mToken == null) {
      mToken = login(activity);
      if (mToken == null)
        return null;
    }

    ZaRequestGetAvatar req = new ZaRequestGetAvatar(mToken.accName, mToken.accPass, mLang, smaller, larger);
    ZaResponseGetAvatar res = getResponse(req, activity);
    return res.imageBytes;
  }

  public String getAccessToken(Activity activity) throws ZException {
    if (mToken == null) {
      mToken = login(activity);
      if (mToken == null)
        return null;
    }

    ZaRequestGetAccessToken req = new ZaRequestGetAccessToken(mToken.accName, mToken.accPass);
    ZaResponseGetAccessToken res = getResponse(req, activity);
    return res.token;
  }

  // private part:

  private <TREQ extends ZaRequest, TRES extends ZaResponse> TRES getResponse(TREQ request, Activity activity) throws ZException {
    // Runs the request, and on an auth error re-authenticates and runs the same request object
    // again; a second auth error throws. The cast to TRES is unchecked, so the caller's declared
    // response type must match what the request returns.
    ZaResponse response = request.execute();
    if (response.authError) {
      relogin(activity);
      response = request.execute();
      if (response.authError)
        throw new ZException(R.string.za_acclogin);
    }
    return (TRES) response;
  }

  private void relogin(Activity activity) throws ZException {
    // try to get new token:
    if (mToken != null) {
      // Invalidating stops the AccountManager from handing back the cached token, and clearing the
      // password stops the authenticator from logging in silently, so with an activity the user
      // sees the login screen.
      mAM.invalidateAuthToken(ZaAuthenticator.ACCOUNT_TYPE, mToken.authToken);
      mAM.clearPassword(mToken.account);
      mToken = getToken(mToken.account, activity);
    } else {
      mToken = getToken(null, activity);
    }

    // if that didnt work:
    if (mToken == null)
      throw new ZException(R.string.za_acclogin);
  }

  private ZaToken login(Activity activity) throws ZException {
    String name = mPrefs.getString(PREF_ZA_LASTACC, null);
    Account account = ZaAuthenticator.getAccount(mAM, name);

    if (account == null) {
      // Without an activity no account can be added, so having no account yields null.
      if (activity == null)
        return null;

      if (!addAccount(activity))
        return null;

      // After adding, the first account of the type is taken, since the new account's name is not
      // known here.
      account = ZaAuthenticator.getAccount(mAM, null);
      if (account == null)
        throw new ZException(R.string.za_accadd);
    }

    return login(account, activity);
  }

  private ZaToken login(Account account, Activity activity) throws ZException {
    // try to get token:
    ZaToken token = getToken(account, activity);
    if (token == null)
      return null;

    // everything is ok:
    account = token.account;
    // Recording the name makes later logins and getLastAccount pick this account; commit writes
    // synchronously.
    mPrefs.edit().putString(PREF_ZA_LASTACC, account.name).commit();
    return token;
  }

  private boolean addAccount(Activity activity) throws ZException {
    Bundle options = new Bundle();
    options.putString("app", mPackageName);

    // Passing the activity lets the AccountManager start the intent from
    // ZaAuthenticator.addAccount. getResult blocks until the flow ends, so this cannot run on the
    // main thread.
    AccountManagerFuture<Bundle> future = mAM.addAccount(ZaAuthenticator.ACCOUNT_TYPE, ZaAuthenticator.TOKEN_TYPE, null, options, activity, null, null);
    try {
      future.getResult();
    } catch (OperationCanceledException e) {
      // User cancellation means no account was added and is reported as false; any other failure
      // throws.
      return false;
    } catch (Exception e) {
      throw new ZException(R.string.za_accadd);
    }

    return true;
  }

  private ZaToken getToken(Account account, Activity activity) throws ZException {
    Bundle options = new Bundle();
    options.putString("app", mPackageName);

    AccountManagerFuture<Bundle> future = null;
    // With an activity the AccountManager can show the login screen; without one, an
    // authentication that needs the user ends in a bundle with no token.
    if (activity != null)
      future = mAM.getAuthToken(account, ZaAuthenticator.TOKEN_TYPE, options, activity, null, null);
    else
      // simpler version without activities needed:
      future = mAM.getAuthToken(account, ZaAuthenticator.TOKEN_TYPE, false, null, null);

    Bundle bundle;
    try {
      bundle = future.getResult();
    } catch (OperationCanceledException e) {
      return null;
    } catch (Exception e) {
      throw new ZException(R.string.za_acclogin);
    }

    // token is got ok:
    String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
    if (token != null) {
      String newname = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
      // If the bundle names a different account than the one requested, that account is looked up
      // by name. Because getAccount falls back to the first account, null arises only when none
      // exist.
      if (!newname.equals(account.name)) {
        account = ZaAuthenticator.getAccount(mAM, newname);
        if (account == null)
          throw new ZException(R.string.za_acclogin);
      }
      // The hashed password is read back so later SOAP requests send the same credential that
      // ZaAuthenticator used.
      String pass = ZaAuthenticator.getPasswordHash(mAM, account);
      return new ZaToken(account, newname, pass, token);
    }

    // no token although an activity was given:
    if (activity != null) {
      // The fetch ended without a token even though interaction was possible, so the
      // AccountManager's error message is carried into the exception.
      String msg = bundle.getString(AccountManager.KEY_ERROR_MESSAGE);
      throw new ZException(R.string.za_acclogin, msg);
    }

    // Without an activity, a missing token just means interaction would be needed, which is
    // reported as null.
    return null;
  }
}
