/*
 * Groups a list of map overlays under one title, description, type and enabled flag, and answers
 * questions about the set by scanning its children. Only ManageableOverlay children count toward
 * enabled, icon and selection state. Enabling or disabling the group fires the registered
 * EnableListeners, but only when the flag actually changes. Subclasses bind 3D map layers through
 * bindLayer, which registers listeners on both the group and the overlay. Through those listeners
 * a layer is visible only while both are enabled, and its opacity follows the overlay's alpha;
 * boundLayers records which overlay each layer was bound to.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.listener.AlphaListener;
import net.dorroria.ccps.obj.panel.map.overlay.listener.EnableListener;

public abstract class GroupOverlay
{
    /**
     * Child overlays in insertion order. getOverlays, getSourceOverlays and setOverlays hand out
     * or replace this list itself, not a copy, so outside edits change the group.
     */
    private List<Overlay> overlays;
    private String groupTitle;
    private String groupDescription;
    private String groupType;
    private boolean manageable = true;
    private boolean enabled;
    private boolean hasViews = false;
    private boolean hasDisplayOptions = false;
    private boolean isMultiThreaded = false;

    protected String service = "GROUP";
    protected String uniqueIdentifier;

    private Integer scalePercent = 100;
    /**
     * Defaults to Integer.MAX_VALUE until set.
     */
    private Integer displayOrder = Integer.MAX_VALUE;
    private List<EnableListener> enableListeners;

    /**
     * Maps each layer bound by bindLayer to its overlay; the group's enable listener reads it to
     * check that overlay's state.
     */
    HashMap<net.dorroria.map3d.context.layers.Layer, ManageableOverlay> boundLayers;

    public GroupOverlay()
    {
        this.overlays = new ArrayList<Overlay>();
        enableListeners = new ArrayList<>();
        boundLayers = new HashMap<net.dorroria.map3d.context.layers.Layer, ManageableOverlay>();
    }

    @ScriptCallable
    public boolean addOverlay(Overlay overlay)
    {
        return this.overlays.add(overlay);
    }

    @ScriptCallable
    public String getGroupTitle()
    {
        return groupTitle;
    }

    @ScriptCallable
    public void setGroupTitle(final String groupTitle)
    {
        this.groupTitle = groupTitle;
    }

    @ScriptCallable
    public String getGroupDescription()
    {
        // Cuts to the first 40 characters and appends "..." only when the text is longer: a
        // 45-character text gives 40 characters plus "...", a 40-character one comes back whole,
        // and null passes through.
        if (groupDescription != null)
        {
            return groupDescription.substring(0, Math.min(groupDescription.length(), 40))
                    + (groupDescription.length() > 40 ? "..." : "");
        }

        return groupDescription;
    }

    @ScriptCallable
    public void setGroupDescription(final String groupDescription)
    {
        this.groupDescription = groupDescription;
    }

    @ScriptCallable
    public List<Overlay> getOverlays()
    {
        return overlays;
    }

    @ScriptCallable
    public List<Overlay> getOverlays(Boolean supports3D)
    {
        List<Overlay> overlays = new ArrayList<>();
        // A null flag is treated as false, so the 2D filter is used.
        supports3D = supports3D == null ? false : supports3D;
        for (Overlay overlay : this.overlays)
        {
            // Keeps an overlay only if it supports the requested mode; with supports3D false, an
            // overlay that supports only 3D is dropped.
            if ((supports3D && overlay.supports3D()) || (!supports3D && overlay.supports2D()))
            {
                overlays.add(overlay);
            }
        }
        return overlays;
    }


    @ScriptCallable
    public List<Overlay> getSourceOverlays()
    {
        return overlays;
    }

    /**
     * Applies the same filter as getOverlays(Boolean) over the same child list.
     */
    @ScriptCallable
    public List<Overlay> getSourceOverlays(Boolean supports3D)
    {
        List<Overlay> overlays = new ArrayList<>();
        supports3D = supports3D == null ? false : supports3D;
        for (Overlay overlay : this.overlays)
        {
            if ((supports3D && overlay.supports3D()) || (!supports3D && overlay.supports2D()))
            {
                overlays.add(overlay);
            }
        }
        return overlays;
    }

    @ScriptCallable
    public void setOverlays(List<Overlay> overlays)
    {
        this.overlays = overlays;
    }

    @ScriptCallable
    public String getGroupType()
    {
        return groupType;
    }

    @ScriptCallable
    public void setGroupType(String groupType)
    {
        this.groupType = groupType;
    }

    @ScriptCallable
    public boolean isManageable()
    {
        return manageable;
    }

    @ScriptCallable
    public void setManageable(boolean manageable)
    {
        this.manageable = manageable;
    }

    @ScriptCallable
    public boolean isEnabled()
    {
        return enabled;
    }

    @ScriptCallable
    public void setEnabled(boolean enabled)
    {
        // Compares before assigning so listeners fire only on a real change; setting the same
        // value twice notifies nobody.
        boolean changed = enabled != this.enabled;
        this.enabled = enabled;
        if (changed && enableListeners != null)
        {
            for (EnableListener enableListener : this.enableListeners)
            {
                // Listeners run after the field is updated, so isEnabled() inside them already
                // returns the new value.
                enableListener.onChange(enabled);
            }
        }
    }


    @ScriptCallable
    public void setDisplayOrder(Integer displayOrder)
    {
        this.displayOrder = displayOrder;
    }

    @SuppressWarnings ("unused")
    public Integer getDisplayOrder()
    {
        return displayOrder;
    }

    @ScriptCallable
    public boolean hasOverlaysEnabled()
    {
        // Only ManageableOverlay children can count as enabled; a group holding only other overlay
        // types, or an empty one, returns false.
        for (Overlay overlay : overlays)
        {
            if (overlay instanceof ManageableOverlay)
            {
                final ManageableOverlay child = (ManageableOverlay) overlay;
                if (child.isEnabled())
                {
                    return true;
                }
            }
        }

        return false;
    }

    @ScriptCallable
    public Image getIcon()
    {
        if (overlays != null)
        {
            // Returns the first non-null icon among ManageableOverlay children in list order, or
            // null if none has one.
            for (Overlay overlay : overlays)
            {
                if (overlay instanceof ManageableOverlay)
                {
                    Image img = ((ManageableOverlay) overlay).getIcon();
                    if (img != null)
                    {
                        return img;
                    }
                }
            }
        }

        return null;
    }

    @ScriptCallable
    public boolean hasStyles()
    {
        return false;
    }

    @ScriptCallable
    public boolean hasFeatureOverlays()
    {
        return false;
    }

    @ScriptCallable
    public boolean hasViews()
    {
        return hasViews;
    }

    public void setHasViews(boolean hasViews)
    {
        this.hasViews = hasViews;
    }

    @ScriptCallable
    public abstract String getUniqueIdentifier();

    @ScriptCallable
    public boolean isPartiallySelected()
    {
        // Holds the enabled state of the first manageable child and stays null until one is seen,
        // so other overlay types are skipped.
        Boolean enabled = null;
        for (Overlay overlay : this.getOverlays())
        {
            if (overlay instanceof ManageableOverlay)
            {
                ManageableOverlay child = (ManageableOverlay) overlay;
                // Any later manageable child that differs makes the group partial: children
                // enabled then disabled return true at the second child, while all enabled falls
                // through to the next loop.
                if (enabled == null)
                {
                    enabled = child.isEnabled();
                }
                else if (enabled != child.isEnabled())
                {
                    return true;
                }
            }
        }

        // With uniform direct children, the group is still partial if any manageable child reports
        // itself partially selected; with no manageable children the result is false.
        for (Overlay overlay : this.getOverlays())
        {
            if (overlay instanceof ManageableOverlay)
            {
                ManageableOverlay child = (ManageableOverlay) overlay;
                if (child.isPartiallySelected())
                {
                    return true;
                }
            }
        }

        return false;
    }

    @ScriptCallable
    public abstract String getServiceEndpoint();

    public void setServiceEndpoint(final String service)
    {
        this.service = service;
    }

    public void setUniqueIdentifier(String uniqueIdentifier)
    {
        this.uniqueIdentifier = uniqueIdentifier;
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

    @ScriptCallable
    public boolean hasDisplayOptions()
    {
        return hasDisplayOptions;
    }

    public void setHasDisplayOptions(final boolean hasDisplayOptions)
    {
        this.hasDisplayOptions = hasDisplayOptions;
    }

    public boolean supports3D()
    {
        // True if any child supports 3D; an empty group supports neither mode.
        for (Overlay overlay : getOverlays())
        {
            if (overlay.supports3D())
                return true;
        }

        return false;
    }

    public boolean supports2D()
    {
        for (Overlay overlay : getOverlays())
        {
            if (overlay.supports2D())
            {
                return true;
            }
        }

        return false;
    }

    @ScriptCallable
    public boolean hasVectorTileOverlays()
    {
        return false;
    }

    public List<net.dorroria.map3d.context.layers.Layer> get3DMapLayers()
    {
        return null;
    }

    public void clear3DMapLayers()
    {
    }

    public void addEnableListener(EnableListener enableListener)
    {
        enableListeners.add(enableListener);
    }

    public boolean isMultiThreaded()
    {
        return isMultiThreaded;
    }

    public void setMultiThreaded(boolean multiThreaded)
    {
        isMultiThreaded = multiThreaded;
    }

    @ScriptCallable
    public boolean hasMetadata()
    {
        return false;
    }

    /**
     * Expects layers3D to be non-null and the overlay's alpha percent to be non-null, since it is
     * unboxed.
     */
    protected void bindLayer(final net.dorroria.map3d.context.layers.Layer layer, ManageableOverlay overlay,
            List<net.dorroria.map3d.context.layers.Layer> layers3D)
    {
        // Converts the percent to a 0..1 float: 75 becomes 0.75f.
        layer.setAlpha(Double.valueOf(overlay.getAlphaPercent() / 100.0).floatValue());
        // The layer starts visible only when both the group and the overlay are enabled; a
        // disabled group forces false whatever the overlay says.
        layer.setEnabled(isEnabled() ? overlay.isEnabled() : isEnabled());
        overlay.addEnableListener(new EnableListener()
        {
            @Override
            public void onChange(boolean value)
            {
                // Re-evaluated on every overlay toggle, so turning the overlay on inside a
                // disabled group keeps the layer hidden.
                layer.setEnabled(isEnabled() ? value : isEnabled());
            }
        });
        addEnableListener(new EnableListener()
        {
            @Override
            public void onChange(boolean value)
            {
                // Looks up the overlay bound to this layer, which relies on the put below having
                // run. If that overlay is disabled, the group change leaves the layer alone.
                // Otherwise the layer takes the group's new state, since isEnabled() already
                // equals value here.
                if (boundLayers.get(layer).isEnabled())
                {
                    layer.setEnabled(isEnabled() ? value : isEnabled());
                }
            }
        });

        overlay.addAlphaListener(new AlphaListener()
        {
            @Override
            public void onChange(double value)
            {
                // Opacity follows later alpha changes through the same percent-to-fraction
                // scaling.
                layer.setAlpha(Double.valueOf(value / 100.0).floatValue());
            }
        });

        boundLayers.put(layer, overlay);

        // The layer goes into the caller's list only after all its listeners are in place.
        layers3D.add(layer);
    }
}
