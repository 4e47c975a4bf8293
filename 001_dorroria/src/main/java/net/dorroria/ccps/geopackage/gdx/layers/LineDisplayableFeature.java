/*
 * Treats a picked line from the navigation models layer as a feature that can be deleted outright.
 */
package net.dorroria.ccps.geopackage.gdx.layers;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.overlay.wps.navigation.NavigationWPSClient;
import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.LineLayer;
import net.dorroria.map3d.renderer.picking.PickedFeature;

public class LineDisplayableFeature extends Displayable3DFeature {

    public LineDisplayableFeature(PickedFeature pickedFeature) {
        super(pickedFeature);
    }

    @Override
    @ScriptCallable
    public void delete() {
        Layer layer = Context.getInstance().getModelsMapLayer(NavigationWPSClient.layerId);

        if (layer != null && layer instanceof LineLayer) {
            LineLayer lineLayer = (LineLayer)layer;
            // Removes the line whose id is the picked feature id; if the layer is absent or is not
            // a line layer, nothing is removed.
            lineLayer.removeLine(pickedFeature.getFeatureId());
        }
    }

    @Override
    @ScriptCallable
    public boolean forceDelete() {
        return true;
    }
}
