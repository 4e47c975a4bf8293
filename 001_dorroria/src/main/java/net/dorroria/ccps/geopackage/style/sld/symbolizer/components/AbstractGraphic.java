/*
 * Holds the parts a graphic may carry: a format string, inline content and an online-resource
 * link. Implementing the SLDGraphic marker lets it sit in a Graphic's list. Each property is null
 * until its setter runs.
 */
package net.dorroria.ccps.geopackage.style.sld.symbolizer.components;

import net.dorroria.ccps.geopackage.style.se.InLineContent;
import net.dorroria.ccps.geopackage.style.se.XLink;

public class AbstractGraphic implements SLDGraphic {

	private String format;
	
	private InLineContent inlineContent;
	
	private XLink onlineResource;

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public InLineContent getInlineContent() {
		return inlineContent;
	}

	public void setInlineContent(InLineContent inlineContent) {
		this.inlineContent = inlineContent;
	}

	public XLink getOnlineResource() {
		return onlineResource;
	}

	public void setOnlineResource(XLink onlineResource) {
		this.onlineResource = onlineResource;
	}

}
