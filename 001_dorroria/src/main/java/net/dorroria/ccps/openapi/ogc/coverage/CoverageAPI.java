/*
 * Adds coverage-specific request handling on top of the generic OGC API client. execute routes GET
 * operations on the recognised collection and coverage path templates to private handlers. Each
 * handler runs the operation and replaces its raw response with a parsed object. Any other path or
 * method goes to the superclass. The public helpers instead look up a path themselves, fill in
 * parameters and run it against the selected server. They return the parsed object directly, or
 * null when the path, its GET operation or the response is missing.
 */
package net.dorroria.ccps.openapi.ogc.coverage;

import java.util.Set;

import net.dorroria.ccps.openapi.OperationResponse;
import net.dorroria.ccps.openapi.ogc.OGCAPI;
import net.dorroria.ccps.openapi.ogc.common.Collections;
import net.dorroria.ccps.openapi.ogc.coverage.cis.DomainSet;
import net.dorroria.ccps.openapi.ogc.coverage.cis.RangeSet;
import net.dorroria.ccps.openapi.ogc.coverage.cis.RangeType;
import net.dorroria.ccps.openapi.ogc.coverage.json.Coverage;
import net.dorroria.ccps.openapi.v3.OperationObject;
import net.dorroria.ccps.openapi.v3.PathItemObject;
import net.dorroria.ccps.openapi.v3.ServerObject;

import org.json.JSONObject;

public class CoverageAPI extends OGCAPI {

    public CoverageAPI(JSONObject api) {
        super(api);
    }

    /**
     * Hookin to execute particular methods required by this OGC API.
     */
    @Override
    public OperationResponse execute(OperationObject operation, ServerObject server) {

        // Paths are compared with the template strings case-insensitively, so a handler is reached
        // only when the path item was declared with the {collectionId} placeholder. A matching
        // path with a non-GET method leaves the chain and falls through to super.execute at the
        // end.
        if(operation.getPathItem().getPath().equalsIgnoreCase("/collections")) {
            if(operation.getOperationType().equalsIgnoreCase("get")) {
                return getCollections(operation, server);
            }
        }
        else if(operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}")) {
            if(operation.getOperationType().equalsIgnoreCase("get")) {
                return getCollection(operation, server);
            }
        }

        else if(operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/coverage")) {
            if(operation.getOperationType().equalsIgnoreCase("get")) {
                return getCoverage(operation, server);
            }
        }

        else if(operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/coverage/rangeset")) {
            if(operation.getOperationType().equalsIgnoreCase("get")) {
                return getRangeSet(operation, server);
            }
        }

        else if(operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/coverage/rangetype")) {
            if(operation.getOperationType().equalsIgnoreCase("get")) {
                return getRangeType(operation, server);
            }
        }

        else if(operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/coverage/domainset")) {
            if(operation.getOperationType().equalsIgnoreCase("get")) {
                return getDomainSet(operation, server);
            }
        }

        else if(operation.getPathItem().getPath().equalsIgnoreCase("/collections/{collectionId}/coverage/metadata")) {
            if(operation.getOperationType().equalsIgnoreCase("get")) {
                return getMetadata(operation, server);

            }
        }

