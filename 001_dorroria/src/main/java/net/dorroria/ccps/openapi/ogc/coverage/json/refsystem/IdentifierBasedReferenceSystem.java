/*
 * Marks an identifier-based reference system. The constructor ignores its JSON and stores nothing.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.refsystem;

import org.json.JSONObject;

public class IdentifierBasedReferenceSystem implements ReferenceSystem {

    public IdentifierBasedReferenceSystem(JSONObject jsonObject) {
    }

}
