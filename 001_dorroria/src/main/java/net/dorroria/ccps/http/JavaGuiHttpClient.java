/*
 * Wraps Apache HttpClient behind the CsltHttpClient interface. Each instance builds one pooled
 * CloseableHttpClient when it is constructed, choosing plain, basic-auth or PKCS12
 * client-certificate mode from which fields the constructor set. execute converts the request and
 * attaches a JSESSIONID cookie, taken either from a per-host cookie store shared by all instances
 * or from the id this instance last received. It then runs the call and records any JSESSIONID
 * found in the first Set-Cookie header. Interceptors added at build time handle gzip, and in
 * basic-auth mode they also send Basic credentials preemptively through an HttpContext that holds
 * the scheme. shutdown closes the client and its pool.
 */
package net.dorroria.ccps.http;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.PKCS12;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.DefaultCookieSpec;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * Each instance targets the host given at construction and owns the single pooled client that
 * initHttpClient builds for it.
 */
public class JavaGuiHttpClient implements CsltHttpClient {

    /**
     * Logger for this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * The <code>HttpClient</code> instance used to run the request.
     */
    private CloseableHttpClient httpClient;
    /**
     * Created only in basic-auth mode, so a non-null value is what makes execute pass a context;
     * it carries the preemptive BasicScheme and, per call, the host's cookie store.
     */
    private HttpContext httpContext;
    /**
     * Used by initHttpClient for the credentials scope; execute works with its own host parameter
     * instead.
     */
    private HttpHost httpHost;
    /**
     * Together with username, selects the mode: a non-null cert means certificate mode, whatever
     * the username.
     */
    private PKCS12 cert;
    private String username;
    private String password;
    /**
     * Last JSESSIONID parsed from a response; once set, it is sent on every later request from
     * this instance.
     */
    private String jsessionId;

    /**
     * Manages <code>CookieStore</code> objects based on requests' target host data. Used so that auth/sessions/cookies
     * may be preserved across requests. Removes the need for clients to preserve "sessions" by hand (e.g., by keeping
     * an <code>HttpClient</code> around for session-based requests).
     */
    private static final CookieStoreManager cookieStoreManager = new CookieStoreManager();

    /**
     * Cookie spec that skips all cookie validation.
     */
    private static final CookieSpecProvider MY_COOKIE_SPEC_FACTORY =
        new CookieSpecProvider() {
            // Each call returns a fresh DefaultCookieSpec whose validate does nothing, so parsing
            // is unchanged but cookies are never rejected afterwards.
            public CookieSpec create(final HttpContext context) {
                return new DefaultCookieSpec() {
                    public void validate(final Cookie cookie, final CookieOrigin origin)
                        throws MalformedCookieException {}
                };
            }
        };

    /**
     * Constructs a new <code>HttpClient</code> instance.
     *
     * @param httpHost
     */
    protected JavaGuiHttpClient(JavaGuiHttpHost httpHost) {
        // Must be assigned before initHttpClient, which reads it for the auth scope.
        this.httpHost = httpHost;
        initHttpClient();
    }

    /**
     * A null username here gives the plain setup, because basic auth needs username != null.
     */
    protected JavaGuiHttpClient(JavaGuiHttpHost httpHost, String username, String password) {
        this.username = username;
        this.password = password;
        this.httpHost = httpHost;
        initHttpClient();
    }

    /**
     * Constructs a new <code>HttpClient</code> instance.
     *
     * @param cert
     */
    protected JavaGuiHttpClient(JavaGuiHttpHost httpHost, PKCS12 cert) {
        // A null cert gives the same client as the host-only constructor.
        this.httpHost = httpHost;
        this.cert = cert;
        initHttpClient();
    }

