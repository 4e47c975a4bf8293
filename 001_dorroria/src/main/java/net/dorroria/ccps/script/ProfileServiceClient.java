/*
 * Keeps two static caches, user groups and user profiles, filled from JSON arrays fetched from a
 * fixed host, and sends group create, update, delete, membership and join/leave requests back to
 * that host. The group readers load the group cache on first use when it is null. After that they
 * only filter the cached list and do not contact the server again. The user cache is filled only
 * by loadUsersFromServer, so getUsers returns null until that method or fetchUsersFromServer has
 * run. Each reload builds a new list and swaps it in with one assignment. The write methods other
 * than deleteGroup catch JSONException and report it through the alerting logger instead of
 * throwing.
 */
package net.dorroria.ccps.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.json.SendResponse;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.productx.observations.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileServiceClient implements CCPSLoadable {
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Null means the groups have not been loaded yet, which triggers a blocking load in
     * fetchGroups, fetchMyCreatedGroups and createGroup. After a failed load this holds whatever
     * was parsed before the failure, possibly an empty list, so no further load is started
     * automatically.
     */
    private static List<UserGroup> userGroups;
    /**
     * Filled only by loadUsersFromServer and null before its first run.
     */
    private static List<UserProfile> users;

    @ScriptCallable
    public static List<UserGroup> fetchAssignableGroups() {
        return fetchGroups(true);
    }

    @ScriptCallable
    public static List<UserGroup> fetchAllGroups() {
        return fetchGroups(false);
    }

    /**
     * With assignableOnly, the result is a new list of groups that can be joined or left, where
     * either flag is enough. Otherwise the cached list itself is returned, so a caller that
     * changes the returned list changes the cache.
     */
    private static List<UserGroup> fetchGroups(boolean assignableOnly) {
        if (userGroups == null) {
            loadGroupsFromServer();
        }
        if (assignableOnly) {
            List<UserGroup> assignableGroups = new ArrayList<>();
            for (UserGroup userGroup : userGroups) {
                if (userGroup.canJoin() || userGroup.canLeave()) {
                    assignableGroups.add(userGroup);
                }
            }
            return assignableGroups;
        } else {
            return userGroups;
        }
    }

    @ScriptCallable
    public static void loadGroupsFromServer() {
        loadGroupsFromServer(false);
    }

    /**
     * With async true, the load runs on a new named thread and this method returns at once, so
     * code that reads userGroups right afterwards may still see the old list or null.
     */
    public static void loadGroupsFromServer(boolean async) {
        if (async) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadGroupsFromServer(false);
                }
            }, "ProfileServiceClient-LoadGroups").start();
        } else {
            List<UserGroup> userGroups = new ArrayList<>();
            try {
                JSONArray jsonArray = JsonHelper.getJsonArray(BasicCredentials.HARDCODED_HOST, "/wes/px/grps");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        UserGroup userGroup = new UserGroup();
                        userGroup.populateFromJSON(jsonObject);
                        // The "All Users" group is dropped here, so it never appears at the top
                        // level of the cache.
                        if (!userGroup.getName().equals("All Users")) {
                            userGroups.add(userGroup);
                        }
                    }
                }
            } catch (Exception e) {
                // Network and parse errors are caught here, so the assignment below still runs,
                // using whatever groups were parsed before the error.
                LOG.errorShowAlert(PXServerCommunication.class, "Failed to run fetchAssignableGroups.", e);
            }
            // The list is published only after it is fully built, so readers never see a
            // half-filled list through this field.
            ProfileServiceClient.userGroups = userGroups;
        }
    }

    @ScriptCallable
    public static List<UserGroup> fetchGroupsForSharing() {
        // Flattening keeps only leaf groups, so a parent group is never offered for sharing
        // itself, only its descendants.
        List<UserGroup> groups = flattenGroups(fetchAllGroups());
        List<UserGroup> groupsToReturn = new ArrayList<UserGroup>();
        // When no "LoggedInDevice" is set in Global, device stays null and the method returns an
        // empty list.
        Device device = (Global.get(("LoggedInDevice")) == null ? null : (Device) Global.get("LoggedInDevice"));
        if (device != null) {
            List<String> deviceGroups = device.getGroups();
            for (UserGroup group : groups) {
                if (!(group.getName().equals("All Users")) && deviceGroups.contains(group.getName())) {
                    groupsToReturn.add(group);
                }
            }
        }
        Collections.sort(groupsToReturn);
        return groupsToReturn;
    }

    /**
     * Depth-first and order-preserving: top-level groups A (children B and C, where C has child D)
     * and E give [B, D, E].
     */
    private static List<UserGroup> flattenGroups(List<UserGroup> allGroups) {
        List<UserGroup> flattened = new ArrayList<UserGroup>();
        for (UserGroup group : allGroups) {
            if (group.hasChildren()) {
                flattened.addAll(flattenGroups(group.getChildren()));
            } else {
                flattened.add(group);
            }
        }

        return flattened;
    }

    @ScriptCallable
    public static List<UserGroup> fetchMyCreatedGroups() {
        if (userGroups == null) {
            loadGroupsFromServer();
        }
        List<UserGroup> myGroups = new ArrayList<UserGroup>();
        Object loggedInUser = Global.get("LoggedInUsername");
        String loggedInUsername = loggedInUser == null ? null : loggedInUser.toString();
        for (UserGroup userGroup : userGroups) {
            // A group counts as created by the user when its name starts with the credential
            // username or the logged-in username followed by "|", so for the user "user1" the
            // group "user1|Team" matches and "user1Team" does not.
            if ((userGroup.getName().startsWith(BasicCredentials.USERNAME + "|") || (loggedInUsername != null && userGroup.getName().startsWith(loggedInUsername + "|")))) {
                myGroups.add(userGroup);
            }
        }

        return myGroups;
    }

    @ScriptCallable
    public static UserGroup createGroup(String title, String description, String type) {
        try {
            SendResponse response;
            JSONObject object = new JSONObject();
            object.put("name", title);
            if (description != null && !description.trim().equals("")) {
                object.put("desc", description);
            }
            object.put("open", UserGroup.UserGroupType.valueOf(type) == UserGroup.UserGroupType.OPEN);
            response = JsonHelper.postJsonStringForResponse(object.toString(), BasicCredentials.HARDCODED_HOST, "/wes/px/grps", null);

            JSONObject jsonResponse = new JSONObject(response.getResponse());
            UserGroup userGroup = new UserGroup();
            userGroup.populateFromJSON(jsonResponse);
            if (userGroup == null) {
                return null;
            }
            // Loading the cache first keeps it from ending up holding only the new group.
            if (userGroups == null) {
                loadGroupsFromServer();
            }
            userGroups.add(userGroup);
            return userGroup;
        } catch (JSONException e) {
            LOG.errorShowAlert(PXServerCommunication.class, "Failed to Create Group", e);
        }
        return null;
    }

    @ScriptCallable
    public void updateGroup(UserGroup group) {
        try {
            String desc = group.getDescription();
            desc = desc == null ? "" : desc;
            JSONObject groupObject = new JSONObject();
            groupObject.put("name", group.getTitle());
            groupObject.put("desc", desc);
            groupObject.put("open", group.getType() == UserGroup.UserGroupType.OPEN);
            JsonHelper.putJsonString(groupObject.toString(), BasicCredentials.HARDCODED_HOST, "/wes/px/grps/" + HTTPRequestHelper.urlEncode(group.getName()), null);
            loadGroupsFromServer();
        } catch (JSONException e) {
            LOG.errorShowAlert(PXServerCommunication.class, "Failed to Update Group", e);
        }
    }

    @ScriptCallable
    public void deleteGroup(UserGroup group) {
        SendResponse response = JsonHelper.deleteJsonForResponse(BasicCredentials.HARDCODED_HOST, "/wes/px/grps/" + HTTPRequestHelper.urlEncode(group.getName()));
        // The group leaves the cache only when the server reports success. The removal uses
        // List.remove, which relies on UserGroup equality.
        if (response.isSuccess()) {
            if (userGroups != null) {
                userGroups.remove(group);
            }
        }
    }

    @ScriptCallable
    public void joinGroups(List<String> groups) {
        // A null userName leaves the "userName" field out of the request. The overloads that take
        // a UserProfile send its email address in that field instead.
        leaveOrJoinGroups(groups, true, null);
    }

    @ScriptCallable
    public void joinGroups(List<String> groups, UserProfile user) {
        String userName = user.getEmailAddress();
        leaveOrJoinGroups(groups, true, userName);
    }

    @ScriptCallable
    public void leaveGroups(List<String> groups, UserProfile user) {
        String userName = user.getEmailAddress();
        leaveOrJoinGroups(groups, false, userName);
    }

    @ScriptCallable
    public void leaveGroups(List<String> groups) {
        leaveOrJoinGroups(groups, false, null);
    }

    /**
     * A null or empty list sends nothing. Each name becomes a UserGroup with only its name set,
     * serialized by asJSON, and the body is {"join": [...]} or {"leave": [...]} plus the optional
     * userName.
     */
    private void leaveOrJoinGroups(List<String> groups, boolean join, String userName) {
        if (groups != null && groups.size() > 0) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (String userGroupStr : groups) {
                    UserGroup userGroup = new UserGroup();
                    userGroup.setName(userGroupStr);
                    jsonArray.put(userGroup.asJSON());
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put((join ? "join" : "leave"), jsonArray);
                if (userName != null) {
                    jsonObject.put("userName", userName);
                }
                JsonHelper.postJsonString(jsonObject.toString(), BasicCredentials.HARDCODED_HOST, "/wes/px/groups", null);
            } catch (JSONException e) {
                LOG.errorShowAlert(PXServerCommunication.class, "Failed to saveUserProfile:", e);
            }
        }
    }

    public void addUsersToGroup(UserGroup group, List<UserProfile> users) {
        addOrRemoveUsersFromGroup(group, users, "add");
    }

    public void removeUsersFromGroup(UserGroup group, List<UserProfile> users) {
        addOrRemoveUsersFromGroup(group, users, "remove");
    }

    /**
     * key is "add" or "remove". The users go through JSONArray's collection constructor, so each
     * UserProfile is serialized by org.json's own object wrapping rather than by a UserProfile
     * method.
     */
    private void addOrRemoveUsersFromGroup(UserGroup group, List<UserProfile> users, String key) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(key, new JSONArray(users));
            JsonHelper.putJsonString(jsonObject.toString(), BasicCredentials.HARDCODED_HOST, "/wes/px/grps/" + HTTPRequestHelper.urlEncode(group.getName()) + "/members", null);
        } catch (JSONException e) {
            LOG.errorShowAlert(PXServerCommunication.class, "Failed to " + key + " users", e);
        }
    }

    @ScriptCallable
    public List<UserProfile> getUsers() {
        return users;
    }

    @ScriptCallable
    public List<UserProfile> getFilteredUsers(String filter) {
        List<UserProfile> filteredUsers = new ArrayList<UserProfile>();
        for (UserProfile user : getUsers()) {
            // The match is a case-sensitive substring test on the username or the display name. An
            // empty filter matches every user that has either field non-null.
            if (user != null && ((user.getUsername() != null && user.getUsername().contains(filter)) || (user.getDisplayName() != null && user.getDisplayName().contains(filter)))) {
                filteredUsers.add(user);
            }
        }
        return filteredUsers;
    }

    @ScriptCallable
    public static List<UserProfile> fetchUsersFromServer() {
        loadUsersFromServer();
        return users;
    }

    public static void loadUsersFromServer() {
        List<UserProfile> users = new ArrayList<>();
        try {
            JSONArray jsonArray = JsonHelper.getJsonArray(BasicCredentials.HARDCODED_HOST, "/wes/px/users");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    UserProfile userProfile = new UserProfile();
                    userProfile.populateFromJSON(jsonObject);
                    users.add(userProfile);
                }
            }
        } catch (Exception e) {
            LOG.errorShowAlert(PXServerCommunication.class, "Failed to run fetchAssignableGroups.", e);
        }

        // Users with non-empty display names come first, ordered ignoring case, then users with
        // empty display names, then users with null display names. For example "bob", "", null,
        // "Alice" sorts to "Alice", "bob", "", null.
        Collections.sort(users, new Comparator<UserProfile>() {
            @Override
            public int compare(UserProfile o1, UserProfile o2) {
                if (o1.getDisplayName() != null && o2.getDisplayName() != null) {
                    if (o1.getDisplayName().isEmpty() && !o2.getDisplayName().isEmpty()) {
                        return 1;
                    } else if (o2.getDisplayName().isEmpty() && !o1.getDisplayName().isEmpty()) {
                        return -1;
                    } else {
                        return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
                    }
                } else {
                    if (o1.getDisplayName() == null && o2.getDisplayName() != null) {
                        return 1;
                    } else if (o2.getDisplayName() == null && o1.getDisplayName() != null) {
                        return -1;
                    }
                }
                return 0;
            }
        });

        // Assigned after sorting, so readers only ever see a sorted list.
        ProfileServiceClient.users = users;
    }
}
