/*
 * Abstract script-settable web widget that stores HTML markup or a URL for a subclass to render.
 * Both getters return null for null and empty strings alike, and a static default page string is
 * also offered.
 */
package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.ScriptCallable;

public abstract class WebView extends Widget {		
	private String htmlContent;
	private String htmlUrl;
	private static String DEFAULT_PAGE = "<!DOCTYPE html><html><h1>Unable to load page...</h1></body></html";
	
	public String getHTMLContent() {
		return htmlContent != null && !htmlContent.equals("") ? htmlContent : null;
	}
	
	@ScriptCallable
	public void setHTMLContent(String html) {
		htmlContent = html;
	}
	
	public String getHTMLUrl() {
		return htmlUrl != null && !htmlUrl.equals("") ? htmlUrl : null;
	}
	
	@ScriptCallable
	public void setHTMLUrl(String uri) {
		htmlUrl = uri;
	}
	public static String getDefaultPage(){
		return DEFAULT_PAGE;
	}

}
