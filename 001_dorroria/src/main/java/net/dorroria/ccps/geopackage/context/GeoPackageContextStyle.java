/*
 * Describes one style of an offering: a name, title and description, a legend URL, an optional
 * inline content object, and a flag marking it as the default, which
 * GeoPackageContextOffering.getDefaultStyle reads. The parser sets these from one styles entry and
 * creates each style with id -1. Format, style sheet bytes and layer set are not set by the
 * parser.
 */
package net.dorroria.ccps.geopackage.context;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class GeoPackageContextStyle implements CCPSLoadable {

	private int id;
	private int offeringId;
	private String format;
	private byte[] styleSheet;
	private String title;
    /**
     * The parser reads this from the abstract key.
     */
    private String description;
    /**
     * Holds the style name; the parser reads it from the name key.
     */
    private String style;
    private String layerSet;
    private String legendUrl;
    /**
     * Boxed but never null: it starts false and the only setter takes a primitive, so unboxing in
     * getDefaultStyle cannot fail.
     */
    private Boolean isDefault = false;
    private GeoPackageContextContent content;
    
	public GeoPackageContextStyle(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getOfferingId() {
		return offeringId;
	}
	
	public void setOfferingId(int offeringId) {
		this.offeringId = offeringId;
	}
	
	public String getFormat() {
		return format;
	}
	
	public void setFormat(String format) {
		this.format = format;
	}

    @ScriptCallable
    public String getDescription() {
        return description;
    }

	public void setDescription(String description) {
        this.description = description;
    }

    @ScriptCallable
    public String getStyle() {
        return style;
    }

	public void setStyle(String style) {
        this.style = style;
    }

	public byte[] getStyleSheet() {
		return styleSheet;
	}
	
	public void setStyleSheet(byte[] styleSheet) {
		this.styleSheet = styleSheet;
	}

    @ScriptCallable
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLayerSet() {
        return layerSet;
    }

	public void setLayerSet(String layerSet) {
        this.layerSet = layerSet;
    }

	public String getLegendUrl() {
        return legendUrl;
    }

	public void setLegendUrl(String legendUrl) {
        this.legendUrl = legendUrl;
    }

    @ScriptCallable
	public Boolean isDefault() {
        return isDefault;
    }

	public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
	
	public GeoPackageContextContent getContent() {
		return content;
	}

	public void setContent(GeoPackageContextContent content) {
		this.content = content;
	}

}
