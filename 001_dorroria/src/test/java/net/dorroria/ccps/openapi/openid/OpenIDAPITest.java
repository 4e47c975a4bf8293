/*
 * Drives an OpenID client through registration, a PKCE authorize URL and an authorization-code
 * token exchange against a local HTTP server. Each server handler records what the client sent in
 * an instance field, and the test checks those fields after the matching API call returns. The
 * discovery document holds only the issuer, so the endpoint paths the client uses are built from
 * that base. The client id and secret sent back hold a space and a colon, so the checks show how
 * they are encoded in the Basic header. A fresh server on a free port is started before each test
 * and stopped after it.
 */
package net.dorroria.ccps.openapi.openid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.JavaGuiHttpClientFactory;
import net.dorroria.ccps.log.Log4JLogger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.openapi.openid.authentication.BasicAuthentication;

class OpenIDAPITest {

    private HttpServer server;
    private String base;
    /**
     * These fields are written on the server's handler thread and read by the test once the
     * blocking client call has returned.
     */
    private JSONObject registration;
    private String tokenForm;
    private String tokenAuthorization;

    @BeforeAll
    static void setUpFactories() {
        LoggerFactory.IMPL = new Log4JLogger();
        HttpClientFactory.IMPL = new JavaGuiHttpClientFactory();
    }

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 makes the system choose a free port; base is read back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/.well-known/openid-configuration",
                exchange -> reply(exchange, "{\"issuer\":\"" + base + "\"}"));
        server.createContext("/oauth/register", exchange -> {
            registration = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // An expiry of 0 is returned along with a client_id containing a space and a
            // client_secret containing a colon.
            reply(exchange, "{\"client_id\":\"app 1\",\"client_secret\":\"s:1\",\"client_secret_expires_at\":0}");
        });
        server.createContext("/oauth/token", exchange -> {
            tokenForm = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            tokenAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            reply(exchange, "{\"access_token\":\"tok\",\"token_type\":\"bearer\",\"expires_in\":60}");
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /**
     * Sends the body as UTF-8 JSON; the exact byte count is given as the content length, and
     * closing the stream ends the exchange.
     */
    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    void registersAuthorizesWithPkceAndExchangesCodeForToken() throws Exception {
        OpenIDAPI api = new OpenIDAPI(new OpenIDConfiguration(base));

        RegisterRequest register = new RegisterRequest();
        register.setClientName("Field app");
        register.setRedirectUrls(Collections.singletonList("http://localhost/cb"));
        RegisterResponse client = api.register(register);
        assertEquals("app 1", client.getClientId());
        assertEquals("Field app", registration.getString("client_name"));
        assertEquals("http://localhost/cb", registration.getJSONArray("redirect_uris").getString(0));

        AuthorizeRequest authorize = new AuthorizeRequest();
        authorize.setClientId(client.getClientId());
        authorize.setState("st");
        String url = api.getAuthenticateRequest(authorize);
        // The expected S256 challenge is the URL-safe Base64, without padding, of the SHA-256
        // digest of the ASCII code verifier that the request generated itself.
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(authorize.getCodeVerifier().getBytes(StandardCharsets.US_ASCII)));
        assertTrue(url.startsWith(base + "/oauth/authorize?"), url);
        assertTrue(url.contains("code_challenge=" + challenge) && url.contains("code_challenge_method=S256"), url);

        AuthorizationCodeTokenRequest tokenRequest = new AuthorizationCodeTokenRequest();
        tokenRequest.setAuthenticationType(new BasicAuthentication(client.getClientSecret()));
        tokenRequest.setClientId(client.getClientId());
        // The redirect carries the code percent-encoded as a%2Fb; the form check below expects it
        // to arrive as a/b once decoded.
        tokenRequest.setCode(new AuthorizeResponse("http://localhost/cb?state=st&code=a%2Fb").getCode());
        tokenRequest.setCodeVerifier(authorize.getCodeVerifier());
        TokenResponse token = api.getToken(tokenRequest);

        assertEquals("tok", token.getAccessToken());
        // An expires_in of 60 seconds must come back as an absolute time in milliseconds that is
        // later than now.
        assertTrue(token.getExpiryTime() > System.currentTimeMillis());
        // The id and secret are form-encoded before being joined by a colon and Base64-encoded:
        // "app 1" becomes "app+1" and "s:1" becomes "s%3A1".
        assertEquals("Basic " + Base64.getEncoder().encodeToString("app+1:s%3A1".getBytes(StandardCharsets.UTF_8)),
                tokenAuthorization);
        // The body is decoded once, so the checks compare plain values such as code=a/b.
        String form = URLDecoder.decode(tokenForm, "UTF-8");
        assertTrue(form.contains("grant_type=authorization_code") && form.contains("code=a/b")
                && form.contains("code_verifier=" + authorize.getCodeVerifier()), form);
    }
}
