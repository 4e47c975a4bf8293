/*
 * Holds naming details for one table's generalized form: the source table name, a distance, the
 * generalized table and its R-tree table names, and a provenance string.
 */
package net.dorroria.ccps.geopackage.views;

public class GeneralizedTable {
    private String table;
    private double distance;
    private String generalizedTable;
    private String generalizedRtreeTable;
    private String provenance;

    /**
     * Only the source table name is set here; the other fields stay null or zero until their
     * setters run.
     */
    public GeneralizedTable(String table) {
        this.table=table;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getGeneralizedTable() {
        return generalizedTable;
    }

    public void setGeneralizedTable(String generalizedTable) {
        this.generalizedTable = generalizedTable;
    }

    public String getGeneralizedRtreeTable() {
        return generalizedRtreeTable;
    }

    public void setGeneralizedRtreeTable(String generalizedRtreeTable) {
        this.generalizedRtreeTable = generalizedRtreeTable;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getProvenance() {
        return provenance;
    }

    public void setProvenance(String provenance) {
        this.provenance = provenance;
    }
}
