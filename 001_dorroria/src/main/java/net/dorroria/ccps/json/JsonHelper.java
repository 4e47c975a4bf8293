/*
 * Static helpers that exchange JSON with a server over HTTP and convert between org.json values
 * and Java collections. Each request gets a basic-auth client for the target host from
 * HttpClientManager, adds the shared headers and executes. GET replies go through the private
 * string-returning getJson and are then parsed; PUT and POST go through putOrPostJsonString, which
 * sends either a JSON body (gzipped above a size threshold) or multipart data. On every request
 * path a 403 reply runs the script function "SessionLossDetected", and the response content is
 * consumed in a finally block. The send and delete methods report failure through a SendResponse
 * instead of throwing, while the GET methods let exceptions propagate.
 */
package net.dorroria.ccps.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import net.dorroria.ccps.http.BasicAuthHttpClientWrapper;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.HttpClientManager;
import net.dorroria.ccps.http.HttpDelete;
import net.dorroria.ccps.http.HttpEntityEnclosingRequest;
import net.dorroria.ccps.http.HttpGet;
import net.dorroria.ccps.http.HttpHost;
import net.dorroria.ccps.http.HttpResponse;
import net.dorroria.ccps.http.multipart.HttpMultipartEntity;
import net.dorroria.ccps.http.multipart.MultipartContent;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.function.Functions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper
{
    /**
     * One logger shared by all the static methods; every message is tagged with JsonHelper.class.
     */
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Parses the reply without knowing its shape. It tries a JSONArray first and falls back to a
     * JSONObject when that parse fails, so for a body that is neither, the JSONException comes
     * from the object attempt. Unlike the private getJson overload, it has no special case for an
     * empty body.
     */
    public static Object getJsonAsJavaObject(final HttpHost targetHost, final String urlString) throws HttpClientException, IOException, JSONException
    {
        Object json = null;
        String jsonString = getJson(targetHost, urlString, null);
        try
        {
            json = new JSONArray(jsonString);
        }
        catch (JSONException ex)
        {
            json = new JSONObject(jsonString);
        }
        return json;
    }

    /**
     * The cast works because getJson with multiple=false only ever builds a JSONObject. The result
     * is null when the server did not answer with a 2xx status.
     */
    public static JSONObject getJsonObject(final HttpHost targetHost, final String urlString) throws HttpClientException, IOException, JSONException
    {
        return (JSONObject) getJson(targetHost, urlString, false, null);
    }

    /**
     * Same as the two-argument form, but a non-null customTimeout is applied to the GET before it
     * runs.
     */
    public static JSONObject getJsonObject(final HttpHost targetHost, final String urlString, final Long customTimeout) throws HttpClientException, IOException,
        JSONException
    {
        return (JSONObject) getJson(targetHost, urlString, false, customTimeout);
    }

    /**
     * Returns an empty JSONArray for an empty 2xx body and null for a non-2xx reply.
     */
    public static JSONArray getJsonArray(final HttpHost targetHost, final String urlString) throws HttpClientException, IOException, JSONException
    {
        return (JSONArray) getJson(targetHost, urlString, true, null);
    }

    public static JSONArray getJsonArray(final HttpHost targetHost, final String urlString, final Long customTimeout) throws HttpClientException, IOException,
        JSONException
    {
        return (JSONArray) getJson(targetHost, urlString, true, customTimeout);
    }

    /**
     * Turns the raw body into a JSON value. A null string (any non-2xx reply) yields null. A
     * zero-length body yields an empty container of the requested shape, so a 204 with no content
     * and multiple=true returns [] instead of failing to parse. Any other text is parsed strictly
     * as the requested type.
     */
    private static Object getJson(final HttpHost targetHost, final String urlString, final boolean multiple, final Long customTimeout)
        throws HttpClientException, IOException, JSONException
    {
        Object json = null;
        String jsonString = getJson(targetHost, urlString, customTimeout);
        if (jsonString != null)
        {
            if (jsonString.length() < 1)
            {
                if (multiple)
                {
                    return new JSONArray();
                }
                else
                {
                    return new JSONObject();
                }
            }
            if (multiple)
            {
                json = new JSONArray(jsonString);
            }
            else
            {
                json = new JSONObject(jsonString);
            }
        }
        return json;
    }

    /**
     * Runs the GET and returns the body text only for a 2xx status. On any other status it returns
     * null after the handling chosen below. Client and transport exceptions propagate to the
     * caller.
     */
    private static String getJson(final HttpHost targetHost, final String urlString, final Long customTimeout) throws HttpClientException, IOException, JSONException
    {
        String jsonString = null;
        HttpResponse response = null;
        try
        {
            BasicAuthHttpClientWrapper basicAuthHttpClientWrapper = HttpClientManager.getBasicAuthHttpClient(targetHost);
            HttpGet httpget = HttpClientFactory.createHttpGet(urlString);
            HttpClientManager.addHeaderInformation(httpget);
            // Sets a host header to the target host's name on top of the common headers added just
            // before.
            httpget.addHeader("host", targetHost.getHostName());
            httpget.addHeader("Accept", "application/json");

            // A null timeout leaves the request's default timeout in place.
            if (customTimeout != null)
            {
                httpget.setTimeout(customTimeout.intValue());
            }

            response = basicAuthHttpClientWrapper.getHttpClient().execute(targetHost, httpget);

            // Starting from 500 means a null response falls into the generic bad-response branch.
            int statusCode = 500;
            if (response != null)
            {
                statusCode = response.getStatusCode();
            }

            // Success is the inclusive range 200 to 299.
            if (statusCode >= 200 && statusCode <= 299)
            {
                jsonString = response.getContentAsString();
            }
            else if (statusCode == 403)
            {
                // A 403 is read as a lost server session. The script layer is notified, and this
                // client wrapper stays in the cache, unlike the generic failure branch.
                LOG.warn(JsonHelper.class, "Auth failure - implies PKI session timeout on the server!");
                Functions.callFunction("SessionLossDetected");
            }
            else
            {
                LOG.warn(JsonHelper.class, "Bad response from server in getJson. URL: " + urlString);
                // For other failing statuses, this wrapper is removed through
                // HttpClientManager.removeFailedRequestFromCache.
                HttpClientManager.removeFailedRequestFromCache(basicAuthHttpClientWrapper);
            }

        }
        finally
        {
            if (response != null)
            {
                // Runs even when reading the body or the status checks throw, so the response
                // content is always consumed once a response exists.
                response.consumeContent();
            }
        }
        return jsonString;
    }

    /**
     * True only when the DELETE returned a 2xx status.
     */
    public static boolean deleteJson(final HttpHost targetHost, final String urlString)
    {
        return deleteJsonForResponse(targetHost, urlString).isSuccess();
    }

    /**
     * The SendResponse starts as a failure with no text. A 2xx reply stores the body and sets
     * success. Any other status stores the status line text, for example "404 - Not Found". An
     * HttpClientException or IOException shows an alert and returns the initial failure untouched.
     */
    public static SendResponse deleteJsonForResponse(final HttpHost targetHost, final String urlString)
    {
        SendResponse sendResponse = new SendResponse(false, null);

        HttpResponse response = null;
        try
        {
            BasicAuthHttpClientWrapper basicAuthHttpClientWrapper = HttpClientManager.getBasicAuthHttpClient(targetHost);
            HttpDelete httpdelete = HttpClientFactory.createHttpDelete(urlString);
            HttpClientManager.addHeaderInformation(httpdelete);

            response = basicAuthHttpClientWrapper.getHttpClient().execute(targetHost, httpdelete);

            int statusCode = 500;
            if (response != null)
            {
                statusCode = response.getStatusCode();
            }

            if (statusCode >= 200 && statusCode <= 299)
            {
                String jsonString = response.getContentAsString();
                sendResponse.setSuccess(true);
                sendResponse.setResponse(jsonString);
            }
            else
            {
                if (statusCode == 403)
                {
                    LOG.warn(JsonHelper.class, "Auth failure - implies PKI session timeout on the server!");
                    Functions.callFunction("SessionLossDetected");
                }
                else
                {
                    LOG.warn(JsonHelper.class, "Bad response from server in deleteJson.");
                }
                // Status code and reason phrase replace the body as the response text for every
                // non-2xx reply, including 403.
                sendResponse.setResponse(response.getStatusCode() + " - " + response.getReasonPhrase());
            }
        }
        catch (HttpClientException ex)
        {
            LOG.errorShowAlert(JsonHelper.class, "Error occurred in deleteJson():", ex);
        }
        catch (IOException ex)
        {
            LOG.errorShowAlert(JsonHelper.class, "Error occurred in deleteJson():", ex);
        }
        finally
        {
            if (response != null)
            {
                response.consumeContent();
            }
        }
        return sendResponse;
    }


    /**
     * The four public send methods differ only in the post flag and in whether the caller receives
     * the whole SendResponse or just isSuccess().
     */
    public static boolean postJsonString(final String optionalJsonString, final HttpHost targetHost, final String urlString, final ContainsMultipartData optionalMultipartData)
    {
        return putOrPostJsonString(optionalJsonString, targetHost, urlString, optionalMultipartData, true, false).isSuccess();
    }

    public static SendResponse postJsonStringForResponse(final String optionalJsonString, final HttpHost targetHost, final String urlString, final ContainsMultipartData optionalMultipartData)
    {
        return putOrPostJsonString(optionalJsonString, targetHost, urlString, optionalMultipartData, true, true);
    }

    public static boolean putJsonString(final String optionalJsonString, final HttpHost targetHost, final String urlString, final ContainsMultipartData optionalMultipartData)
    {
        return putOrPostJsonString(optionalJsonString, targetHost, urlString, optionalMultipartData, false, false).isSuccess();
    }

    public static SendResponse putJsonStringForResponse(final String optionalJsonString, final HttpHost targetHost, final String urlString, final ContainsMultipartData optionalMultipartData)
    {
        return putOrPostJsonString(optionalJsonString, targetHost, urlString, optionalMultipartData, false, true);
    }

    /**
     * Builds a POST (post=true) or PUT and sends either JSON or multipart data. When
     * optionalMultipartData is non-null, optionalJsonString is not sent at all. When it is null,
     * the JSON string is required: a null string fails at getBytes and ends in the catch block as
     * a failed response. The result follows the same success and status-text rules as
     * deleteJsonForResponse.
     */
    private static SendResponse putOrPostJsonString(final String optionalJsonString, final HttpHost targetHost, final String urlString, final ContainsMultipartData optionalMultipartData, final boolean post, final boolean getResponse)
    {
        SendResponse sendResponse = new SendResponse(false, null);
        HttpResponse response = null;
        try
        {
            BasicAuthHttpClientWrapper basicAuthHttpClientWrapper = HttpClientManager.getBasicAuthHttpClient(targetHost);
            HttpEntityEnclosingRequest httpsend = null;
            if (post)
            {
                httpsend = HttpClientFactory.createHttpPost(urlString);
            }
            else
            {
                // Setup put
                httpsend = HttpClientFactory.createHttpPut(urlString);
            }

            HttpClientManager.addHeaderInformation(httpsend);

            if (optionalMultipartData == null)
            {
                httpsend.addHeader("Content-Type", "application/json");

                byte[] bytesToSend = optionalJsonString.getBytes("UTF-8");
                // The threshold is compared with the UTF-8 byte count, not the character count,
                // and it must be strictly exceeded. With the default of 200, a 200-byte body is
                // sent as plain text and a 201-byte body is gzipped.
                if (bytesToSend.length > PropertyManager.integerValueForKey("HTTP_REQUEST_COMPRESSION_THRESHOLD", 200))
                {
                    httpsend.addHeader("Content-Encoding", "gzip");

                    // Compression happens fully in memory, so the zipped copy and the original
                    // bytes are both held at once.
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);

                    gzipOutputStream.write(bytesToSend);

                    // we need to flush and close the GZIPOutputStream
                    gzipOutputStream.finish();
                    // finish() has already written the gzip trailer, so the bytes taken here form
                    // a complete stream; reading them before finish() would give a truncated one.
                    byte[] zippedBytes = byteArrayOutputStream.toByteArray();
                    gzipOutputStream.close();
                    LOG.debug(JsonHelper.class, "Zipped:" + zippedBytes.length + " Unzipped: " + bytesToSend.length);
                    httpsend.setRequestBytes(zippedBytes);
                }
                else
                {
                    // Small bodies are handed over as the string itself rather than as the UTF-8
                    // bytes computed above.
                    httpsend.setRequestString(optionalJsonString);
                }
            }
            else
            {
                // Setup multipart
                // now contruct the multi-part
                HttpMultipartEntity multipartEntity = new HttpMultipartEntity();
                // Each map entry becomes one part named by its key. HashMap iteration order is
                // unspecified, so the order of the parts is too. The JSON Content-Type header is
                // not added on this path.
                HashMap<String, MultipartContent> multipartData = optionalMultipartData.getMultpartData();
                Set<String> keys = multipartData.keySet();
                for (String key : keys)
                {
                    multipartEntity.addContent(key, multipartData.get(key));
                }
                httpsend.setMultipartEntity(multipartEntity);
            }

            response = basicAuthHttpClientWrapper.getHttpClient().execute(targetHost, httpsend);

            LOG.info(JsonHelper.class, response.getStatusCode() + " - " + response.getReasonPhrase());

            int statusCode = 500;
            if (response != null)
            {
                statusCode = response.getStatusCode();
            }

            if (statusCode >= 200 && statusCode <= 299)
            {
                String jsonString = response.getContentAsString();
                sendResponse.setSuccess(true);
                sendResponse.setResponse(jsonString);
            }
            else
            {
                if (statusCode == 403)
                {
                    LOG.warn(JsonHelper.class, "Auth failure - implies PKI session timeout on the server!");
                    Functions.callFunction("SessionLossDetected");
                }
                else
                {
                    // For non-403 failures, the log includes the request JSON (when present) and
                    // the server's response body, to help diagnose rejected payloads.
                    LOG.warn(JsonHelper.class, "Bad response from server in putOrPostJsonString. URL: " + urlString
                                               + (optionalJsonString != null ? "\nJSON Request:\n" + optionalJsonString : "")
                                               + "\nResponse Content:\n" + response.getContentAsString());
                }
                sendResponse.setResponse(response.getStatusCode() + " - " + response.getReasonPhrase());

            }
        }
        catch (Exception ex)
        {
            // Every exception on this path, including encoding, gzip and transport errors, yields
            // the initial SendResponse with success false and null response text.
            LOG.warn(JsonHelper.class, "Error occurred in postJsonString(), this method will return a failed status. Caller should be handling.:", ex);
        }
        finally
        {
            if (response != null)
            {
                response.consumeContent();
            }
        }
        return sendResponse;
    }

    /**
     * Returns null for a null array, not an empty list. Elements are read with getDouble, so an
     * element that cannot be converted to a number throws JSONException.
     */
    public static List<Double> getDoubleArray(final JSONArray jsonArray)
    {
        if (jsonArray != null)
        {
            List<Double> values = new ArrayList<Double>();
            for (int i = 0; i < jsonArray.length(); i++)
            {
                values.add(jsonArray.getDouble(i));
            }
            return values;
        }
        return null;
    }

    /**
     * Null input gives null. Otherwise the list keeps the array's order and any duplicate values.
     */
    public static List<String> getStringArray(final JSONArray jsonArray)
    {
        if (jsonArray != null)
        {
            List<String> values = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i++)
            {
                values.add(jsonArray.getString(i));
            }
            return values;
        }
        return null;
    }

    /**
     * Returns null when the key is absent, so callers can tell a missing field from 0. A present
     * key whose value is not an int makes getInt throw JSONException.
     */
    public static Integer getOptionalInt(final String key, final JSONObject obj)
    {
        if (obj.has(key))
        {
            return obj.getInt(key);
        }
        return null;
    }

    /**
     * Same pattern as getOptionalInt: absent gives null, and a non-boolean value makes getBoolean
     * throw JSONException.
     */
    public static Boolean getOptionalBoolean(final String key, final JSONObject obj)
    {
        if (obj.has(key))
        {
            return obj.getBoolean(key);
        }
        return null;
    }

    /**
     * Null values are skipped, so the key stays absent (or keeps any existing value) instead of
     * being written as null.
     */
    public static void appendIfNotNull(final String key, final Object value, final JSONObject request)
    {
        if (value != null)
        {
            request.put(key, value);
        }
    }

    /**
     * Collects the array under key into a HashSet, which drops duplicates and order: ["a","a","b"]
     * becomes {a, b}. Returns null when the key is absent. getJSONArray throws JSONException if
     * the value is not an array.
     */
    public static Set<String> getStringSet(final String key, final JSONObject jsonObject)
    {
        if (jsonObject.has(key))
        {
            JSONArray array = jsonObject.getJSONArray(key);
            Set<String> values = new HashSet<String>();
            for (int i = 0; i < array.length(); i++)
            {
                values.add(array.getString(i));
            }
            return values;
        }
        return null;
    }
}
