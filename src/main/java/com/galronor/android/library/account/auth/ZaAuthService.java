/*
 * Each bind builds a new ZaAuthenticator on this service's context and returns its binder.
 */
package com.galronor.android.library.account.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account authenticator to the system; the manifest declares it for ACCOUNT_TYPE.
 */
public class ZaAuthService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return new ZaAuthenticator(this).getIBinder();
  }
}
