/*
 * One versioned upgrade script: Database.runScripts runs value only when version exceeds the
 * stored database version.
 */
package net.dorroria.ccps.obj.datamodel;

import net.dorroria.ccps.script.lua.CacheableScript;

public class Script {

	private int version;
	private CacheableScript value;
	
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public CacheableScript getValue() {
		return value;
	}
	public void setValue(CacheableScript value) {
		this.value = value;
	}
	
}
