/*
 * Links one table row, named by table, key column and key value, to a semantic annotation. The
 * link can hold the annotation's id, the loaded annotation object, or both. The two three-argument
 * constructors fill either the key value or the annotation id, leaving the other at null or 0. Id
 * and object are separate fields, so setting one does not update the other.
 */
package net.dorroria.ccps.geopackage.sa;

/**
 * A gpkgext_sa_reference row: a table row (table, key column, key value) tagged with a semantic annotation.
 */
public class SemanticAnnotationReference {

    private String tableName;
    private String keyColumnName;
    private String keyValue;
    private int semanticAnnotationId;
    private SemanticAnnotation annotation;

    public SemanticAnnotationReference() {
    }

    public SemanticAnnotationReference(String tableName, String keyColumnName, String keyValue) {
        this.tableName = tableName;
        this.keyColumnName = keyColumnName;
        this.keyValue = keyValue;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getKeyColumnName() {
        return keyColumnName;
    }

    public void setKeyColumnName(String keyColumnName) {
        this.keyColumnName = keyColumnName;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }

    public int getSemanticAnnotationId() {
        return semanticAnnotationId;
    }

    public void setSemanticAnnotationId(int semanticAnnotationId) {
        this.semanticAnnotationId = semanticAnnotationId;
    }

    public SemanticAnnotation getAnnotation() {
        return annotation;
    }

    public void setAnnotation(SemanticAnnotation annotation) {
        this.annotation = annotation;
    }

    /**
     * A reference to look up by annotation id rather than by key value.
     */
    public SemanticAnnotationReference(String tableName, String keyColumnName, int semanticAnnotationId) {
        this.tableName = tableName;
        this.keyColumnName = keyColumnName;
        this.semanticAnnotationId = semanticAnnotationId;
    }

    /**
     * Trims the key value and parses it as a long. A null key, or text that is not a whole number
     * within long range, gives null instead of an exception. For example, " 42 " gives 42, while
     * "4.2" or "abc" give null.
     */
    public Long getKeyValueAsLong() {
        try {
            return keyValue == null ? null : Long.valueOf(keyValue.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
