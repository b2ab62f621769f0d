/*
 * Runs AuthActivity through each job with the Intents a game app would send, against a fresh local
 * account server per test, and checks result codes, the error message extra and the stored state.
 * Most tests first store tokens so that the later fetch or logout starts authorized.
 */
package com.allabex.mobilesdk.auth;

import static com.allabex.mobilesdk.auth.AuthExample.CLIENT_ID;
import static com.allabex.mobilesdk.auth.AuthExample.CLIENT_SECRET;
import static com.allabex.mobilesdk.auth.AuthExample.config;
import static com.allabex.mobilesdk.auth.AuthExample.intent;
import static com.allabex.mobilesdk.auth.AuthExample.start;
import static com.allabex.mobilesdk.auth.AuthExample.storeTokens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.allabex.mobilesdk.auth.config.JagexConfig;
import com.android.billingclient.api.BillingClient;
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

    /**
     * Fixed when the class loads, so every test uses the same instant, 3600000 ms after that load.
     */
    private static final long IN_AN_HOUR = System.currentTimeMillis() + 3600000;

    private AccountServer accountServer;
    private JagexConfig config;

    @Before
    public void startServer() throws Exception {
        // A new server on a free port for each test, so config must be built from its issuer after
        // it starts.
        accountServer = new AccountServer(CLIENT_ID, CLIENT_SECRET);
        config = config(accountServer.issuer(), CLIENT_SECRET);
    }

    @After
    public void stopServer() throws Exception {
        accountServer.server.shutdown();
    }

    /**
     * getInstance builds a new manager on each call, so this reads the state last saved to
     * preferences rather than a cached copy.
     */
    private static boolean authorized() {
        return AuthStateManager.getInstance(RuntimeEnvironment.getApplication()).getCurrent().isAuthorized();
    }

    private static void assertError(final ShadowActivity result, final int code, final String message) {
        assertEquals(code, result.getResultCode());
        assertEquals(message, result.getResultIntent().getStringExtra(MobileAuthService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void storeTokensAuthorizesAndReportsLogin() throws Exception {
        // The attribution instance is a single static object, so events logged by earlier tests
        // are cleared before checking that the first one is the login.
        AppsFlyerLib.getInstance().loggedEvents.clear();
        assertEquals(Activity.RESULT_OK, start(storeTokens(config, IN_AN_HOUR)).getResultCode());
        assertTrue(authorized());
        assertEquals("af_login", AppsFlyerLib.getInstance().loggedEvents.get(0));
        assertEquals(Activity.RESULT_OK, start(storeTokens(config, "new-access-token", "new-refresh-token", IN_AN_HOUR)).getResultCode());
        assertEquals("new-access-token", AuthStateManager.getInstance(RuntimeEnvironment.getApplication()).getCurrent().getAccessToken());
    }

    @Test
    public void storeTokensWithoutDiscoveryDocumentFails() throws Exception {
        // Paths under "/missing" match no case in the server's switch, so the discovery request
        // gets a 404 and the job must fail with 1403 and leave the state unauthorized.
        final ShadowActivity result = start(storeTokens(config(accountServer.issuer() + "/missing", CLIENT_SECRET), IN_AN_HOUR));
        assertError(result, 1403, AuthMessage.JAGEX_ACCESS_ERROR.getMessage());
        final Intent data = result.getResultIntent();
        assertTrue(data.getStringExtra(MobileAuthService.EXTRA_EXCEPTION_CLASS).contains("AuthorizationException"));
        assertFalse(data.getStringExtra(MobileAuthService.EXTRA_EXCEPTION_MESSAGE).isEmpty());
        assertFalse(authorized());
    }

    @Test
    public void fetchGameSsoTokenGivesPlayToken() throws Exception {
        start(storeTokens(config, IN_AN_HOUR));
        final ShadowActivity result = start(intent(AuthAction.FETCH_GAME_SSO_TOKEN, config));
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The server keeps one random game token per access token, so this returns the value the
        // play endpoint gave when called with "access-token".
        assertEquals(accountServer.gameToken("access-token"),
                result.getResultIntent().getStringExtra(MobileAuthService.EXTRA_GAME_SSO_TOKEN));
    }

    @Test
    public void fetchWithExpiredTokenRefreshesAndSavesItFirst() throws Exception {
        // Expiry one second past; the token endpoint returns a random access token, so a stored
        // token other than "access-token" shows the refresh was saved, and the play token must
        // match it.
        start(storeTokens(config, System.currentTimeMillis() - 1000));
        final ShadowActivity result = start(intent(AuthAction.FETCH_GAME_SSO_TOKEN, config));
        final String refreshed = AuthStateManager.getInstance(RuntimeEnvironment.getApplication()).getCurrent().getAccessToken();
        assertNotEquals("access-token", refreshed);
        assertEquals(accountServer.gameToken(refreshed),
                result.getResultIntent().getStringExtra(MobileAuthService.EXTRA_GAME_SSO_TOKEN));
    }

    @Test
    public void fetchWithTransactionCheckStopsOnPendingPurchase() throws Exception {
        start(storeTokens(config, IN_AN_HOUR));
        // start parcels a copy, so the same Intent runs twice: with no purchases it must pass, and
        // after one is added it must stop with 1407.
        final Intent fetch = intent(AuthAction.FETCH_GAME_SSO_TOKEN, config).putExtra(MobileAuthService.EXTRA_TRANSACTIONCHECK, false);
        assertEquals(Activity.RESULT_OK, start(fetch).getResultCode());
        new BillingClient(RuntimeEnvironment.getApplication()).addUnacknowledgedPurchase("purchase-token");
        assertError(start(fetch), 1407, AuthMessage.PENDING_TRANSACTION_ERROR.getMessage());
    }

    @Test
    public void fetchFailsWhenNotAuthorizedOrPlayEndpointAnswersNotOk() throws Exception {
        assertError(start(intent(AuthAction.FETCH_GAME_SSO_TOKEN, config)), 1404, AuthMessage.NOT_AUTHORIZED.getMessage());
        start(storeTokens(config, IN_AN_HOUR));
        // With tokens stored, the bad issuer makes the server answer 404, expected as the NOT OK
        // text with the status appended.
        assertError(start(intent(AuthAction.FETCH_GAME_SSO_TOKEN, config(accountServer.issuer() + "/missing", CLIENT_SECRET))),
                1403, AuthMessage.HTTP_RESPONSE_NOT_OK.getMessage() + 404);
    }

    @Test
    public void logoutRevokesRefreshTokenAndClearsState() throws Exception {
        start(storeTokens(config, IN_AN_HOUR));
        assertEquals(Activity.RESULT_OK, start(intent(AuthAction.LOGOUT, config)).getResultCode());
        // Skips the first recorded request; the second must be the revoke form naming the stored
        // refresh token and its type hint.
        accountServer.server.takeRequest();
        assertEquals("token=refresh-token&token_type_hint=refresh_token", accountServer.server.takeRequest().getBody().readUtf8());
        assertError(start(intent(AuthAction.FETCH_GAME_SSO_TOKEN, config)), 1404, AuthMessage.NOT_AUTHORIZED.getMessage());
    }

    @Test
    public void logoutWithRefusedCredentialsFailsAndClearsState() throws Exception {
        start(storeTokens(config, IN_AN_HOUR));
        // A different secret makes the Basic credentials fail, so the revoke endpoint answers 401;
        // the job must report 1405 yet still leave the state cleared.
        assertError(start(intent(AuthAction.LOGOUT, config(accountServer.issuer(), "other-secret"))),
                1405, AuthMessage.HTTP_RESPONSE_NOT_OK.getMessage() + 401);
        assertFalse(authorized());
    }
}
