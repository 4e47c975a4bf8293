/*
 * Contract for functions that FunctionFactory loads by class name and then invokes through call.
 */
package net.dorroria.ccps.geopackage.layers.valuechange;

public interface Function
{

	Prototype getProtoType();

	Object call(Object[] params);

	public void setInputParamNames(String[] paramName);

	public String[] getInputParamNames();
}
