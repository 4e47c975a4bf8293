/*
 * Models a node in a tree of table-of-contents groups, each with a title, its own GroupDefinition
 * list and child groups. The parent is known either as an object or only by id, and getParentId
 * prefers the object's id. getAllDefinitions walks the whole subtree to collect definitions.
 */
package net.dorroria.ccps.geopackage.toc;

import java.util.ArrayList;
import java.util.List;

public class TOCGroup {
	private int id;
	private Integer parentId;
	private TOCGroup parentGroup;
	private List<TOCGroup> childrenGroups = new ArrayList<TOCGroup>();
	private String title;
	private List<GroupDefinition> definitions = new ArrayList<GroupDefinition>();

	/**
	 * The lists are stored as given, not copied, so addChild and addDefinition change the caller's
	 * lists; id stays 0 and parentId stays null.
	 */
	public TOCGroup(String title, TOCGroup parentGroup, List<TOCGroup> childrenGroups,
			List<GroupDefinition> definitions) {
		this.title = title;
		this.parentGroup = parentGroup;
		this.childrenGroups = childrenGroups;
		this.definitions = definitions;
	}
	
	/**
	 * Leaves parentGroup null and both lists empty, so getParentId returns this id until a parent
	 * group is set.
	 */
	public TOCGroup(int id, int parentId, String title) {
		this.title = title;
		this.id = id;
		this.setParentId(parentId);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<GroupDefinition> getDefinitions() {
		return definitions;
	}

	public void setDefinitions(List<GroupDefinition> definitions) {
		this.definitions = definitions;
	}

	public TOCGroup getParentGroup() {
		return parentGroup;
	}

	public void setParentGroup(TOCGroup parentGroup) {
		this.parentGroup = parentGroup;
	}

	public List<TOCGroup> getChildrenGroups() {
		return childrenGroups;
	}

	public void setChildrenGroups(List<TOCGroup> childrenGroups) {
		this.childrenGroups = childrenGroups;
	}

	/**
	 * Only appends; the child's own parent link is not set here.
	 */
	public void addChild(TOCGroup child) {
		childrenGroups.add(child);
	}

	public void addDefinition(GroupDefinition definition) {
		definitions.add(definition);		
	}

	public Integer getParentId() {
		if(parentGroup != null)
		{
			return parentGroup.getId();
		}
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}
	
	/**
	 * Pre-order walk: own definitions first, then each child's subtree in order. For A [a1] with
	 * children B [b1] (child C [c1]) and D [d1], the result is a1, b1, c1, d1.
	 */
	public List<GroupDefinition> getAllDefinitions() {
		List<GroupDefinition> definitions = new ArrayList<GroupDefinition>();
		definitions.addAll(getDefinitions());
		for (TOCGroup children : childrenGroups) {
			definitions.addAll(children.getAllDefinitions());
		}
		return definitions;
	}
}
