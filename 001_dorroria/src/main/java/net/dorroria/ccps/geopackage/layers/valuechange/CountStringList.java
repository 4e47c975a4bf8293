/*
 * A function that counts the comma-separated entries in a single string argument. It returns 0 for
 * null, non-string or blank input.
 */
package net.dorroria.ccps.geopackage.layers.valuechange;

public class CountStringList implements Function
{

	static Prototype protoType = new Prototype("CountStringList", Integer.class, new Class[]
	{
		String.class
	});
	private String[] paramNames;

	@Override
	public Prototype getProtoType()
	{
		return protoType;
	}

	@Override
	public Object call(Object[] params)
	{
		if (params[0] != null && params[0] instanceof String)
		{
			String x = ((String) params[0]).trim();
			if (x.length() == 0)
			{
				return 0;
			}
			// String.split drops trailing empty parts: "a,,b" gives 3, but "a,b," gives 2.
			return Integer.valueOf(x.split(",").length);
		}

		return 0;
	}

	@Override
	public void setInputParamNames(String[] paramNames)
	{
		this.paramNames = paramNames;
	}

	@Override
	public String[] getInputParamNames()
	{
		return paramNames;
	}

}
