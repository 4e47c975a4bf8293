/*
 * Holds a folder node in the portfolio tree: its id, text, parent id and image URLs, plus child
 * portfolios and child groups. Fields come from server JSON through populateFromJSON and go back
 * out through asJSON. The child lists are filled separately through the add and set methods, since
 * neither JSON method touches them. Script code reads the node through the PortfolioEntity getters
 * and the group-only ones.
 */
package net.dorroria.productx.portfolios;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.ConvertibleToJSON;
import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONException;
import org.json.JSONObject;

public class PortfolioGroup implements ConvertibleToJSON, PopulatableFromJSON, PortfolioEntity, CCPSLoadable {

    private Integer id;
    private String title;
    private String description;
    /**
     * Stays null when the JSON has no parentId.
     */
    private Integer parentId;

    private String iconUrl;
    private String thumbnailUrl;

    /**
     * These lists start empty rather than null; hasInnerPortfolios, hasInnerGroups and the add
     * methods call into them, so setting either list to null makes those calls throw.
     */
    private List<Portfolio> innerPortfolios = new LinkedList<Portfolio>();
    private List<PortfolioGroup> innerGroups = new LinkedList<PortfolioGroup>();


    @Override
    public void populateFromJSON(JSONObject obj) throws JSONException {
        if (obj != null) {
            id = obj.getInt("id");
            if (obj.has("title")) {
                title = obj.getString("title");
            }
            if (obj.has("description")) {
                description = obj.getString("description");
            }
            if (obj.has("parentId")) {
                parentId = obj.getInt("parentId");
            }
            if (obj.has("iconUrl")) {
                iconUrl = obj.getString("iconUrl");
            }
            if (obj.has("thumbnailUrl")) {
                thumbnailUrl = obj.getString("thumbnailUrl");
            }
        }
    }

    @Override
    public JSONObject asJSON() throws JSONException {
        // Writes only id, title, description and parentId, leaving out the URLs and both child
        // lists; org.json drops any key whose value is null.
        return new JSONObject().put("id", getId())
                .put("title", getTitle())
                .put("description", getDescription())
                .put("parentId", getParentId());
    }

    @Override
    @ScriptCallable
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    @ScriptCallable
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    @ScriptCallable
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    @ScriptCallable
    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    @Override
    @ScriptCallable
    public List<Portfolio> getInnerPortfolios() {
        // Returns the list itself, so changes made by callers change this group.
        return innerPortfolios;
    }

    public void setInnerPortfolios(List<Portfolio> innerPortfolios) {
        this.innerPortfolios = innerPortfolios;
    }

    @ScriptCallable
    public List<PortfolioGroup> getInnerGroups() {
        return innerGroups;
    }

    public void setInnerGroups(List<PortfolioGroup> innerGroups) {
        this.innerGroups = innerGroups;
    }

    public void addInnerPortfolio(Portfolio portfolio) {
        this.innerPortfolios.add(portfolio);
    }

    public void addInnerGroup(PortfolioGroup group) {
        this.innerGroups.add(group);
    }

    @ScriptCallable
    public boolean hasInnerGroups() {
        return !(this.innerGroups.isEmpty());
    }

    @Override
    @ScriptCallable
    public boolean hasInnerPortfolios() {
        return !(this.innerPortfolios.isEmpty());
    }

    @Override
    @ScriptCallable
    public String getPortfolioType() {
        // Every group reports the same type name, whatever its content.
        return "Folders";
    }

    @Override
    @ScriptCallable
    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    @ScriptCallable
    public String getThumbUrl() {
        // Backed by thumbnailUrl, the field filled from the JSON key of that name.
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
