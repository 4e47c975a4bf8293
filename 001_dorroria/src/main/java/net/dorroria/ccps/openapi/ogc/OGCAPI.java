/*
 * Wraps an OpenAPI document that describes an OGC API server and turns its standard endpoints into
 * typed results: landing page, conformance, collections and styles. Each fetch looks up a path in
 * the inherited document, fills in parameters such as f=json or the collection id, runs the GET
 * against the selected server and wraps the response body. Collections and parsed style packages
 * are cached in instance fields, so repeated calls reuse earlier results until clearStyles empties
 * the style cache. The style lookup methods work together: getStyles resolves style sets into
 * packages, falls back to the server's /styles list, and fetches single stylesheets through
 * getStylePackage.
 */
package net.dorroria.ccps.openapi.ogc;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.style.LinkedStylePackage;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.VectorStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpContent;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.openapi.OperationResponse;
import net.dorroria.ccps.openapi.ogc.common.Collections;
import net.dorroria.ccps.openapi.ogc.common.Link;
import net.dorroria.ccps.openapi.ogc.common.RequirementClasses;
import net.dorroria.ccps.openapi.ogc.style.StyleAPI;
import net.dorroria.ccps.openapi.ogc.style.StyleSet;
import net.dorroria.ccps.openapi.ogc.tiles.CollectionInfo;
import net.dorroria.ccps.openapi.ogc.tiles.TilesAPI;
import net.dorroria.ccps.openapi.v3.OpenAPIObject;
import net.dorroria.ccps.openapi.v3.OperationObject;
import net.dorroria.ccps.openapi.v3.ParameterObject;
import net.dorroria.ccps.openapi.v3.PathItemObject;
import net.dorroria.ccps.openapi.v3.ServerObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the parsed OpenAPI document, so getPath and getSelectedServer come from the document
 * this object was built from.
 */
public class OGCAPI extends OpenAPIObject {

    private static final Logger LOG = LoggerFactory.getLogger();
    /**
     * Result of the first getCollections call that produced a response; it stays null, and is
     * fetched again on the next call, until a response arrives.
     */
    private Collections collections = null;
    /**
     * Cache of parsed style packages shared by getStyles and getStylePackage. Keys are style ids
     * with an optional format suffix, plain style ids, or style titles, depending on which method
     * stored them.
     */
    private Map<String, VectorStylePackage> styles;

    /**
     * Both constructors start with an empty style cache; getStyles and getStylePackage read it
     * without a null check.
     */
    public OGCAPI() {
        styles = new HashMap<>();
    }

    public OGCAPI(JSONObject api) {
        super(api);
        styles = new HashMap<>();
    }

    /**
     * Returns the raw body of GET / as a string, or null when the document has no GET at the root
     * or the call yields no body.
     */
    public String getLandingPage() {

        // GET /
        PathItemObject path = getPath("/");
        if (path == null || path.getGet() == null) {
            return null;
        }

        OperationResponse response = path.getGet().execute(getSelectedServer());

        if (response != null && response.getResponse() != null) {
            String landingPage = response.getResponse().toString();
            return landingPage;
        }
        return null;

    }

    /**
     * Returns null when the document declares no GET /conformance; otherwise the response body is
     * parsed as a requirement classes JSON document.
     */
    public RequirementClasses getConformance() {

        // GET /conformance
        PathItemObject path = getPath("/conformance");
        if (path == null || path.getGet() == null) {
            return null;
        }

        OperationResponse response = path.getGet().execute(getSelectedServer());
        if (response != null && response.getResponse() != null) {
            String classesJSON = response.getResponse().toString();
            return new RequirementClasses(classesJSON);
        }
        return null;
    }

    /**
     * Shorthand that adds an undeclared parameter as a query parameter.
     */
    protected void setParameter(String parameterKey, OperationObject operation, String value) {
        setParameter(parameterKey, operation, value, true);
    }

