/*
 * Looks up user groups by name within a supplied list.
 */
package net.dorroria.ccps.script;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class GroupUtils implements CCPSLoadable {

	@ScriptCallable
	public static List<UserGroup> groupsWithNames(
			List<UserGroup> allGroups, List<String> groupList) {
		// Keeps the order of allGroups and returns an empty list when nothing matches.
		List<UserGroup> groupsWithNames = new ArrayList<>();
		for (UserGroup userGroup : allGroups) {
			if(groupList.contains(userGroup.getName())){
				groupsWithNames.add(userGroup);
			}
		}
		return groupsWithNames;
	}
	
	@ScriptCallable
	public static UserGroup groupWithName(
			List<UserGroup> allGroups, String groupList) {
		// Returns the first group whose name equals the given string, or null if none does.
		for (UserGroup userGroup : allGroups) {
			if(groupList.equals(userGroup.getName())){
				return userGroup;
			}
		}
		return null;
	}

}
