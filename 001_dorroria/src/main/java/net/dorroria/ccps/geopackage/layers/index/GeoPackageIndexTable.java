/*
 * Describes an external spatial index file of a feature table together with the envelope it
 * covers. Equality and hash use only the table name and file, so two instances with different
 * bounds count as the same entry in hash-based collections.
 */
package net.dorroria.ccps.geopackage.layers.index;

import java.util.Objects;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;

/**
 * An external spatial index file of a feature table (gpkgext_index), with the extent it covers.
 */
public class GeoPackageIndexTable {

    private String tableName;
    private String file;
    private Envelope bounds;

    public GeoPackageIndexTable(String tableName, String file, Envelope bounds) {
        this.tableName = tableName;
        this.file = file;
        this.bounds = bounds;
    }

    public String getTableName() {
        return tableName;
    }

    public String getFile() {
        return file;
    }

    /**
     * The file is part of equals and hashCode, so changing it on an instance already held in a
     * hash set or map leaves it stored under its old hash.
     */
    public void setFile(String file) {
        this.file = file;
    }

    public Envelope getBounds() {
        return bounds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GeoPackageIndexTable other = (GeoPackageIndexTable) o;
        return Objects.equals(tableName, other.tableName) && Objects.equals(file, other.file);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, file);
    }
}