    /**
     * A parameter the operation already declares only gets its current value replaced, and the
     * query flag is then ignored. An undeclared one is added to the operation as a query parameter
     * or a path parameter. A null value changes nothing.
     */
    protected void setParameter(String parameterKey, OperationObject operation, String value, boolean query) {
        ParameterObject parameter = operation.getParameter(parameterKey);
        if (parameter != null && value != null) {
            parameter.setCurrentValue(value);
        } else if (value != null) {
            operation.setParameter(parameterKey, value, query ? "query" : "path");
        }
    }

    /**
     * Same rule as the four-argument form, except that force is passed on to the operation when a
     * new parameter is added.
     */
    protected void setParameter(String parameterKey, OperationObject operation, String value, boolean query, boolean force) {
        ParameterObject parameter = operation.getParameter(parameterKey);
        if (parameter != null && value != null) {
            parameter.setCurrentValue(value);
        } else if (value != null) {
            operation.setParameter(parameterKey, value, query ? "query" : "path", force);
        }
    }

    /**
     * Returns the collection metadata wrapped in CollectionInfo, or null when neither the
     * templated path nor the literal path for this id exists.
     */
    public CollectionInfo getCollection(String collectionId) {

        // GET /collections/{collectionId}
        PathItemObject path = getPath("/collections/{collectionId}");
        if (path == null) {
            // handle situations where the href includes the collectionId parameter
            // as part of the path (even though the path string didn't specify a parameter)
            path = getPath("/collections/" + collectionId);
        }

        if (path == null || path.getGet() == null) {
            return null;
        }

        // Requests the JSON form, so the body can be parsed by CollectionInfo.
        path.getGet().setParameter("f", "json");
        OperationObject operation = path.getGet();
        // this is set just in case the parameter is present
        // in the OpenAPI document
        setParameter("collectionId", operation, collectionId, false);

        OperationResponse response = operation.execute(getSelectedServer());
        if (response != null && response.getResponse() != null) {
            String collectionJSON = response.getResponse().toString();
            return new CollectionInfo(collectionJSON);
        }

        return null;
    }

    /**
     * Runs the same lookup and request as getCollection but returns the body as a raw JSONObject,
     * for callers that need fields CollectionInfo does not expose.
     */
    public JSONObject getCollectionObject(String collectionId) {

        // GET /collections/{collectionId}
        PathItemObject path = getPath("/collections/{collectionId}");
        if (path == null) {
            // handle situations where the href includes the collectionId parameter
            // as part of the path (even though the path string didn't specify a parameter)
            path = getPath("/collections/" + collectionId);
        }

        if (path == null || path.getGet() == null) {
            return null;
        }

        path.getGet().setParameter("f", "json");
        OperationObject operation = path.getGet();
        // this is set just in case the parameter is present
        // in the OpenAPI document
        setParameter("collectionId", operation, collectionId, false);

        OperationResponse response = operation.execute(getSelectedServer());
        if (response != null && response.getResponse() != null) {
            String collectionJSON = response.getResponse().toString();
            if (collectionJSON != null) {
                return new JSONObject(collectionJSON);
            }
        }

        return null;
    }

