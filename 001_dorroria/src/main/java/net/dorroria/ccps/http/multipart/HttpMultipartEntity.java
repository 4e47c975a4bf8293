/*
 * Holds named multipart parts in insertion order; adding an existing name replaces that part but
 * keeps its original position.
 */
package net.dorroria.ccps.http.multipart;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpMultipartEntity {
    
    private Map<String, MultipartContent> content = new LinkedHashMap<String, MultipartContent>();

    public HttpMultipartEntity() {
    }
    
    public void addContent(String name, MultipartContent content) {
        this.content.put(name, content);
    }
    
    public Map<String, MultipartContent> getContent() {
        return this.content;
    }
}
