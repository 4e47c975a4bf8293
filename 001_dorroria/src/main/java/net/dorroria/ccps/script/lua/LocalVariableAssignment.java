/*
 * Evaluates its value statement and stores the result under the variable name in the shared locals
 * map, replacing any earlier value. Execution always returns null, so it never ends an enclosing
 * block.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;

public class LocalVariableAssignment extends Statement {
	private String variableName;
	private Statement valueStatement;

	public LocalVariableAssignment(String variableName,
			Statement valueStatement) {
		this.variableName = variableName;
		this.valueStatement = valueStatement;
	}

	@Override
	public Object execute(Object self, HashMap<String, Object> localVariables) {
		localVariables.put(variableName,
				valueStatement.execute(self, localVariables));
		return null;
	}

	@Override
	public String toString() {
		return "local " + variableName + " = " + valueStatement;
	}
}
