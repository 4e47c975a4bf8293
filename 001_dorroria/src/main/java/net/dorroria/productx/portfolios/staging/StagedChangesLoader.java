/*
 * Builds the list of staged change groups a portfolio can pull from the server, and lists the
 * groups already staged on the device. The server's JSON is turned into StagedChange objects, and
 * changes whose revisions are all in the local pf.gpkg_revisions table are dropped. The rest are
 * grouped per username and chained into descriptors, each seeded by a change that touches a local
 * revision. Descriptors are then trimmed against the device's staged changesets, so a leading run
 * that is already staged locally is not offered again. The remaining static methods sort
 * descriptor or changeset lists by title or by date.
 */
package net.dorroria.productx.portfolios.staging;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.SQL;
import net.dorroria.productx.portfolios.Portfolio;

import org.json.JSONArray;
import org.json.JSONObject;

public class StagedChangesLoader {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Returns the descriptors still worth fetching, or null when the request, parsing or pruning
     * throws; the exception is logged. A response without a stagedChanges key also ends in null.
     */
    static List<ServerStagedChangeDescriptor> loadStagedChangesFromServer(Portfolio portfolio) {
        try {
            JSONObject jsonObject = JsonHelper.getJsonObject(BasicCredentials.HARDCODED_HOST, "/wes/OfflinePortfolio/staging?portfolioId=" + portfolio.getId());
            List<ServerStagedChangeDescriptor> descriptors = convertJsonToDescriptors(jsonObject);
            pruneDescriptorsBasedOnLocalData(descriptors, portfolio);
            return descriptors;
        } catch (Exception e) {
            LOG.error(StagedChangesLoader.class, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Parses every entry of stagedChanges into a StagedChange, keeping array order, before pruning
     * and grouping. Returns null if the key is absent.
     */
    private static List<ServerStagedChangeDescriptor> convertJsonToDescriptors(JSONObject jsonObject) {
        if (!jsonObject.has("stagedChanges"))
            return null;

        List<StagedChange> changeList = new LinkedList<StagedChange>();
        JSONArray changes = jsonObject.getJSONArray("stagedChanges");
        for (int i = 0; i < changes.length(); ++i) {
            JSONObject stagedChangeObj = changes.getJSONObject(i);
            changeList.add(new StagedChange(stagedChangeObj));
        }

        pruneStagedChanges(changeList);
        return convertStagedChangesToDescriptors(changeList);
    }

    // Drops staged changes whose revisions are all already present in the local gpkg_revisions table.
    private static void pruneStagedChanges(List<StagedChange> changeList) {
        Iterator<StagedChange> it = changeList.iterator();
        while (it.hasNext()) {
            StagedChange stagedChange = it.next();
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("select count(distinct revision_uuid) ");
            sqlBuilder.append("from pf.gpkg_revisions where revision_uuid in (");
            boolean first = true;
            Set<String> revisions = stagedChange.getRevisions();
            for (String revision : revisions) {
                if (first) {
                    first = false;
                } else {
                    sqlBuilder.append(", ");
                }
                // Single quotes are doubled so each revision stays one SQL string literal inside
                // the IN list.
                sqlBuilder.append("'").append(revision.replace("'", "''")).append("'");
            }
            sqlBuilder.append(")");
            int count = SQL.selectInteger(sqlBuilder.toString());
            // The distinct count makes this an all-present test. For revisions {a, b} with both in
            // the table the count is 2 and the change is dropped; with only a present it is 1 and
            // the change is kept.
            if (count == stagedChange.getRevisions().size()) {
                it.remove();
            }
        }
    }

    private static List<ServerStagedChangeDescriptor> convertStagedChangesToDescriptors(List<StagedChange> stagedChanges) {
        // Split the staged changes by username
        Map<String, List<StagedChange>> userToChangesMap = new HashMap<String, List<StagedChange>>();
        for (StagedChange stagedChange : stagedChanges) {
            // A null username is filed under the empty string, so it shares a group with changes
            // whose username is literally empty.
            String username = stagedChange.getUsername() == null ? "" : stagedChange.getUsername();
            List<StagedChange> changeList = userToChangesMap.get(username);
            if (changeList == null) {
                changeList = new LinkedList<StagedChange>();
                userToChangesMap.put(username, changeList);
            }
            changeList.add(stagedChange);
        }

        List<ServerStagedChangeDescriptor> descriptors = new LinkedList<ServerStagedChangeDescriptor>();
        // HashMap iteration gives the user groups, and so the returned descriptors, no fixed
        // order.
        for (List<StagedChange> changes : userToChangesMap.values()) {
            descriptors.addAll(splitIntoChangeDescriptors(changes));
        }

        return descriptors;
    }

    /**
     * Groups one user's changes into descriptors. The first pass makes each root change the seed
     * of its own descriptor. Every later pass attaches each remaining change to the first
     * descriptor whose intersectsWithRevisions accepts its revisions.
     */
    private static List<ServerStagedChangeDescriptor> splitIntoChangeDescriptors(List<StagedChange> changes) {
        // Works on a copy so the removals below leave the caller's list unchanged.
        changes = new LinkedList<StagedChange>(changes);
        List<ServerStagedChangeDescriptor> descriptors = new LinkedList<ServerStagedChangeDescriptor>();

        boolean firstPass = true;
        int changeCount = changes.size();
        while (!changes.isEmpty()) {

            Iterator<StagedChange> it = changes.iterator();
            while (it.hasNext()) {
                StagedChange stagedChange = it.next();
                if (firstPass) {
                    // Look for entries which are root changes.
                    // i.e. They don't depend on anything else
                    if (isRootChange(stagedChange)) {
                        descriptors.add(new ServerStagedChangeDescriptor(stagedChange));
                        it.remove();
                    }
                } else {
                    Set<String> revisions = stagedChange.getRevisions();
                    for (ServerStagedChangeDescriptor desc : descriptors) {
                        if (desc.intersectsWithRevisions(revisions)) {
                            desc.addStagedChange(stagedChange);
                            it.remove();
                            // Stopping at the first matching descriptor means a change joins at
                            // most one descriptor, and it.remove is called only once for it.
                            break;
                        }
                    }
                }
            }

            firstPass = false;

            int newChangeCount = changes.size();
            // A pass that removes nothing ends the loop, and leftover changes are left out of the
            // result. For example, with 5 changes, pass one seeds 2 (count 3), pass two attaches 1
            // (count 2), and pass three attaches none, so those 2 are dropped. If the first pass
            // finds no root, the result is empty.
            if (newChangeCount == changeCount) {
                LOG.debug(StagedChangesLoader.class, "Breaking out of staged changes infinite loop.");
                break;
            } else {
                changeCount = newChangeCount;
            }
        }

        return descriptors;
    }

    /**
     * Queries pf.gpkg_revisions for any of the change's revisions and returns SQL.selectBoolean's
     * reading of that query. Whether a change counts as root therefore rests on any of its
     * revisions being local, not all of them.
     */
    private static boolean isRootChange(StagedChange stagedChange) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select 1 from pf.gpkg_revisions where revision_uuid in (");
        boolean first = true;
        Set<String> revisions = stagedChange.getRevisions();
        for (String revision : revisions) {
            if (first) {
                first = false;
            } else {
                sqlBuilder.append(", ");
            }
            sqlBuilder.append("'").append(revision.replace("'", "''")).append("'");
        }
        sqlBuilder.append(")");
        return SQL.selectBoolean(sqlBuilder.toString());
    }

    /**
     * Orders by title ascending. Equal titles are ordered newest date first, because d2 is
     * compared to d1.
     */
    static void sortDescriptorsByTitle(List<ServerStagedChangeDescriptor> descriptors) {
        Collections.sort(descriptors, new Comparator<ServerStagedChangeDescriptor>() {
            public int compare(ServerStagedChangeDescriptor d1, ServerStagedChangeDescriptor d2) {
                int c = d1.getTitle().compareTo(d2.getTitle());
                if (c != 0)
                    return c;

                return d2.getDate().compareTo(d1.getDate());
            }
        });
    }

    /**
     * Newest date first, since the operands are reversed.
     */
    static void sortDescriptorsByDate(List<ServerStagedChangeDescriptor> descriptors) {
        Collections.sort(descriptors, new Comparator<ServerStagedChangeDescriptor>() {
            public int compare(ServerStagedChangeDescriptor d1, ServerStagedChangeDescriptor d2) {
                return d2.getDate().compareTo(d1.getDate());
            }
        });
    }

    /**
     * Same ordering as sortDescriptorsByTitle, applied to each changeset's descriptor.
     */
    static void sortChangesetsByTitle(List<LocalStagedChangeset> changesets) {
        Collections.sort(changesets, new Comparator<LocalStagedChangeset>() {
            public int compare(LocalStagedChangeset c1, LocalStagedChangeset c2) {
                int c = c1.getDescriptor().getTitle().compareTo(c2.getDescriptor().getTitle());
                if (c != 0)
                    return c;

                return c2.getDescriptor().getDate().compareTo(c1.getDescriptor().getDate());
            }
        });
    }

    /**
     * Newest descriptor date first.
     */
    static void sortChangesetsByDate(List<LocalStagedChangeset> changesets) {
        Collections.sort(changesets, new Comparator<LocalStagedChangeset>() {
            public int compare(LocalStagedChangeset c1, LocalStagedChangeset c2) {
                return c2.getDescriptor().getDate().compareTo(c1.getDescriptor().getDate());
            }
        });
    }

    /**
     * Each entry of the portfolio's staging root, apart from local, that holds a descriptor.json
     * becomes a LocalStagedChangeset named after the entry. Entries without that file are skipped,
     * and a root that is not a directory gives an empty list.
     */
    static List<LocalStagedChangeset> loadStagedChangesFromDevice(Portfolio portfolio) {
        List<LocalStagedChangeset> changesets = new LinkedList<LocalStagedChangeset>();

        File rootDir = PXStagedDatabaseProvider.getStagingRootDirectory(portfolio);
        if (rootDir.isDirectory()) {
            for (File stageDir : rootDir.listFiles()) {
                String identifier = stageDir.getName();

                if ("local".equals(identifier)) {
                    // The "local" directory is not a staged changeset.
                    continue;
                }

                File descriptorFile = new File(stageDir, "descriptor.json");
                if (descriptorFile.exists()) {
                    StagedChangeDescriptor descriptor = StagedChangeDescriptor.Factory.populateFromFile(descriptorFile);
                    changesets.add(new LocalStagedChangeset(portfolio, identifier, descriptor));
                }
            }
        }

        return changesets;
    }

    /**
     * Removes from each server descriptor the leading changes that a device changeset already
     * holds, and drops descriptors left with no changes. Descriptors that start out empty are
     * kept.
     */
    private static void pruneDescriptorsBasedOnLocalData(List<ServerStagedChangeDescriptor> descriptors, Portfolio portfolio) {
        // Must check the locally staged changes to ensure we aren't duplicating the data
        List<LocalStagedChangeset> changesets = loadStagedChangesFromDevice(portfolio);
        if (changesets.isEmpty()) {
            return;
        }

        Iterator<ServerStagedChangeDescriptor> it = descriptors.iterator();
        while (it.hasNext()) {
            ServerStagedChangeDescriptor descriptor = it.next();

            List<StagedChange> stagedChanges = descriptor.getStagedChanges();
            if (stagedChanges.isEmpty()) {
                continue;
            }

            Iterator<StagedChange> scIt = stagedChanges.iterator();
            // Only the first change is used to pick a local changeset. A changeset matches when
            // its first change has exactly the same revision set, checked as equal size plus
            // containsAll.
            StagedChange firstChange = scIt.next();
            Set<String> firstChangeRevs = firstChange.getRevisions();

            ServerStagedChangeDescriptor matchedLocalDescriptor = null;
            for (LocalStagedChangeset changeset : changesets) {
                // Only changesets whose descriptor is a ServerStagedChangeDescriptor can be
                // matched.
                if (!(changeset.getDescriptor() instanceof ServerStagedChangeDescriptor))
                    continue;

                ServerStagedChangeDescriptor localDescriptor = (ServerStagedChangeDescriptor) changeset.getDescriptor();
                List<StagedChange> localStagedChanges = localDescriptor.getStagedChanges();
                if (localStagedChanges.isEmpty())
                    continue;

                // Check for a match
                Set<String> localRevs = localStagedChanges.get(0).getRevisions();
                if (firstChangeRevs.size() == localRevs.size() && firstChangeRevs.containsAll(localRevs)) {
                    // The server descriptor takes over the identifier of the matching local staged
                    // database provider.
                    descriptor.setIdentifier(changeset.getStagedDbProvider().getIdentifier());
                    matchedLocalDescriptor = localDescriptor;

                    // Remove this item since it is identical
                    scIt.remove();
                    break;
                }
            }

            // Walks the remaining server changes and the local changes from index 1 in step,
            // removing each identical pair. For example, server [X, Y, Z] against local [X, Y, W]
            // removes X and Y and leaves [Z].
            if (matchedLocalDescriptor != null) {
                // Copied into an ArrayList for index access alongside the server iterator.
                ArrayList<StagedChange> localChanges = new ArrayList<StagedChange>(matchedLocalDescriptor.getStagedChanges());
                for (int i = 1; i < localChanges.size(); ++i) {
                    if (!scIt.hasNext()) {
                        break;
                    }
                    StagedChange stagedChange = scIt.next();
                    StagedChange localChange = localChanges.get(i);
                    Set<String> revs = stagedChange.getRevisions();
                    Set<String> localRevs = localChange.getRevisions();
                    if (revs.size() == localRevs.size() && revs.containsAll(localRevs)) {
                        scIt.remove();
                    } else {
                        // If the local staged data does not match the start of the server staged data
                        // then we stop the cull.
                        break;
                    }
                }
            }

            // A descriptor whose every change is already staged locally is removed from the
            // result.
            if (stagedChanges.isEmpty()) {
                it.remove();
            }
        }
    }

}
