/*
 * Interface for objects that supply named multipart parts, which JsonHelper sends as a multipart
 * body instead of JSON.
 */
package net.dorroria.ccps.json;

import java.util.HashMap;

import net.dorroria.ccps.http.multipart.MultipartContent;

public interface ContainsMultipartData
{
    public HashMap<String, MultipartContent> getMultpartData();
}
