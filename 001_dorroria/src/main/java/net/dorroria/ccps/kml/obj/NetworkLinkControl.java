/*
 * Value holder for a KML NetworkLinkControl read from a document; the Update is the one value
 * exposed through a getter.
 */
package net.dorroria.ccps.kml.obj;

/**
 * KML NetworkLinkControl; every value but the Update is kept as raw text.
 */
public class NetworkLinkControl {

    /**
     * Periods and lengths stay unparsed strings, so nothing here converts numbers or units, and a
     * malformed value is stored as it is.
     */
    private String minRefreshPeriod;
    private String maxSessionLength;
    private String cookie;
    private String message;
    private String linkName;
    private String linkDescription;
    private String linkSnippet;
    private String maxLines;
    /**
     * The expiry is kept as the text from the document, with no date parsing.
     */
    private String expires;
    /**
     * The nested Update is an object rather than text and stays null until setUpdate.
     */
    private Update update;

    public NetworkLinkControl() {
    }

    public void setMinRefreshPeriod(String minRefreshPeriod) {
        this.minRefreshPeriod = minRefreshPeriod;
    }

    public void setMaxSessionLength(String maxSessionLength) {
        this.maxSessionLength = maxSessionLength;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    public void setLinkDescription(String linkDescription) {
        this.linkDescription = linkDescription;
    }

    public void setLinkSnippet(String linkSnippet) {
        this.linkSnippet = linkSnippet;
    }

    public void setMaxLines(String maxLines) {
        this.maxLines = maxLines;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public Update getUpdate() {
        return update;
    }

    public void setUpdate(Update update) {
        this.update = update;
    }
}
