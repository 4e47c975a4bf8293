/*
 * Splits URL strings with small regular expressions into scheme, path and query parts, then
 * rebuilds them: getBaseUrl trims the last path segment, joinUrls appends a relative path to a
 * base and merges both queries, and isRelativeUrl checks for a leading scheme. Each method
 * compiles its pattern on every call and keeps no state.
 */
package net.dorroria.map3d.util.url;

import net.dorroria.map3d.util.regex.Matcher;
import net.dorroria.map3d.util.regex.Regex;

/**
 * Utility functions for handling URLs.
 */
public class URLUtils {

    /**
     * Keeps the query string on the result.
     */
    public static String getBaseUrl(final String url) {
        return getBaseUrl(url, true);
    }

    /**
     * Remove the final portion of an actual or relative URL string, leaving only
     * the portion that ends with a path separator.
     *
     * @param url A URL string
     * @return A base URL.
     */
    public static String getBaseUrl(final String url, final boolean includeQuery) {
        if (url == null) return null;

        Regex regex = Regex.compile( "([a-zA-Z]+://)?([^\\?]*)(\\?.*)?");
        Matcher m = regex.matcher(url);
        if (m == null) return null;

        String protocol = m.getGroup(1);
        String body = m.getGroup(2);
        String query = m.getGroup(3);

        StringBuilder sb = new StringBuilder();
        if (protocol != null) sb.append(protocol);

        //TODO Refine the following code - it may need to handle either / or \ as a path separator.
        int i = body.lastIndexOf('/');
        if (i >= 0) {
            sb.append(body, 0, i+1);
        } else {
            // Backslashes count as separators only for file: URLs. A body with no separator at
            // all, such as "b.png", is kept whole.
            if (protocol != null && protocol.startsWith("file:")) {
                i = body.lastIndexOf('\\');
                if (i >= 0) {
                    sb.append(body, 0, i + 1);
                } else {
                    sb.append(body);
                }
            } else {
                sb.append(body);
            }
        }

        if (includeQuery && query != null) {
            sb.append(query);
        }
        return sb.toString();
    }

    public static String joinUrls(final String baseUrl, final String relativeUrl) {
        Regex regex = Regex.compile("([^\\?]*)(\\?(.*))?");
        String basePath = null;
        String baseQuery = null;
        Matcher m = regex.matcher(baseUrl);
        if (m == null) {
            basePath = baseUrl;
        } else {
            basePath = m.getGroup(1);
            baseQuery = m.getGroup(3);
        }

        String relativePath = null;
        String relativeQuery = null;
        m = regex.matcher(relativeUrl);
        if (m == null) {
            relativePath = relativeUrl;
        } else {
            relativePath = m.getGroup(1);
            relativeQuery = m.getGroup(3);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(basePath);
        if (!basePath.endsWith("/")) {
            sb.append("/");
        }
        // Leading slashes on the relative part are skipped so the joint gets a single '/'.
        int relIdx = 0;
        while(relIdx < relativePath.length() && relativePath.charAt(relIdx) == '/'){
            relIdx++;
        }
        sb.append(relativePath, relIdx, relativePath.length());
        if (baseQuery != null || relativeQuery != null) {
            sb.append("?");
            if (baseQuery != null) sb.append(baseQuery);
            if (relativeQuery != null) {
                if (baseQuery != null) sb.append("&");
                sb.append(relativeQuery);
            }
        }
        return sb.toString();
    }

    public static boolean isRelativeUrl(String url) {
        Regex regex = Regex.compile( "([a-zA-Z]+://).*");
        return !regex.matches(url);
    }

}
