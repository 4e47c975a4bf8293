package net.dorroria.ccps.kml.obj;

import java.util.LinkedList;
import java.util.List;

/**
 * KML SchemaData: the schema it follows and its values in document order.
 */
public class SchemaData {

    private String schemaUrl;
    private List<SimpleData> simpleDatas = new LinkedList<>();

    public SchemaData() {
    }

    public void setSchemaUrl(String schemaUrl) {
        this.schemaUrl = schemaUrl;
    }

    public List<SimpleData> getSimpleDatas() {
        return simpleDatas;
    }

    public void addSimpleData(SimpleData simpleData) {
        simpleDatas.add(simpleData);
    }
}
