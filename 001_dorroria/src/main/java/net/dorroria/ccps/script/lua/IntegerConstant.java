/*
 * Wraps a fixed Integer that every execution returns unchanged, ignoring self and locals. toString
 * prints its decimal digits.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;

class IntegerConstant extends Statement {
	private Integer intVal;

	public IntegerConstant(Integer integer){
		this.intVal = integer;
	}

	@Override
	public Integer execute(Object self, HashMap<String, Object> localVariables) {
		return intVal;
	}

	@Override
	public String toString(){
		return intVal.toString();
	}
}