    /**
     * Creates the <code>CloseableHttpClient</code> instance used for processing CCPS requests, backed by a pooling
     * connection manager. A PKI certificate, when given, is used for client authentication; otherwise all server
     * certificates and host names are accepted.
     */
    private void initHttpClient() {
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        // Connect and pool-lease timeouts are 30000 ms (30 s) each; the read timeout comes from
        // HttpClientManager.SO_TIMEOUT. Circular redirects are followed instead of being rejected.
        RequestConfig.Builder requestConfigBuilder =
            RequestConfig.custom().setConnectTimeout(30000)
                         .setConnectionRequestTimeout(30000)
                         .setSocketTimeout(HttpClientManager.SO_TIMEOUT).setCircularRedirectsAllowed(true)
                         .setCookieSpec("standard");
        RequestConfig config = requestConfigBuilder.build();
        // Each connection gets an 8 * 1024 = 8192 byte I/O buffer.
        ConnectionConfig connectionConfig = ConnectionConfig.custom().setBufferSize(8 * 1024).build();

        // basic auth
        boolean useBasicAuth = username != null && cert == null;

        // Filled in by whichever branch below builds the scheme registry.
        Registry<ConnectionSocketFactory> r = null;
        // Force the use of a no-op hostnameVerifier for SSL because where an
        // entry has been obtained by cache, we no longer have the clue
        // necessary to set the hostnameVerifier at connection manager
        // creation time
        RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();

        // useBasicAuth already implies cert == null, so this branch runs exactly when no
        // certificate was given, with or without a username; a certificate always takes precedence
        // over username and password.
        if (useBasicAuth || cert == null) {
            X509ExtendedTrustManager tm = new X509ExtendedTrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
                    throws CertificateException {}

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
                    throws CertificateException {}

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                    throws CertificateException {}

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                    throws CertificateException {}
            };
            SSLContext sc;
            try {
                sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[] { tm }, new SecureRandom());
                // http gets plain sockets and https gets this TLS context; the pooling manager
                // opens connections by looking up the URL scheme in this registry.
                registryBuilder.register("http", PlainConnectionSocketFactory.INSTANCE)
                               .register("https", new SSLConnectionSocketFactory(sc, new NoopHostnameVerifier()));
                r = registryBuilder.build();

            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }

        } else {
            // PKI certificate
            FileInputStream trustStoreStream = null;
            try {
                // For the certificate case, https goes through MySSLSocketFactory while http still
                // uses plain sockets.
                MySSLSocketFactory sf = new MySSLSocketFactory(cert);
                registryBuilder.register("http", PlainConnectionSocketFactory.INSTANCE).register("https", sf);
                r = registryBuilder.build();
            } catch (Exception exception) {
                LOG.error(HttpClientManager.class, "Error registering protocol schemes", exception);
            } finally {
                try {
                    if (trustStoreStream != null)
                        trustStoreStream.close();
                } catch (IOException e) { // empty
                }
            }
        }
        // The pool opens all connections through the scheme registry built above.
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(r);

        // At most 50 pooled connections overall and 15 per route; for example, four busy hosts
        // asking for 15 each (60) are capped at 50 in total.
        cm.setMaxTotal(50);
        cm.setDefaultMaxPerRoute(15);

        // Mozilla/4.5 is sent as the User-Agent, and the request config above becomes the default
        // for every request that sets no config of its own.
        clientBuilder.setUserAgent("Mozilla/4.5").setDefaultRequestConfig(config)
                     .setDefaultConnectionConfig(connectionConfig).setConnectionManager(cm);

        // Register a cookie spec handler that basically turns
        // off any cookie syntax/validation checking
        Registry<CookieSpecProvider> cookieRegistry =
            RegistryBuilder.<CookieSpecProvider>create().register("extremely-easy", MY_COOKIE_SPEC_FACTORY).build();
        clientBuilder.setDefaultCookieSpecRegistry(cookieRegistry);

        // Add an interceptor to deal with gzipped responses
        addGZIPCompressionHeader(clientBuilder);

        // The credentials are scoped to the configured host name and port only, and httpContext is
        // created only here.
        if (useBasicAuth) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(new AuthScope(httpHost.getHostName(), ((JavaGuiHttpHost) httpHost)
                .getPort()), new UsernamePasswordCredentials(username, password));
            clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            httpContext = new BasicHttpContext();
            BasicScheme basicAuth = new BasicScheme();
            // PreemptiveAuth reads this scheme back from the context under the same
            // "preemptive-auth" key.
            httpContext.setAttribute("preemptive-auth", basicAuth);
            // Placed at the head of the request interceptor chain; because it is added after the
            // gzip interceptor, it runs before that one.
            clientBuilder.addInterceptorFirst(new PreemptiveAuth());
        }

        // The built client owns the connection pool, which is released only by shutdown.
        httpClient = clientBuilder.build();

    }

    /**
     * Registers two interceptors on the builder: one asks servers for gzip, and the other unpacks
     * gzip bodies so callers read plain content.
     */
    private void addGZIPCompressionHeader(HttpClientBuilder builder) {
        builder.addInterceptorFirst(new HttpRequestInterceptor() {
            public void process(final org.apache.http.HttpRequest request, final HttpContext context)
                throws org.apache.http.HttpException, IOException {
                // A caller-supplied Accept-Encoding is kept, so only requests without one ask for
                // gzip.
                if (!request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }
        });
        builder.addInterceptorFirst(new HttpResponseInterceptor() {
            public void process(final org.apache.http.HttpResponse response, final HttpContext context)
                throws org.apache.http.HttpException, IOException {
                HttpEntity entity = response.getEntity();
                // Responses with no body or no Content-Encoding pass through untouched.
                if (entity != null) {
                    Header ceheader = entity.getContentEncoding();
                    if (ceheader != null) {
                        HeaderElement[] codecs = ceheader.getElements();
                        // Each listed coding is compared case-insensitively, and the first gzip
                        // match wraps the entity once and stops. For example, "GZIP" is unpacked
                        // but "deflate" is not.
                        for (int i = 0; i < codecs.length; i++) {
                            if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                                response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                                return;
                            }
                        }
                    }
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see net.dorroria.ccps.http.CsltHttpClient#execute(net.dorroria.ccps.http.HttpHost,
     * net.dorroria.ccps.http.HttpRequest)
     */
    @Override
    public HttpResponse execute(final HttpHost httpHost, HttpRequest httpRequest) throws HttpClientException {
        // The cast succeeds for request objects that are also Apache requests, such as the
        // JavaGuiHttp* classes; HTTP/1.1 is then forced on each request.
        org.apache.http.HttpRequest req = (org.apache.http.HttpRequest) httpRequest;
        ((HttpRequestBase) req).setProtocolVersion(org.apache.http.HttpVersion.HTTP_1_1);

        // Reuse the JSESSIONID cookie stored for this host, if any.
        CookieStore cookieStore = cookieStoreManager.getStore(httpHost);
        // getStore never returns null and creates an empty store for a new host, so this check
        // only skips the scan. The first JSESSIONID found replaces any Cookie header the caller
        // set.
        if (cookieStore.getCookies().size() > 0) {
            for (int i = 0; i < cookieStore.getCookies().size(); i++) {
                if (cookieStore.getCookies().get(i).getName().equals("JSESSIONID")) {
                    req.setHeader("Cookie", "JSESSIONID=" + cookieStore.getCookies().get(i).getValue());
                    break;
                }
            }
        }
        // An id captured by this instance from an earlier response wins over the stored cookie,
        // since setHeader replaces the header set above.
        if (jsessionId != null) {
            req.setHeader("Cookie", "JSESSIONID=" + jsessionId);
        }
        CloseableHttpResponse response = null;
        try {
            // Execute the request.
            if (httpContext != null) {
                // The context carries this host's shared cookie store, so cookies from this
                // response land in the store that other instances read for the same host.
                httpContext.setAttribute("http.cookie-store", cookieStoreManager.getStore(httpHost));
                response = httpClient.execute(((JavaGuiHttpHost) httpHost).getInnerHost(), req, httpContext);
            } else
                response = httpClient.execute(((JavaGuiHttpHost) httpHost).getInnerHost(), req);
            // Set sessionId
            Header cookieHeader = response.getFirstHeader("Set-Cookie");
            // Only the first Set-Cookie header is examined. Its text before the first ';' is split
            // on '=', so "JSESSIONID=abc; Path=/" gives ["JSESSIONID", "abc"] and stores abc.
            if (cookieHeader != null) {
                String cookie = response.getFirstHeader("Set-Cookie").getValue();
                if (cookie != null) {
                    String cookieString = cookie.split(";")[0];
                    String[] jsComponents = cookieString.split("=");
                    if (jsComponents.length > 1) {
                        if (jsComponents[0].equals("JSESSIONID")) {
                            jsessionId = jsComponents[1];
                            // Recomputed from the fields as in initHttpClient; only basic-auth
                            // clients whose host name matches BasicCredentials.HARDCODED_HOST
                            // publish the id to the static BasicCredentials.JSESSIONID.
                            boolean useBasicAuth = (username != null && cert == null);
                            if (httpHost != null && BasicCredentials.HARDCODED_HOST != null
                                && httpHost.getHostName().equals(BasicCredentials.HARDCODED_HOST.getHostName())
                                && useBasicAuth) {
                                BasicCredentials.JSESSIONID = jsessionId;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure whose message is exactly "Read timed out" is not rethrown: an HTTP/1.1 200
            // response with no reason phrase and no entity is returned instead. Any other message
            // becomes an HttpClientException wrapping the cause.
            if (e.getMessage() != null) {
                if (!e.getMessage().equals("Read timed out"))
                    throw new HttpClientException(e.getMessage(), e);

                // Constant Status Line Protocol Version as it is a mock message
                org.apache.http.HttpVersion HTTP_1_1 = org.apache.http.HttpVersion.HTTP_1_1;
                org.apache.http.impl.DefaultHttpResponseFactory factory =
                    new org.apache.http.impl.DefaultHttpResponseFactory();
                org.apache.http.message.BasicStatusLine statusLine =
                    new org.apache.http.message.BasicStatusLine(HTTP_1_1, 200, null);
                return new JavaGuiHttpResponse(factory.newHttpResponse(statusLine, null));
            }
        }
        // The Apache response, with any gzip entity already unwrapped by the interceptor, is
        // wrapped for the caller.
        return new JavaGuiHttpResponse((org.apache.http.HttpResponse) response);
    }

    /*
     * (non-Javadoc)
     * @see net.dorroria.ccps.http.CsltHttpClient#shutdown()
     */
    @Override
    public void shutdown() {
        // Closing the client also closes its connection manager and pooled connections; an
        // IOException is only logged.
        try {
            httpClient.close();
        } catch (IOException e) {
            LOG.error(JavaGuiHttpClient.class, e.getMessage());
        }
    }

    /**
     * Manager to support tracking a distinct <code>CookieStore</code> per <code>HttpHost</code>. This class supports
     * preserving authentication and session data across <code>HttpClient</code> sessions/requests.
     */
    private static class CookieStoreManager {

        /**
         * Storage for the distinct <code>CookieStore</code> mappings.
         */
        private final Map<HttpHost, CookieStore> stores;

        /**
         * Constructs a new <code>CookieStoreManager</code>.
         */
        public CookieStoreManager() {
            stores = new HashMap<HttpHost, CookieStore>();
        }

        /**
         * Retrieves a cookie store for the given <code>HttpHost</code>. If none is already registered for the given
         * <code>HttpHost</code>, one is created and registered.
         *
         * @param targetHost
         * @return the cookie store for the given <code>HttpHost</code>
         */
        public CookieStore getStore(final HttpHost targetHost) {
            // Keys follow HttpHost equals and hashCode, so each distinct host value gets one
            // store. Because the manager is static and nothing removes entries, stores last for
            // the life of the process.
            CookieStore store = stores.get(targetHost);
            if (store == null) {
                store = new BasicCookieStore();
                stores.put(targetHost, store);
            }
            return store;
        }
    }

    /**
     * Socket factory for certificate mode. The superclass gets a context whose trust material is
     * the PKCS12 keystore, and this class builds a second TLS context whose key manager serves the
     * client key and chain from the same keystore.
     */
    class MySSLSocketFactory extends SSLConnectionSocketFactory {

        /**
         * TLS context holding the PKCS12 key manager; the two createSocket methods below draw
         * their sockets from it.
         */
        private SSLContext sslContext;

        public MySSLSocketFactory(final PKCS12 cert) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
            // Trusts every server certificate and accepts any host name.
            super(SSLContextBuilder.create().useProtocol("TLS")
                                   .loadTrustMaterial(cert != null ? cert.getKeystore() : null, new TrustStrategy() {

                                       @Override
                                       public boolean isTrusted(X509Certificate[] chain, String authType)
                                           throws CertificateException {
                                           return true;
                                       }
                                   }).build(), new HostnameVerifier() {

                                       @Override
                                       public boolean verify(String hostname, SSLSession session) {
                                           return true;
                                       }
                                   });

            sslContext = SSLContext.getInstance("TLS");
            TrustManager tm = new X509TrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    chain[0].getSubjectDN();
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    chain[0].getSubjectDN();
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            // Supplies client-side key material only: every server-side method returns null, as
            // does getClientAliases, so chooseClientAlias is how an alias gets picked.
            KeyManager km = new X509KeyManager() {

                @Override
                public String[] getServerAliases(String keyType, Principal[] issuers) {
                    return null;
                }

                @Override
                public PrivateKey getPrivateKey(String alias) {
                    // Returns null for an alias not in the keystore. The key is unlocked with the
                    // PKCS12 password, and any exception, including a key that is not a
                    // PrivateKey, is logged and yields null.
                    try {
                        if (!cert.getKeystore().containsAlias(alias))
                            return null;
                        Key key = cert.getKeystore().getKey(alias, cert.getPassword().toCharArray());

                        return (PrivateKey) key;
                    } catch (Exception e) {
                        LOG.error(JavaGuiHttpClient.class, e.getMessage(), e);
                        return null;
                    }
                }

                @Override
                public String[] getClientAliases(String keyType, Principal[] issuers) {
                    return null;
                }

                @Override
                public X509Certificate[] getCertificateChain(String alias) {
                    X509Certificate rCert = null;
                    try {
                        // Only the first X.509 certificate of the chain is returned.
                        if (cert.getKeystore().containsAlias(alias)) {
                            Certificate[] certs = cert.getKeystore().getCertificateChain(alias);
                            // Entries that are not X509Certificate raise ClassCastException and
                            // are skipped; null comes back when the alias is absent or no entry is
                            // X.509.
                            for (Certificate c : certs) {
                                try {
                                    rCert = X509Certificate.class.cast(c);
                                    X509Certificate[] result = new X509Certificate[1];
                                    result[0] = rCert;
                                    return result;
                                } catch (ClassCastException ignored) {}
                            }
                            return null;
                        } else {
                            return null;
                        }
                    } catch (KeyStoreException e) {
                        LOG.error(JavaGuiHttpClient.class, e.getMessage(), e);
                        return null;
                    }
                }

                @Override
                public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                    return null;
                }

                @Override
                public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                    // The certificate's CN serves as the alias, but only if the keystore holds an
                    // entry under that exact name; otherwise no client certificate is offered.
                    try {
                        if (!cert.getKeystore().containsAlias(cert.getCN()))
                            return null;
                        return cert.getCN();
                    } catch (KeyStoreException e) {
                        LOG.error(JavaGuiHttpClient.class, e.getMessage(), e);
                        return null;
                    }
                }
            };

            // The key manager is installed only when a certificate exists; a null SecureRandom
            // lets the provider use its default source.
            if (cert != null) {
                sslContext.init(new KeyManager[] { km }, new TrustManager[] { tm }, null);
            } else {
                sslContext.init(null, new TrustManager[] { tm }, null);
            }

        }

        /**
         * Layers TLS from sslContext over an existing socket to host:port; autoClose decides
         * whether closing the TLS socket also closes the underlying one.
         */
        public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)
            throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        /**
         * Returns an unconnected TLS socket from sslContext.
         */
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Fills the target AuthState with the BasicScheme and matching credentials before a challenge
     * arrives, so the first request already carries Basic authorization.
     */
    class PreemptiveAuth implements org.apache.http.HttpRequestInterceptor {

        public PreemptiveAuth() {
            super();
        }

        public void process(final org.apache.http.HttpRequest request, final HttpContext context)
            throws org.apache.http.HttpException, IOException {

            // Expects the client to have placed the target AuthState, credentials provider and
            // target host in the context under these HttpClient keys.
            AuthState authState = (AuthState) context.getAttribute("http.auth.target-scope");

            // If no auth scheme available yet, try to initialize it
            // preemptively
            if (authState.getAuthScheme() == null) {
                // Only the basic-auth context holds "preemptive-auth"; without it, the request
                // goes on unchanged.
                AuthScheme authScheme = (AuthScheme) context.getAttribute("preemptive-auth");
                CredentialsProvider credsProvider =
                    (CredentialsProvider) context.getAttribute("http.auth.credentials-provider");
                org.apache.http.HttpHost targetHost =
                    (org.apache.http.HttpHost) context.getAttribute("http.target_host");
                if (authScheme != null) {
                    // Looks up credentials for the target's host and port, which must match the
                    // AuthScope set in initHttpClient; a mismatch finds none and fails the request
                    // with HttpException.
                    Credentials creds =
                        credsProvider.getCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()));
                    if (creds == null) {
                        throw new org.apache.http.HttpException("No credentials for preemptive authentication");
                    }
                    // While the scheme stays set, later calls with the same context skip this
                    // block.
                    authState.update(authScheme, creds);
                }
            }
        }
    }
}
