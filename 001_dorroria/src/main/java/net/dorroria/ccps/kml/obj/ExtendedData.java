/*
 * Holds the SchemaData entries of one ExtendedData element in the order they were added; the list
 * starts empty.
 */
package net.dorroria.ccps.kml.obj;

import java.util.LinkedList;
import java.util.List;

public class ExtendedData {

    private List<SchemaData> schemaDatas = null;

    public ExtendedData() {
        schemaDatas = new LinkedList<>();
    }

    public List<SchemaData> getSchemaDatas() {
        return schemaDatas;
    }

    public void addSchemaData(SchemaData schemaData) {
        schemaDatas.add(schemaData);
    }
}
