/*
 * Builds a minimal IndoorGML space layer with three states and three transitions and checks that
 * the A* search takes the shorter two-step route. The direct transition is given a bent line
 * geometry that makes it longer. Lengths: S1 to S3 is 3 and S3 to S2 is 4, while the direct line
 * runs 5 and then about 3.16, about 8.16 in all.
 */
package net.dorroria.ccps.gml.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

class A_StarSearchTest {

    /**
     * Each state links to its cell space "C" + id and has a 3D point position.
     */
    private static String state(String id, String pos) {
        return "<stateMember><State gml:id=\"" + id + "\"><duality xlink:href=\"#C" + id + "\"/><geometry>"
                + "<gml:Point gml:id=\"P" + id + "\"><gml:pos>" + pos + "</gml:pos></gml:Point></geometry></State></stateMember>";
    }

    /**
     * A transition connects two states; extra can add a geometry, which otherwise is absent.
     */
    private static String transition(String id, String from, String to, String extra) {
        return "<transitionMember><Transition gml:id=\"" + id + "\"><connects xlink:href=\"#" + from + "\"/>"
                + "<connects xlink:href=\"#" + to + "\"/>" + extra + "</Transition></transitionMember>";
    }

    @Test
    void routesOverTheShorterTransitionsOfTheSpaceLayer() throws Throwable {
        // S1 -> S3 -> S2 is 3 + 4 long; the direct S1 -> S2 transition is drawn as a detour of about 8.2.
        String indoorGml = "<IndoorFeatures xmlns=\"http://www.opengis.net/indoorgml/1.0/core\""
                + " xmlns:gml=\"http://www.opengis.net/gml/3.2\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
                + "<multiLayeredGraph><MultiLayeredGraph gml:id=\"G\"><spaceLayers><spaceLayerMember>"
                + "<SpaceLayer gml:id=\"SL1\"><nodes gml:id=\"N\">"
                + state("S1", "0 0 0") + state("S2", "3 4 0") + state("S3", "3 0 0") + "</nodes><edges gml:id=\"E\">"
                + transition("T1", "S1", "S3", "")
                + transition("T2", "S3", "S2", "")
                + transition("T3", "S1", "S2", "<geometry><gml:LineString gml:id=\"L3\"><gml:pos>0 0 0</gml:pos>"
                        + "<gml:pos>0 5 0</gml:pos><gml:pos>3 4 0</gml:pos></gml:LineString></geometry>")
                + "</edges></SpaceLayer></spaceLayerMember></spaceLayers></MultiLayeredGraph></multiLayeredGraph>"
                + "</IndoorFeatures>";
        A_StarSearch search = new A_StarSearch(indoorGml.getBytes(StandardCharsets.UTF_8));

        // Start and end lie exactly on S1 and S2.
        List<StarSearchPair> route = search.searchRoute(new Point(SRS.EPSG3857, 0, 0, 0), new Point(SRS.EPSG3857, 3, 4, 0), null);

        // Each pair holds a reached state as key and its predecessor as value, so the route lists
        // S3 from S1, then S2.
        assertEquals(2, route.size());
        assertEquals("S3", route.get(0).getKey().getId());
        assertEquals("S1", route.get(0).getValue().getId());
        assertEquals("S2", route.get(1).getKey().getId());
        // The duality id "CS2" comes from the href "#CS2" that the state helper writes.
        assertEquals("CS2", route.get(1).getKey().getDualityCellSpaceId());
        // The score adds up the steps taken: 3 + 4 = 7.
        assertEquals(7.0, route.get(1).getKey().getTravelScore(), 1e-9);
    }
}
