/*
 * Gathers the map overlays loaded from one KML source into a group that can be managed and starts
 * enabled, with the constant "KML" as its type. The title doubles as the unique identifier and the
 * type as the service endpoint, so two groups with the same title report the same identifier.
 */
package net.dorroria.ccps.kml.gpkg;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.GroupOverlay;

public class KMLOverlayGroup extends GroupOverlay {

    private static final String TYPE = "KML";

    public KMLOverlayGroup(String kmlTitle, String kmlDescription, List<Overlay> kmlOverlays) {
        setGroupTitle(kmlTitle);
        setGroupDescription(kmlDescription);
        setGroupType(TYPE);
        setManageable(true);
        setEnabled(true);
        setOverlays(kmlOverlays);
    }

    @Override
    @ScriptCallable
    public Image getIcon() {
        return new Image(new Resource("kml.png"));
    }

    @Override
    @ScriptCallable
    public String getUniqueIdentifier() {
        // The identifier is only as distinct as the title passed to the constructor.
        return getGroupTitle();
    }

    @Override
    @ScriptCallable
    public String getServiceEndpoint() {
        return getGroupType();
    }
}
