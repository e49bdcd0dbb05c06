/*
 * Thin static wrappers around SOAP requests. getNewAuthToken validates the credentials with a
 * service-usage query and turns the result into a token, while the other two methods send
 * reset-password and create-account requests and let any ZException propagate.
 */
package com.galronor.android.library.account.auth;

import com.galronor.android.library.account.R;
import com.galronor.android.library.account.soap.ZaRequestCreateAccount;
import com.galronor.android.library.account.soap.ZaRequestGetServiceUsageState;
import com.galronor.android.library.account.soap.ZaRequestResetPassword;
import com.galronor.android.library.account.soap.ZaResponseGetServiceUsageState;
import com.galronor.android.library.common.xcpt.ZException;

public class ZaServer {

  public static String getNewAuthToken(String email, String password, String lang) throws ZException {
    // A null or empty password is rejected before any request is made.
    if (password == null || password.length() == 0)
      throw new ZException(R.string.za_acc_badpass);

    ZaRequestGetServiceUsageState req = new ZaRequestGetServiceUsageState(email, password, lang);
    ZaResponseGetServiceUsageState res = req.execute();
    if (res.authError)
      throw new ZException(R.string.za_accauth);

    // the token is the list of active services separated by '|'
    String authToken = "";
    // Only active services are joined, in response order: active A, inactive B and active C yield
    // "A|C". With none active the token is the empty string, which callers still receive as a
    // valid non-null token.
    for(ZaResponseGetServiceUsageState.ZaServiceUsageState state : res.serviceStates) {
      if(!state.active)
        continue;
      if(authToken.length() > 0)
        authToken += "|"+state.service;
      else
        authToken += state.service;
    }
    return authToken;
  }

  public static void requestResetPassword(String email, String lang) throws ZException {
    ZaRequestResetPassword req = new ZaRequestResetPassword(email, lang);
    req.execute();
  }

  public static void requestCreateAccount(String email, String lang) throws ZException {
    ZaRequestCreateAccount req = new ZaRequestCreateAccount(email, lang);
    req.execute();
  }
}
