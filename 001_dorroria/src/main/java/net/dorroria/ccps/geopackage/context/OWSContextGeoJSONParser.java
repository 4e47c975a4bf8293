/*
 * Turns a GeoJSON-encoded OWS context document into a GeoPackageContext tree through static
 * methods. parseContext reads the top-level object and either maps a FeatureCollection's
 * properties onto the context and parses each feature as a resource, or treats the whole object as
 * one resource. Each resource yields offerings, and each offering yields operations, styles and
 * contents. Every level is built by a get method that loops over a JSON array, paired with a parse
 * method for one element. Missing optional keys become null rather than empty strings or lists,
 * while missing required keys throw JSONException from org.json.
 */
package net.dorroria.ccps.geopackage.context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.geopackage.vectortiles.GeoJSONObject;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.openapi.ogc.common.Link;

import org.json.JSONArray;
import org.json.JSONObject;

public class OWSContextGeoJSONParser {

    /**
     * Shared date formats, tried in turn for updated values. The first expects a trailing zone
     * offset such as +0100 and the second has none; both expect milliseconds.
     */
    private static DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    public static GeoPackageContext parseContext(String contextJSONString) {
        JSONObject contextJSON = new JSONObject(contextJSONString);
        // type is required; getString throws JSONException when it is absent.
        String type = contextJSON.getString("type");

        // optString without a default gives an empty string, not null, when id is missing.
        GeoPackageContext context = new GeoPackageContext(contextJSON.optString("id"));

        // Any type other than FeatureCollection goes to the single-resource branch.
        if ("FeatureCollection".equals(type)) {
            JSONObject properties = contextJSON.getJSONObject("properties");
            // properties and its links array are required here and throw JSONException when
            // missing. links is read as a flat array here, unlike a resource's links object.
            JSONArray linksArray = properties.getJSONArray("links");

            // The null default keeps absent keys as null, so null checks such as the creator
            // fallback below can work.
            context.setLanguage(properties.optString("lang", null));
            context.setTitle(properties.optString("title", null));
            context.setDescription(properties.optString("subtitle", null));
            context.setAuthor(properties.optString("author", null));
            context.setPublisher(properties.optString("publisher", null));

            String updateDate = properties.optString("updated", null);
            context.setUpdateDateString(updateDate);
            // A null updated value makes parse throw, as does a format mismatch, and catching
            // Throwable covers both. When df2 also fails, updateDate stays null while the raw
            // string is still stored.
            try {
                context.setUpdateDate(df1.parse(updateDate));
            } catch (Throwable e) {
                try {
                    context.setUpdateDate(df2.parse(updateDate));
                } catch (Throwable ignored) {
                }
            }
            context.setAuthors(getAuthors(properties.optJSONArray("authors")));

            context.setCreator(properties.optString("creator", null));
            // Falls back to generator only when creator is absent.
            if (null == context.getCreator()) {
                context.setCreator(properties.optString("generator", null));
            }
            context.setRights(properties.optString("rights", null));

            // A four-value bbox sets the bounds. Otherwise the top-level geometry is converted in
            // EPSG:4326.
            parseBbox(properties.optJSONArray("bbox"), context);
            if (null == context.getBounds()) {
                context.setBounds(GeoJSONObject.getJSONGeometry(SRS.EPSG4326, contextJSON.optJSONObject("geometry")));
            }

            context.setMetadata(getLinks(linksArray));
            context.setKeywordArray(getKeywords(properties.optJSONArray("categories")));

            // A missing features array leaves the resource list null rather than empty.
            context.setContextResources(getResources(contextJSON.optJSONArray("features")));
        } else {
            List<GeoPackageContextResource> resources = new ArrayList<>();
            // The whole object is parsed as one resource, so it still needs a properties object.
            resources.add(parseResource(contextJSON));
            context.setContextResources(resources);
            // mark context as a single resource document
            context.setIsSingleResourceDocument(true);
        }

        return context;
    }

    private static List<GeoPackageContextResource> getResources(JSONArray resourceArray) {
        if (null != resourceArray) {
            List<GeoPackageContextResource> resource = new ArrayList<>();
            for (int i = 0; i < resourceArray.length(); i++) {
                resource.add(parseResource(resourceArray.getJSONObject(i)));
            }
            return resource;
        }
        return null;
    }

