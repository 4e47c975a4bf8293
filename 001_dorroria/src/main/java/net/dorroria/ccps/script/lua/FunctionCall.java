/*
 * Calls a method on a receiver statement by passing the receiver, method name and argument
 * statements to the inherited executeMethod. toString rebuilds the call text.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;
import java.util.List;

class FunctionCall extends Statement {
	private Statement receiver;
	private String name;
	/**
	 * Printed between the receiver and the name; execution does not use it.
	 */
	private String seperator;
	private List<Statement> arguments;

	public FunctionCall(Statement receiver, String seperator, String name,
			List<Statement> arguments) {
		this.receiver = receiver;
		this.seperator = seperator;
		this.name = name;
		this.arguments = arguments;
	}

	@Override
	public Object execute(Object self, HashMap<String, Object> localVariables) {
		return executeMethod(self, receiver, name, arguments, localVariables);
	}

	@Override
	public String toString(){
		StringBuilder stringBuilder = new StringBuilder();
		
		// Printing requires a non-null receiver.
		stringBuilder.append(receiver.toString() + seperator + name + "(");
		if(arguments != null) {
			boolean first = true;
			for(Statement argument : arguments) {
				if(!first) {
					stringBuilder.append(", ");
				}
				// String arguments get quotes, so a call f on obj with arguments a (string) and 1
				// prints as obj:f("a", 1) when the separator is a colon.
				if(argument instanceof StringConstant) {
					stringBuilder.append("\"" + argument.toString() + "\"");
				} else {
					stringBuilder.append(argument);
				}
				first = false;
			}
		}
		stringBuilder.append(")");
		return stringBuilder.toString();
	}
}
