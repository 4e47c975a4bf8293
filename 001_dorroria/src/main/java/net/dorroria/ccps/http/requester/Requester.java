/*
 * Posts a string body over HTTP and returns the response text only for a 2xx status, with null for
 * any other outcome or exception. It also reads a classpath resource into a string, so callers can
 * fill in a template before posting it.
 */
package net.dorroria.ccps.http.requester;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.dorroria.ccps.http.CsltHttpClient;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.HttpHost;
import net.dorroria.ccps.http.HttpPost;
import net.dorroria.ccps.http.HttpResponse;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class Requester {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Fixes the Content-Type to text/xml and otherwise behaves exactly as request.
     */
    public static String xmlRequest(String requestURL, String requestXML) {
        return request(requestURL, requestXML, "text/xml");
    }

    /**
     * Builds the host, the POST and the client from the same URL on each call, so no state is
     * shared between calls.
     */
    public static String request(String requestUrl, String requestStr, String contentType) {

        HttpResponse response = null;
        try {
            // A null body returns null before any connection is made.
            if (requestStr == null) {
                return null;
            }

            // Create a new CsltHttpclient
            HttpHost httpHost = HttpClientFactory.createHttpHost(requestUrl);
            HttpPost httpPost = HttpClientFactory.createHttpPost(requestUrl);

            httpPost.addHeader("Content-Type", contentType);

            String xmlRequest = requestStr;

            httpPost.setRequestString(xmlRequest);
            CsltHttpClient httpClient = HttpClientFactory.createHttpClient(httpHost);

            response = httpClient.execute(httpHost, httpPost);

            // Make an assumption that it failed.
            int statusCode = 500;

            // A null response keeps the assumed 500, so it counts as a failure.
            if (response != null) {
                statusCode = response.getStatusCode();
            }

            // Only return on success
            if ((statusCode >= 200) && (statusCode <= 299)) {
                // For example, 204 returns the body text, while 302 or 404 returns null.
                return response.getContentAsString();
            } else {
                return null;
            }

        } catch (Exception e) {
            // Log any failure and return null.
            LOG.warn(Requester.class, "Error occurred in request, returning null:", e);
            return null;
        } finally {
            // Runs after the return value is computed, so the body is read as a string before its
            // content is released.
            if (response != null) {
                response.consumeContent();
            }
        }
    }

    public static String readRequestFromFile(String requestFile) {
        BufferedReader in = null;
        try {
            String line;

            // Class.getResourceAsStream resolves a name without a leading slash relative to this
            // class's package.
            StringBuilder strBuilder = new StringBuilder();
            in = new BufferedReader(new InputStreamReader(Requester.class.getResourceAsStream(requestFile)));

            // Each line gets a trailing newline, so CRLF endings become LF and any non-empty
            // result ends with a newline.
            while ((line = in.readLine()) != null) {
                strBuilder.append(line).append("\n");
            }

            return strBuilder.toString();
        } catch (IOException e) {
            LOG.error(Requester.class, "Failed to readRequest: ", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
