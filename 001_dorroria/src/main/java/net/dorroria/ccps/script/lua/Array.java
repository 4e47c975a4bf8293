/*
 * Evaluates a list of element statements into an Object array in order. It also prints them back
 * as a brace-delimited literal with string elements quoted.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;
import java.util.List;

class Array extends Statement {
	private List<Statement> values;

	public Array(List<Statement> values){
		this.values = values;
	}

	@Override
	public Object[] execute(Object self, HashMap<String, Object> localVariables) {
		// The array is sized from values, so values must be non-null here even though toString
		// allows null. Each element is evaluated with the same self and locals.
		Object objects[] = new Object[values.size()];
		for(int i = 0; i < objects.length; i++){
			objects[i] = values.get(i).execute(self, localVariables);
		}
		return objects;
	}

	@Override
	public String toString(){
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("{");
		if(values != null){
			boolean first = true;
			for(Statement value : values){
				if(!first){
					stringBuilder.append(", ");
				}
				// String constants are wrapped in double quotes, so elements a (string) and 2
				// print as {"a", 2}.
				if(value instanceof StringConstant) {
					stringBuilder.append("\"" + value.toString() + "\"");
				} else {
					stringBuilder.append(value.toString());
				}
				first = false;
			}
		}
		stringBuilder.append("}");
		return stringBuilder.toString();			
	}
}
