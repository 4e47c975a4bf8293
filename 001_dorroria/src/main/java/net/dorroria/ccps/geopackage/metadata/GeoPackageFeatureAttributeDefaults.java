/*
 * Keeps one default value per choice list so that every attribute linked to the same list in the
 * same GeoPackage reads the same default. Attribute keys (package, lowercased table and column)
 * map to choice-list keys (package, list id), and a second map holds each list key's default.
 * Setting a default through any attribute therefore sets it for all attributes sharing that list.
 * An attribute must first be registered with addAttribute, otherwise setting its default does
 * nothing. A single shared instance is created on first use.
 */
package net.dorroria.ccps.geopackage.metadata;

import java.util.HashMap;

import net.dorroria.ccps.geopackage.GeoPackage;

public class GeoPackageFeatureAttributeDefaults {

    private static GeoPackageFeatureAttributeDefaults instance;
    /**
     * Attribute key to its choice list key; adding an attribute again replaces its list.
     */
    private HashMap<GeoPackageFeatureAttribute, GeoPackageFeatureAttributeChoiceList> attributeToChoiceList;
    /**
     * Choice list key to its shared default; a null value means the list is registered but has no
     * default yet.
     */
    private HashMap<GeoPackageFeatureAttributeChoiceList, String> defaults = new HashMap<>();


    public static GeoPackageFeatureAttributeDefaults getInstance() {
        if (instance == null) {
            instance = new GeoPackageFeatureAttributeDefaults();
        }
        return instance;
    }

    private GeoPackageFeatureAttributeDefaults() {
        attributeToChoiceList = new HashMap<>();
    }

    /**
     * Equal list keys match in containsKey, so a later attribute on the same list keeps the
     * existing default: add roads.type on list 7, set "paved", add rivers.type on list 7, and both
     * read "paved".
     */
    public void addAttribute(GeoPackage gpkg, String tableName, String attributeName, Integer id){
        GeoPackageFeatureAttribute a = new GeoPackageFeatureAttribute(gpkg, tableName, attributeName);
        GeoPackageFeatureAttributeChoiceList cl = new GeoPackageFeatureAttributeChoiceList(gpkg, id);

        attributeToChoiceList.put(a,cl);
        if (!defaults.containsKey(cl)) {
            defaults.put(cl, null);
        }
    }

    /**
     * Removing the list's entry also drops the default for other attributes still mapped to that
     * list, which then read null.
     */
    public void removeAttribute(GeoPackage gpkg, String tableName, String attributeName){
        GeoPackageFeatureAttribute a = new GeoPackageFeatureAttribute(gpkg, tableName, attributeName);
        GeoPackageFeatureAttributeChoiceList cl = attributeToChoiceList.remove(a);

        if (cl != null)
            defaults.remove(cl);
    }

    /**
     * The value is stored on the shared list key, so every attribute mapped to an equal key
     * returns it.
     */
    public void setAttributeDefault(GeoPackage gpkg, String tableName, String attributeName, String attributeDefault){
        GeoPackageFeatureAttribute a = new GeoPackageFeatureAttribute(gpkg, tableName, attributeName);
        if (attributeToChoiceList.containsKey(a))
            defaults.put(attributeToChoiceList.get(a), attributeDefault);
    }

    /**
     * Stores null rather than removing the entry, so the list stays registered.
     */
    public void removeAttributeDefault(GeoPackage gpkg, String tableName, String attributeName){
        setAttributeDefault(gpkg, tableName, attributeName, null);
    }

    /**
     * An unregistered attribute yields a null list key, and since no null key is ever stored, the
     * result is null.
     */
    public String getAttributeDefault(GeoPackage gpkg, String tableName, String attributeName){
        GeoPackageFeatureAttribute a = new GeoPackageFeatureAttribute(gpkg, tableName, attributeName);
        GeoPackageFeatureAttributeChoiceList cl = attributeToChoiceList.get(a);
        return defaults.get(cl);
    }

    /**
     * Table and attribute names are lowercased on construction so lookups ignore case; null names
     * would throw NullPointerException there.
     */
    private class GeoPackageFeatureAttribute {
        private GeoPackage gpkg;
        private String tableName;
        private String attributeName;


        public GeoPackageFeatureAttribute(GeoPackage gpkg, String tableName, String attributeName) {
            this.gpkg = gpkg;
            this.tableName = tableName.toLowerCase();
            this.attributeName = attributeName.toLowerCase();
        }

        public boolean equals(Object o) {
            // Objects of other types fall back to Object identity equality.
            if (!(o instanceof GeoPackageFeatureAttribute)) return super.equals(o);
            GeoPackageFeatureAttribute g = (GeoPackageFeatureAttribute) o;
            if (this.gpkg != null) {
                if (!(this.gpkg.equals(g.gpkg))) return false;
            }
            else if (g.gpkg != null) return false;
            if (this.tableName != null) {
                if (!(this.tableName.equals(g.tableName))) return false;
            }
            else if (g.tableName != null) return false;
            if (this.attributeName != null) {
                if (!(this.attributeName.equals(g.attributeName))) return false;
            }
            else if (g.attributeName != null) return false;
            return true;
        }

        /**
         * Sum of the parts' hashes, so equal keys always hash alike.
         */
        public int hashCode() {
            int i = 0;
            i += (this.gpkg != null) ? this.gpkg.hashCode() : 0;
            i += (this.tableName != null) ? this.tableName.hashCode() : 0;
            i += (this.attributeName != null) ? this.attributeName.hashCode() : 0;
            return i;
        }

        public String toString() {
            return this.gpkg.toString() + " " + this.tableName + " " + this.attributeName;
        }

    }

    /**
     * Identified by GeoPackage and list id, so the same id in two packages stays separate.
     */
    private class GeoPackageFeatureAttributeChoiceList {
        private GeoPackage gpkg;
        private Integer id;

        public GeoPackageFeatureAttributeChoiceList(GeoPackage gpkg, Integer id) {
            this.gpkg = gpkg;
            this.id = id;
        }

        public boolean equals(Object o) {
            if (!(o instanceof GeoPackageFeatureAttributeChoiceList)) return super.equals(o);
            GeoPackageFeatureAttributeChoiceList g = (GeoPackageFeatureAttributeChoiceList) o;
            if (this.gpkg != null) {
                if (!(this.gpkg.equals(g.gpkg))) return false;
            }
            else if (g.gpkg != null) return false;
            if (this.id != null) {
                if (!(this.id.equals(g.id))) return false;

            }
            else if (g.id != null) return false;
            return true;
        }

        public int hashCode() {
            int i = 0;
            i += (this.gpkg != null) ? this.gpkg.hashCode() : 0;
            i += (this.id != null) ? this.id.hashCode() : 0;
            return i;
        }

        public String toString() {
            return this.gpkg.toString() + " - ID:" + this.id;
        }
    }
}
