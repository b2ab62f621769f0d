package com.allabex.mobilesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;

import com.allabex.mobilesdk.attribution.MobileAttributionService;
import com.allabex.mobilesdk.auth.config.JagexConfig;
import com.allabex.mobilesdk.auth.config.JagexConfigParcel;
import com.allabex.mobilesdk.auth.config.JagexTokensParcel;
import com.allabex.mobilesdk.payments.MobilePaymentService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import okio.BufferedSink;
import okio.Okio;

/**
 * An Activity that performs the requested mobile authentication action.
 * The authentication flow uses the AppAuth client.
 */

public class AuthActivity extends AppCompatActivity {

    private AuthStateManager mAuthStateManager;

    private AuthorizationService mAuthService;

    private JagexConfig mConfiguration;

    private MobilePaymentService mPaymentService;

    private ExecutorService mExecutor;

    private boolean mPendingTransactions;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the requested action and related configuration and authorization tokens from the launching intent.
        final Intent creationIntent = getIntent();
        // Null when the intent action is missing or unknown; this is rejected below, after the
        // members are set up.
        final AuthAction action = AuthAction.fromAction(creationIntent.getAction());
        final JagexConfigParcel configParcel = creationIntent.getParcelableExtra(MobileAuthService.EXTRA_CONFIG);
        final JagexTokensParcel tokensParcel = creationIntent.getParcelableExtra(MobileAuthService.EXTRA_TOKENS);
        // The launching intent must carry the config extra, because it is read before the action
        // is checked.
        mConfiguration = configParcel.getConfig();

