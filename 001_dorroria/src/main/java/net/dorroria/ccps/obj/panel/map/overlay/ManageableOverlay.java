/*
 * Base for overlays that can be listed and managed in a tree. It holds a title and description
 * read through ScriptRunner, an alpha percent whose changes are pushed to AlphaListeners, scale
 * and display order, and availability and identifiability flags. Children get their parent link
 * only through setChildren, and getPathFromRoot walks those links upward to build a
 * slash-separated path of layer names. The layer name and unique identifier both default to the
 * identifier given to the constructor.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.listener.AlphaListener;
import net.dorroria.ccps.script.ScriptRunner;

public abstract class ManageableOverlay extends Overlay implements ServiceOverlay
{
    private String title;
    private String description;
    /**
     * Opacity in percent, default 100; it must stay non-null because getAlpha unboxes it.
     */
    private Integer alphaPercent = 100;
    private Integer scalePercent = 100;
    private boolean isManageable = true;
    private boolean isAvailable = true;
    private boolean isIdentifiable = false;
    /**
     * Has no default and stays null until set.
     */
    private Integer displayOrder;
    private List<ManageableOverlay> children = new ArrayList<>();
    private ManageableOverlay parent;
    private List<AlphaListener> alphaListeners = new ArrayList<>();
    private boolean addedToMap;

    public ManageableOverlay(String identifier)
    {
        super(identifier);
    }

    @ScriptCallable
    public void setOverlayTitle(final String title)
    {
        this.title = title;
    }

    @ScriptCallable
    public String getOverlayTitle()
    {
        // The stored text is passed through ScriptRunner on each read rather than returned raw.
        return ScriptRunner.getPossibleScriptStringValue(this, this.title);
    }

    @ScriptCallable
    public void setOverlayDescription(final String description)
    {
        this.description = description;
    }

    @ScriptCallable
    public String getOverlayDescription()
    {
        return ScriptRunner.getPossibleScriptStringValue(this, this.description);
    }

    @ScriptCallable
    public void setAlphaPercent(Integer percent)
    {
        // Listeners are notified on every call, even when the value is unchanged, and receive the
        // raw percent.
        this.alphaPercent = percent;
        if (this.alphaListeners != null)
        {
            for (AlphaListener alphaListener : this.alphaListeners)
            {
                alphaListener.onChange(alphaPercent);
            }
        }
    }

    @ScriptCallable
    public Integer getAlphaPercent()
    {
        return alphaPercent;
    }


    public int getAlpha(DisplayableFeature feature)
    {
        // Scales the percent to 0..255 with integer division and ignores the feature: 50 gives
        // 127, and 100 gives 255.
        return (255 * (int) alphaPercent) / 100;
    }

    @ScriptCallable
    public void setIsManageable(boolean isManageable)
    {
        this.isManageable = isManageable;
    }

    public boolean isManageable()
    {
        return this.isManageable;
    }

    @ScriptCallable
    public boolean isDynamicSupported()
    {
        return false;
    }

    @Override
    @ScriptCallable
    public void setIsAddedToMap(boolean addedToMap)
    {
        this.addedToMap = addedToMap;
    }

    @Override
    @ScriptCallable
    public boolean isAddedToMap()
    {
        return addedToMap;
    }

    @ScriptCallable
    public boolean isBasemapLayer()
    {
        return false;
    }

    @ScriptCallable
    public Integer getDisplayOrder()
    {
        return displayOrder;
    }

    @ScriptCallable
    public void setDisplayOrder(final Integer displayOrder)
    {
        this.displayOrder = displayOrder;
    }

    @ScriptCallable
    public boolean isAvailable()
    {
        return isAvailable;
    }

    @ScriptCallable
    public void setAvailable(final boolean isAvailable)
    {
        this.isAvailable = isAvailable;
    }

    @Override
    @ScriptCallable
    public abstract String getServiceEndpoint();

    @Override
    @ScriptCallable
    public String getLayerName()
    {
        return getIdentifier();
    }

    @Override
    @ScriptCallable
    public String getUniqueIdentifier()
    {
        return getLayerName();
    }

    @ScriptCallable
    public List<ManageableOverlay> getChildren()
    {
        // Returns the live list, so adding to it directly does not set the new child's parent.
        return children;
    }

    public void setChildren(final List<ManageableOverlay> children)
    {
        this.children = children;

        // Each new child's parent is set to this; children from an earlier list keep their old
        // parent link.
        for(ManageableOverlay child : children)
        {
            child.setParent(this);
        }
    }

    @ScriptCallable
    public ManageableOverlay getParent()
    {
        return parent;
    }

    private void setParent(final ManageableOverlay parent)
    {
        this.parent = parent;
    }

    @ScriptCallable
    public String getPathFromRoot()
    {
        return getPathFromRoot(this);
    }

    private static String getPathFromRoot(final ManageableOverlay overlay)
    {
        if (overlay.parent != null)
        {
            // Recurses to the root first, then appends this name: root "roads" with child "local"
            // gives "/roads/local".
            return getPathFromRoot(overlay.parent) + "/" + overlay.getLayerName();
        }

        return "/" + overlay.getLayerName();
    }

    @ScriptCallable
    public boolean isPartiallySelected()
    {
        // Leaf overlays are never partial; GroupOverlay.isPartiallySelected calls this on each
        // manageable child.
        return false;
    }

    @ScriptCallable
    public boolean isIdentifiable()
    {
        return isIdentifiable;
    }

    @ScriptCallable
    public void setIdentifiable(final boolean isIdentifiable)
    {
        this.isIdentifiable = isIdentifiable;
    }

    @ScriptCallable
    public Integer getScalePercent()
    {
        return scalePercent;
    }

    @ScriptCallable
    public void setScalePercent(final Integer scalePercent)
    {
        this.scalePercent = scalePercent;
    }

    /**
     * Nothing here removes listeners; GroupOverlay.bindLayer registers one for each bound layer.
     */
    public void addAlphaListener(AlphaListener enableListener)
    {
        alphaListeners.add(enableListener);
    }

    @ScriptCallable
    public boolean supportsProjection(SRS srs)
    {
        return true;
    }

    @ScriptCallable
    public boolean hasStyles()
    {
        return false;
    }

    @ScriptCallable
    public boolean hasMetadata()
    {
        return false;
    }
}
