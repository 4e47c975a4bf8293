package net.dorroria.ccps.geopackage.style.se;

/**
 * SE InlineContent: graphic data embedded in the style, with its encoding ("base64" or "xml").
 */
public class InLineContent {

    private final String encoding;
    private final String content;

    public InLineContent(String encoding, String content) {
        this.encoding = encoding;
        this.content = content;
    }
}
