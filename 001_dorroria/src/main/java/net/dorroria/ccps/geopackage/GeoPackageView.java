/*
 * Describes a view node linked to tables through GeoPackageViewRelation entries, built either from
 * stored ids and a name or from a TOCGroup. When a group is set, getRelations derives relations
 * from it on each call and ignores the stored set; without a group, the stored set is returned as
 * is.
 */
package net.dorroria.ccps.geopackage;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.geopackage.toc.GroupDefinition;
import net.dorroria.ccps.geopackage.toc.TOCGroup;

public class GeoPackageView {
    private long id;
    private long viewId;
    private String name;
    private String column;
    private Long parentId;
    /**
     * A LinkedHashSet keeps the stored relations in insertion order.
     */
    private Set<GeoPackageViewRelation> relations = new LinkedHashSet<GeoPackageViewRelation>();

    private TOCGroup group;

    public GeoPackageView(long id, long viewId, String name, Long parentId) {
        this.id = id;
        this.viewId = viewId;
        this.name = name;
        this.parentId = parentId;
    }

    /**
     * Leaves id and viewId at 0 and name and parentId null, so the group alone supplies relations.
     */
    public GeoPackageView(TOCGroup group) {
        this.group = group;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void addRelation(GeoPackageViewRelation relation) {
        this.relations.add(relation);
    }

    public Set<GeoPackageViewRelation> getRelations() {
        if (group == null) {
            // Returns the live set, so changes made by callers reach this view.
            return relations;
        } else {
            return getGroupRelations();
        }
    }

    /**
     * Builds a fresh set on each call. With no explicit definitions, it makes one relation for
     * each distinct table across all definitions, with an empty definition, and the table order
     * follows HashSet iteration rather than definition order. Otherwise each definition maps to
     * one relation, in list order.
     */
    private Set<GeoPackageViewRelation> getGroupRelations() {
        final Set<GeoPackageViewRelation> relations = new LinkedHashSet<GeoPackageViewRelation>();

        if (group.getDefinitions() == null) {
            List<GroupDefinition> allDefinitions = group.getAllDefinitions();

            Set<String> tables = new HashSet<String>();

            for (GroupDefinition definition : allDefinitions) {
                tables.add(definition.getTableName());
            }

            for (String table : tables) {
                relations.add(new GeoPackageViewRelation(group.getId(), table, ""));
            }
        } else {
            for (GroupDefinition definition : group.getDefinitions()) {
                relations.add(new GeoPackageViewRelation(group.getId(), definition.getTableName(), definition.getDefinition()));
            }
        }
        return relations;
    }

    /**
     * Replaces the reference, so later addRelation calls modify the set passed in.
     */
    public void setRelations(Set<GeoPackageViewRelation> relations) {
        this.relations = relations;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public TOCGroup getGroup() {
        return group;
    }

    public void setGroup(TOCGroup group) {
        this.group = group;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }
}
