/*
 * Walks revision history backwards from a deepest revision, keeping one path per branch, to find a
 * revision shared by every path once the key revision has been reached. Callers alternate
 * getRevisionsToQuery, which drains the pending ids, with addRevision for each child-parent pair
 * found. The inner Path class keeps revisionCount and topRevsCount in step as each path grows or
 * is cleared.
 */
package net.dorroria.ccps.geopackage.revisions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class RevisionPaths {
	private String keyRevision;
	private Set<String> revisionsToQuery = new HashSet<>();
	private List<Path> paths = new LinkedList<>();
	private boolean hasSeenKeyRevision = false;
	/**
	 * Counts, per revision, how many times it was added to a path; clearing a path subtracts one
	 * for each distinct revision in it.
	 */
	private Map<String, AtomicInteger> revisionCount = new HashMap<>();
	private Map<String, AtomicInteger> topRevsCount = new HashMap<>(); // number of paths topped by each revision
	
	public RevisionPaths(String keyRevision, String deepestRevision) {
		this.keyRevision = keyRevision;
		revisionsToQuery.add(deepestRevision);
		Path path = new Path();
		path.addRev(deepestRevision);
		paths.add(path);
	}
	
	public List<String> getRevisionsToQuery() {
		List<String> ret = new LinkedList<>(revisionsToQuery);
		revisionsToQuery.clear();
		return ret;
	}
	
	public void addRevision(String revisionId, String parentRevisionId) {
		if(parentRevisionId == null) {
			return;
		}
		
		List<Path> pathList = new LinkedList<>();
		
		for(Path candidate : paths) {
			if(revisionId.equals(candidate.topRev)) {
				pathList.add(candidate);
			}
		}
		
		if(pathList.isEmpty()) {
			// nothing currently tracking this path - make a new one
			Path path = new Path();
			path.addRev(revisionId);
			paths.add(path);
			pathList.add(path);
		}
		
		// Reaching the key revision wipes these paths, so each restarts holding only the key
		// revision. Example: from deepest D, addRevision(D, C) gives the path D,C; addRevision(C,
		// K), with K as the key, clears it to K alone, and getCommonNode then returns K.
		if(parentRevisionId.equals(keyRevision)) {
			hasSeenKeyRevision = true;
			
			for(Path path : pathList) {
				path.clear();
			}
		}
		
		for(Path path : pathList) {
			path.addRev(parentRevisionId);
		}
		
		revisionsToQuery.add(parentRevisionId);
	}
	
	public String getCommonNode() {
		if(!hasSeenKeyRevision) {
			return null;
		}
		
		for(String topRev : topRevsCount.keySet()) {
			// Any current top revision whose count equals the number of paths qualifies; if
			// several do, HashMap iteration order decides which one is returned.
			if(revisionCount.get(topRev).intValue() == paths.size()) {
				return topRev;
			}
		}
		
		return null;
	}
	
	private class Path {
		private Set<String> itemSet = new LinkedHashSet<>();
		private String topRev;
		
		void addRev(String rev) {
			itemSet.add(rev);
			
			if(topRev != null) {
				if(topRevsCount.get(topRev).decrementAndGet() == 0) {
					topRevsCount.remove(topRev);
				}
			}
			
			topRev = rev;
			AtomicInteger count = revisionCount.get(rev);
			
			if(count == null) {
				count = new AtomicInteger(0);
				revisionCount.put(rev, count);
			}
			
			count.incrementAndGet();
			
			count = topRevsCount.get(rev);
			
			if(count == null) {
				count = new AtomicInteger(0);
				topRevsCount.put(rev, count);
			}
			
			count.incrementAndGet();
		}
		
		void clear() {
			for(String rev : itemSet) {
				if(revisionCount.get(rev).decrementAndGet() == 0) {
					revisionCount.remove(rev);
				}
			}
			
			itemSet.clear();
			
			if(topRevsCount.get(topRev).decrementAndGet() == 0) {
				topRevsCount.remove(topRev);
			}
			
			topRev = null;
		}
	}
}
