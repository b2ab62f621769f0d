package com.allabex.mobilesdk.auth;

import static com.allabex.mobilesdk.auth.AuthExample.CLIENT_ID;
import static com.allabex.mobilesdk.auth.AuthExample.CLIENT_SECRET;
import static com.allabex.mobilesdk.auth.AuthExample.config;
import static com.allabex.mobilesdk.auth.AuthExample.start;
import static com.allabex.mobilesdk.auth.AuthExample.storeTokens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.allabex.mobilesdk.auth.config.JagexConfig;
import com.appsflyer.AppsFlyerLib;
import com.jagex.account.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    private static final long IN_AN_HOUR = System.currentTimeMillis() + 3600000;

    private AccountServer accountServer;
    private JagexConfig config;

    @Before
    public void startServer() throws Exception {
        accountServer = new AccountServer(CLIENT_ID, CLIENT_SECRET);
        config = config(accountServer.issuer(), CLIENT_SECRET);
    }

    @After
    public void stopServer() throws Exception {
        accountServer.server.shutdown();
    }

    private static boolean authorized() {
        return AuthStateManager.getInstance(RuntimeEnvironment.getApplication()).getCurrent().isAuthorized();
    }

    private static void assertError(final ShadowActivity result, final int code, final String message) {
        assertEquals(code, result.getResultCode());
        assertEquals(message, result.getResultIntent().getStringExtra(MobileAuthService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void storeTokensAuthorizesAndReportsLogin() throws Exception {
        AppsFlyerLib.getInstance().loggedEvents.clear();
        assertEquals(Activity.RESULT_OK, start(storeTokens(config, IN_AN_HOUR)).getResultCode());
        assertTrue(authorized());
        assertEquals("af_login", AppsFlyerLib.getInstance().loggedEvents.get(0));
    }

    @Test
    public void storeTokensWithoutDiscoveryDocumentFails() throws Exception {
        final ShadowActivity result = start(storeTokens(config(accountServer.issuer() + "/missing", CLIENT_SECRET), IN_AN_HOUR));
        assertError(result, 1403, AuthMessage.JAGEX_ACCESS_ERROR.getMessage());
        final Intent data = result.getResultIntent();
        assertTrue(data.getStringExtra(MobileAuthService.EXTRA_EXCEPTION_CLASS).contains("AuthorizationException"));
        assertFalse(data.getStringExtra(MobileAuthService.EXTRA_EXCEPTION_MESSAGE).isEmpty());
        assertFalse(authorized());
    }
}
