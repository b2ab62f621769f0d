// Stand-in for the Jagex account server (a sign-in service): an HTTPS server on this machine with the
// discovery document, the token endpoint (refresh grant), the revoke endpoint and the game's play endpoint.
package com.jagex.account;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class AccountServer extends Dispatcher {

    public final MockWebServer server = new MockWebServer();

    private final String mCredentials;

    private final Map<String, String> mGameTokens = new ConcurrentHashMap<>();

    /**
     * Starts the server for the one client it knows, and makes this process trust its certificate.
     */
    public AccountServer(final String clientId, final String clientSecret) throws IOException {
        mCredentials = Credentials.basic(clientId, clientSecret);
        final HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // Stands for the device's trust store
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The issuer URI, with no trailing slash. */
    public String issuer() {
        return "https://localhost:" + server.getPort();
    }

    /** The game token that the play endpoint gives for the access token. */
    public String gameToken(final String accessToken) {
        return mGameTokens.computeIfAbsent(accessToken, token -> UUID.randomUUID().toString());
    }

    @Override
    public MockResponse dispatch(final RecordedRequest request) {
        final String authorization = request.getHeader("Authorization");
        final String shield = issuer() + "/shield";
        switch (request.getPath()) {
            case "/shield/.well-known/openid-configuration":
                return json(200, "{\"issuer\":\"" + shield + "\",\"authorization_endpoint\":\"" + shield + "/oauth/auth\","
                        + "\"token_endpoint\":\"" + shield + "/oauth/token\",\"jwks_uri\":\"" + shield + "/oauth/keys\","
                        + "\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"],"
                        + "\"id_token_signing_alg_values_supported\":[\"RS256\"]}");
            case "/shield/oauth/token":
                if (!mCredentials.equals(authorization)) {
                    return json(401, "{\"error\":\"invalid_client\"}");
                }
                // Any request with the client's Basic credentials gets fresh random tokens here;
                // the grant type and refresh token in the body are not read, whereas an OAuth
                // token endpoint rejects an unknown refresh token with invalid_grant.
                return json(200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"bearer\","
                        + "\"expires_in\":3600,\"refresh_token\":\"" + UUID.randomUUID() + "\"}");
            case "/shield/oauth/revoke":
                return new MockResponse().setResponseCode(mCredentials.equals(authorization) ? 200 : 401);
            case "/public/v1/games/YCfdbvr2pM1zUYMxJRexZY/play":
                if (authorization == null || !authorization.startsWith("Bearer ")) {
                    return new MockResponse().setResponseCode(401);
                }
                return new MockResponse().setBody(gameToken(authorization.substring("Bearer ".length())));
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private static MockResponse json(final int code, final String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }
}