        // Initialize member variables
        mAuthStateManager = AuthStateManager.getInstance(this);

        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        builder.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE);
        mAuthService = new AuthorizationService(this, builder.build());

        mPaymentService = new MobilePaymentService(mConfiguration);

        mExecutor = Executors.newSingleThreadExecutor();

        // If no action is given, throw an exception
        if (action == null) {
            throw new IllegalStateException("No action found");
        }

        // Check for an authorization
        if (action != AuthAction.STORE_TOKENS && mAuthStateManager.getCurrent().isAuthorized())
        {
            // If currently authorized, perform the requested action.
            performAuthorizedAction(action);
        }
        else if (action == AuthAction.STORE_TOKENS) {

            // Store the given tokens, replacing any current authorization.
            storeTokens(tokensParcel.getAccessToken(), tokensParcel.getRefreshToken(), tokensParcel.getExpiresIn());

        } else {

            // In all other cases, finish with an error
            finishWithError(1404, AuthMessage.NOT_AUTHORIZED.getMessage(), null, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new executor is created only when the current one has been shut down.
        if (mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Blocks the calling thread for up to 500 ms; an interruption ends the wait silently.
            mExecutor.awaitTermination(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAuthService != null) {
            mAuthService.dispose();
        }
    }


    private void performAuthorizedAction(final AuthAction action) {
        // Handle the requested action
        switch (action) {
            case FETCH_GAME_SSO_TOKEN:

                // AppAuth refreshes the access token first if needed, authenticating with the
                // client secret, and then calls back with the tokens or an exception.
                mAuthStateManager.getCurrent()
                        .performActionWithFreshTokens(mAuthService, new ClientSecretBasic(mConfiguration.getClientSecret()), new AuthState.AuthStateAction() {
                            @Override
                            public void execute(@Nullable String accessToken, @Nullable String idToken, @Nullable AuthorizationException ex) {
                                fetchGameSsoToken(accessToken, idToken, ex);
                            }
                        });

                break;
            case LOGOUT:

                mAuthStateManager.getCurrent()
                        .performActionWithFreshTokens(mAuthService, new ClientSecretBasic(mConfiguration.getClientSecret()), new AuthState.AuthStateAction() {
                            @Override
                            public void execute(@Nullable String accessToken, @Nullable String idToken, @Nullable AuthorizationException ex) {
                                remoteLogout(accessToken, idToken, ex);
                            }
                        });

                break;
            default:
        }
    }

    /**
     * Creates the URL needed for API calls from configuration values and relative url.
     *
     * @param url       Relative URL to get the full url from.
     * @return          Full URL constructed from config and relative url
     */
    private URL buildOAuthRequestUrl(String url) {
        // Returns null after finishing with 1403 and clearing the state, so every caller must
        // check for null before using the URL.
        URL requestUrl = null;
        // Plain string concatenation, so the issuer URI must not end with a slash or the path gets
        // a double slash.
        String strRequestUrl = mConfiguration.getIssuerUri().toString() + url;

        try{
            requestUrl = new URL(strRequestUrl);
        }catch(MalformedURLException ex){
            finishWithError(1403, AuthMessage.BAD_REQUEST_URL.getMessage(), ex, true);
        }
        return requestUrl;
    }

    /**
     * Calls the game sso endpoint to get a game sso token
     *
     * @param accessToken   jagex access token
     * @param idToken       id token returned on auth
     * @param ex            exception from auth service if any
     */
    private void fetchGameSsoToken(String accessToken, String idToken, AuthorizationException ex) {
        if (ex != null) {
            // Network errors keep the stored authorization so the call can be retried. Any other
            // authorization error clears it.
            if (ex.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code){
                finishWithError(1403, AuthMessage.JAGEX_ACCESS_ERROR.getMessage(), ex, false);
            } else {
                finishWithError(1401, AuthMessage.ACTION_AUTH_ERROR.getMessage(), ex, true);
            }
        } else {
            // Saves the tokens that may have just been refreshed before they are used.
            mAuthStateManager.updateAfterRefresh();

            // Builds the request url for game sso endpoint
            final URL gameSsoTokenEndpoint = buildOAuthRequestUrl("/public/v1/games/YCfdbvr2pM1zUYMxJRexZY/play");


            // Perform check for transactions if and for those not skipped
            if (gameSsoTokenEndpoint != null) {

                // If the check for pending transactions isnt skipped,
                // begin process
                final boolean ignorePendingTransactions = getIntent().getBooleanExtra(MobileAuthService.EXTRA_TRANSACTIONCHECK,true);
                if (!ignorePendingTransactions)
                {
                    // Reset before the asynchronous check so a stale value is never read.
                    mPendingTransactions = false;
                    mPaymentService.checkForPendingTransactions(AuthActivity.this, new MobilePaymentService.PendingTransactionUpdate() {
                        @Override
                        public void TransactionsAvailable(boolean available) {
                            mPendingTransactions = available;

                            // If there are pending transactions, finish with PENDING_TRANSACTION_ERROR and message
                            if (mPendingTransactions)
                            {
                                // In this branch ex is always null, so the exception extras are
                                // empty strings.
                                finishWithError(1407, AuthMessage.PENDING_TRANSACTION_ERROR.getMessage(), ex, false);
                                return;
                            }

                            // If no transactions are available, then continue process
                            mExecutor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    performSsoGet(accessToken, gameSsoTokenEndpoint);
                                }
                            });
                        }

                        @Override
                        public void ApplyComplete() {
                        }

                        @Override
                        public void ApplyFailed() {
                        }
                    });
                }
                else {
                    // Skip the pending transaction check
                    mExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            performSsoGet(accessToken, gameSsoTokenEndpoint);
                        }
                    });
                }
            }
        }
    }

    /**
     * This performs the actual get command to the game sso endpoint
     *
     * @param accessToken The access token used to authorize to the game sso endpoint
     * @param requestUrl The game sso endpoint
     */
    private void performSsoGet(String accessToken, URL requestUrl) {

        HttpURLConnection conn = null;
        try {

            conn = (HttpURLConnection) requestUrl.openConnection();

            conn.setRequestProperty("Authorization", "Bearer " + accessToken);

            // Redirects are not followed, so a 3xx response ends up as the non-OK error carrying
            // that code.
            conn.setInstanceFollowRedirects(false);

            final int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                // The whole body is read as UTF-8 and returned unparsed as the game SSO token.
                final String response = Okio.buffer(Okio.source(conn.getInputStream())).readString(Charset.forName("UTF-8"));
                handleGameSsoTokenResponse(response);
            } else {
                // The status code is appended directly to the message text, for example the
                // message followed by 401.
                finishWithError(1403, AuthMessage.HTTP_RESPONSE_NOT_OK.getMessage() + responseCode, null, false);
            }

        } catch (final IOException ex) {
            finishWithError(1403, AuthMessage.JAGEX_ACCESS_ERROR.getMessage(), ex, false);
        } finally {
            if (conn != null) {
                // Runs on every path so the connection is released after errors too.
                conn.disconnect();
            }
        }
    }

    private void handleGameSsoTokenResponse(final String response) {
        final Intent returnIntent = new Intent().putExtra(MobileAuthService.EXTRA_GAME_SSO_TOKEN, response);
        finish(Activity.RESULT_OK, returnIntent);
    }

    /**
     * Logout locally by clearing the auth state.
     */
    private void localLogout() {
        // Reached only after the revoke endpoint returns 200.
        mAuthStateManager.clear();
        finish(Activity.RESULT_OK);
    }

    /**
     * Sets the url and request parameters for the call to the oauth revoke endpoint
     *
     * @param accessToken jagex access token
     * @param idToken id token returned on auth
     * @param ex exception from auth service
     */
    private void remoteLogout(String accessToken, String idToken, AuthorizationException ex) {
        if (ex != null) {
            // An authorization failure during logout still clears the local state.
            finishWithError(1401, AuthMessage.ACTION_AUTH_ERROR.getMessage(), ex, true);
            return;
        }

        mAuthStateManager.updateAfterRefresh();

        final URL revokeTokenEndpoint = buildOAuthRequestUrl("/shield/oauth/revoke");
        if (revokeTokenEndpoint != null) {
            // Reads the refresh token after updateAfterRefresh, so the newest one is the one
            // revoked.
            final String postParams = "token=" + mAuthStateManager.getCurrent().getRefreshToken() + "&token_type_hint=refresh_token";
            final String authCredentials = mConfiguration.getClientId() + ":" + mConfiguration.getClientSecret();
            final byte[] credentialBytes = authCredentials.getBytes();
            // NO_WRAP keeps line breaks out of the header value. The credentials are
            // clientId:clientSecret.
            final String encodedAuthCredentials = new String(Base64.encode(credentialBytes, Base64.NO_WRAP));
            final String basicAuth = "Basic " + encodedAuthCredentials;

            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    performLogoutPost(basicAuth, revokeTokenEndpoint, postParams);
                }
            });
        }
    }

    /**
     * This performs the actual post call to the oauth revoke endpoint to revoke client tokens and logout
     * locally if successful and finish with an error if not
     *
     * @param basicAuth authorization header
     * @param requestUrl revoke url
     * @param postParams request params
     */
    private void performLogoutPost(final String basicAuth, final URL requestUrl, final String postParams) {

        HttpURLConnection conn = null;
        try {

            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", basicAuth);
            conn.setDoOutput(true);

            conn.setInstanceFollowRedirects(false);

            // The body is written and the sink closed before getResponseCode, which is what sends
            // the request.
            final BufferedSink sink = Okio.buffer(Okio.sink(conn.getOutputStream()));
            sink.writeUtf8(postParams);
            sink.flush();
            sink.close();

            final int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                localLogout();
            } else {
                // Every revoke failure clears the local state, so the user is logged out locally
                // either way.
                finishWithError(1405, AuthMessage.HTTP_RESPONSE_NOT_OK.getMessage() + responseCode, null, true);
            }

        } catch (final IOException ex) {
            finishWithError(1405, AuthMessage.JAGEX_ACCESS_ERROR.getMessage(), ex, true);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Stores the given access and refresh tokens into the current auth state manager
     * using the current authorization framework (AppAuth)
     */
    private void storeTokens(final String accessToken,
                             final String refreshToken,
                             final long expirationDate) {

        // Discovery is rooted at issuer plus "/shield". AppAuth appends the well-known OpenID
        // configuration path.
        Uri discovery = Uri.parse(mConfiguration.getIssuerUri() + "/shield");

        AuthorizationServiceConfiguration.fetchFromIssuer(discovery, new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
            @Override
            public void onFetchConfigurationCompleted(@Nullable final AuthorizationServiceConfiguration clientConfig, @Nullable AuthorizationException ex) {
                if (clientConfig == null) {
                    // A failed discovery leaves any existing authorization untouched.
                    finishWithError(1403, AuthMessage.JAGEX_ACCESS_ERROR.getMessage(), ex, false);
                }
                else
                {
                    /*
                     * The following statements take the available tokens and create fabricated AppAuth
                     * objects with which the token data is placed within in order to pass it into
                     * the current authorization flow
                     */
                    final AuthorizationRequest spoofAuthRequest = new AuthorizationRequest.Builder(
                            clientConfig,
                            mConfiguration.getClientId(),
                            "code",
                            mConfiguration.getRedirectUri())
                            .setScope(mConfiguration.getScope())
                            .build();

                    // The builder treats expirationDate as an absolute expiry time in epoch
                    // milliseconds, not as a duration.
                    final AuthorizationResponse spoofAuthResponse = new AuthorizationResponse.Builder(spoofAuthRequest)
                            .setAccessToken(accessToken)
                            .setAccessTokenExpirationTime(expirationDate)
                            .setScope(mConfiguration.getScope())
                            .setTokenType("bearer")
                            .build();

                    final TokenRequest spoofTokenRequest = new TokenRequest.Builder(
                            clientConfig,
                            mConfiguration.getClientId())
                            .setRefreshToken(refreshToken)
                            .setGrantType("refresh_token")
                            .setRedirectUri(mConfiguration.getRedirectUri())
                            .setScope(mConfiguration.getScope())
                            .build();

                    final TokenResponse spoofTokenResponse = new TokenResponse.Builder(spoofTokenRequest)
                            .setTokenType("bearer")
                            .setAccessToken(accessToken)
                            .setRefreshToken(refreshToken)
                            .setScope(mConfiguration.getScope())
                            .setAccessTokenExpirationTime(expirationDate)
                            .build();

                    // With no exception, the state counts as authorized once it holds the access
                    // token.
                    final AuthState authstate = new AuthState(
                            spoofAuthResponse,
                            spoofTokenResponse,
                            null);

                    final AuthStateManager authStateManager = AuthStateManager.getInstance(AuthActivity.this);
                    // Overwrites and persists the new state, replacing any earlier authorization.
                    authStateManager.replace(authstate);

                    // Report the login event
                    MobileAttributionService.sendEvent(AuthActivity.this, "af_login", null);
                    // Finishes only after the state has been replaced, so the caller sees the
                    // stored tokens.
                    finish(Activity.RESULT_OK);
                }
            }
        });
    }

    // Finish the activity with a basic result
    private void finish(final int resultCode) {
        finish(resultCode, null);
    }

    // Finish the activity with a result and an attached intent.
    private void finish(final int resultCode, final Intent data) {
        // The result must be set before finish() for the caller to receive it.
        setResult(resultCode, data);
        finish();
    }

    // Finish the activity with an error
    private void finishWithError(final int resultCode, final String errorMessage, final Exception ex, final boolean clearState) {
        if (clearState) {
            mAuthStateManager.clear();
        }

        final Intent data = new Intent();

        // The extras are never null; a missing exception or message gives empty strings.
        String exClass = "";
        String exMessage = "";
        if (ex != null) {
            // Class.toString() gives "class " followed by the fully qualified name.
            exClass = ex.getClass().toString();
            exMessage = ex.getMessage();
        }
        exMessage = exMessage == null ? "" : exMessage;

        final String errorText = errorMessage == null ? "" : errorMessage;

        data.putExtra(MobileAuthService.EXTRA_EXCEPTION_CLASS, exClass)
                .putExtra(MobileAuthService.EXTRA_EXCEPTION_MESSAGE, exMessage)
                .putExtra(MobileAuthService.EXTRA_ERROR_MESSAGE, errorText);

        finish(resultCode, data);
    }
}
