/*
 * Represents a generic file with no metadata, date or location, so those getters return null. The
 * MIME type is looked up from the file's absolute path by MIMETypeUtils. It falls back to
 * application/octet-stream when that lookup returns null.
 */
package net.dorroria.ccps.media;

import java.util.Date;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.util.MIMETypeUtils;

public class File extends Media {

    public File(java.io.File file) {
        super(file);
    }

    public Map<String, String> getMetadata() {
        return null;
    }

    public String getMeaning() {
        return "file";
    }

    public String getMimeType() {
        String type = MIMETypeUtils.getMIMEType(getFile().getAbsolutePath());
        if (null != type) {
            return type;
        } else {
            return "application/octet-stream";
        }
    }

    public Date getDate() {
        return null;
    }

    public Point getPoint() {
        return null;
    }
}
