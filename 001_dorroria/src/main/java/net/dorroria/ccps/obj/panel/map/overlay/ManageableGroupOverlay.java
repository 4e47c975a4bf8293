/*
 * Concrete group built entirely in its constructor, whose service endpoint is its group type.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;

public class ManageableGroupOverlay extends GroupOverlay
{
    public ManageableGroupOverlay(final String title, final String description, final String type, boolean enabled, List<Overlay> overlays)
    {
        super();
        setGroupTitle(title);
        setGroupDescription(description);
        setGroupType(type);
        // Runs before any listener could have been added, so no enable notification goes out here.
        setEnabled(enabled);
        setManageable(true);
        setOverlays(overlays);
    }

    @Override
    @ScriptCallable
    public String getUniqueIdentifier()
    {
        // Uses the truncated description, so descriptions sharing their first 40 characters give
        // the same identifier; a null description with title "Roads" yields "Roads-null".
        return getGroupTitle() + "-" + getGroupDescription();
    }

    @Override
    @ScriptCallable
    public String getServiceEndpoint()
    {
        return getGroupType();
    }
}
