/*
 * Binary blob with a settable MIME type, readable as UTF-8 text or as an input stream.
 */
package net.dorroria.map3d.core.binary;

import java.io.InputStream;

public interface BinaryData {

    public String getMimeType();

    public void setMimeType(String mimeType);

    public String asUTF8String();

    public InputStream asStream();

    public int getLength();
    
}