    /**
     * The /collections response is cached on the first success. The landing page is tried only
     * when the document declares GET /collections but that call returns no body.
     */
    public Collections getCollections() {
        // already been done
        if (collections != null) {
            return collections;
        }

        // GET /collections
        PathItemObject path = getPath("/collections");
        if (path != null && path.getGet() != null) {
            path.getGet().setParameter("f", "json");
            OperationResponse response = path.getGet().execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                String collectionJSON = response.getResponse().toString();
                // The whole body is passed to Collections, which reads the collection list from
                // it.
                collections = new Collections(collectionJSON);
            } else {
                // try the landing page as an alternative
                path = getPath("/");
                if (path != null && path.getGet() != null) {
                    path.getGet().setParameter("f", "json");
                    response = path.getGet().execute(getSelectedServer());
                    if (response != null && response.getResponse() != null) {
                        String collectionJSON = response.getResponse().toString();
                        // The landing page body is given to the same Collections parser, in case
                        // the server lists its collections there.
                        collections = new Collections(collectionJSON);
                    }
                }
            }
        }
        return collections;
    }

    /**
     * Defaults addExtension to true, so cache keys get a format suffix such as "-SLD" or "-MBS".
     */
    public Map<String, VectorStylePackage> getStyles(List<StyleSet> styleSets, List<Link> links, boolean isVectorTiles) {
        return getStyles(styleSets, links, true, isVectorTiles);
    }

    /**
     * Builds a map from display name to style package, in insertion order. A non-null styleSets is
     * resolved link by link. A null styleSets makes the method find a "styles" JSON link in links
     * and fetch the list from there. If nothing was added, the server's default styles are loaded
     * one by one. Fetched packages are also put in the styles cache, so later calls with the same
     * style id skip the HTTP request.
     */
    public Map<String, VectorStylePackage> getStyles(List<StyleSet> styleSets, List<Link> links, boolean addExtension, boolean isVectorTiles) {

        HashMap<String, VectorStylePackage> layerStyles = new LinkedHashMap<>();

        if (styleSets != null) {
            // A list in which no style set has any link, including an empty list, is replaced by
            // the server's /styles listing.
            if (isEmpty(styleSets)) {
                styleSets = getStyles();
            }
            if (styleSets != null) {
                for (StyleSet styleSet : styleSets) {
                    if (styleSet.getLinks() != null) {
                        for (Link link : styleSet.getLinks()) {
                            if ("style".equalsIgnoreCase(link.getRel()) || "stylesheet".equalsIgnoreCase(link.getRel())) {
                                // For example, a set with id "night" and a link whose type
                                // contains "sld" gives "night-SLD", one whose type contains
                                // "mbstyle" gives "night-MBS", and any other type is appended in
                                // full.
                                String styleId = styleSet.getId() + (addExtension ? "-" + getExtention(link) : "");
                                // Cache hit. For vector tiles the entry is named after the
                                // package; otherwise it uses the set title or "Default Style". An
                                // equal name from a later set replaces the earlier entry.
                                if (styles.containsKey(styleId)) {
                                    if (isVectorTiles) {
                                        layerStyles.put(styles.get(styleId).getName(), styles.get(styleId));
                                    } else {
                                        layerStyles.put(styleSet.getTitle() == null ? "Default Style" : styleSet.getTitle(), styles.get(styleId));
                                    }
                                } else {
                                    // A non-vector style link without an href cannot be
                                    // downloaded, so a LinkedStylePackage that holds only the
                                    // style id is cached and returned.
                                    if (!isVectorTiles && link.getHref() == null) {
                                        LinkedStylePackage linkedStylePackage = new LinkedStylePackage(styleSet.getId());
                                        styles.put(styleId, linkedStylePackage);
                                        layerStyles.put(styleSet.getTitle() == null ? "Default Style" : styleSet.getTitle(), linkedStylePackage);
                                    } else {
                                        try {
                                            HttpContent response = HttpClient.doGet(link.getHref());
                                            if (response != null && response.getContent() != null) {
                                                // The parser is chosen by media type. An href ending
                                                // in "3dd" forces the 3dd type whatever the link
                                                // declares.
                                                List<VectorStylePackage> stylePackages = VectorStyleParser.parse(link.getHref().endsWith("3dd") ? MimeType.$3dd.getContentType() : link.getType(), response.getContent().toString());
                                                if (stylePackages != null) {
                                                    for (VectorStylePackage style : stylePackages) {
                                                        // When one document holds several packages, each is
                                                        // listed in the result under "id-name", but the
                                                        // cache keeps only the last one under styleId.
                                                        styles.put(styleId, style);
                                                        layerStyles.put(styleSet.getId() + "-" + style.getName(), style);
                                                    }
                                                }
                                            }
                                        } catch (MapBoxStyleException | HttpClientException | IOException e) {
                                            // A download or parse failure is logged and that link
                                            // is skipped, so the remaining links and sets are
                                            // still tried.
                                            LOG.error(TilesAPI.class, "Invalid style document", e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // links must not be null here, because getLink iterates over it. The "styles" link
            // href is joined to the scheme and authority of the selected server, so it is expected
            // to be a root-relative path.
            Link styleLink = getLink("styles", "application/json", links);
            if (styleLink != null) {
                String request = getSelectedServerBase() + styleLink.getHref();
                try {
                    HttpContent response = HttpClient.doGet(request);
                    if (response != null && response.getContent() != null) {
                        styleSets = parseStyles(response.getContent().toString());
                        if (styleSets != null) {
                            for (StyleSet styleSet : styleSets) {

                                if (styleSet.getLinks() != null) {
                                    for (Link link : styleSet.getLinks()) {
                                        // Unlike the branch for given style sets, only rel "style"
                                        // counts here; "stylesheet" links are ignored.
                                        if ("style".equalsIgnoreCase(link.getRel())) {
                                            String styleId = styleSet.getId() + (addExtension ? "-" + getExtention(link) : "");
                                            if (styles.containsKey(styleId)) {
                                                layerStyles.put(styles.get(styleId).getName(), styles.get(styleId));
                                            } else {
                                                // Each stylesheet href is also resolved against the
                                                // server base, not against the styles document URL.
                                                request = getSelectedServerBase() + link.getHref();
                                                response = HttpClient.doGet(request);
                                                try {
                                                    List<VectorStylePackage> stylePackages = VectorStyleParser.parse(link.getType(), response.getContent().toString());
                                                    if (stylePackages != null) {
                                                        for (VectorStylePackage style : stylePackages) {
                                                            styles.put(styleId, style);
                                                            layerStyles.put(styleSet.getId() + "-" + style.getName(), style);
                                                        }
                                                    }
                                                } catch (MapBoxStyleException e) {
                                                    LOG.error(TilesAPI.class, "Invalid style document", e);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // After a successful fetch this branch returns the whole styles cache,
                    // including entries from earlier calls, rather than layerStyles, and the
                    // default-style fallback below is not reached.
                    return styles;
                } catch (HttpClientException | IOException e) {
                    // An HTTP or IO failure is logged and control falls through to the
                    // default-style fallback, since layerStyles is still empty.
                    LOG.error(TilesAPI.class, "Unable to retrieve style information", e);
                }
            }
        }
        // Reached when no style could be resolved. Each listed style is fetched through
        // getStylePackage and cached under its title as well.
        if (layerStyles.isEmpty()) {
            // possible default styles
            styleSets = getStyles();
            if (styleSets != null) {
                for (StyleSet styleSet : styleSets) {
                    try {
                        // add it to the list of styles
                        String styleId = styleSet.getTitle();
                        // getStylePackage also caches under the id, so one package may sit under
                        // two keys.
                        VectorStylePackage style = getStylePackage(styleSet.getId());
                        if (style != null) {
                            styles.put(styleId, style);
                            layerStyles.put(style.getName(), style);
                        }
                    } catch (Exception e) {
                        // A failure on one style is logged with its message and the loop goes on
                        // with the next style set.
                        LOG.error(StyleAPI.class, e.getMessage(), e);
                    }
                }
            }
        }

        return layerStyles;
    }

    /**
     * True for null or for a list in which no set has a non-empty link list; one linked set is
     * enough for false.
     */
    private boolean isEmpty(List<StyleSet> styleSets) {
        if (styleSets == null) {
            return true;
        }
        for (StyleSet styleSet : styleSets) {
            if (styleSet.getLinks() != null && !styleSet.getLinks().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    // GET /styles/{styleId}
    public VectorStylePackage getStylePackage(String styleId) throws MapBoxStyleException {
        // exists already? don't do the retrieval again
        if (styles.containsKey(styleId)) {
            // Cache hits skip the request. This includes entries stored by getStyles under the
            // same key.
            return styles.get(styleId);
        }

        PathItemObject path = getPath("/styles/{styleId}");
        if (path == null || path.getGet() == null) {
            return null;
        }

        OperationObject operation = path.getGet();
        ParameterObject parameter = operation.getParameter("styleId");
        // The operation must declare a styleId parameter for the value to be set on it.
        parameter.setCurrentValue(styleId);

        OperationResponse response = operation.execute(getSelectedServer());
        if (response != null && response.getResponse() != null) {
            String stylesheet = response.getResponse().toString();
            // only the first parsed entry is used
            List<VectorStylePackage> result = VectorStyleParser.parse(response.getContentType(), stylesheet);
            if (result != null && !result.isEmpty()) {
                styles.put(styleId, result.get(0));
                return result.get(0);
            }
        }
        return null;
    }

    /**
     * Lists the server's style sets from GET /styles, or returns null when the path is missing,
     * there is no body, or the body is not a JSON object.
     */
    public List<StyleSet> getStyles() {

        // GET /styles
        PathItemObject path = getPath("/styles");
        if (path == null || path.getGet() == null) {
            return null;
        }

        OperationResponse response = path.getGet().execute(getSelectedServer());
        if (response != null && response.getResponse() != null) {
            String styleSetJSON = response.getResponse().toString();
            if (styleSetJSON.startsWith("{")) { // test for JSON vs XML response
                return parseStyles(styleSetJSON);
            }
        }
        return null;
    }

    /**
     * The input must be a JSON object with a "styles" array. With org.json, malformed text or a
     * missing array throws JSONException rather than returning an empty list.
     */
    public static List<StyleSet> parseStyles(String styleSetJSON) {
        List<StyleSet> styles = new ArrayList<>();
        JSONObject styleObject = new JSONObject(styleSetJSON);
        if (styleObject != null) {
            JSONArray styleArray = styleObject.getJSONArray("styles");
            for (int i = 0; i < styleArray.length(); i++) {
                styles.add(new StyleSet(styleArray.getJSONObject(i)));
            }
        }
        return styles;
    }

    /**
     * Returns the first link whose rel and type both match, ignoring case, or null when none does.
     */
    public Link getLink(String rel, String type, List<Link> links) {
        for (Link link : links) {
            if (rel.equalsIgnoreCase(link.getRel()) && type.equalsIgnoreCase(link.getType())) {
                return link;
            }
        }
        return null;
    }

    /**
     * Keeps only the scheme and the authority (host and any port) of the selected server URL and
     * drops its path, so root-relative hrefs can be appended. An unparseable URL is logged and
     * gives null.
     */
    public String getSelectedServerBase() {
        try {
            URI uri = new URI(getSelectedServer().getUrl());
            String request = uri.getScheme() + "://" + uri.getAuthority();
            return request;
        } catch (URISyntaxException e) {
            LOG.error(TilesAPI.class, "Unable to determine base URL of server", e);
        }
        return null;
    }

    /**
     * Maps a link media type to a short suffix for cache keys. SLD is checked before mbstyle, and
     * any other type is returned unchanged.
     */
    public String getExtention(Link link) {
        String type = link.getType();
        if (type.contains("sld")) {
            return "SLD";
        } else if (type.contains("mbstyle")) {
            return "MBS";
        }
        return type;
    }

    @ScriptCallable
    public OperationResponse execute(OperationObject operation, ServerObject server) {
        return operation.execute(server);
    }

    protected String doubleArrayToString(List<Double> array) {
        return null;
    }

    /**
     * For example, a set holding "a" and "b" gives "a,b" or "b,a", depending on the set's
     * iteration order.
     */
    protected String stringArrayToString(Set<String> array) {
        return String.join(",", array);
    }

    /**
     * After this call, getStylePackage and getStyles fetch and parse stylesheets again; cached
     * collections are kept.
     */
    public void clearStyles() {
        styles.clear();
    }
}
