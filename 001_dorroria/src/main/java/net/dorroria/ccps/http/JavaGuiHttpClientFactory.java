/*
 * Turns server URLs into JavaGuiHttpHost targets and builds JavaGuiHttpClient instances and
 * request objects backed by Apache HttpClient types. The client creators cast the generic HttpHost
 * to JavaGuiHttpHost, so hosts given to them should come from _createHttpHost. Request creators
 * treat a null or blank URL as having no URI and call the no-argument constructors.
 */
package net.dorroria.ccps.http;

import java.net.MalformedURLException;
import java.net.URL;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.PKCS12;
import net.dorroria.ccps.script.function.FunctionBasedCallback;

public class JavaGuiHttpClientFactory extends HttpClientFactory {

    private static final Logger LOG = LoggerFactory.getLogger();

    /*
     * (non-Javadoc)
     * @see net.dorroria.ccps.http.HttpClientFactory#_createHttpHost(java.lang.String)
     */
    @Override
    protected HttpHost _createHttpHost(String serverUrl) {
        HttpHost host = null;
        if (serverUrl != null && !serverUrl.trim().equals("")) {
            try {
                URL url = new URL(serverUrl);
                host =
                    new JavaGuiHttpHost(new org.apache.http.HttpHost(url.getHost(), url.getPort() == -1
                        ? url.getDefaultPort() : url.getPort(), url.getProtocol()));
            } catch (MalformedURLException e) {
                // A malformed URL is reported with an alert and null is returned, the same result
                // as a null or blank URL.
                LOG.errorShowAlert(HttpClient.class, "Failed to getHttpHostFromServerUrl. ", e);
            }
        }
        return host;
    }

    /*
     * (non-Javadoc)
     * @see net.dorroria.ccps.http.HttpClientFactory#_createHttpClient(net.dorroria.ccps.http.HttpHost)
     */
    @Override
    protected CsltHttpClient _createHttpClient(HttpHost httpHost) {
        // A host not created as a JavaGuiHttpHost makes this cast throw ClassCastException.
        return new JavaGuiHttpClient((JavaGuiHttpHost) httpHost);
    }

    @Override
    protected CsltHttpClient _createBasicAuthHttpClient(HttpHost httpHost, String username, String password) {
        // Basic auth takes effect only when username is non-null; otherwise the client is built in
        // plain mode.
        return new JavaGuiHttpClient((JavaGuiHttpHost) httpHost, username, password);
    }

    /*
     * (non-Javadoc)
     * @see net.dorroria.ccps.http.HttpClientFactory#_createPKIHttpClient(net.dorroria.ccps.http.HttpHost,
     * net.dorroria.ccps.script.PKCS12)
     */
    @Override
    protected CsltHttpClient _createPKIHttpClient(HttpHost httpHost, PKCS12 pkcs12Cert) {
        // A null certificate yields the plain client setup.
        return new JavaGuiHttpClient((JavaGuiHttpHost) httpHost, pkcs12Cert);
    }

    /*
     * (non-Javadoc)
     * @see net.dorroria.ccps.http.HttpClientFactory#_createHttpGet(java.lang.String)
     */
    @Override
    protected HttpGet _createHttpGet(String url) {
        // A null or blank URL gives a GET with no URI set.
        return (url == null || url.trim().equals("")) ? new JavaGuiHttpGet() : new JavaGuiHttpGet(url);
    }

    /*
     * (non-Javadoc)
     * @see net.dorroria.ccps.http.HttpClientFactory#_createHttpPost(java.lang.String)
     */
    @Override
    protected HttpPost _createHttpPost(String url) {
        return (url == null || url.trim().equals("")) ? new JavaGuiHttpPost() : new JavaGuiHttpPost(url);
    }

    @Override
    protected HttpDelete _createHttpDelete(String url) {
        return null == url || url.trim().equals("") ? new JavaGuiHttpDelete() : new JavaGuiHttpDelete(url);
    }

    @Override
    protected HttpPut _createHttpPut(String url) {
        return null == url || url.trim().equals("") ? new JavaGuiHttpPut() : new JavaGuiHttpPut(url);
    }

    @Override
    protected LargeFileDownloader _createLargeFileDownloader(FunctionBasedCallback moveCallback,
        FunctionBasedCallback downloadCompleteCallback, String defaultDownloadDirectory) {
        return new JavaGuiLargeFileDownloader(moveCallback, downloadCompleteCallback, defaultDownloadDirectory);
    }
}
