/*
 * Loads symbol groups and the symbols in a group, from the server's JSON API when the device is
 * online and from the local database otherwise, and caches each result so later calls skip both.
 * Groups form a tree: online, the JSON nests children directly; offline, flat rows are linked by
 * parent id. The group chain helpers search that tree depth first and return the path from a
 * top-level group down to the match.
 */
package net.dorroria.productx.symbols;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.cache.Cache;
import net.dorroria.ccps.cache.PersistentSerializableObjectCache;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PXSymbolManager implements CCPSLoadable {

	private static final Logger LOG = LoggerFactory.getLogger();
	private static final Cache<SymbolGroups> symbolGroupsCache = new PersistentSerializableObjectCache<SymbolGroups>("SymbolGroups", Integer.MAX_VALUE, 0, SymbolGroups.class);
	/**
	 * Groups are stored under the single key SymbolGroups, and symbols under the group id as text;
	 * for example, group 7 is stored as "7".
	 */
	private static final Cache<Symbols> symbolsCache = new PersistentSerializableObjectCache<Symbols>("Symbols", Integer.MAX_VALUE, 0, Symbols.class);
	
	private static Integer defaultSymbolWidth;
	private static Integer defaultSymbolHeight;
	
	
	public PXSymbolManager() {
		
	}
	
	@ScriptCallable
	public static List<SymbolGroup> loadSymbolGroups() {
		List<SymbolGroup> symbolGroups = null;
		SymbolGroups sg = symbolGroupsCache.get("SymbolGroups");
		
		symbolGroups = (sg == null ? null : sg.symbolGroups);
		
		// On a cache miss a new list is built. If the request fails or yields no array, or the
		// query returns null, that empty list is returned uncached, so the next call tries again.
		if (symbolGroups == null) {
			symbolGroups = new ArrayList<SymbolGroup>();

			if (NetworkStatus.getInstance().isOnline()) {
			
				try {
					JSONArray jsonArray = JsonHelper.getJsonArray(BasicCredentials.HARDCODED_HOST, "/wes/px/symbols/groups");
					
					if (jsonArray != null) {
					
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							SymbolGroup symbolGroup = new SymbolGroup();
							symbolGroup.populateFromJSON(jsonObject);
							symbolGroups.add(symbolGroup);
						}
						
						sg = new SymbolGroups();
						sg.symbolGroups = symbolGroups;
					
						symbolGroupsCache.put("SymbolGroups", sg);
					}
				} catch (Exception e) {
					LOG.errorShowAlert(PXSymbolManager.class, "Failed to loadSymbolGroups", e);
				}
			} else {
				// Rows come sorted by name, so top-level groups and each child list keep that
				// order.
				String sql = "select * from pf.symbol_groups order by name asc";
				List<HashMap<String, Object>> sGroups = SQL.selectObjects(sql);
				
				Map<Integer, SymbolGroup> groupMap = new HashMap<Integer, SymbolGroup>();
				
				if(sGroups != null) {
					for(HashMap<String, Object> sGroup : sGroups) {
						  SymbolGroup symbolGroup = new SymbolGroup();
						  symbolGroup.populateFromMap(sGroup);
						  symbolGroups.add(symbolGroup);
						  groupMap.put(symbolGroup.getId(), symbolGroup);
					}
				
					// Moves each group whose parent row exists from the top level into its
					// parent's children. Example: A with id 1 and B with parent 1 leave only A at
					// top level, with B as its child; a group whose parent id matches no row stays
					// at top level.
					Iterator<SymbolGroup> it = symbolGroups.iterator();
					while(it.hasNext()) {
						SymbolGroup symbolGroup = it.next();
						if(symbolGroup.getParentId() != null) {
							SymbolGroup parentGroup = groupMap.get(symbolGroup.getParentId());
							if(parentGroup != null) {
								parentGroup.addChild(symbolGroup);
								it.remove();
							}
						}
					}
					
					sg = new SymbolGroups();
					sg.symbolGroups = symbolGroups;
				
					symbolGroupsCache.put("SymbolGroups", sg);
				}
			}
		}

		// Returns a copy so callers can change the list without altering the cached one; the group
		// objects themselves are shared.
		return new ArrayList<SymbolGroup>(symbolGroups);
	}
	
	@ScriptCallable
	public static List<Symbol> loadSymbolsForGroup(Integer symbolGroupId) {
		List<Symbol> symbols = null;
		Symbols s = symbolsCache.get(""+ symbolGroupId);
		
		symbols = (s == null ? null : s.symbols);
		
		if (symbols == null) {
			symbols = new ArrayList<Symbol>();

			if (NetworkStatus.getInstance().isOnline()) {

				try {
				
					JSONArray jsonArray = JsonHelper.getJsonArray(BasicCredentials.HARDCODED_HOST, "/wes/px/symbols/groups/" + symbolGroupId);
					
					if (jsonArray != null) {				
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							Symbol symbol = new Symbol();
							symbol.populateFromJSON(jsonObject);
							symbol.setGroupId(symbolGroupId);
							symbols.add(symbol);
						}
						
						s = new Symbols();
						s.symbols = symbols;
						
						symbolsCache.put(""+symbolGroupId, s);
					}
				} catch(Exception e) {
					LOG.errorShowAlert(PXSymbolManager.class, "Failed to loadSymbolGroups", e);
				}
			} else {
				// The left join keeps symbols that have no metadata. Of those that do, only the
				// Filename row survives, and the results are ordered by unique name descending.
				String sql = "select * from (select * from symbols s left join symbol_metadata sm on s.id = sm.symbol_id where s.symbol_group_id = ? ) where key = 'Filename' or key is null order by unique_name desc";
				List<HashMap<String, Object>> symbolsList = SQL.selectObjects(sql, new Integer[] {symbolGroupId});
				if(symbolsList != null) {
					for(HashMap<String, Object> symbolMap : symbolsList) {
						Symbol symbol = new Symbol();
						symbol.populateFromMap(symbolMap);
						symbol.setGroupId(symbolGroupId);
						symbols.add(symbol);
					}
					
					s = new Symbols();
					s.symbols = symbols;
					
					symbolsCache.put(""+symbolGroupId, s);
				}
			}
		}
		return new ArrayList<Symbol>(symbols);		
	}

	@ScriptCallable
	public static Integer getDefaultSymbolWidth() {
		// Set to 64 on first use; nothing in this class assigns another value.
		if (defaultSymbolWidth == null) {
			defaultSymbolWidth = 64;
		}

		return defaultSymbolWidth;
	}


	@ScriptCallable
	public static Integer getDefaultSymbolHeight() {
		if (defaultSymbolHeight == null) {
			defaultSymbolHeight = 64;
		}

		return defaultSymbolHeight;
	}


	/**
	 * Finds the first group, in depth-first order, whose type equals groupType. The returned stack
	 * holds the path from its top-level ancestor to the match, with the match on top, and is empty
	 * when nothing matches.
	 */
	@ScriptCallable
	public static Stack<SymbolGroup> getGroupChain(List<SymbolGroup> symbolGroups, String groupType) {
		Stack<SymbolGroup> groupChain = new Stack<SymbolGroup>();
	
		findGroup(symbolGroups, groupType, null, groupChain);
		
		return groupChain;
	}
	
	
	@ScriptCallable
	public static Stack<SymbolGroup> getGroupChainForSymbol(Symbol symbol) {
		Stack<SymbolGroup> groupChain = new Stack<SymbolGroup>();
		
		// Uses the cached tree when present and otherwise loads it; the symbol's int group id is
		// boxed and groupType is null, so the search matches by id only.
		List<SymbolGroup> symbolGroups = (symbolGroupsCache.get("SymbolGroups") == null ? PXSymbolManager.loadSymbolGroups() : symbolGroupsCache.get("SymbolGroups").symbolGroups);
		
		findGroup(symbolGroups, null, symbol.getGroupId(), groupChain);
	
		return groupChain;
	}
	
	
	/**
	 * Pushes each visited group, recurses into its children, and pops the group again if that
	 * subtree holds no match, so on success the stack is exactly the path. Example: searching the
	 * tree A > B > C for C's id leaves A, B, C with C on top.
	 */
	private static boolean findGroup(List<SymbolGroup> symbolGroups, String groupType, Integer groupId, Stack<SymbolGroup> groupChain) {

		if (symbolGroups != null && symbolGroups.size() > 0) {
			
			for (SymbolGroup symbolGroup : symbolGroups) {
				
				if ((groupType != null && symbolGroup.getType().equals(groupType)) ||
					(groupId != null && symbolGroup.getId().equals(groupId))) {
					groupChain.push(symbolGroup);
					return true;
				}
	
				groupChain.push(symbolGroup);

				boolean found = findGroup(symbolGroup.getChildren(), groupType, groupId, groupChain);
				
				if (!found) {
					groupChain.pop();
				} else {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Serializable wrapper holding the whole group tree as the single cached value.
	 */
	public static class SymbolGroups implements Serializable {
		private static final long serialVersionUID = 7865822302238294939L;

		List<SymbolGroup> symbolGroups;

		public SymbolGroups() {
		}
	}
	
	/**
	 * Serializable wrapper holding one group's symbol list as a cached value.
	 */
	public static class Symbols implements Serializable {
		private static final long serialVersionUID = 5976682270835494116L;

		List<Symbol> symbols;
		
		public Symbols() {
		}
	}
	

}
