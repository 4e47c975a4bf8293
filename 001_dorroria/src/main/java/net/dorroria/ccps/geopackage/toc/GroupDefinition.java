package net.dorroria.ccps.geopackage.toc;

/**
 * A gpkgext_toc_group_definitions row: the filter definition a TOC group applies to one table.
 */
public class GroupDefinition {

    private int groupId;
    private String tableName;
    private String definition;

    public GroupDefinition(int groupId, String tableName, String definition) {
        this.groupId = groupId;
        this.tableName = tableName;
        this.definition = definition;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDefinition() {
        return definition;
    }

}
