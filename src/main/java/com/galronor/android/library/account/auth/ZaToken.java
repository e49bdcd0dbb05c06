/*
 * Four final values set once in the constructor. Nothing here checks that accName matches the
 * account or that the token is still valid.
 */
package com.galronor.android.library.account.auth;

import android.accounts.Account;

/**
 * A logged-in session: the account, its name and stored password hash, and the auth token.
 */
class ZaToken {

  final Account account;

  final String accName;

  /**
   * The stored password hash as it was given; nothing is hashed here.
   */
  final String accPass;

  final String authToken;

  ZaToken(Account account, String accName, String accPass, String authToken) {
    this.account = account;
    this.accName = accName;
    this.accPass = accPass;
    this.authToken = authToken;
  }
}