    private static GeoPackageContextResource parseResource(JSONObject resourceObject) {
        // Resource ids default to an empty string when absent, while offering ids default to null.
        GeoPackageContextResource resource = new GeoPackageContextResource(resourceObject.optString("id"));
        JSONObject properties = resourceObject.getJSONObject("properties");
        // Here links is an object whose previews, alternates, data and via arrays each become a
        // link list. Every read is guarded, so a missing links object gives null lists.
        JSONObject linksObject = properties.optJSONObject("links");
        resource.setTitle(properties.optString("title", null));
        resource.setDescription(properties.optString("subtitle", null));
        resource.setAuthor(properties.optString("author", null));
        resource.setPublisher(properties.optString("publisher", null));

        resource.setExtent(GeoJSONObject.getJSONGeometry(SRS.EPSG4326, resourceObject.optJSONObject("geometry")));

        resource.setPreviews(getLinks(linksObject == null ? null : linksObject.optJSONArray("previews")));
        resource.setDescriptionAlternates(getLinks(linksObject == null ? null : linksObject.optJSONArray("alternates")));
        resource.setData(getLinks(linksObject == null ? null : linksObject.optJSONArray("data")));
        // Resources are active unless the document says otherwise.
        resource.setActive(properties.optBoolean("active", true));
        resource.setFolder(properties.optString("folder", null));
        // date holds either a single time or a start/end interval; parseTemporalExtent splits it.
        parseTemporalExtent(resource, properties.optString("date", null));

        String updateDate = properties.optString("updated", null);
        resource.setUpdateDateString(updateDate);
        // Same two-format fallback as for the context: a missing or unparseable value leaves
        // updateDate unset.
        try {
            resource.setUpdateDate(df1.parse(updateDate));
        } catch (Throwable e) {
            try {
                resource.setUpdateDate(df2.parse(updateDate));
            } catch (Throwable ignored) {
            }
        }

        resource.setAuthors(getAuthors(properties.optJSONArray("authors")));
        resource.setRights(properties.optString("rights", null));
        resource.setMetadata(getLinks(linksObject == null ? null : linksObject.optJSONArray("via")));
        resource.setKeywordArray(getKeywords(properties.optJSONArray("categories")));
        resource.setResourceOfferings(getOfferings(properties.optJSONArray("offerings")));
        // Scale limits are set only when the key exists. optDouble yields NaN for a non-numeric
        // value, while getDouble below throws JSONException.
        if (properties.has("minscaledenonimator")) {
            resource.setMinScaleDenominator(properties.optDouble("minscaledenonimator"));
        }
        if (properties.has("maxscaledenonimator")) {
            resource.setMaxScaleDenominator(properties.getDouble("maxscaledenonimator"));
        }
        return resource;
    }

    private static List<GeoPackageContextOffering> getOfferings(JSONArray offeringArray) {
        if (null != offeringArray) {
            List<GeoPackageContextOffering> offerings = new ArrayList<>();
            for (int i = 0; i < offeringArray.length(); i++) {
                offerings.add(parseOffering(offeringArray.getJSONObject(i)));
            }
            return offerings;
        }
        return null;
    }

    private static GeoPackageContextOffering parseOffering(JSONObject offeringObject) {
        GeoPackageContextOffering offering = new GeoPackageContextOffering(offeringObject.optString("id", null));
        offering.setCode(offeringObject.optString("code", null));
        offering.setOperations(getOperations(offeringObject.optJSONArray("operations")));
        offering.setStyles(getStyles(offeringObject.optJSONArray("styles")));
        // Inline contents come from the contents key.
        offering.setContent(getContent(offeringObject.optJSONArray("contents")));

        return offering;
    }

    private static List<GeoPackageContextContent> getContent(JSONArray contentArray) {
        if (null != contentArray) {
            List<GeoPackageContextContent> contents = new ArrayList<>();
            for (int i = 0; i < contentArray.length(); i++) {
                contents.add(parseContent(contentArray.getJSONObject(i)));
            }
            return contents;
        }
        return null;
    }

    private static GeoPackageContextContent parseContent(JSONObject contentObject) {
        // Callers pass optJSONObject results, so a missing object returns null. Each parsed
        // content gets id -1.
        if (null != contentObject) {
            GeoPackageContextContent content = new GeoPackageContextContent(-1);
            content.setTitle(contentObject.optString("title", null));
            content.setType(contentObject.optString("type", null));
            content.setHref(contentObject.optString("href", null));
            content.setContent(contentObject.optString("content", null));
            return content;
        }
        return null;
    }

    private static List<GeoPackageContextStyle> getStyles(JSONArray styleArray) {
        if (null != styleArray) {
            List<GeoPackageContextStyle> styles = new ArrayList<>();
            for (int i = 0; i < styleArray.length(); i++) {
                styles.add(parseStyle(styleArray.getJSONObject(i)));
            }
            return styles;
        }
        return null;
    }

