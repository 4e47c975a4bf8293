/*
 * Is the common type for server and local changeset descriptors: title, date and size for scripts,
 * the set of revision ids, a groomed flag, and a JSON form. Its Factory rebuilds a descriptor from
 * a saved descriptor.json.
 */
package net.dorroria.productx.portfolios.staging;

import java.io.File;
import java.util.Date;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.ConvertibleToJSON;
import net.dorroria.ccps.script.FileManager;

import org.json.JSONObject;

public interface StagedChangeDescriptor extends ConvertibleToJSON {
    @ScriptCallable
    public String getTitle();

    @ScriptCallable
    public Date getDate();

    @ScriptCallable
    public long getSize();

    public Set<String> getRevisions();

    public boolean isGroomed();
    public void setGroomed(boolean groomed);

    class Factory {
        /**
         * The "type" key is required; only "local" gives a local descriptor, and any other value
         * is read as a server descriptor. Both receive the file's parent directory as the staging
         * directory.
         */
        static StagedChangeDescriptor populateFromFile(File file) {
            String json = FileManager.readTextFile(file);
            JSONObject jsonObject = new JSONObject(json);

            String type = jsonObject.getString("type");
            if("local".equals(type)) {
                return new LocalStagedChangeDescriptor(jsonObject, file.getParentFile());
            }
            // treat as server by default
            return new ServerStagedChangeDescriptor(jsonObject, file.getParentFile());
        }
    }
}
