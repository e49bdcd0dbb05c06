/*
 * Tests ZonerAccount against a local account server whose single user is EMAIL with the password
 * "secret". The account manager gets an authenticator for the account type. The ZonerAccount
 * singleton is cleared by reflection before and after each test, so getInstance builds a fresh one
 * for that test's account state. signedIn stores what a successful login leaves behind: the hashed
 * password, the current version and the token.
 */
package com.galronor.android.library.account.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galronor.android.library.account.R;
import com.galronor.android.library.account.soap.ZaRequest;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.stubs.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZonerAccountTest {
    private static final String EMAIL = "jane@example.com";
    private Context ctx;
    private AccountServer server;
    private AccountManager am;
    private Account account = new Account(EMAIL, ZaAuthenticator.ACCOUNT_TYPE);

    @Before
    public void start() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = AccountServer.start(0, EMAIL, "secret", true);
        ZaRequest.SERVER_URL = server.url();
        am = AccountManager.get(ctx);
        shadowOf(am).addAuthenticator(ZaAuthenticator.ACCOUNT_TYPE);
        // Without this reset, getInstance would return the instance built in an earlier test.
        ReflectionHelpers.setStaticField(ZonerAccount.class, "mInstance", null);
    }

    @After
    public void stop() {
        server.stop();
        ZaRequest.SERVER_URL = null;
        ReflectionHelpers.setStaticField(ZonerAccount.class, "mInstance", null);
    }

    /** The account as the login screen leaves it. */
    private void signedIn(String password) {
        am.addAccountExplicitly(account, ZaAuthenticator.passwordHash(password), null);
        am.setUserData(account, ZaAuthenticator.USERDATA_VERSION, ZaAuthenticator.VERSION_CURRENT);
        am.setAuthToken(account, ZaAuthenticator.TOKEN_TYPE, "POSTCARDS");
    }

    @Test
    public void detailsFreePostcardsAvatarAndAccessToken() throws Exception {
        signedIn("secret");
        ZonerAccount za = ZonerAccount.getInstance(ctx);
        assertEquals(EMAIL, za.getAccName(null));
        assertEquals(ZaAuthenticator.passwordHash("secret"), za.getAccPass(null));
        Map<String, String> details = za.getAccountDetails(null);
        assertEquals("jane", details.get(ZonerAccount.DETAIL_FULL_NAME));
        assertEquals(EMAIL, details.get(ZonerAccount.DETAIL_EMAIL));
        // The avatar change time has the form yyyy-MM-ddTHH:mm:ss, for example eight characters of
        // digits and colons after the T.
        assertTrue(details.get(ZonerAccount.DETAIL_AVATAR_CHANGED).matches("\\d{4}-\\d\\d-\\d\\dT[\\d:]{8}"));
        assertTrue(za.hasFreePostcards(null));

        byte[] png = za.getAvatar(null, 32, 64);
        // The decoded avatar's width equals the first size argument, 32.
        Bitmap avatar = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(32, avatar.getWidth());
        String token = za.getAccessToken(null);
        assertTrue(token.length() > 8);
        // Each call yields a new access token.
        assertFalse(token.equals(za.getAccessToken(null)));
    }

    @Test
    public void anAccountOfAnOlderVersionSendsItsPlainPasswordHashed() throws Exception {
        // An account from an older version has a plain password and no version user data, yet its
        // calls still succeed.
        am.addAccountExplicitly(account, "secret", null);
        am.setAuthToken(account, ZaAuthenticator.TOKEN_TYPE, "POSTCARDS");
        assertTrue(ZonerAccount.getInstance(ctx).hasFreePostcards(null));
    }

    @Test
    public void noAccountMeansNotLoggedIn() throws Exception {
        ZonerAccount za = ZonerAccount.getInstance(ctx);
        assertNull(za.getAccName(null));
        assertFalse(za.hasFreePostcards(null));
        assertFalse(za.loggedIn());
    }

    @Test
    public void aRejectedPasswordIsClearedAndTheCallFails() throws Exception {
        // The stored hash belongs to another password, so the server rejects the account.
        signedIn("changed elsewhere");
        ZonerAccount za = ZonerAccount.getInstance(ctx);
        try {
            za.getAccountDetails(null);
            fail();
        } catch (ZException e) {
            assertEquals(ctx.getString(R.string.za_acclogin), e.getMessage());
        }
        // After the rejection the stored password is cleared and the account counts as logged out.
        assertNull(am.getPassword(account));
        assertFalse(za.loggedIn());
    }
}
