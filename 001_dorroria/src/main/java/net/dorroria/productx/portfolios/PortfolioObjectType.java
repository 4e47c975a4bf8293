/*
 * Lists the kinds of portfolio item exposed to scripts, each with a type string and a title
 * string. The two strings are identical for every constant, and SEARCH_RESULT uses "search" rather
 * than its own name.
 */
package net.dorroria.productx.portfolios;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public enum PortfolioObjectType implements CCPSLoadable {
    ALERT("alert", "alert"),
    BOOKMARK("bookmark", "bookmark"),
    CSW("csw", "csw"),
    FILE("file", "file"),
    FOLDER("folder", "folder"),
    RSS_FEED("rss_feed", "rss_feed"),
    SEARCH_AGENT("search_agent", "search_agent"),
    SEARCH_RESULT("search", "search"),
    SERVICE("service", "service"),
    SENSOR_HUB("sensor_hub", "sensor_hub"),
    TASK("task", "task"),
    WIKI("wiki", "wiki"),
    CHAT("chat", "chat"),
    HTML_FORM("html_form", "html_form");

    /**
     * Lowercase identifier returned to scripts by getType.
     */
    private String type;
    /**
     * Returned by getI18nTitle; equal to type for every constant.
     */
    private String i18nTitle;

    PortfolioObjectType(String type, String i18nTitle) {
        this.type = type;
        this.i18nTitle = i18nTitle;
    }

    @ScriptCallable
    public String getType() {
        return type;
    }

    @ScriptCallable
    public String getI18nTitle() {
        return i18nTitle;
    }
}
