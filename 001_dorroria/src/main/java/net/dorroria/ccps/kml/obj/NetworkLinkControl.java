package net.dorroria.ccps.kml.obj;

/**
 * KML NetworkLinkControl; every value but the Update is kept as raw text.
 */
public class NetworkLinkControl {

    private String minRefreshPeriod;
    private String maxSessionLength;
    private String cookie;
    private String message;
    private String linkName;
    private String linkDescription;
    private String linkSnippet;
    private String maxLines;
    private String expires;
    private Update update;

    public NetworkLinkControl() {
    }

    public String getMinRefreshPeriod() {
        return minRefreshPeriod;
    }

    public void setMinRefreshPeriod(String minRefreshPeriod) {
        this.minRefreshPeriod = minRefreshPeriod;
    }

    public String getMaxSessionLength() {
        return maxSessionLength;
    }

    public void setMaxSessionLength(String maxSessionLength) {
        this.maxSessionLength = maxSessionLength;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLinkName() {
        return linkName;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    public String getLinkDescription() {
        return linkDescription;
    }

    public void setLinkDescription(String linkDescription) {
        this.linkDescription = linkDescription;
    }

    public String getLinkSnippet() {
        return linkSnippet;
    }

    public void setLinkSnippet(String linkSnippet) {
        this.linkSnippet = linkSnippet;
    }

    public String getMaxLines() {
        return maxLines;
    }

    public void setMaxLines(String maxLines) {
        this.maxLines = maxLines;
    }

    public String getExpires() {
        return expires;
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