    private static GeoPackageContextStyle parseStyle(JSONObject styleObject) {
        // Styles, operations and contents built here all get id -1, since the parser reads no id
        // for them.
        GeoPackageContextStyle style = new GeoPackageContextStyle(-1);
        // JSON name maps to style and abstract maps to description.
        style.setStyle(styleObject.optString("name", null));
        style.setTitle(styleObject.optString("title", null));
        style.setDescription(styleObject.optString("abstract", null));
        style.setLegendUrl(styleObject.optString("legendURL", null));
        style.setContent(parseContent(styleObject.optJSONObject("content")));
        // Unflagged styles are not default; see getDefaultStyle for how one style is chosen.
        style.setDefault(styleObject.optBoolean("default", false));
        return style;
    }

    private static List<GeoPackageContextOperation> getOperations(JSONArray operationArray) {
        if (null != operationArray) {
            List<GeoPackageContextOperation> operations = new ArrayList<>();
            for (int i = 0; i < operationArray.length(); i++) {
                operations.add(parseOperation(operationArray.getJSONObject(i)));
            }
            return operations;
        }
        return null;
    }

    private static GeoPackageContextOperation parseOperation(JSONObject operationObject) {
        GeoPackageContextOperation operation = new GeoPackageContextOperation(-1);
        operation.setCode(operationObject.optString("code", null));
        operation.setMethod(operationObject.optString("method", null));
        operation.setType(operationObject.optString("type", null));
        // The operation's href becomes its request URL.
        operation.setRequestURL(operationObject.optString("href", null));

        operation.setRequest(parseContent(operationObject.optJSONObject("request")));
        operation.setResponse(parseContent(operationObject.optJSONObject("response")));

        return operation;
    }

    private static void parseTemporalExtent(GeoPackageContextResource resource, String dateString) {
        if (dateString != null) {
            // Splits on slash: "start/end" sets min to start and max to end. A value with no slash
            // sets only the min and leaves maxTime unchanged. Text after a second slash is
            // ignored.
            String[] dates = dateString.split("/");
            resource.setMinTime(dates[0]);
            if (dates.length > 1) {
                resource.setMaxTime(dates[1]);
            }
        }
    }

    private static List<OWSKeyword> getKeywords(JSONArray keywordArray) {
        if (keywordArray != null) {
            List<OWSKeyword> keywords = new ArrayList<>();
            for (int i = 0; i < keywordArray.length(); i++) {
                // Each array element must be an object, or getJSONObject throws JSONException; the
                // same holds for every list builder here.
                keywords.add(parseKeyword(keywordArray.getJSONObject(i)));
            }
            return keywords;
        }
        return null;
    }

    private static OWSKeyword parseKeyword(JSONObject keywordObject) {
        OWSKeyword keyword = new OWSKeyword();
        keyword.setLabel(keywordObject.optString("label", null));
        keyword.setScheme(keywordObject.optString("scheme", null));
        keyword.setTerm(keywordObject.optString("term", null));
        return keyword;
    }

    private static List<Link> getLinks(JSONArray linkArray) {
        if (null != linkArray) {
            List<Link> links = new ArrayList<>();
            for (int i = 0; i < linkArray.length(); i++) {
                // Link reads its own fields from the JSON object.
                links.add(new Link(linkArray.getJSONObject(i)));
            }
            return links;
        }
        return null;
    }

    private static void parseBbox(JSONArray bboxArray, GeoPackageContext context) {
        if (null != bboxArray) {
            // Six values are skipped without setting bounds, so parseContext falls back to the
            // geometry. Any length other than 4 or 6 is ignored the same way.
            if (bboxArray.length() == 6) {
                // TODO: 3D BBox
            } else if (bboxArray.length() == 4) {
                // The four values go to the Envelope in array order, all in EPSG:4326.
                context.setBounds(
                    new Envelope(
                        SRS.EPSG4326,
                        bboxArray.getDouble(0),
                        bboxArray.getDouble(1),
                        bboxArray.getDouble(2),
                        bboxArray.getDouble(3)
                    )
                );
            }
        }
    }

    private static List<OWSAuthor> getAuthors(JSONArray authorArray) {
        if (null != authorArray) {
            List<OWSAuthor> authors = new ArrayList<>();
            for (int i = 0; i < authorArray.length(); i++) {
                authors.add(parseAuthor(authorArray.getJSONObject(i)));
            }
            return authors;
        }
        return null;
    }

    private static OWSAuthor parseAuthor(JSONObject authorObj) {
        OWSAuthor author = new OWSAuthor();
        // Each author field is null when its key is missing.
        author.setName(authorObj.optString("name", null));
        author.setEmail(authorObj.optString("email", null));
        author.setUri(authorObj.optString("uri", null));
        return author;
    }

}
