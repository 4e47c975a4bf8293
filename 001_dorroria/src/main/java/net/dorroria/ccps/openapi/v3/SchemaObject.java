/*
 * Builds a tree of SchemaObject nodes from an OpenAPI schema JSON object. parse creates a child
 * for each allOf, oneOf, anyOf, not, items and properties entry and for an object-valued
 * additionalProperties, giving each child this node as parent and the same components. The nodes
 * of one tree share a single required list passed down through the constructor, so a name listed
 * as required at any level is reported as required by every node. References are resolved by
 * getSchemaReference against the component schemas, which returns a reparented deep copy instead
 * of the shared component. items and additionalProperties are resolved during parse, properties
 * only when updateSchemas runs.
 */
package net.dorroria.ccps.openapi.v3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchemaObject extends JSONSchemaObject {
    private String type;
    private List<SchemaObject> allOf;
    private List<SchemaObject> oneOf;
    private List<SchemaObject> anyOf;
    private List<String> required;
    private SchemaObject not;
    private SchemaObject items;
    private Map<String, SchemaObject> properties;
    /**
     * Holds whatever the JSON had, such as a Boolean, until parse converts an object value into a
     * SchemaObject.
     */
    private Object additionalProperties;
    private String description;
    private String format;

    private Object defaultValue;
    private boolean nullable = false;
    private DiscriminatorObject discriminator;
    private boolean readOnly = false;
    private boolean writeOnly = false;
    private XMLObject xml;
    private ExternalDocumentationObject externalDocs;
    private Object example;
    private boolean deprecated = false;

    /**
     * Set only when the constructor is given one: parse passes the property key to each property
     * child and null to every other child.
     */
    private String name;

    private ComponentsObject components;
    /**
     * Raw parent link; getParent skips array nodes when reporting it.
     */
    private SchemaObject parent;

    public SchemaObject() {
    }

    /**
     * Fields are assigned before parse because parse passes components, the required list and this
     * node to every child it creates.
     */
    public SchemaObject(JSONObject schema, String name, ComponentsObject components, List<String> required, SchemaObject parent) {
        this.name = name;
        this.components = components;
        this.required = required;
        this.parent = parent;
        parse(schema);
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public DiscriminatorObject getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(DiscriminatorObject discriminator) {
        this.discriminator = discriminator;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isWriteOnly() {
        return writeOnly;
    }

    public void setWriteOnly(boolean writeOnly) {
        this.writeOnly = writeOnly;
    }

    public XMLObject getXml() {
        return xml;
    }

    public void setXml(XMLObject xml) {
        this.xml = xml;
    }

    public ExternalDocumentationObject getExternalDocs() {
        return externalDocs;
    }

    public void setExternalDocs(ExternalDocumentationObject externalDocs) {
        this.externalDocs = externalDocs;
    }

    @ScriptCallable
    public Object getExample() {
        // An explicit example wins and is shown with an "Example : " prefix. Otherwise object and
        // array types get a short placeholder, and any other type gets null.
        if (example != null) {
            return "Example : " +example;
        } else if (type != null) {
            if ("object".equalsIgnoreCase(type)) {
                return "> {...}";
            } else if ("array".equalsIgnoreCase(type)) {
                return "> [...]";
            }
        }
        return null;
    }

    @ScriptCallable
    public boolean hasChildren() {
        // An object counts only when getSchemaProperties finds named or additional properties,
        // while an array always counts, even if it has no items schema.
        return type != null && (("object".equalsIgnoreCase(type) && getSchemaProperties() != null) ||
                ("array".equalsIgnoreCase(type)));
    }

    @ScriptCallable
    public SchemaObject getChild() {
        if (type != null) {
            if ("object".equalsIgnoreCase(type)) {
                // An object is its own child holder, so callers read its entries through
                // getSchemaProperties; an array hands back its items schema.
                return this;
            } else if ("array".equalsIgnoreCase(type)) {
                return this.items;
            }
        }
        return null;
    }

    public void setExample(Object example) {
        this.example = example;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }

    @Override
    public void parse(JSONObject schema) {
        super.parse(schema);
        type = schema.optString("type", null);
        description = schema.optString("description", null);
        format = schema.optString("format", null);
        additionalProperties = schema.opt("additionalProperties");
        defaultValue = schema.opt("defaultValue");

        JSONArray requiredArray = schema.optJSONArray("required");
        if (requiredArray != null) {
            // The list is created here only when no parent passed one in. Otherwise names are
            // appended to the parent's list, so the parent and all siblings see them too.
            if (this.required == null) {
                this.required = new ArrayList<String>();
            }
            // This runs before any child is built, so children receive a list that already holds
            // this level's names.
            for (int i = 0; i < requiredArray.length(); ++i) {
                this.required.add(requiredArray.getString(i));
            }
        }

        // The instanceof test already excludes null, and a Boolean value such as false is left as
        // it is.
        if (additionalProperties != null && additionalProperties instanceof JSONObject) {
            JSONObject object = (JSONObject) additionalProperties;
            SchemaObject schemaObject = new SchemaObject(object, null, components, this.required, this);
            // A referenced schema is swapped for a reparented copy of the matching component
            // straight away.
            if (schemaObject.getRef() != null) {
                schemaObject = this.getSchemaReference(schemaObject, this);
            }
            additionalProperties = schemaObject;
        }

        JSONArray allOf = schema.optJSONArray("allOf");
        if (allOf != null) {
            this.allOf = new ArrayList<SchemaObject>();
            for (int i = 0; i < allOf.length(); ++i) {
                this.allOf.add(new SchemaObject(allOf.getJSONObject(i), null, components, this.required, this));
            }
        }

        JSONArray oneOf = schema.optJSONArray("oneOf");
        if (oneOf != null) {
            this.oneOf = new ArrayList<SchemaObject>();
            for (int i = 0; i < oneOf.length(); ++i) {
                this.oneOf.add(new SchemaObject(oneOf.getJSONObject(i), null, components, this.required, this));
            }
        }

        JSONArray anyOf = schema.optJSONArray("anyOf");
        if (anyOf != null) {
            this.anyOf = new ArrayList<SchemaObject>();
            for (int i = 0; i < anyOf.length(); ++i) {
                this.anyOf.add(new SchemaObject(anyOf.getJSONObject(i), null, components, this.required, this));
            }
        }

        JSONObject not = schema.optJSONObject("not");
        if (not != null) {
            this.setNot(new SchemaObject(not, null, components, this.required, this));
        }

        // array
        JSONObject items = schema.optJSONObject("items");
        if (items != null) {
            // items
            this.items = new SchemaObject(items, null, components, this.required, this);

            // If we have been given a ref, it may be recursive
            if (this.items.getRef() != null) {
                this.items = this.getSchemaReference(this.items, this);
            }
        }

        // object
        JSONObject properties = schema.optJSONObject("properties");
        if (properties != null) {
            this.properties = new LinkedHashMap<String, SchemaObject>();
            for (String key : properties.keySet()) {
                // Property references are not resolved here. They stay as bare ref nodes until
                // updateSchemas replaces them.
                this.properties.put(key, new SchemaObject(properties.getJSONObject(key), key, components, this.required, this));
            }
        }


        // These flags default to false when absent.
        nullable = schema.optBoolean("nullable", false);
        readOnly = schema.optBoolean("readOnly", false);
        writeOnly = schema.optBoolean("writeOnly", false);
        deprecated = schema.optBoolean("deprecated", false);
        example = schema.opt("example");

        JSONObject discriminator = schema.optJSONObject("discriminator");
        if (discriminator != null) {
            this.discriminator = new DiscriminatorObject(discriminator);
        }
        JSONObject xml = schema.optJSONObject("xml");
        if (xml != null) {
            this.xml = new XMLObject(xml);
        }
        // external docs
        JSONObject externalDocs = schema.optJSONObject("externalDocs");
        if (externalDocs != null) {
            this.externalDocs = new ExternalDocumentationObject(externalDocs);
        }

    }

    @ScriptCallable
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public SchemaObject getItems() {
        return items;
    }

    public void setItems(SchemaObject items) {
        this.items = items;
    }

    public Object getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperties(Object additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    @ScriptCallable
    public String getDescription() {
        // Example: a node with type "string" and an empty or missing description yields "Type :
        // string". A node with neither type nor description yields null.
        if ((description == null || description.isEmpty()) && type != null) {
            return "Type : " + type;
        }
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Map<String, SchemaObject> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, SchemaObject> properties) {
        this.properties = properties;
    }

    public List<SchemaObject> getAllOf() {
        return allOf;
    }

    public void setAllOf(List<SchemaObject> allOf) {
        this.allOf = allOf;
    }

    public List<SchemaObject> getOneOf() {
        return oneOf;
    }

    public void setOneOf(List<SchemaObject> oneOf) {
        this.oneOf = oneOf;
    }

    public List<SchemaObject> getAnyOf() {
        return anyOf;
    }

    public void setAnyOf(List<SchemaObject> anyOf) {
        this.anyOf = anyOf;
    }

    public SchemaObject getNot() {
        return not;
    }

    public void setNot(SchemaObject not) {
        this.not = not;
    }

    @ScriptCallable
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public List<String> getRequired() {
        return this.required;
    }

    @Override
    public void setRequired(List<String> required) {
        this.required = required;
    }

    /**
     * Takes the last segment after splitting on "/", so "#/components/schemas/Pet" gives "Pet". It
     * returns a copy of the first component key, in the map's iteration order, that the segment
     * ends with, ignoring case. So "Pet" matches the key "pet", and "MyPet" would also match
     * "Pet".
     */
    private SchemaObject getSchemaReference(SchemaObject schema, SchemaObject parentObject) {
        if (schema.getRef() != null && components != null) {
            Map<String, SchemaObject> schemaMap = components.getSchemas();
            String[] schemaParts = schema.getRef().split("/");
            String schemaString = schemaParts[schemaParts.length - 1];
            // Look for a component schema whose name matches the end of the reference
            for (String schemaKey : schemaMap.keySet()) {
                if (schemaString.toUpperCase().endsWith(schemaKey.toUpperCase())) {
                    SchemaObject schemaReference = schemaMap.get(schemaKey);
                    // Copying gives each use site its own node with this parent, so the shared
                    // component's parent link is never changed.
                    SchemaObject copy = schemaReference.copy(parentObject);
                    return copy;
                }
            }
        }
        // With no match or no components, the original ref node is returned reparented, never
        // null.
        schema.setParent(parentObject);
        return schema;
    }

    /**
     * Deep-copies items, properties and a schema-valued additionalProperties, reparenting each to
     * the new node. All other lists and nested objects, such as allOf, oneOf, not, discriminator
     * and xml, are shared with the source by reference.
     */
    private SchemaObject copy(SchemaObject parentObject) {
        SchemaObject schema = new SchemaObject();

        if (this.getAdditionalProperties() != null && this.getAdditionalProperties() instanceof SchemaObject) {
            SchemaObject additional = (SchemaObject) this.getAdditionalProperties();
            schema.setAdditionalProperties(additional.copy(schema));
        } else {
            schema.setAdditionalProperties(this.getAdditionalProperties());
        }

        schema.setAllOf(this.getAllOf());
        schema.setAnyOf(this.getAnyOf());
        schema.setDefaultValue(this.getDefaultValue());
        schema.setDeprecated(this.isDeprecated());
        schema.setDescription(this.getDescription());
        schema.setDiscriminator(this.getDiscriminator());
        schema.setEnumerations(this.getEnumerations());
        schema.setExample(this.getExample());
        schema.setExclusiveMaximum(this.getExclusiveMaximum());
        schema.setExclusiveMinimum(this.getExclusiveMinimum());
        schema.setExternalDocs(this.getExternalDocs());
        schema.setFormat(this.getFormat());
        schema.setItems(this.getItems() == null ? null : this.getItems().copy(schema));
        schema.setMaximum(this.getMaximum());
        schema.setMinimum(this.getMinimum());
        schema.setMaxItems(this.getMaxItems());
        schema.setMaxLength(this.getMaxLength());
        schema.setMaxProperties(this.getMaxProperties());
        schema.setMinimum(this.getMinimum());
        schema.setMinItems(this.getMinItems());
        schema.setMinLength(this.getMinLength());
        schema.setMinProperties(this.getMinProperties());
        schema.setMultipleOf(this.getMultipleOf());
        schema.setName(this.getName());
        schema.setNot(this.getNot());
        schema.setNullable(this.isNullable());
        schema.setOneOf(this.getOneOf());
        schema.setParent(parentObject);
        schema.setPattern(this.getPattern());

        if (this.getProperties() != null) {
            Map<String, SchemaObject> copied = new LinkedHashMap<String, SchemaObject>();
            for (Map.Entry<String, SchemaObject> entry : this.getProperties().entrySet()) {
                copied.put(entry.getKey(), entry.getValue().copy(schema));
            }
            schema.setProperties(copied);
        } else {
            schema.setProperties(this.getProperties());
        }

        schema.setReadOnly(this.isReadOnly());
        schema.setRef(this.getRef());
        schema.setSpecificationExtensions(this.getSpecificationExtensions());
        schema.setTitle(this.getTitle());
        schema.setType(this.getType());
        schema.setWriteOnly(this.isWriteOnly());
        schema.setXml(this.getXml());
        // components has no setter, so it is assigned directly; this lets updateSchemas on the
        // copy resolve references.
        schema.components = this.components;

        return schema;
    }

    @ScriptCallable
    public Collection<SchemaObject> getSchemaProperties() {
        // Named properties take precedence. The returned values view reflects later changes to the
        // map, such as replacements made by updateSchemas.
        if (this.properties != null) {
            return this.properties.values();
        } else if (this.additionalProperties != null && this.additionalProperties instanceof SchemaObject) {
            // Otherwise a schema-valued additionalProperties is offered as a single unnamed entry.
            Collection<SchemaObject> properties = new ArrayList<SchemaObject>();
            properties.add((SchemaObject) this.additionalProperties);
            return properties;
        }
        return null;
    }

    @ScriptCallable
    public String getNameInfo() {
        // Appends "*" when the trimmed name is in the shared required list.
        String title = name.trim() + (this.isRequired(this.name.trim()) ? "*" : "");
        int extraPadding = 20 - title.length();
        if (extraPadding > 0) {
            // Example: "id*" has 3 characters, so extraPadding is 17 and the format is "%1$-22s",
            // padding the title to 22 characters before the tab and type. Titles of 20 or more
            // characters are not padded.
            title = String.format("%1$-" + (extraPadding + 5) + "s", title);
        }
        return title + "\t" + this.getType();
    }

    @ScriptCallable
    public boolean isRequired(String key) {
        if (required != null) {
            return required.contains(key);
        }
        return false;
    }

    /**
     * Resolves references left after parse, walking down through items and properties. It relies
     * on components already holding the schemas the refs point to.
     */
    public void updateSchemas() {
        if (this.items != null && this.items.getRef() != null) {
            SchemaObject schema = this.getSchemaReference(this.items, this);
            if (schema != null) {
                schema.updateSchemas();
                this.items = schema;
            }
        }

        // Another pass runs only when the current pass met a ref property whose name was not yet
        // in attemptedSchemas. Example: pass 1 records "owner" and replaces it with the resolved
        // copy. Pass 2 finds the copy, which carries the component's own ref (normally none), so
        // it only recurses into it, and the loop ends.
        boolean finished = false;
        Set<String> attemptedSchemas = new HashSet<String>();
        if (this.properties != null) {
            while (!finished) {
                finished = true;
                // Replacements are gathered and written with putAll after the walk, so each pass
                // iterates over a map that is not changed under it. Existing keys keep their
                // positions in the LinkedHashMap.
                Map<String, SchemaObject> updates = new HashMap<String, SchemaObject>();
                for (Map.Entry<String, SchemaObject> entry : this.properties.entrySet()) {
                    SchemaObject schema = entry.getValue();
                    if (schema.getRef() != null) {
                        if (!attemptedSchemas.contains(schema.getName())) {
                            finished = false;
                            attemptedSchemas.add(schema.getName());
                        }
                        SchemaObject referencedSchema = this.getSchemaReference(schema, this);
                        if (referencedSchema != null) {
                            referencedSchema.updateSchemas();
                            updates.put(entry.getKey(), referencedSchema);
                        }
                    } else {
                        schema.updateSchemas();
                    }
                }
                this.properties.putAll(updates);
            }
        }
    }

    @ScriptCallable
    public SchemaObject getParent() {
        // When the parent is an array, the array node is skipped. For a property "tags" of array
        // type, its items node reports the object holding "tags", since getParent on the array
        // applies the same rule again.
        if (this.parent != null && "array".equalsIgnoreCase(this.parent.getType())) {
            SchemaObject arrayParent = this.parent.getParent();
            if (arrayParent.getParent() == null) {
            }
            return arrayParent;
        }
        return this.parent;
    }

    public void setParent(SchemaObject parent) {
        this.parent = parent;
    }

}