        return super.execute(operation, server);
    }



    /**
     * Wraps the raw response text in a coverage CollectionInfo; a null response, or one with no
     * body, is returned unchanged.
     */
    private OperationResponse getCollection(OperationObject operation, ServerObject server) {
        // This request specifies a single collection, so we just execute the operation here.
        OperationResponse response = operation.execute(server);

        if (response != null && response.getResponse() != null) {
            String json = response.getResponse().toString();
            if (json != null) {
                response.setResponse(new CollectionInfo(json));
            }
        }

        return response;
    }


    /**
     * Prefers the templated path and falls back to a concrete path with the id substituted, for
     * documents that list paths per collection. Returns null when neither path has a GET operation
     * or no body comes back.
     */
    public CollectionInfo getCoverageCollection(String collectionId) {
        PathItemObject path = getPath("/collections/{collectionId}");
        if(path == null) {
            path = getPath("/collections/"+ collectionId);
        }
        if (path != null && path.getGet() != null) {

            // Sets the f parameter to json on the operation itself before filling in the id, and
            // only then takes the operation to execute.
            path.getGet().setParameter("f", "json");
            OperationObject operation = path.getGet();
            setParameter("collectionId", operation, collectionId, false);
            OperationResponse response = operation.execute(getSelectedServer());
            // This request specifies a single collection, so we just execute the operation here.
            if (response != null && response.getResponse() != null) {
                String collectionJSON = response.getResponse().toString();
                return new CollectionInfo(collectionJSON);
            }
        }

        return null;
    }


    private OperationResponse getCoverage(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if (response != null && response.getResponse() != null) {
            String json = response.getResponse().toString();
            if (json != null) {
                response.setResponse(new Coverage(json));
            }
        }

        return response;
    }

    /**
     * Uses the same template-then-concrete lookup as getCoverageCollection, but the fallback uses
     * String.replace, which throws on a null replacement, so collectionId must be non-null.
     */
    public Coverage getCoverage(String collectionId, String format, String bbox, Set<String> properties) {
        PathItemObject path = getPath("/collections/{collectionId}/coverage");
        if (path == null) {
            path = getPath("/collections/{collectionId}/coverage".replace("{collectionId}", collectionId));
        }
        if (path != null && path.getGet() != null) {
            OperationObject operation = path.getGet();
            setParameter("collectionId", operation, collectionId, false);
            // Properties are joined with commas, so a set of "a" and "b" gives "a,b" in the set's
            // iteration order. A null set passes null to setParameter. The format is sent as the f
            // parameter.
            setParameter("properties", operation, properties == null ? null : String.join(",", properties), true);
            setParameter("bbox", operation, bbox, true);
            setParameter("f", operation, format, true);
            OperationResponse response = operation.execute(getSelectedServer());
            if (response != null && response.getResponse() != null) {
                String json = response.getResponse().toString();
                return new Coverage(json);
            }
        }

        return null;
    }

    /**
     * Leaves the body as plain text, only turning it into a String through toString.
     */
    private OperationResponse getMetadata(OperationObject operation, ServerObject server) {
        OperationResponse response;
        response = operation.execute(server);
        if (response != null && response.getResponse() != null) {
            String json = response.getResponse().toString();
            response.setResponse(json);
        }

        return response;
    }

    /**
     * This handler and the two below differ only in which parser is built from the response text:
     * DomainSet, RangeType or RangeSet.
     */
    private OperationResponse getDomainSet(OperationObject operation, ServerObject server) {
        OperationResponse response;
        response = operation.execute(server);
        if (response != null && response.getResponse() != null) {
            String json = response.getResponse().toString();
            if (json != null) {
                response.setResponse(new DomainSet(json));
            }
        }

        return response;
    }

    private OperationResponse getRangeType(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if (response != null && response.getResponse() != null) {
            String json = response.getResponse().toString();
            if (json != null) {
                response.setResponse(new RangeType(json));
            }
        }

        return response;
    }

    private OperationResponse getRangeSet(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);
        if (response != null && response.getResponse() != null) {
            String json = response.getResponse().toString();
            if (json != null) {
                response.setResponse(new RangeSet(json));
            }
        }

        return response;
    }

    /**
     * Replaces the body with a common Collections object built from its text; a missing body
     * leaves the response as it came back.
     */
    private OperationResponse getCollections(OperationObject operation, ServerObject server) {
        OperationResponse response = operation.execute(server);

        if (response != null && response.getResponse() != null) {
            String json = response.getResponse().toString();
            response.setResponse(new Collections(json));
        }

        return response;
    }


    /**
     * Unlike the other public helpers, this looks up only the concrete path with the id
     * substituted, never the template. A document that declares just the templated rangetype path
     * therefore yields null here. collectionId must be non-null for the replace call, and the
     * three-argument setParameter sets f to json.
     */
    public RangeType getRangeType(String collectionId) {
        PathItemObject path = getPath("/collections/{collectionId}/coverage/rangetype".replace("{collectionId}", collectionId));
        if (path != null) {
            if (path.getGet() != null) {
                setParameter("f", path.getGet(), "json");
                OperationResponse response = path.getGet().execute(getSelectedServer());
                if (response != null && response.getResponse() != null) {
                    String collectionJSON = response.getResponse().toString();
                    return new RangeType(collectionJSON);
                }
            }
        }

        return null;
    }
}
