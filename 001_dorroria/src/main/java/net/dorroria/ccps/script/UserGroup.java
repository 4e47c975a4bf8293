/*
 * Describes a user group, and possibly a tree of its sub-groups, that scripts can read and change.
 * populateFromJSON fills it from a JSON object, building child groups recursively from a children
 * array. asJSON writes the scalar fields at top level and nests the permission flags and group
 * type under a separate permissions object. The same field set is used both ways, except children,
 * which are read but not written. compareTo orders groups by title, and matchesSearch filters them
 * by title.
 */
package net.dorroria.ccps.script;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.ConvertibleToJSON;
import net.dorroria.ccps.json.PopulatableFromJSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGroup implements PopulatableFromJSON, ConvertibleToJSON, Comparable<UserGroup>{
	private String description;
	private String name;
	private String parent;
	private String title;
	/**
	 * Stays null until populateFromJSON meets a children key; hasChildren treats null and an empty
	 * list alike.
	 */
	private List<UserGroup> children;
	
	private UserGroupType type;
	/**
	 * Boxed Booleans so that null means "not given": populateFromJSON leaves a flag null when its
	 * key is absent, and asJSON omits null flags.
	 */
	private Boolean canRemoveUsers, canAddUsers, canLeave, canEdit, canDelete, canJoin, canViewUsers;
	
	private static final String DESCRIPTION_KEY = "description";
	private static final String NAME_KEY = "name";
	private static final String PARENT_KEY = "parent";
	private static final String TITLE_KEY = "title";
	private static final String CHLIDREN_KEY = "children";
	
	/**
	 * The permission flags and the group type live in a nested object under this key, not at the
	 * top level of the group's JSON.
	 */
	private static final String PERMISSIONS_KEY = "perms";
	private static final String PERM_REMOVE_USERS = "removeUsers";
	private static final String PERM_ADD_USERS = "addUsers";
	private static final String PERM_LEAVE = "leave";
	private static final String PERM_EDIT = "edit";
	private static final String PERM_DELETE = "delete";
	private static final String PERM_JOIN = "join";
    private static final String PERM_TYPE = "type";
    private static final String PERM_VIEW_USERS = "viewUsers";
	
	
	/**
	 * These constant names are the exact strings that setGroupType and the JSON type entry accept,
	 * because valueOf matches case-sensitively.
	 */
	enum UserGroupType {OPEN, CLOSED, PRIVATE}
	
	@ScriptCallable
	public void setDescription(String description) { this.description = description; }
	
	@ScriptCallable
	public String getDescription() { return description;}
	
	@ScriptCallable
	public void setName(String name) { this.name = name; }
	
	@ScriptCallable
	public String getName() { return name; }
	
	@ScriptCallable
	public String getParent() { return parent; }
	
	@ScriptCallable
	public void setTitle(String title) { this.title = title; }
	
	@ScriptCallable
	public String getTitle() { return title; }
	
	@ScriptCallable
	public UserGroupType getType() { return type; }
	
	@ScriptCallable
	public String getGroupType() { return type.toString(); }
	
	/**
	 * The text must equal a constant name exactly: "CLOSED" works, while "closed" throws
	 * IllegalArgumentException.
	 */
	@ScriptCallable
	public void setGroupType(String type) { setType(UserGroupType.valueOf(type)); }
	
	@ScriptCallable
	public void setType(UserGroupType type) { this.type = type; }
	
	@ScriptCallable
	public Boolean canRemoveUsers() { return canRemoveUsers; }
	
	@ScriptCallable
	public void setCanRemoveUsers(Boolean canRemoveUsers) { this.canRemoveUsers = canRemoveUsers; }
	
	@ScriptCallable
	public Boolean canAddUsers() { return canAddUsers; }
	
	@ScriptCallable
	public void setCanAddUsers(Boolean canAddUsers) { this.canAddUsers = canAddUsers; }
	
	@ScriptCallable
	public Boolean canLeave() { return canLeave; }
	
	@ScriptCallable
	public void setCanLeave(Boolean canLeave) { this.canLeave = canLeave; }
	
	@ScriptCallable
	public Boolean canEdit() { return canEdit; }
	
	@ScriptCallable
	public void setCanEdit(Boolean canEdit) { this.canEdit = canEdit; }
	
	@ScriptCallable
	public Boolean canDelete() { return canDelete; }
	
	@ScriptCallable
	public void setCanDelete(Boolean canDelete) { this.canDelete = canDelete; }
	
	@ScriptCallable
	public Boolean canJoin() { return canJoin; }
	
	@ScriptCallable
	public void setCanJoin(Boolean canJoin) { this.canJoin = canJoin; }

	@ScriptCallable
    public Boolean canViewUsers() { return canViewUsers; }
    
    @ScriptCallable
    public void setCanViewUsers(Boolean canViewUsers) { this.canViewUsers = canViewUsers; }
	
	@ScriptCallable
	public Boolean hasChildren() { return (children != null) && (children.size() > 0) ; }
	
	@ScriptCallable
	public List<UserGroup> getChildren() { return children; }
	
	/**
	 * A null object changes nothing. Each key that is present overwrites its field, and each
	 * absent key leaves the current value in place, so repeated calls merge.
	 */
	public void populateFromJSON(JSONObject obj) throws JSONException {
		if(obj != null){
			if(obj.has(DESCRIPTION_KEY))
				description = obj.getString(DESCRIPTION_KEY);
			
			if(obj.has(NAME_KEY))
				name = obj.getString(NAME_KEY);
			
			if(obj.has(PARENT_KEY))
				parent = obj.getString(PARENT_KEY);
			
			if(obj.has(TITLE_KEY))
				title = obj.getString(TITLE_KEY);
			
			// Replaces any earlier list with a fresh one. Each element is parsed by a recursive
			// call on a new group, so nested groups of any depth are rebuilt.
			if(obj.has(CHLIDREN_KEY)){
				JSONArray jsonArray = obj.getJSONArray(CHLIDREN_KEY);
				if(jsonArray != null){
					children = new ArrayList<UserGroup>();
					
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						UserGroup childGroup = new UserGroup();
						childGroup.populateFromJSON(jsonObject);
						children.add(childGroup);
					}
				}
			}
			
			if(obj.has(PERMISSIONS_KEY)){
				JSONObject permObj = obj.getJSONObject(PERMISSIONS_KEY);
				
				if(permObj.has(PERM_REMOVE_USERS))
					canRemoveUsers = permObj.getBoolean(PERM_REMOVE_USERS);
				
				if(permObj.has(PERM_ADD_USERS))
					canAddUsers = permObj.getBoolean(PERM_ADD_USERS);
				
				if(permObj.has(PERM_LEAVE))
					canLeave = permObj.getBoolean(PERM_LEAVE);
				
				if(permObj.has(PERM_EDIT))
					canEdit = permObj.getBoolean(PERM_EDIT);
				
				if(permObj.has(PERM_DELETE))
					canDelete = permObj.getBoolean(PERM_DELETE);
				
				if(permObj.has(PERM_JOIN))
					canJoin = permObj.getBoolean(PERM_JOIN);
                
				if(permObj.has(PERM_VIEW_USERS))
                    canViewUsers = permObj.getBoolean(PERM_VIEW_USERS);
				// An unknown or lower-case type name throws IllegalArgumentException out of this
				// method, after the earlier fields have already been set.
				if(permObj.has(PERM_TYPE))
					type = UserGroupType.valueOf( permObj.getString( PERM_TYPE ) );
			}
		}
	}
	
	/**
	 * Writes only non-null fields; children are not included, so a group rebuilt from this output
	 * has none.
	 */
	public JSONObject asJSON() throws JSONException{
		JSONObject jsonObject = new JSONObject();
		
		if(description != null)
			jsonObject.put(DESCRIPTION_KEY, description);
		if(name != null)
			jsonObject.put(NAME_KEY, name);
		if(parent != null)
			jsonObject.put(PARENT_KEY, parent);
		if(title != null)
			jsonObject.put(TITLE_KEY, title);
		
		// The permissions object is always attached, even when every flag and the type are null,
		// giving an empty nested object.
		JSONObject permObject = new JSONObject();
		
		if(canRemoveUsers != null)
			permObject.put(PERM_REMOVE_USERS, canRemoveUsers);
		if(canAddUsers != null)
			permObject.put(PERM_ADD_USERS, canAddUsers);
		if(canLeave != null)
			permObject.put(PERM_LEAVE, canLeave);
		if(canEdit != null)
			permObject.put(PERM_EDIT, canEdit);
		if(canDelete != null)
			permObject.put(PERM_DELETE, canDelete);
		if(canJoin != null)
			permObject.put(PERM_JOIN, canJoin);
        if(canViewUsers != null)
            permObject.put(PERM_VIEW_USERS, canViewUsers);
        if( type != null)
        	permObject.put( PERM_TYPE, type.toString() );
		
		jsonObject.put(PERMISSIONS_KEY, permObject);
		
		return jsonObject;
	}
	
	/**
	 * Orders by title using String natural ordering, which is case-sensitive ("Zeta" sorts before
	 * "alpha"); this group's title must be set.
	 */
	public int compareTo(UserGroup another){
		return this.title.compareTo(another.getTitle());
	}
	
	/**
	 * A null or empty search matches every group; otherwise the match is a case-insensitive
	 * substring test on the title, so "adm" matches "Admins".
	 */
	@ScriptCallable
	public boolean matchesSearch(String search){
		if(search != null && search.length() > 0){
			String s = search.toLowerCase();
			return title.toLowerCase().contains(s);
		}
		
		return true;
	}
}
