/*
 * Describes a changeset made of one or more server staged changes, built either from a single
 * change or from the JSON stored in a staging directory. The title and user string come from the
 * first change in the list, and the date is the latest among all changes. Reading the JSON sorts
 * changes by apply order, and asJSON renumbers them 0 to n-1 by list position, so changes appended
 * with addStagedChange are stored after the existing ones. The size is either measured from the
 * staging directory on disk or summed from the changes.
 */
package net.dorroria.productx.portfolios.staging;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.productx.portfolios.Portfolio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerStagedChangeDescriptor implements StagedChangeDescriptor {
    /**
     * List position is the apply order that asJSON writes out.
     */
    private List<StagedChange> stagedChanges = new LinkedList<StagedChange>();
    /**
     * -1 means not measured; getSize then sums the sizes the changes report.
     */
    private long size = -1;
    /**
     * Never read from JSON here; only setIdentifier assigns it.
     */
    private String identifier;
    private boolean groomed = false;

    ServerStagedChangeDescriptor(StagedChange stagedChange) {
        addStagedChange(stagedChange);
    }

    ServerStagedChangeDescriptor(JSONObject jsonObject) {
        this(jsonObject, null);
    }

    /**
     * When a staging directory is given, its size on disk replaces the summed change sizes.
     */
    ServerStagedChangeDescriptor(JSONObject jsonObject, File stageDir) {
        populateWithJson(jsonObject);
        if(stageDir != null) {
            size = calculateSize(stageDir);
        }
    }

    /**
     * Recursive total of file lengths; a path that is neither a file nor a directory counts as 0.
     */
    private long calculateSize(File f) {
        long size = 0;
        if(f.isFile()) {
            size += f.length();
        }
        else if(f.isDirectory()) {
            for(File _f :f.listFiles()) {
                size += calculateSize(_f);
            }
        }

        return size;
    }

    void addStagedChange(StagedChange stagedChange) {
        stagedChanges.add(stagedChange);
    }

    /**
     * Returns true at the first revision of any change that appears in the given set.
     */
    boolean intersectsWithRevisions(Set<String> revisions) {
        for(StagedChange stagedChange : stagedChanges) {
            for(String rev : stagedChange.getRevisions()) {
                if(revisions.contains(rev)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Set<String> getRevisions() {
        Set<String> revisions = new HashSet<String>();
        for(StagedChange stagedChange : stagedChanges) {
            revisions.addAll(stagedChange.getRevisions());
        }
        return revisions;
    }

    @Override
    @ScriptCallable
    public String getTitle() {
        StagedChange change = stagedChanges.get(0);
        // Uses the first change's display name when it is non-null, otherwise its username.
        return change.getDisplayName() != null ? change.getDisplayName() : change.getUsername();
    }

    @Override
    @ScriptCallable
    public Date getDate() {
        // Keeps the latest date: a change replaces the current date only if it is strictly after
        // it; for example, day 1, day 5, day 3 gives day 5.
        Date date = null;
        for(StagedChange change : stagedChanges) {
            if(date != null && !change.getDate().after(date)) {
                continue;
            }

            date = change.getDate();
        }
        return date;
    }

    @Override
    @ScriptCallable
    public long getSize() {
        // A measured size of 0 counts as unmeasured and falls through to the sum.
        if(this.size > 0) {
            return this.size;
        }
        long size = 0;
        for(StagedChange change : stagedChanges) {
            size += change.getSize();
        }
        return size;
    }

    @ScriptCallable
    public String getUserString() {
        StagedChange change = stagedChanges.get(0);
        StringBuilder sb = new StringBuilder();
        if(change.getDisplayName() != null) {
            sb.append(change.getDisplayName());
            sb.append(" (");
            sb.append(change.getUsername());
            sb.append(")");
        }
        else if(change.getUsername() != null) {
            sb.append(change.getUsername());
        }
        else {
            sb.append("Unknown");
        }

        return sb.toString();
    }

    List<Long> getStagedChangeIds() {
        List<Long> idList = new LinkedList<Long>();
        for(StagedChange change : stagedChanges) {
            // Ids follow list order, which is the apply order.
            idList.add(Long.valueOf(change.getId()));
        }
        return idList;
    }

    List<StagedChange> getStagedChanges() {
        return stagedChanges;
    }

    @ScriptCallable
    public StagingSummary generateStagingSummary(Portfolio portfolio) {
        return new StagingSummary(portfolio, stagedChanges);
    }

    String getIdentifier() {
        return identifier;
    }

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public boolean isGroomed() {
        return groomed;
    }

    @Override
    public void setGroomed(boolean groomed) {
        this.groomed = groomed;
    }

    private void populateWithJson(JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.getJSONArray("stagedChanges");
        for(int i = 0; i < jsonArray.length(); i++) {
            stagedChanges.add(new StagedChange(jsonArray.getJSONObject(i)));
        }

        // Sorting by stored order makes list position match apply order; Collections.sort is
        // stable, so changes with equal order, for example all defaulting to 0, keep their JSON
        // position.
        Collections.sort(stagedChanges, new Comparator<StagedChange>() {
            @Override
            public int compare(StagedChange c1, StagedChange c2) {
                return Integer.compare(c1.getApplyOrder(), c2.getApplyOrder());
            }
        });

        // A missing "groomed" key reads as false.
        groomed = jsonObject.optBoolean("groomed", false);
    }

    @Override
    public JSONObject asJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "server");

        if(!stagedChanges.isEmpty()) {
            JSONArray array = new JSONArray();
            int count = 0;
            for(StagedChange change : stagedChanges) {
                // Mutates each change's applyOrder to its list index before serialising it; with
                // no changes, the "stagedChanges" key is left out.
                change.setApplyOrder(count++);
                array.put(change.asJSON());
            }
            jsonObject.put("stagedChanges", array);
        }
        jsonObject.put("groomed", groomed);

        return jsonObject;
    }
}
