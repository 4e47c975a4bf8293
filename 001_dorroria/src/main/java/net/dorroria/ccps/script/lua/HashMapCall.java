/*
 * Looks up a fixed key in a map reached from a receiver. The map is either the receiver's own
 * value or the result of a getter derived from a property name. A missing map or an absent key
 * yields null.
 */
package net.dorroria.ccps.script.lua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HashMapCall extends Statement {
	private Statement receiver;
	private String name;
	private String key;

	public HashMapCall(Statement receiver, String name, String key) {
		this.receiver = receiver;
		this.name = name;
		this.key = key;
	}
	
	@Override
	public Object execute(Object self, HashMap<String, Object> localVariables) {
		List<Statement> arguments = new ArrayList<Statement>();
		Map<String, ?> map = null;
		
		if(name != null) {
			// fetch the map through the receiver's bean getter for the property name
			map = (Map<String, ?>) executeMethod(self, receiver, "get" + new String(""+name.charAt(0)).toUpperCase() + name.substring(1), arguments, localVariables);
		} else {
			map = (Map<String, ?>) receiver.execute(self, localVariables);
		}
		
		if(map != null && map.containsKey(key)) {
			return map.get(key);
		}

		return null;
	}
	
	@Override
	public String toString(){
		if(name == null) {
			return receiver.toString() + "." + key;
		} else {
			return receiver.toString() + "." + name + "." + key;
		}
	}
}
