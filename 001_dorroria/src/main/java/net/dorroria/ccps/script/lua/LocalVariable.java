/*
 * Reads a named variable from the locals map. An unset name yields null, the same as a variable
 * stored with null.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;

class LocalVariable extends Statement {

	private String variableName;
	
	public LocalVariable(String variableName){
		this.variableName = variableName;
	}

	@Override
	public Object execute(Object self, HashMap<String, Object> localVariables) {
		return localVariables.get(variableName);
	}

	@Override
	public String toString(){
		return variableName;
	}

}
