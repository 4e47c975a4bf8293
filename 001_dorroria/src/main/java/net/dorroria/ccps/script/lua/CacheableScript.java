/*
 * Holds script source until parsed statements are cached. Setting the cache drops the source text,
 * so getScript returns null from then on and only the statements remain.
 */
package net.dorroria.ccps.script.lua;

import java.io.Serializable;
import java.util.List;

public class CacheableScript implements Serializable {
	private static final long serialVersionUID = 8440981900850540155L;
	private String script;
	private List<Statement> cachedStatements;
	public CacheableScript(String script){
		this.script = script;
	}
	public String getScript(){
		return script;
	}
	public List<Statement> getCachedStatements(){
		return cachedStatements;
	}
	public void setCachedStatements(List<Statement> cachedStatements){
		this.cachedStatements = cachedStatements;
		this.script = null;
	}
}
