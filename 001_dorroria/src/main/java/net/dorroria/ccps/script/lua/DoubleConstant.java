/*
 * Wraps a fixed Double that every execution returns unchanged, ignoring self and locals. toString
 * gives its Java decimal text.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;

class DoubleConstant extends Statement {
	private Double doubVal;

	public DoubleConstant(Double doubVal){
		this.doubVal = doubVal;
	}

	@Override
	public Double execute(Object self, HashMap<String, Object> localVariables) {
		return doubVal;
	}

	@Override
	public String toString(){
		return doubVal.toString();
	}
}
