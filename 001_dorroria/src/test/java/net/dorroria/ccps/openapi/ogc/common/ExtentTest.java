/*
 * Checks that an Extent built from a JSON object whose spatial part has a bbox but no crs reports
 * EPSG:4326 and turns the first bbox array into an Envelope in that system. The setup puts the
 * logger and projection implementations into static factory fields once, before any test runs.
 */
package net.dorroria.ccps.openapi.ogc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.dorroria.ccps.log.Log4JLogger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.JavaGuiProjectionFactory;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.ProjectionFactory;

class ExtentTest {

    @BeforeAll
    static void setUp() {
        LoggerFactory.IMPL = new Log4JLogger();
        ProjectionFactory.IMPL = new JavaGuiProjectionFactory();
    }

    @Test
    void spatialExtentWithoutCrsIsReadInEpsg4326() {
        // OGC API collections may omit "crs" in extent.spatial; the default is CRS84.
        Extent extent = new Extent(new JSONObject("{\"spatial\":{\"bbox\":[[-10,-5,10,5]]}}"));
        assertEquals("EPSG:4326", extent.getSpatial().getCrs());
        // The four bbox numbers are expected in the same order as the Envelope constructor's
        // coordinate arguments.
        assertEquals(new Envelope(SRS.EPSG4326, -10, -5, 10, 5), extent.getSpatial().getBbox());
    }
}
