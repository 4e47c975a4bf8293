/*
 * Runs a for-in loop over the value of a collection statement. Before each pass of the body it
 * binds the element and, when an index name is set, its zero-based position into the shared locals
 * map. Java Collections and JSON arrays are iterated, while null or any other value skips the
 * loop. Loop variables are written into the caller's map, so they stay visible after the loop and
 * overwrite same-named locals.
 */
package net.dorroria.ccps.script.lua;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;

class For extends Statement {

	private static final Logger LOG = LoggerFactory.getLogger();
	private String indexToken;
	private String varToken;
	private Statement collectionStatement;
	private ArrayList<Statement> bodyStatements;
	
	public For(String indexToken, String varToken, Statement collectionStatement, ArrayList<Statement> bodyStatements) {
		super();
		this.indexToken = indexToken;
		this.varToken = varToken;
		this.collectionStatement = collectionStatement;
		this.bodyStatements = bodyStatements;
	}

	@Override
	public Object execute(Object self, HashMap<String, Object> localVariables) {
		Object collObj = collectionStatement.execute(self, localVariables);

		if (collObj != null) {
			if (collObj instanceof Collection<?>) {
				Collection<?> collection = (Collection<?>) collObj;
				int index = 0;
				for (Object obj : collection) {
					// The index starts at 0, so a three-element list binds 0, 1 and 2.
					if(indexToken != null) {
						localVariables.put(indexToken, index);
					}
					localVariables.put(varToken, obj);
					for (Statement statement : bodyStatements) {
						Object returnObj = statement.execute(self, localVariables);
						if(returnObj != null && returnObj instanceof ReturnValue) {
							// A ReturnValue stops the whole loop and is handed to the caller.
							return returnObj;
						}
					}
					index++;
				}
			} else if (collObj instanceof JSONArray) {
				JSONArray array = (JSONArray) collObj;
				int n = array.length();
				for(int index=0; index < n; index++) {
					Object obj;
					try {
						obj = array.get(index);
					} catch (JSONException e) {
						LOG.warn(LuaParser.class, "Couldn't get member " + index + " from JSONArray of length " + n, e);
						continue;
					}
					if(indexToken != null) {
						localVariables.put(indexToken, index);
					}
					localVariables.put(varToken, obj);
					for (Statement statement : bodyStatements) {
						Object returnObj = statement.execute(self, localVariables);
						if(returnObj != null && returnObj instanceof ReturnValue) {
							return returnObj;
						}
					}
				}
			}
		}		
		return null;
	}
	
	@Override
	public String toString() {
		StringBuilder forStringBuilder = new StringBuilder();
		
		forStringBuilder.append("for ");
		if(indexToken != null) {
			forStringBuilder.append(indexToken + ",");
		}
		// Loops with an index print as ipairs and loops without one as pairs. For example, index
		// i, variable v and collection list give "for i,v in ipairs(list) do".
		forStringBuilder.append(varToken + " in " + (indexToken == null ? "" : "i") +  "pairs(" + collectionStatement.toString() + ") do\n");
		if(bodyStatements != null) {
			for(Statement statement : bodyStatements) {
				forStringBuilder.append(statement.toString() + "\n");
			}
		}
		forStringBuilder.append("end");

		return forStringBuilder.toString();
	}

}
